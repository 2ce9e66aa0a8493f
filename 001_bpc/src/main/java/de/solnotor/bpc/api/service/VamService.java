/*
 * Declares two session-bound lookups: one returns an object map for a context, locale and
 * timezone, the other a map of integer values.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.Map;

public interface VamService {

    Map<String, Object> getAsset(UserSession userSession, String context, String locale, String timezone) throws SystemException;
    Map<String, Integer> getTemplates(UserSession userSession) throws SystemException;

}
