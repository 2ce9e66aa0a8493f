package de.solnotor.bpc.core.replicator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.lang.reflect.Method;

/**
 * Reaches PGobject by reflection, so this class has no compile-time dependency on the PostgreSQL
 * driver.
 */
public class PostgreSqlUtil {

	private static boolean isPGobject(final Object obj) {
		if (obj == null) {
			return false;
		} else if (!obj.getClass().getSimpleName().equals("PGobject")) {
			return false;
		}
		return true;
	}

	/**
	 * @param obj the object which will be tested to be a PGobject
	 * @return true if the simple class name of obj is "PGobject" and if the type is either "json" or "jsonb"
	 */
	public static boolean isJsonPGobject(final Object obj) {
		if (!isPGobject(obj)) {
			return false;
		}
		try {
			final Method getTypeMethod = obj.getClass().getMethod("getType");
			final String type = (String)getTypeMethod.invoke(obj);
			return "json".equalsIgnoreCase(type) || "jsonb".equalsIgnoreCase(type);
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Does not check the json/jsonb type. Returns null for a non-PGobject, a non-String value, or
	 * unparsable JSON.
	 */
	public static Object getJsonValue(final Object obj) {
		if (!isPGobject(obj)) {
			return null;
		}
		try {
			final Method getValueMethod = obj.getClass().getMethod("getValue");
			final Object valueObject = getValueMethod.invoke(obj);
			if (!(valueObject instanceof String)) {
				return null;
			}
			final String jsonString = (String)valueObject;
			final ObjectMapper mapper = ObjectMapperPool.getInstance().take();
			try {
				return mapper.readValue(jsonString, new TypeReference<Object>() {});
			} finally {
				// return the Jackson ObjectMapper to the pool
				if (mapper != null) {
					ObjectMapperPool.getInstance().restore(mapper);
				}
			}
		} catch(Exception e) {
			return null;
		}
	}

}
