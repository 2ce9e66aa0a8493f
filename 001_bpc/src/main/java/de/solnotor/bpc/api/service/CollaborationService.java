/*
 * Collaboration data per user session: a map of details for one referenced object inside a module
 * instance, and per-key counts across all collaboration.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.Map;

public interface CollaborationService {

     /**
      * The reference is located by module, module instance, reference type and reference id.
      */
     Map<String, Object> getReferenceOverview(UserSession userSession, String moduleId, String moduleInstanceId, String referenceType, String referenceId) throws SystemException;

     Map<String, Integer> getOverview(UserSession userSession) throws SystemException;
}
