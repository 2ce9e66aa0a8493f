/*
 * Marker interface with no methods; it serves only as a type.
 */
package de.solnotor.bpc.api;

public interface AutoCreateModuleInstancesService {}
