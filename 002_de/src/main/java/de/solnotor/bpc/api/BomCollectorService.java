/*
 * Declares a service for collected BOMs: reload them, read them all, list bundle symbolic names,
 * or fetch one.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.core.bom.BomException;

import java.util.Map;
import java.util.Set;

public interface BomCollectorService {

	public void forceReload();

	public Map<String, Map<String, Object>> getAllBoms();

	public Set<String> getSymbolicNamesOfBundles();

	/**
	 * Callers must handle the checked BomException.
	 */
	public Map<String, Object> getBom(String symbolicNameOfBundle) throws BomException;

}
