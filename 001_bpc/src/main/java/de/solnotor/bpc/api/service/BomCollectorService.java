/*
 * Exposes bill-of-materials data keyed by bundle symbolic name: all of it at once, one entry, or a
 * download stream, plus a forced reload.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.BomException;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

public interface BomCollectorService {

    void forceReload();

    Map<String, Map<String, Object>> getAllBoms();

    Set<String> getSymbolicNamesOfBundles();

    Map<String, Object> getBom(String symbolicName) throws BomException;

    StreamingOutput downloadBom(String symbolicName) throws BomException;
}
