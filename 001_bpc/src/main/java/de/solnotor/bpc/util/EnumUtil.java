package de.solnotor.bpc.util;

import java.util.Objects;

public class EnumUtil {
	
	/**
	 * Get an enum constant by the names ignoring case. If the value of <code>value</code> is <code>null</code> or
	 * no constant matches, the given default value is returned.
	 * 
	 * @param <T> enum class
	 * @param value enum constant name
	 * @param clazz enum class
	 * @param defaultValue default value
	 * @return enum constant
	 */
	public static <T extends Enum<T>> T getValueAsEnum(String value, Class<T> clazz, T defaultValue) {
		Objects.requireNonNull(clazz, "clazz must not be null");
		if( value == null ) {
			return defaultValue;
		}
		for( T enumConstant :  clazz.getEnumConstants() ) {
			if( enumConstant.name().equalsIgnoreCase(value) ) {
				return enumConstant;
			}
		}
		
		return defaultValue;
	}
}
