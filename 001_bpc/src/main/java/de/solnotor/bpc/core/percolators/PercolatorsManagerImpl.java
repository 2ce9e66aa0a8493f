/*
 * Keeps OpenSearch percolator queries tied to client sessions and sends each session an event when
 * replicated documents change. Registration builds a PercolatorImpl from the index, the current
 * server UUID and the session, component and custom IDs, and stores it through
 * PercolatorsOpenSearchHandler, but only if the session is known. After bulk writes, single writes
 * or deletes, a PercolatorsProcessor is filled with the affected database IDs and the index's
 * valid percolators. informClientsAboutReplicatedData then either broadcasts one reload event or,
 * for each percolator, removes stale ones owned by this server and sends fetched data plus
 * obsolete and deleted IDs to that percolator's session. Two event handlers registered in the
 * constructor keep serverUUID current and drop the percolators of removed sessions.
 */
package de.solnotor.bpc.core.percolators;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorRelatedDatabaseIDs;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.utils.EventUtil;
import de.solnotor.bpc.util.DictionaryUtil;
import de.solnotor.bpc.util.SetUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.OpenSearchException;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.index.query.QueryBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * The mutable serverUUID is shared between the public methods and the UUID event handler, which
 * can replace it at any time after construction.
 */
public class PercolatorsManagerImpl implements PercolatorsManager, BpcService {

    private static final Logger LOG = Logger.getLogger(PercolatorsManagerImpl.class.getName());

    private final BundleContext bundleContext;
    /**
     * Stamped into each percolator created by registerPercolator, and compared in
     * informClientsAboutReplicatedData to decide which percolators this server cleans up; not
     * final because ServerUuidUpdatedEventHandler overwrites it.
     */
    private String serverUUID;
    /**
     * The trackers are asked for their service at the moment of use, so a missing service surfaces
     * per call rather than at construction.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    /**
     * Holds both handlers registered in the constructor so shutdownService can unregister them in
     * one call.
     */
    private final EventRegistration eventRegistration;

    /**
     * Handlers are registered here, so UUID updates and session removals are handled from
     * construction on, before any other method runs.
     */
    public PercolatorsManagerImpl(BundleContext bundleContext, String serverUUID) {
        this.bundleContext = bundleContext;
        this.serverUUID = serverUUID;
        this.openSearchServiceTracker = new BpcServicesTracker<>(this.bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forServerUuidUpdatedEvents(new ServerUuidUpdatedEventHandler());
        this.eventRegistration.forUserSessionRemovedEvents(new UserSessionRemovedEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
                // Event handlers are unregistered before the trackers are stopped, so no handler
                // that relies on a tracker keeps receiving events afterwards.
                LOG.info("shutdownService");
        
                this.eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean registerPercolator(String sessionId, String componentId, String customId, OpenSearchService oss, String index, QueryBuilder esQueryBuilder) {
                // Returns false when the session ID is null or unknown, or when the session
                // manager cannot be found; otherwise it returns whatever the OpenSearch handler
                // reports. The OpenSearch service is supplied by the caller, not taken from the
                // tracker.
                LOG.info("registerPercolator sessionId=" + sessionId + ", componentId=" + componentId + ", customId=" + customId + ", oss=..., index=" + index + ", esQueryBuilder=...");
        
                // Taken before the session check, so the time logged in the finally block covers
                // every path, including the early return.
                long startTimeCreatePercolator = System.currentTimeMillis();
        try {
            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            /* Prevent the addition of a Percolator for an invalid session ID */
            if (sessionId == null || !clientSessionManager.existsSession(sessionId)) {
                LOG.warning("Could not create/update percolator due to unknown session id: " + sessionId);
                return false;
            }
            // The percolator captures serverUUID as it is now; a later UUID event changes only the
            // field, not percolators already stored.
            Percolator percolator = new PercolatorImpl(index, this.serverUUID, sessionId, componentId, customId);
            LOG.info("percolator: " + percolator);
            // A new handler wraps the given service on each call; no handler state survives
            // between calls.
            PercolatorsOpenSearchHandler esHandler = new PercolatorsOpenSearchHandler(oss);
            return esHandler.registerPercolator(percolator, esQueryBuilder);
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.SEVERE, "Failed to register the query as a percolator.", ex);
            return false;
        } finally {
            LOG.info("Time to create/update the percolator: " + (System.currentTimeMillis() - startTimeCreatePercolator) + " ms");
        }
    }

    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, PercolatorsProcessor percolatorsProcessor)
            throws ServiceNotFoundException, OpenSearchRelatedException {
                LOG.info("informClientsAboutReplicatedData oss=..., index=" + index + ", percolatorsProcessor=...");
        
                // A null service or processor returns before the index refresh, so nothing is read
                // or sent.
                if (oss == null || percolatorsProcessor == null) {
            return;
        }

        /* Make the replicated data available for operations */
        oss.refreshIndices(index);

        /* If there are too many database IDs to be processed, a generic event is fired */
        if (percolatorsProcessor.hasReceivedTooManyDatabaseIDsToGetThePercolatorsFor()) {
            // A generic event gets fired asking ALL clients to reload the data from the data source by a REST call,
            // as the default limit is reached.
            try {
                // This broadcast event carries only the index name and the ID count, no documents,
                // so clients must reload the data themselves.
                Event event = new Event(
                        "de/solnotor/bpc/core/ReplicationService/dataLoaded",
                        DictionaryUtil.dictionaryOf(
                                "index", index,
                                "dataCount", percolatorsProcessor.getNumberOfDatabaseIDs()));
                // The event is serialized to JSON and wrapped in a second event on the sending
                // topic; the wrapper holds only the routing field sessionId set to ALL and the
                // JSON string.
                this.eventManagerTracker.getService().fireEvent(
                        "de/solnotor/os-bpc-plugin-send-percolator-hit-message",
                        DictionaryUtil.dictionaryOf(
                                "sessionId", "ALL",
                                "jsonMsg", EventUtil.eventAsJsonString(event)));
            } catch (JsonProcessingException ex) {
                // Only serialization failures are caught here; a ServiceNotFoundException from the
                // event manager tracker propagates to the caller.
                LOG.log(Level.SEVERE,
                        "Could not send the monitor/replication data by websocket.", ex);
            }
        } else {
            /* get all percolators and their related database IDs */
            Map<Percolator, PercolatorRelatedDatabaseIDs> percolatorsAndTheirRelatedDatabaseIDs = percolatorsProcessor.getPercolatorsAndTheirRelatedDatabaseIDs();

            /* get the database IDs of the updated documents */
            Set<String> allUpdatedDatabaseIDs = percolatorsProcessor.getUpdatedDatabaseIDs();

            /* Iterate over all existing percolators to check against the updated data */
            ClientSessionManager clientSessionManager = this.clientSessionManagerTracker.getService();
            for (Percolator existingPercolator : percolatorsProcessor.getAllPercolators()) {
                // These four values are read once and used both for the stale-session check and as
                // routing and identity fields of the message.
                String percolatorServerUUID = existingPercolator.getServerUUID();
                String percolatorSessionId = existingPercolator.getSessionId();
                String percolatorComponentId = existingPercolator.getComponentId();
                String percolatorCustomId = existingPercolator.getCustomId();

                /* Delete percolators of sessions associated to this server, which are not existing anymore */
                if (this.serverUUID.equals(percolatorServerUUID)) {
                    // Only percolators stamped with this server's UUID are checked, because
                    // existence is tested against this server's session manager; a stale one
                    // triggers deletion of all that session's percolators in the index and nothing
                    // is sent for it.
                    if (!clientSessionManager.existsSession(percolatorSessionId)) {
                        deletePercolators(oss, index, percolatorSessionId);
                        continue;
                    }
                }

                // newOrUpdated and deleted stay null when the percolator has no entry in the map,
                // while obsolete is always a set, possibly empty.
                Set<String> newOrUpdatedDatabaseIDs = null;
                Set<String> obsoleteDatabaseIDs = new HashSet<>();
                Set<String> deletedDatabaseIDs = null;
                if ((percolatorsAndTheirRelatedDatabaseIDs != null) && percolatorsAndTheirRelatedDatabaseIDs.containsKey(existingPercolator)) {
                    // Present only when the processor found this percolator related to some new,
                    // updated or deleted document.
                    PercolatorRelatedDatabaseIDs percolatorRelatedDatabaseIDs = percolatorsAndTheirRelatedDatabaseIDs.get(existingPercolator);
                    /* Determine the obsolete database IDs for this percolator
                     * from the new or updated database IDs,
                     * which match this percolator, and all updated database IDs */
                    newOrUpdatedDatabaseIDs = percolatorRelatedDatabaseIDs.getNewOrUpdatedDatabaseIDs();
                    // Obsolete IDs are all updated IDs minus those that still match this
                    // percolator. Example: updated {a, b, c} with matching {a} gives obsolete {b,
                    // c}, so b and c are reported as no longer matching while a is sent as data.
                    for (String updatedDatabaseID : allUpdatedDatabaseIDs) {
                        if (!newOrUpdatedDatabaseIDs.contains(updatedDatabaseID)) {
                            obsoleteDatabaseIDs.add(updatedDatabaseID);
                        }
                    }

                    /* get the database IDs of the deleted documents, which matched this percolator */
                    deletedDatabaseIDs = percolatorRelatedDatabaseIDs.getDeletedDatabaseIDs();
                } else {
                    /* The percolator was not caused to match any data.
                     * In order to send the new related data to the client,
                     * all updated database IDs are part of the obsolete database IDs for this percolator */
                    obsoleteDatabaseIDs.addAll(allUpdatedDatabaseIDs);
                }

                // Tracing both branches, this skip happens only when there are no updated IDs at
                // all and the percolator matched no new or deleted ID, as in a delete-only run
                // with no hits for it.
                if ((newOrUpdatedDatabaseIDs == null || newOrUpdatedDatabaseIDs.isEmpty())
                        && (obsoleteDatabaseIDs == null || obsoleteDatabaseIDs.isEmpty())
                        && (deletedDatabaseIDs == null || deletedDatabaseIDs.isEmpty())) {
                    LOG.info("No replicated data to send to the clients by websocket!");
                    continue;
                }

                /* Send the new or updated data by websocket */
                sendReplicatedDataByWebsocket(oss, index, newOrUpdatedDatabaseIDs, obsoleteDatabaseIDs, deletedDatabaseIDs,
                        percolatorServerUUID, percolatorSessionId, percolatorComponentId, percolatorCustomId);
            }
        }
    }

    /**
     * Builds a processor over the index's valid percolators, passes 10000 as the processing limit,
     * extracts IDs from the bulk items and processes them before the shared dispatch decides
     * between broadcast and per-percolator messages.
     */
    @Override
    public void informClientsAboutReplicatedData(OpenSearchService oss, String index, BulkResponse bulkResponse)
            throws ServiceNotFoundException, OpenSearchRelatedException {
                LOG.info("informClientsAboutReplicatedData oss=..., index=" + index + ", bulkResponse=...");
        
                // A null response returns before any OpenSearch access, so not even the index
                // refresh happens.
                if (bulkResponse == null) {
            return;
        }

        /* Get all percolators of the specified index */
        Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(oss, index);

        /* Instantiate the percolators processor object */
        PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, percolatorsFromIndex);
        /* Set the maximal number of the database IDs to be processed */
        percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);
        /* Extract the database IDs and keep them */
        percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
        /* Process to identify the percolators related to the updated database IDs */
        percolatorsProcessor.process();

        // The same dispatch is used by the delete path; only the way the processor is filled
        // differs.
        informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
    }

    /**
     * A single indexed document is handled like a bulk response with one item.
     */
    @Override
    public void informClientsAboutSingleIndexData(OpenSearchService oss, String index, IndexResponse indexResponse)
            throws ServiceNotFoundException, OpenSearchRelatedException {
        // A null response sends nothing; otherwise the response is wrapped as item 0 of a bulk
        // response with a took time of 0 and handled exactly like a bulk write.
        if (indexResponse == null) {
            return;
        }
        informClientsAboutReplicatedData(oss, index, new BulkResponse(
                new BulkItemResponse[]{new BulkItemResponse(0, DocWriteRequest.OpType.INDEX, indexResponse)}, 0L));
    }

    @Override
    public void informClientsAboutDeletedData(OpenSearchService oss, String index, Set<String> deletedIDs)
            throws ServiceNotFoundException, OpenSearchRelatedException {
                LOG.info("informClientsAboutDeletedData oss=..., index=" + index + ", deletedIDs=...");
        
                // Null or empty input returns before any percolator lookup or index refresh.
                if (deletedIDs == null || deletedIDs.isEmpty()) {
            return;
        }

        /* Get all percolators of the specified index */
        Set<Percolator> percolatorsFromIndex = getAllValidPercolatorsFromIndex(oss, index);

        /* Instantiate the percolators processor object */
        PercolatorsProcessor percolatorsProcessor = new PercolatorsProcessorImpl(oss, index, percolatorsFromIndex);
        /* Set the maximal number of the database IDs to be processed */
        percolatorsProcessor.setMaxNumberOfProcessableDatabaseIDs(10000);
        /* Keep the given database IDs */
        percolatorsProcessor.keepDeletedDatabaseIDs(deletedIDs);
        /* Process to identify the percolators related to the deleted database IDs */
        percolatorsProcessor.processForDeleted();

        // The processor was filled through keepDeletedDatabaseIDs and processForDeleted instead of
        // the bulk extraction, then goes through the same dispatch.
        informClientsAboutReplicatedData(oss, index, percolatorsProcessor);
    }

    /**
     * Sends one percolator's changes to one session. Every exception is logged and none is thrown,
     * so a failure for one percolator does not stop the caller's loop over the others.
     */
    private void sendReplicatedDataByWebsocket(
            OpenSearchService oss,
            String osIndex,
            Set<String> newOrUpdatedDatabaseIDs,
            Set<String> obsoleteDatabaseIDs,
            Set<String> deletedDatabaseIDs,
            String serverUUID, String sessionId,
            String componentId, String customId) {
                LOG.info("sendReplicatedDataByWebsocket oss=..., osIndex=" + osIndex + ", newOrUpdatedDatabaseIDs=..., obsoleteDatabaseIDs=..., deletedDatabaseIDs=..., serverUUID=" + serverUUID + ", sessionId=" + sessionId + ", componentId=" + componentId + ", customId=" + customId);
        
                try {
            /* Fetch the data objects to send */
            PercolatorsOpenSearchHandler esHandler = new PercolatorsOpenSearchHandler(oss);
            // newOrUpdatedDatabaseIDs may be null here when the percolator had no matching entry;
            // dataCount in the event is the size of the returned list.
            List<Object> dataList = esHandler.getContentOfNewOrUpdatedDatabaseIDs(osIndex, newOrUpdatedDatabaseIDs);
            /* Create the event object and send it as a JSON message by websocket */
            Event event = new Event(
                    "de/solnotor/bpc/core/ReplicationService/dataLoaded",
                    DictionaryUtil.dictionaryOf(
                            "componentId", componentId,
                            "customId", customId,
                            "dataCount", dataList.size(),
                            "data", dataList,
                            "obsoleteIDs",
                                (obsoleteDatabaseIDs == null) ? new HashSet<>() : obsoleteDatabaseIDs,
                            "deletedIDs",
                                (deletedDatabaseIDs == null) ? new HashSet<>() : deletedDatabaseIDs));
            // The serverUUID and sessionId in the wrapper are the percolator's own values from the
            // parameters, which shadow the field, so a percolator from another server is addressed
            // to that server.
            this.eventManagerTracker.getService().fireEvent(
                    "de/solnotor/os-bpc-plugin-send-percolator-hit-message",
                    DictionaryUtil.dictionaryOf(
                            "serverUUID", serverUUID,
                            "sessionId", sessionId,
                            "jsonMsg", EventUtil.eventAsJsonString(event)));
        } catch (IOException | OpenSearchException ex) {
            // JsonProcessingException is an IOException, so serialization failures are caught here
            // as well as OpenSearch errors.
            LOG.log(Level.SEVERE,
                    "Failed to send the monitor/replication data by websocket due to an OpenSearch error.", ex);
        } catch (Exception ex) {
            // Catches everything else, including a ServiceNotFoundException from the event manager
            // tracker.
            LOG.log(Level.SEVERE,
                    "Could not send the monitor/replication data by websocket.", ex);
        }
    }

    @Override
    public Set<Percolator> getPercolatorsFromIndices(OpenSearchService oss, Set<String> indices) {
                LOG.info("getPercolatorsFromIndices oss=..., indices=" + indices);
        
                // A null set of indices yields an empty set. Results from all indices are merged
                // into one HashSet, so equal percolators collapse into one; invalid ones are
                // included.
                Set<Percolator> result = new HashSet<>();
        if (indices != null) {
            PercolatorsOpenSearchHandler esHandler = new PercolatorsOpenSearchHandler(oss);
            for (String index : indices) {
                result.addAll(esHandler.getPercolatorsFromIndex(index));
            }
        }
        return result;
    }

    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(
            OpenSearchService oss, String index) {
                LOG.info("getAllValidPercolatorsFromIndex oss=..., index=" + index);
        
                Set<Percolator> result = new HashSet<>();
        // Same lookup as the multi-index variant, restricted to one index and then filtered to
        // percolators reporting isValid.
        Set<Percolator> percolatorsFromIndex = getPercolatorsFromIndices(oss, SetUtil.setOf(index));
        for (Percolator percolatorFromIndex : percolatorsFromIndex) {
            if (percolatorFromIndex.isValid()) {
                result.add(percolatorFromIndex);
            }
        }
        return result;
    }

    @Override
    public Set<String> getPercolatorRelatedIndexNames() throws ServiceNotFoundException, OpenSearchRelatedException {
                LOG.info("getPercolatorRelatedIndexNames");
        
                // The names returned are the aliases of all indices, so callers such as
                // deletePercolators visit every aliased index.
                OpenSearchService oss = this.openSearchServiceTracker.getService();
        return oss.getAliasesOfAllIndices();
    }

    @Override
    public void deletePercolators(String sessionId) throws ServiceNotFoundException, OpenSearchRelatedException {
                LOG.info("deletePercolators sessionId=" + sessionId);
        
                // A null session ID returns before any service lookup.
                if (sessionId == null) {
            return;
        }

        /* Get the OpenSearchService */
        OpenSearchService oss = this.openSearchServiceTracker.getService();

        /* Get the names of the percolator-related indices */
        Set<String> indexNames = getPercolatorRelatedIndexNames();
        // Deletion runs per index, so a failure in one index throws and leaves later indices
        // untouched.
        for (String indexName : indexNames) {
            deletePercolators(oss, indexName, sessionId);
        }
    }

    private void deletePercolators(OpenSearchService oss, String osIndex, String sessionId)
            throws OpenSearchRelatedException {
                LOG.info("deletePercolators oss=..., osIndex=" + osIndex + ", sessionId=" + sessionId);
        
                // Any null argument makes this a no-op rather than an error.
                if ((oss == null) || (osIndex == null) || (sessionId == null)) {
            return;
        }

        /* Get all percolators of the index */
        Set<Percolator> percolators = getPercolatorsFromIndices(oss, SetUtil.setOf(osIndex));
        Set<Percolator> toDelete = new HashSet<>();
        /* Iterate over each percolator to determine the percolators of the specified session */
        for (Percolator percolator : percolators) {
            // The session match ignores case, and invalid percolators are never deleted here even
            // when their session ID matches.
            if (percolator.isValid() && sessionId.equalsIgnoreCase(percolator.getSessionId())) {
                toDelete.add(percolator);
            }
        }
        /* Delete the determined percolators of the specified session */
        deletePercolators(oss, toDelete);
    }

    @Override
    public void deletePercolators(OpenSearchService oss, Set<Percolator> percolatorsToDelete)
            throws OpenSearchRelatedException {
                LOG.info("deletePercolators oss=..., percolatorsToDelete=" + percolatorsToDelete);
        
                // Null or empty input returns before a handler is created, so the handler is only
                // called with at least one percolator.
                if ((oss == null) || (percolatorsToDelete == null) || percolatorsToDelete.isEmpty()) {
            return;
        }

        PercolatorsOpenSearchHandler esHandler = new PercolatorsOpenSearchHandler(oss);
        esHandler.deletePercolators(percolatorsToDelete);
    }

    /**
     * Replaces serverUUID when the event's "new" property is a String; a missing or non-String
     * value keeps the old UUID. The new value affects later registrations and the ownership check
     * during cleanup.
     */
    private class ServerUuidUpdatedEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(Event event) {
                        LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            
                        /* Get the new server UUID and set it */
            Object newServerUuidObject = event.getProperty("new");
            if (newServerUuidObject instanceof String) {
                serverUUID = (String) newServerUuidObject;
            }
        }
    }

    /**
     * Reads the "SessionId" property and, if it is a String, deletes that session's percolators
     * across all aliased indices. Any exception is logged and not passed back to the event system.
     */
    private class UserSessionRemovedEventHandler extends AbstractEventHandler {

        @Override
        protected void processEvent(Event event) {
                        LOG.info(this.getClass().getSimpleName() + ".processEvent event=...");
            
                        /* Get the session id */
            Object sessionIdObject = event.getProperty("SessionId");
            if (sessionIdObject instanceof String) {
                try {
                    deletePercolators((String) sessionIdObject);
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to delete the percolators of a session id.", ex);
                }
            }
        }
    }
}
