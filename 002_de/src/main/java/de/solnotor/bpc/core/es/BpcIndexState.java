/*
 * Tracks which concrete Elasticsearch index stands behind one alias and creates it on demand.
 * isPrepared resolves the alias lazily: it adopts the single index carrying the alias, calls the
 * supplied creation callback when none exists, or records a sentinel meaning the index is missing;
 * isValid and getIndexName then report that state. A registered OSGi event handler on the
 * es-bpc-plugin topic re-resolves the alias when the tracked index is deleted. Every read and
 * write of indexName happens under one static lock.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.service.AsyncEventHandler;
import de.solnotor.bpc.core.utils.DictionaryUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class BpcIndexState {

    private final static Logger LOG = Logger.getLogger(BpcIndexState.class.getName());

    /**
     * Sentinel stored in indexName once the alias was checked and found without an index, while
     * null means not yet resolved; getIndexName maps it to null and isValid to false.
     */
    private static String INDEX_DOES_NOT_EXIST = "@@@index_does_not_exist@@@";

    /**
     * Static, so it is shared by every BpcIndexState instance; resolving or creating an index for
     * one alias blocks all others meanwhile.
     */
    private static final Object INDEX_LOCK = new Object();

    private ElasticsearchService es;
    private String alias;
    private String indexName;


    /**
     * Null until registerEventHandler succeeds; this guards against registering the handler twice.
     */
    private ServiceRegistration<EventHandler> elasticsearchBpcPluginEventHandler = null;


    /**
     * Helper class for storing the information of an index used by the BPC.
     * Handles index creation and re-creation as well as alias resolution.
     *
     */
    public BpcIndexState(ElasticsearchService es, String alias) {
        LOG.info(alias + ": BpcIndexState()");

        this.es = es;

        this.alias = alias;
        this.indexName = null;
    }


    /**
     * Registers one EventHandler service per instance for the plugin topic; later calls are
     * ignored while a registration is held, until unregisterEventHandler removes it.
     */
    public void registerEventHandler(BundleContext bundleContext) {
        LOG.info(alias + ": registerEventHandler bundleContext=" + bundleContext);

        if (elasticsearchBpcPluginEventHandler == null) {
            elasticsearchBpcPluginEventHandler =
                    bundleContext.registerService(EventHandler.class,
                                                    new ElasticsearchBpcPluginEventHandler(bundleContext),
                                                    DictionaryUtil.dictionaryOf(
                                                            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/es-bpc-plugin" }));
        }

    }

    /**
     * Failures while unregistering are only logged, and the es field is cleared either way.
     */
    public void unregisterEventHandler() {
        LOG.info(alias + ": unregisterEventHandler");

        try {

            if (elasticsearchBpcPluginEventHandler != null) {
                elasticsearchBpcPluginEventHandler.unregister();
                elasticsearchBpcPluginEventHandler = null;
            }

        }
        catch (Exception e) {
            LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }

        this.es = null;
    }


    /**
     * Only a null indexName triggers an alias lookup; a resolved name is reported valid without
     * any cluster call, and the sentinel only retries creation. The es argument, not the field,
     * serves the lookup. Example: the alias exists and carries index a, so indexName becomes a and
     * true is returned; with no index and a null callback the sentinel is stored and false is
     * returned.
     */
    public boolean isPrepared(ElasticsearchService es, BpcIndexCreateCallable indexCreateCallable)
    throws BpcIndexStateException, ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        LOG.info(alias + ": isPrepared es=..., indexCreateCallable=... (indexName=" + indexName + ")");

        boolean valid;

        synchronized (INDEX_LOCK) {  // lock
            if (indexName == null) {
                // no name yet - check whether index exists by alias
                if (es.existsIndex(alias)) {

                    // A null or empty result is taken to mean the alias name is itself a plain
                    // index; one name is adopted, several are rejected as ambiguous.
                    final Set<String> indexNames = es.getIndexNamesWithAlias(alias);

                    if (indexNames == null || indexNames.size() == 0) {
                        throw new BpcIndexStateException("The Elasticsearch alias '" + alias
                                + "' is an index and not just an alias for an index." +
                                " Please fix this.");
                    } else if (indexNames.size() == 1) {
                        // happy path - only one index with this alias
                        indexName = indexNames.iterator().next();
                    } else {
                        throw new BpcIndexStateException("The Elasticsearch alias '" + alias
                                + "' has multiple indices assigned." +
                                " Please fix this.");
                    }

                } else if (indexCreateCallable != null) {

                    // If creation throws, indexName stays null, so the next call checks the alias
                    // again.
                    indexName = indexCreateCallable.createIndex();
                    LOG.info(alias + ": The Elasticsearch index '" + indexName + " has been created");

                } else {
                    indexName = INDEX_DOES_NOT_EXIST;
                }
            } else if (indexName.equals(INDEX_DOES_NOT_EXIST)) {
                if (indexCreateCallable != null) {
                    // Only ElasticsearchRelatedException resets the state to null; the other
                    // checked exceptions leave the sentinel, so the next call simply retries
                    // creation.
                    try {

                        indexName = indexCreateCallable.createIndex();
                        LOG.info(alias + ": The Elasticsearch index '" + indexName + " has been created");

                    } catch (ElasticsearchRelatedException ex) {
                        // reset so that the next call checks the alias again
                        LOG.log(Level.SEVERE, alias + ": Something failed while creating the index for the alias.", ex);
                        indexName = null;

                        throw ex;
                    }

                } else {
                    indexName = INDEX_DOES_NOT_EXIST;
                }
            }

            // return true for the happy path
            valid = (indexName != null && !indexName.equals(INDEX_DOES_NOT_EXIST));

        }

        return valid;
    }


    /**
     * Reports the last resolved state without contacting Elasticsearch; false both before
     * isPrepared ran and after the index was found missing.
     */
    public boolean isValid() {

        boolean valid;

        synchronized (INDEX_LOCK) {  // lock

            // return true for the happy path
            valid = (indexName != null && !indexName.equals(INDEX_DOES_NOT_EXIST));

        }

        return valid;
    }

    public String getAlias() {
        String a;
        synchronized (INDEX_LOCK) {  // lock
            a = alias;
        }
        return a;
    }

    /**
     * Returns null for both the unresolved state and the sentinel, so callers never see the
     * sentinel string.
     */
    public String getIndexName() {
        String name;
        synchronized (INDEX_LOCK) {  // lock
            name = (indexName == null) ? null : (indexName.equals(INDEX_DOES_NOT_EXIST) ? null : indexName);
        }
        return name;
    }

    /**
     * Forces the next isPrepared call to look up the alias again, even after the sentinel was set.
     */
    public void reset() {
        LOG.fine(alias + ": reset");

        synchronized (INDEX_LOCK) {  // lock
            indexName = null;
        }
    }

    @Override
    public String toString() {
        return "BpcIndexState{" +
                "alias='" + alias + '\'' +
                ", indexName='" + indexName + '\'' +
                '}';
    }


    /**
     * Runs as an AsyncEventHandler and reacts only to events carrying an IndexDeleted property,
     * whose map value names the deleted index under the key index.
     */
    private class ElasticsearchBpcPluginEventHandler extends AsyncEventHandler {

        public ElasticsearchBpcPluginEventHandler(BundleContext bundleContext) {
            super(bundleContext);
        }

        @Override
        protected boolean canProcessEvent(Event event) {
            return (Arrays.asList(event.getPropertyNames()).contains("IndexDeleted"));
        }


        @Override
        public void processEvent(Event event) {

            LOG.info(alias + ": " + getClass().getSimpleName() + ".processEvent event=...");

            final Map msg = (Map)event.getProperty("IndexDeleted");

            final String nameOfDeletedIndex = (String)msg.get("index");

            synchronized (INDEX_LOCK) {  // lock

                // Events for other indices are ignored, as is any event while indexName is null.
                if (indexName != null && indexName.equals(nameOfDeletedIndex)) {
                    // the index that is given by 'indexName' has been deleted

                    LOG.info(alias + ": The Elasticsearch index '"+ nameOfDeletedIndex +"' has been deleted." +
                            " Checking for other indices with this alias to use instead...");

                    try {
                        if (es.existsIndex(alias)) {

                            final Set<String> indexNames = es.getIndexNamesWithAlias(alias);

                            // Exactly one remaining index with the alias replaces the deleted one;
                            // any other count clears indexName so the next isPrepared call
                            // resolves the alias again.
                            if (indexNames.size() == 1) {
                                // there is exactly one index with this alias
                                //  => take this one instead of the just deleted index

                                indexName = indexNames.iterator().next();
                                LOG.info(alias + ": There is already an index '"+ indexName +"' " +
                                        "with this alias and I'm going to use this instead of the just deleted one.");

                            } else {

                                LOG.log(Level.SEVERE, alias + ": This alias has multiple indices assigned. Please fix this.");
                                indexName = null;

                            }

                        } else {

                            LOG.info(alias + ": There is no other index with this alias. It gets created on next usage.");
                            // The sentinel lets the next isPrepared call with a callback create a
                            // new index for the alias.
                            indexName = INDEX_DOES_NOT_EXIST;

                        }
                    } catch (ElasticsearchRelatedException ex) {
                        // On failure, indexName is cleared, so the next isPrepared call re-resolves
                        // the alias instead of handing out the deleted index.
                        LOG.log(Level.SEVERE, alias + ": Failed to check for already existing indices.", ex);
                        indexName = null;
                    }
                }

            }

        }
    } // end of ElasticsearchBpcPluginEventHandler


}
