/*
 * Tracks which concrete OpenSearch index currently stands behind one alias, guarded by a single
 * lock shared by every instance. indexName has three states: null means unknown and must be looked
 * up, a sentinel means the alias has no index and none was created, and any other value is the
 * usable index. prepareUsing resolves or creates the index and throws unless a usable name
 * results; an event handler registered in the constructor feeds index deletions into
 * handleDeletedIndex, which switches to a replacement, the sentinel or null. destroy unregisters
 * that handler and drops the service, so no other call should follow it.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.BpcIndexStateException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public class BpcIndexStateImpl implements BpcIndexState {
    private static final Logger LOGGER = LogManager.getLogger(BpcIndexStateImpl.class);

    /**
     * Sentinel compared with equals; isValid and getIndexName treat it as "no index", so it never
     * reaches callers as a name.
     */
    private static final String INDEX_DOES_NOT_EXIST = "@@@index_does_not_exist@@@";
    /**
     * Static, so all instances, whatever their alias, wait on the same monitor, including during
     * the up-to-one-second polling in handleDeletedIndex.
     */
    private static final Object INDEX_LOCK = new Object();

    private OpenSearchService oss;
    private String alias;
    private String indexName;
    private final EventRegistration eventRegistration;


    /**
     * indexName starts null so the first prepareUsing asks OpenSearch; the handler registered here
     * calls back into this instance for index-deleted plugin events.
     */
    public BpcIndexStateImpl(OpenSearchService oss, String alias) {
        LOGGER.info("{}: BpcIndexState()", alias);
        this.oss = oss;
        this.alias = alias;
        this.indexName = null;

        this.eventRegistration = new EventRegistration(oss.getBundleContext());
        this.eventRegistration.forOpenSearchPluginEvents(new IndexDeletedEventHandler());
    }


    @Override
    public void destroy() {
        LOGGER.info("{}: destroy", alias);
        eventRegistration.unregisterAllEventHandler();
        oss = null;
    }


    /**
     * Example with alias "foo": on first use, if "foo" exists and lists the single index "foo_1",
     * that name is kept; if it does not exist, the callable creates an index and its returned name
     * is kept; with no callable the sentinel is set and the method throws below. Once a real name
     * is stored, later calls make no server request at all.
     */
    @Override
    public void prepareUsing(BpcIndexCreateCallable indexCreateCallable)
            throws BpcIndexStateException, OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.debug("{}: prepareUsing indexCreateCallable=... (indexName={})", alias, indexName);

        synchronized (INDEX_LOCK) {
            if (indexName == null) {
                // first use in this bundle
                if (oss.existsIndex(alias)) {
                    // trivial case: there is already an index with that name
                    // maybe created by another (version of that) bundle -> we use that here
                    Set<String> indexNames = oss.getIndexNamesWithAlias(alias);
                    // existsIndex reported the alias, yet no index name is listed for it, so the
                    // name is a concrete index rather than an alias; indexName stays null, so the
                    // next call checks again.
                    if (indexNames == null || indexNames.size() == 0) {
                        throw new BpcIndexStateException("The OpenSearch alias '" + alias + "' is an index " +
                                "and not just an alias for an index. Please fix this.");
                    } else if (indexNames.size() != 1) {
                        // the more, the worse, but we can do nothing for that is this bundle
                        throw new BpcIndexStateException("The OpenSearch alias '" + alias + "' has multiple indices assigned. " +
                                "Please fix this.");
                    } else {
                        this.indexName = indexNames.iterator().next();
                    }
                } else if (indexCreateCallable != null) {
                    // If creation throws here, indexName is still null and the exception
                    // propagates, so the next call starts over with the existence check.
                    indexName = indexCreateCallable.createIndex(oss);
                    LOGGER.info("{}: The OpenSearch index '{} has been created", alias, indexName);
                } else {
                    indexName = INDEX_DOES_NOT_EXIST;
                }
            } else if (indexName.equals(INDEX_DOES_NOT_EXIST)) {
                // just a non-existing index before
                if (indexCreateCallable != null) {
                    try {
                        indexName = indexCreateCallable.createIndex(oss);
                        LOGGER.info("{}: The OpenSearch index '{} has been created", alias, indexName);
                    } catch (OpenSearchRelatedException ex) {
                        LOGGER.error("{}: Something failed while creating the index for the alias.", alias, ex);
                        // Resetting to null rather than keeping the sentinel sends the next call
                        // through the existence check first, picking up an index that may have
                        // appeared meanwhile.
                        indexName = null; // retry with recreation next time that method is called
                        throw ex;
                    }
                } else {
                    indexName = INDEX_DOES_NOT_EXIST;
                }
            }

            // Reached after every branch, so a null or sentinel outcome, as with no index and no
            // callable, always ends in this exception.
            if (indexName == null || indexName.equals(INDEX_DOES_NOT_EXIST)) {
                throw new BpcIndexStateException("The index with the alias '" + alias + "' is somehow not pre-parable.");
            }

            LOGGER.debug("The index '{}' for alias '{}' is prepared and can be used.", indexName, alias);
        }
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
            return this.alias;
        }
    }


    @Override
    public String getIndexName() {
        synchronized (INDEX_LOCK) {
            // Both null and the sentinel come back as null, so callers see either a real index
            // name or nothing.
            return indexName == null
                    ? null
                    : (indexName.equals(INDEX_DOES_NOT_EXIST)
                    ? null
                    : indexName);
        }
    }


    @Override
    public void reset() {
        LOGGER.debug("{}: reset", alias);
        synchronized (INDEX_LOCK) {
            // Forces the next prepareUsing to query OpenSearch again instead of trusting the
            // stored name.
            this.indexName = null;
        }
    }


    /**
     * Example with alias "foo" holding "foo_1": deleting "foo_1" re-queries the alias; a single
     * other index "foo_2" is adopted, a lingering "foo_1" is polled for up to one second and ends
     * as the sentinel or null, zero or several indices and any lookup failure give null, and a
     * missing alias gives the sentinel. Deleting an unrelated index changes nothing.
     */
    @Override
    public void handleDeletedIndex(String nameOfDeletedIndex) {
        LOGGER.debug("{}: handleDeletedIndex nameOfDeletedIndex={}", alias, nameOfDeletedIndex);

        synchronized (INDEX_LOCK) {
            if (indexName != null && indexName.equals(nameOfDeletedIndex)) {
                LOGGER.info("{}: The OpenSearch index '{}' has been deleted. " +
                        "Checking for other indices with this alias to use instead...", alias, nameOfDeletedIndex);

                try {
                    if (oss.existsIndex(alias)) {
                        // there is already an index with that name that can be used instead
                        // maybe created by another (version of that) bundle -> we use that here
                        Set<String> indexNames = oss.getIndexNamesWithAlias(alias);
                        // Any count other than one, including zero, lands in the else branch and
                        // sets null.
                        if (indexNames.size() == 1) {
                            String existingIndexName = indexNames.iterator().next();
                            if (indexName.equals(existingIndexName)) {
                                LOGGER.warn("{}: Strange, the alias '{}' still belongs to the just deleted index '{}'. Checking again for max. 1 second.",
                                        alias, alias, indexName);

                                // The polling runs while INDEX_LOCK is held, so callers on every
                                // instance block until it ends.
                                if (hasIndexReallyBeenDeleted(alias, nameOfDeletedIndex, 1000)) {
                                    LOGGER.info("{}: Great, the alias has no longer the just deleted index '{}' assigned.", alias, indexName);
                                    indexName = INDEX_DOES_NOT_EXIST;
                                } else {
                                    LOGGER.error("{}: This alias has still the just deleted index '{}' assigned. " +
                                            "Please fix this or report it to OpenSearch.", alias, indexName);
                                    indexName = null;
                                }
                            } else {
                                indexName = existingIndexName;
                                LOGGER.info("{}: There is already an index '{}' with this alias and I'm going to use this instead of the just deleted one.", alias, indexName);
                            }
                        } else {
                            LOGGER.error("{}: This alias has multiple indices assigned. Please fix this.", alias);
                            indexName = null;
                        }
                    } else {
                        // the index gets re-created on next use
                        LOGGER.info("{}: There is no other index with this alias. It gets created on next usage.", alias);
                        indexName = INDEX_DOES_NOT_EXIST;
                    }
                } catch (OpenSearchRelatedException ex) {
                    LOGGER.error("{}: Failed to check for already existing indices.", alias, ex);
                    indexName = null; // retry with recreation next time that method is called
                }
            } else if (indexName != null && !indexName.equals(INDEX_DOES_NOT_EXIST) && alias.equals(nameOfDeletedIndex)) {
                // This case can happen, when creating an index for the same name as the alias happened.
                // After that the code detects, that the index name does not differ from the alias and always uses the alias (the index itself) for further communications.
                // This is a bad case, because afterwards the real index (with the same name as alias) can also be deleted.
                LOGGER.info("{}: The OpenSearch index '{}' (same name as the alias) has been deleted. " +
                        "That was obviously an incorrectly created index.", alias, nameOfDeletedIndex);
                indexName = INDEX_DOES_NOT_EXIST;
            }
            // else: the deleted index has not been assigned to that alias here -> nothing to do
        }
    }


    /**
     * Polls checkIfIndexHasReallyBeenDeleted about every 200 ms; with 1000 ms it checks at roughly
     * 0, 200, … ms and gives up after the first failed check past the 1000 ms mark, returning
     * false.
     */
    private boolean hasIndexReallyBeenDeleted(String aliasOfDeletedIndex, String nameOfDeletedIndex, long maxMilliseconds)
            throws OpenSearchRelatedException {
        LOGGER.debug("{}: hasIndexReallyBeenDeleted aliasOfDeletedIndex={}, nameOfDeletedIndex={}, maxMilliseconds={})",
                alias, aliasOfDeletedIndex, nameOfDeletedIndex, maxMilliseconds);

        long startTime = System.currentTimeMillis();
        boolean deleted = false;
        while (!deleted) {
            deleted = checkIfIndexHasReallyBeenDeleted(aliasOfDeletedIndex, nameOfDeletedIndex);
            if (!deleted) {
                // Strictly later than the deadline, so a check exactly at the deadline still earns
                // one more sleep and try.
                boolean timeout = startTime + maxMilliseconds < System.currentTimeMillis();
                if (timeout) {
                    break;
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        // keep the interrupt status for the caller and stop polling
                        Thread.currentThread().interrupt();
                        // Leaves with deleted still false, so an interrupt counts as "not
                        // deleted".
                        break;
                    }
                }
            }
        }

        return deleted;
    }


    /**
     * True when the alias no longer exists or none of its indices has the given name; only a
     * listed match returns false.
     */
    private boolean checkIfIndexHasReallyBeenDeleted(String aliasOfDeletedIndex, String nameOfDeletedIndex)
            throws OpenSearchRelatedException {
        LOGGER.debug("{}: checkIfIndexHasReallyBeenDeleted aliasOfDeletedIndex={}, nameOfDeletedIndex={}",
                alias, aliasOfDeletedIndex, nameOfDeletedIndex);

        boolean deleted = true;
        if (oss.existsIndex(aliasOfDeletedIndex)) {
            Set<String> existingIndexNames = oss.getIndexNamesWithAlias(aliasOfDeletedIndex);
            for (String existingIndexName : existingIndexNames) {
                if (nameOfDeletedIndex.equals(existingIndexName)) {
                    deleted = false;
                    break;
                }
            }
        }
        return deleted;
    }


    @Override
    public String toString() {
        return "BpcIndexState{" +
                "alias='" + alias + '\'' +
                ", indexName='" + indexName + '\'' +
                '}';
    }


    // ********************************************************************************************************
    // ********** EventHandler ********************************************************************************
    // ********************************************************************************************************

    private class IndexDeletedEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            // Accepts only events that carry an "IndexDeleted" property.
            return Arrays.asList(event.getPropertyNames()).contains("IndexDeleted");
        }


        @Override
        @SuppressWarnings("unchecked")
        public void processEvent(Event event) {
            LOGGER.info("{}: {}.processEvent event=...", alias, this.getClass().getSimpleName());

            // The property is expected to be a map holding the deleted index name under "index";
            // any other value type fails the cast.
            Map<String, String> msg = (Map<String, String>) event.getProperty("IndexDeleted");
            String nameOfDeletedIndex = msg.get("index");

            // A null or empty name is only logged, leaving the index state untouched.
            if (!StringUtil.isNullOrEmpty(nameOfDeletedIndex)) {
                handleDeletedIndex(nameOfDeletedIndex);
            } else {
                LOGGER.error("Please inform the BPC developers. " +
                        "There is something wrong with the received deleted index event: " + msg);
            }
        }

    }

}
