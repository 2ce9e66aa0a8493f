/*
 * Supplies an IdentityManager built from the given property map.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.identityManagement.IdentityManager;

import java.util.Map;

public interface IdentityManagerService {
    IdentityManager getIdentityManager(Map<String, Object> properties);
}
