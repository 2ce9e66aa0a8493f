/*
 * Declares two lookups on behalf of a user session, using the UserSession type from the response
 * package: one for a reference within a context, one returning a map of integer values.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.UserSession;

import java.util.Map;

public interface CollaborationService {
    /**
     * Takes timezone before locale, the reverse of VamService.getAsset; both are Strings, so
     * swapping them compiles without any warning.
     */
    Map<String, Object> getReferenceOverview(UserSession userSession, String context, String referenceId, String timezone, String locale) throws SystemException;
    Map<String, Integer> getOverview(UserSession userSession) throws SystemException;
}
