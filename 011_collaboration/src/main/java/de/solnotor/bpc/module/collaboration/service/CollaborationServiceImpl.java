/*
 * Serves collaboration overviews to the platform's CollaborationService by delegating to
 * OsQueries. Both methods reject a null session. They turn any failure into a SystemException with
 * error code UNEXPECTED.
 */
package de.solnotor.bpc.module.collaboration.service;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.CollaborationService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.module.collaboration.utils.OsQueries;

import java.util.Map;

public class CollaborationServiceImpl  implements CollaborationService {


    @Override
    public Map<String, Object> getReferenceOverview(UserSession session, String moduleId, String instanceId, String referenceId, String integrationReference) throws SystemException {
        // A null session is rejected before any query runs.
        if(session == null) throw new SystemException(CoreErrorCode.UNEXPECTED, "Session not present.");



        // The caught exception is not attached to the thrown SystemException, so callers see only
        // "UNEXPECTED".
        try{
            return OsQueries.getArtefactOverviewByReference(session, moduleId, instanceId, referenceId, integrationReference);
        }catch(Exception e){
            throw new SystemException(CoreErrorCode.UNEXPECTED, "UNEXPECTED");
        }
    }

    @Override
    public Map<String, Integer> getOverview(UserSession session) throws SystemException {
        if(session == null) throw new SystemException(CoreErrorCode.UNEXPECTED, "Session not present.");


        try{
            // Passes null for the module, instance and reference arguments and "created" as the
            // last argument.
            return OsQueries.getArtfactOverview(session, null, null, null, "created");
        }catch(Exception e){
            throw new SystemException(CoreErrorCode.UNEXPECTED, "UNEXPECTED");
        }
    }




}
