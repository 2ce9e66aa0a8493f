package de.solnotor.bpc.util;

public class BoolUtil {
	
	/**
	 * Converte a given object to Boolean based on the following rules:
	 *   - If value is Boolean -> return value
	 *   - If value is String and value="true" (ignore upper/lower case) -> return true
	 *   - If value is String and value="false" (ignore upper/lower case) -> return false
	 *   - Otherwise: return false
	 * 
	 * @param value
	 * @return
	 */
	public static Boolean getBoolean(Object value) {
		return getBoolean(value, Boolean.FALSE);
	}
	
	/**
	 * Converte a given object to Boolean based on the following rules:
	 *   - If value is Boolean -> return value
	 *   - If value is String and value="true" (ignore upper/lower case) -> return true
	 *   - If value is String and value="false" (ignore upper/lower case) -> return false
	 *   - Otherwise: return fallbackValue
	 * 
	 * @param value
	 * @param fallbackValue
	 * @return
	 */
	public static Boolean getBoolean(Object value, Boolean fallbackValue) {
		
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof String) {
			String valueAsString = (String) value;
			if ("true".equalsIgnoreCase(valueAsString)) {
				return Boolean.TRUE;
			} else if ("false".equalsIgnoreCase(valueAsString)) {
				return Boolean.FALSE;
			}
		}
		return fallbackValue;
	}
}
