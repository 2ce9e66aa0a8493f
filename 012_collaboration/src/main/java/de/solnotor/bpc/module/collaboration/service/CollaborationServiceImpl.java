/*
 * Implements CollaborationService by rejecting a null session and then delegating to
 * BaseCollabSupport. Delegate failures are translated: an IOException becomes an
 * ElasticsearchRelatedException, and any other exception becomes a SystemException with code
 * UNEXPECTED.
 */
package de.solnotor.bpc.module.collaboration.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.module.collaboration.application.BaseCollabSupport;

import java.io.IOException;
import java.util.Map;

public class CollaborationServiceImpl implements CollaborationService {

	final String SESSION_NOT_FOUND_MSG = "Session not present.";
	final String UNEXPECTED_MSG = "Unexpected Exception.";

	@Override
	public Map<String, Object> getReferenceOverview(UserSession session, String moduleId, String instanceId, String referenceId, String integrationReference) throws SystemException {
		if(session == null) {
			throw new SystemException(CoreErrorCode.UNEXPECTED, SESSION_NOT_FOUND_MSG);
		}

		try {
			return BaseCollabSupport.getArtefactOverviewByReference(session, moduleId, instanceId, referenceId, integrationReference);

		} catch(IOException ex) {
			throw new ElasticsearchRelatedException(ex);

		} catch (Exception e){
			throw new SystemException(CoreErrorCode.UNEXPECTED, UNEXPECTED_MSG);
		}
	}
	
	@Override
	public Map<String, Integer> getOverview(UserSession session) throws SystemException {
		if(session == null) {
			throw new SystemException(CoreErrorCode.UNEXPECTED, SESSION_NOT_FOUND_MSG);
		}

		try {
			// Passes null for the three middle arguments and a fixed "created" as the last one.
			return BaseCollabSupport.getArtfactOverview(session, null, null, null, "created");

		} catch(IOException ex) {
			throw new ElasticsearchRelatedException(ex);

		} catch (Exception e){
			throw new SystemException(CoreErrorCode.UNEXPECTED, UNEXPECTED_MSG);
		}
	}
}
