/*
 * Returns the value itself unless it is null, then the given default.
 */
package de.solnotor.bpc.util;

public class Generic {
	
	public static <T> T getValueOrDefault( T value, T defaultValue ) {
		return value != null ? value : defaultValue;
	}
	
}
