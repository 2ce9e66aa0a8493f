package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.es.BpcIndexCreateCallable;
import de.solnotor.bpc.api.es.BpcIndexState;
import de.solnotor.bpc.api.es.BpcIndexStateException;
import de.solnotor.bpc.api.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;

/**
 * Tracks which concrete index an alias points to. indexName has three states: null means not yet
 * looked up, INDEX_DOES_NOT_EXIST means looked up with no index and none created, and anything
 * else is the resolved index name.
 */
public class BpcIndexStateImpl implements BpcIndexState {

    private static final Logger LOG = Logger.getLogger(BpcIndexStateImpl.class.getName());

    private static String INDEX_DOES_NOT_EXIST = "@@@index_does_not_exist@@@";

    /**
     * This lock is static, so all instances share it, and preparing one alias waits for any other
     * alias being prepared.
     */
    private static final Object INDEX_LOCK = new Object();

    private ElasticsearchService es;
    private String alias;
    private String indexName;
    private final EventRegistration eventRegistration;

    public BpcIndexStateImpl(ElasticsearchService es, String alias) {
        LOG.info(alias + ": BpcIndexState()");
        this.es = es;
        this.alias = alias;
        this.indexName = null;
        eventRegistration = new EventRegistration(es.getBundleContext());
        eventRegistration.forElasticsearchPluginEvents(new ElasticsearchBpcPluginEventHandler());
    }

    @Override
    public void destroy() {
        LOG.info(alias + ": destroy");
        eventRegistration.unregisterAllEventHandler();
        es = null;
    }

    @Override
    public void prepareUsing(BpcIndexCreateCallable indexCreateCallable) throws BpcIndexStateException, ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        LOG.info(alias + ": isPrepared indexCreateCallable=... (indexName=" + indexName + ")");
        synchronized (INDEX_LOCK) {
            // The alias exists, but it must resolve to exactly one index. A concrete index
            // carrying that name, or several indices, is rejected.
            if (indexName == null) {
                // the index name has not been determined yet
                if (es.existsIndex(alias)) {
                    // there is an index which is right, just check if there is only one index for the given alias
                    Set<String> indexNames = es.getIndexNamesWithAlias(alias);
                    if (indexNames == null || indexNames.size() == 0) {
                        throw new BpcIndexStateException("The Elasticsearch alias '" + alias + "' is an index and not just an alias for an index. Please fix this.");
                    }
                    if (indexNames.size() != 1) {
                        throw new BpcIndexStateException("The Elasticsearch alias '" + alias + "' has multiple indices assigned. Please fix this.");
                    }
                    indexName = indexNames.iterator().next();
                } else {
                    // create index is null if no index must be created on demand
                    if (indexCreateCallable != null) {
                        // the index does not exist, try to create it
                        indexName = indexCreateCallable.createIndex(es);
                        LOG.info(alias + ": The Elasticsearch index '" + indexName + " has been created");
                    } else {
                        // No callable means the index is not created on demand. The sentinel
                        // records that the lookup was already done.
                        indexName = INDEX_DOES_NOT_EXIST;
                    }
                }
            } else if (indexName.equals(INDEX_DOES_NOT_EXIST)) {
                // create index is null if no index must be created on demand
                if (indexCreateCallable != null) {
                    // the index does not exist, try to create it
                    try {
                        indexName = indexCreateCallable.createIndex(es);
                        LOG.info(alias + ": The Elasticsearch index '" + indexName + " has been created");
                    } catch (ElasticsearchRelatedException ex) {
                        LOG.log(Level.SEVERE, alias + ": Something failed while creating the index for the alias.", ex);
                        // This goes back to null so that the next call looks up the alias again
                        // instead of retrying creation blindly.
                        indexName = null;
                        throw ex;
                    }
                } else {
                    indexName = INDEX_DOES_NOT_EXIST;
                }
            }

            // when somehow indexName is not set at this point, the index is not pre-parable anymore
            if (indexName == null || indexName.equals(INDEX_DOES_NOT_EXIST)) {
                throw new BpcIndexStateException("The index with the alias '" + alias + "' is somehow not pre-parable.");
            }

            LOG.fine("The index '" + indexName + "' for alias '" + alias + "' is prepared and can be used.");
        } // synchronized
    }

    @Override
    public boolean isValid() {
        synchronized (INDEX_LOCK) {
            return indexName != null && !indexName.equals(INDEX_DOES_NOT_EXIST);
        }
    }

    @Override
    public String getAlias() {
        synchronized (INDEX_LOCK) {
            return alias;
        }
    }

    @Override
    public String getIndexName() {
        synchronized (INDEX_LOCK) {
            // The sentinel is never handed out, so callers only ever see a real index name or
            // null.
            return indexName == null ? null : !indexName.equals(INDEX_DOES_NOT_EXIST) ? indexName : null;
        }
    }

    @Override
    public void reset() {
        LOG.fine(alias + ": reset");

        synchronized (INDEX_LOCK) {
            // Forces a fresh lookup on the next prepareUsing call.
            indexName = null;
        }
    }

    /**
     * An index with the name {@code nameOfDeletedIndex} has been deleted on the Elasticsearch server.
     * <br/>
     * If {@code nameOfDeletedIndex} is a part of this alias, we must remove the index name or do something else with it.<br/>
     * We need to check a possible existing index with this alias again.
     * <ul>
     * <li>if an index is found with this alias use it</li>
     * <li>if no index is found with this alias set {@link #indexName} to {@link #INDEX_DOES_NOT_EXIST}
     * so we try to create this index the next time it is requested</li>
     * </ul>
     *
     * @param nameOfDeletedIndex
     */
    @Override
    public void handleDeletedIndex(String nameOfDeletedIndex) {
        LOG.fine(alias + ": handleDeletedIndex nameOfDeletedIndex=" + nameOfDeletedIndex);

        synchronized (INDEX_LOCK) {
            // is the deleted index a part of this bpc index state? if yes, re-check the index attached to the alias
            if (indexName != null && indexName.equals(nameOfDeletedIndex)) {
                LOG.info(alias + ": The Elasticsearch index '" + nameOfDeletedIndex + "' has been deleted. Checking for other indices with this alias to use instead...");

                try {
                    if (es.existsIndex(alias)) {
                        Set<String> indexNames = es.getIndexNamesWithAlias(alias);
                        if (indexNames != null && indexNames.size() == 1) {
                            indexName = indexNames.iterator().next();
                            LOG.info(alias + ": There is already an index '" + indexName + "' with this alias and I'm going to use this instead of the just deleted one.");
                        } else {
                            LOG.log(Level.SEVERE, alias + ": This alias has multiple indices assigned. Please fix this.");
                            indexName = null;
                        }
                    } else {
                        LOG.info(alias + ": There is no other index with this alias. It gets created on next usage.");
                        indexName = INDEX_DOES_NOT_EXIST;
                    }
                } catch (ElasticsearchRelatedException ex) {
                    LOG.log(Level.SEVERE, alias + ": Failed to check for already existing indices.", ex);
                    indexName = null;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "BpcIndexState{" + "alias='" + alias + '\'' + ", indexName='" + indexName + '\'' + '}';
    }

    /**
     * Handles the 'IndexDeleted' events of the Elasticsearch plugin.
     */
    private class ElasticsearchBpcPluginEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            // Only events carrying an "IndexDeleted" property reach processEvent.
            return Arrays.asList(event.getPropertyNames()).contains("IndexDeleted");
        }

        @Override
        public void processEvent(Event event) {
            LOG.info(alias + ": " + getClass().getSimpleName() + ".processEvent event=...");

            // The property is expected to be a map with the deleted index name under "index".
            Map msg = (Map) event.getProperty("IndexDeleted");

            final String nameOfDeletedIndex = (String) msg.get("index");

            if (!StringUtil.isNullOrEmpty(nameOfDeletedIndex)) {
                handleDeletedIndex(nameOfDeletedIndex);
            } else {
                LOG.log(Level.SEVERE, "Please inform the BPC developers. There is something wrong with the received deleted index event: " + msg);
            }
        }

    }

}
