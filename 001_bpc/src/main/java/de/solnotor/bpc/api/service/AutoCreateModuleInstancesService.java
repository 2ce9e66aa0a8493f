package de.solnotor.bpc.api.service;

/**
 * Marker service that is registered if the auto create module instances feature should be used.
 */
public interface AutoCreateModuleInstancesService {
}
