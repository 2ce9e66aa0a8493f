/*
 * Resolves and caches which concrete Elasticsearch index stands behind an alias, creates it
 * through a callback when it is absent, and keeps the cache in step with index deletions broadcast
 * as OSGi events. The cached name has three states: null (unknown, look up again), a sentinel
 * meaning no index exists, and a real index name. prepareUsing moves the state forward and throws
 * unless it ends with a real name. The inner event handler moves it back when the cached index is
 * deleted, and reset forces a fresh lookup. One static lock guards every instance, so lookups for
 * different aliases run one at a time.
 */
package de.solnotor.bpc.core.es;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.event.Event;

/**
 * Holds the current usage state of an index for a specific alias in Elasticsearch
 * and knows internally if the index exists.
 * All state access is guarded by a lock shared by all instances.
 */
public class BpcIndexState {

	private final static Logger LOG = Logger.getLogger(BpcIndexState.class.getName());

	/**
	 * Sentinel stored in indexName for "alias checked, no index found"; getIndexName and isValid
	 * hide it from callers.
	 */
	private static String INDEX_DOES_NOT_EXIST = "@@@index_does_not_exist@@@";

	private final static Object INDEX_LOCK = new Object();

	private ElasticsearchService es;

	private String alias;

	private String indexName;

	private final EventRegistration eventRegistration;


	public BpcIndexState(ElasticsearchService es, String alias) {
		LOG.info(alias+": BpcIndexState()");
		this.es = es;
		this.alias = alias;
		this.indexName = null;
		// The deletion handler is registered here in the constructor, so destroy must be called
		// when the object is done with to unregister it.
		this.eventRegistration = new EventRegistration(es.getBundleContext());
		this.eventRegistration.forElasticsearchPluginEvents(new ElasticsearchBpcPluginEventHandler());
	}

	public void destroy() {
		LOG.info(alias+": destroy");
		this.eventRegistration.unregisterAllEventHandler();
		this.es = null;
	}


	public void prepareUsing(BpcIndexCreateCallable indexCreateCallable) throws BpcIndexStateException, ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
		LOG.info(alias+": isPrepared indexCreateCallable=... (indexName="+indexName+")");

		// Lock all usages of this class
		synchronized (INDEX_LOCK) {

			// State unknown: look up the index behind the alias or create it
			if(indexName == null) {
				// existsIndex(alias) holds for a real alias and also for a plain index with that
				// name; the alias lookup below tells the two apart.
				if (this.es.existsIndex(alias)) {
					Set<String> indexNames = this.es.getIndexNamesWithAlias(alias);
					if(indexNames == null || indexNames.size() == 0) {
						throw new BpcIndexStateException("The Elasticsearch alias '"+alias+"' is an index and not just an alias for an index. Please fix this.");
					} else if(indexNames.size() != 1) {
						throw new BpcIndexStateException("The Elasticsearch alias '"+alias+"' has multiple indices assigned. Please fix this.");
					} else {
						// Exactly one index carries the alias, so its name becomes the cached
						// state.
						indexName = indexNames.iterator().next();
					}
				} else {
					if (indexCreateCallable != null) {
						// If creation throws here, indexName stays null, so the next call repeats
						// the full lookup.
						indexName = indexCreateCallable.createIndex(this.es);
						LOG.info(alias+": The Elasticsearch index '"+indexName+" has been created");
					} else {
						indexName = INDEX_DOES_NOT_EXIST;
					}
				}
			} else if(indexName.equals(INDEX_DOES_NOT_EXIST)) {
				if (indexCreateCallable != null) {
					try {
						indexName = indexCreateCallable.createIndex(this.es);
						LOG.info(alias+": The Elasticsearch index '"+indexName+" has been created");
					} catch (ElasticsearchRelatedException ex) {
						LOG.log(Level.SEVERE, alias+": Something failed while creating the index for the alias.", ex);
						// Reset to unknown rather than keeping the sentinel, so the next call
						// re-checks Elasticsearch before trying to create again.
						indexName = null;
						throw ex;
					}
				} else {
					indexName = INDEX_DOES_NOT_EXIST;
				}
			}

			// Check if an index is known now
			if(indexName == null || indexName.equals(INDEX_DOES_NOT_EXIST)) {
				throw new BpcIndexStateException("The index with the alias '"+this.alias+"' is somehow not pre-parable.");
			} else {
				LOG.fine("The index '"+indexName+"' for alias '"+this.alias+"' is prepared and can be used.");
			}

		}
	}

	public boolean isValid() {
		synchronized (INDEX_LOCK) {
			return (indexName != null && !indexName.equals(INDEX_DOES_NOT_EXIST));
		}
	}

	public String getAlias() {
		synchronized (INDEX_LOCK) {
			return alias;
		}
	}

	public String getIndexName() {
		synchronized (INDEX_LOCK) {
			return (indexName == null) ? null :
					indexName.equals(INDEX_DOES_NOT_EXIST) ? null : indexName;
		}
	}

	public void reset() {
		LOG.fine(alias+": reset");
		synchronized (INDEX_LOCK) {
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
	 * When the Elasticsearch Plugin broadcasts the deletion of an index -> it could be our used index
	 * This information must be updated here
	 */
	private class ElasticsearchBpcPluginEventHandler extends AbstractEventHandler {

		@Override
		protected boolean canProcessEvent(Event event) {
			// Only events carrying an "IndexDeleted" property are handled; that property holds a
			// map whose "index" entry names the deleted index.
			return Arrays.asList(event.getPropertyNames()).contains("IndexDeleted");
		}

		@Override
		public void processEvent(Event event) {
			LOG.info(alias+": "+getClass().getSimpleName()+".processEvent event=...");
			Map msg = (Map) event.getProperty("IndexDeleted");
			String nameOfDeletedIndex = (String) msg.get("index");
			synchronized (INDEX_LOCK) {
				// Deletions of any other index leave the cached state untouched.
				if(indexName != null && indexName.equals(nameOfDeletedIndex)) {
					LOG.info(alias+": The Elasticsearch index '" + nameOfDeletedIndex + "' has been deleted. Checking for other indices with this alias to use instead...");
					try {
						if(es.existsIndex(alias)) {
							Set<String> indexNames = es.getIndexNamesWithAlias(alias);
							// Another index that already holds the alias is adopted at once; zero
							// or several indices drop back to null so that prepareUsing
							// re-resolves and reports the problem.
							if(indexNames != null && indexNames.size() == 1) {
								indexName = indexNames.iterator().next();
								LOG.info(alias+": There is already an index '" + indexName + "' with this alias and I'm going to use this instead of the just deleted one.");
							} else {
								LOG.log(Level.SEVERE, alias+": This alias has multiple indices assigned. Please fix this.");
								indexName = null;
							}
						} else {
							LOG.info(alias+": There is no other index with this alias. It gets created on next usage.");
							// The sentinel, not null, is stored so that the next prepareUsing with
							// a callback creates the index directly without a lookup.
							indexName = INDEX_DOES_NOT_EXIST;
						}
					} catch (ElasticsearchRelatedException ex) {
						LOG.log(Level.SEVERE, alias+": Failed to check for already existing indices.", ex);
						indexName = null;
					}
				}
			}
		}
	}


}
