/*
 * Stores notifications as JSON documents in Elasticsearch through the bpc-notification alias and
 * announces each add, update and delete through the EventManager service. Every public operation
 * first rejects the call when maintenance mode is on. Under one static lock, it then makes sure
 * the managed index behind the alias is prepared before any read or write. Writes go through
 * saveNotification or deleteNotification and are followed by a fired event. Reads go through
 * loadNotification or loadNotifications, which rebuild Notification objects from the stored source
 * plus the document version that Elasticsearch reports.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.api.service.CoreBundleService;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.core.es.BpcIndex;
import de.solnotor.bpc.core.es.BpcIndexCreateCallable;
import de.solnotor.bpc.core.es.BpcIndexState;
import de.solnotor.bpc.core.es.BpcIndexStateException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.exception.MaintenanceModeEnabledException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.DictionaryUtil;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.osgi.framework.BundleContext;

public class NotificationManagerImpl implements NotificationManager, BpcService {

	private static final Logger LOG = Logger.getLogger(NotificationManagerImpl.class.getName());
    /**
     * Every request targets this alias rather than a concrete index; the index behind it is
     * resolved and created through BpcIndexState and BpcIndex, and the same name fills the
     * ${index} placeholder of the preparation error.
     */
    private static final String NOTIFICATION_INDEX_ALIAS_NAME = "bpc-notification";
	/**
	 * Static, so it is shared by all instances of this class: index preparation, a read-then-write
	 * sequence such as update, and the event that follows run as one unit, and two callers cannot
	 * both try to create a missing index at the same moment.
	 */
	private static final Object NOTIFICATION_INDEX_LOCK = new Object();

	private final BundleContext bundleContext;
	/**
	 * The trackers are asked for their service at each use, so an absent service surfaces as
	 * ServiceNotFoundException inside the calling method.
	 */
	private final BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;
	private final BpcServicesTracker<CoreBundleService> coreBundleServiceTracker;
	private final BpcServicesTracker<EventManager> eventManagerTracker;

	public NotificationManagerImpl(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext,
				ElasticsearchService.class);
		this.coreBundleServiceTracker = new BpcServicesTracker<>(bundleContext,
				CoreBundleService.class);
		this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOG.info("shutdownService");
		BpcServicesTracker.stopAll(this);
	}
		
	@Override
	public Notification addNotification(Notification ns) throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException, ElasticsearchRelatedException {
        LOG.info("addNotification notification=" + ns);
        final Notification createdNotification;

		// check the maintenance mode
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

		// The maintenance check runs before the lock is taken, so a rejected call never touches
		// Elasticsearch.
		final ElasticsearchService es = elasticsearchServiceTracker.getService();

		// The index check comes before the save so that even the very first notification finds the
		// managed index in place. The event is fired while the lock is still held, so events go
		// out in the same order as the writes that caused them. The caller gets back the copy
		// carrying the version assigned by Elasticsearch, not its own argument.
		synchronized (NOTIFICATION_INDEX_LOCK) {
			// ensure the index is there
			createBpcNotificationIndexIfMissing(es);

            // persist the notification
            createdNotification = saveNotification(es, ns);

            // deliver immediately
            fireNotificationAddedEvent(createdNotification);
		}

		return createdNotification;
	}

	@Override
	public Notification updateNotification(Notification notification) throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException, ElasticsearchRelatedException {
		LOG.info("updateNotification notification=" + notification);
        final Notification newNotification;

        // check the maintenance mode
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        final ElasticsearchService es = elasticsearchServiceTracker.getService();

        // Loading first makes an unknown ID fail with NotificationNotFoundException before
        // anything is written, so update never creates a document, whereas saveNotification on its
        // own would index under any ID.
        synchronized (NOTIFICATION_INDEX_LOCK) {
            // ensure the index is there
            createBpcNotificationIndexIfMissing(es);

            // load the current version of it
            final Notification oldNotification = loadNotification(es, notification.getId());

            // persist the new version
            newNotification = saveNotification(es, notification);

            fireNotificationUpdatedEvent(oldNotification, newNotification);
        }

		return newNotification;
	}

	@Override
	public Notification deleteNotification(Notification notification) throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException, ElasticsearchRelatedException {
		LOG.info("deleteNotification notification=" + notification);

        // check the maintenance mode
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        final ElasticsearchService es = elasticsearchServiceTracker.getService();

        // Nothing is loaded here: existence is judged only from the delete response status. The
        // caller's own object, not the stored document, is both returned and put into the event,
        // so its content may differ from what was in the index.
        synchronized (NOTIFICATION_INDEX_LOCK) {
            // ensure the index is there
            createBpcNotificationIndexIfMissing(es);

            // delete the notification in the storage
            deleteNotification(es, notification.getId());

            fireNotificationDeletedEvent(notification);
        }

		return notification;
	}
	
	@Override
	public Notification deleteNotificationById(String notificationId) throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException, ElasticsearchRelatedException {
	    LOG.info("deleteNotificationById notificationId=" + notificationId);
        final Notification loadedNotification;

        // check the maintenance mode
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        final ElasticsearchService es = elasticsearchServiceTracker.getService();

        synchronized (NOTIFICATION_INDEX_LOCK) {
            // ensure the index is there
            createBpcNotificationIndexIfMissing(es);

            // The stored notification is loaded first so that the event and the return value carry
            // its full content and current version. An unknown ID fails here, before any delete
            // request is sent.
            loadedNotification = loadNotification(es, notificationId);

            // delete the notification in the storage
            deleteNotification(es, loadedNotification.getId());

            fireNotificationDeletedEvent(loadedNotification);
		}

		return loadedNotification;
	}

	/**
	 * Retrieve a single notification by its ID.
	 * 
	 * @param notificationId
	 *            the identifier for the notification
	 * @return the notification
	 * @throws ServiceNotFoundException
	 *             if the service is somehow not available
	 * @throws MaintenanceModeEnabledException
     *             thrown if the maintenance mode is enabled for the BPC service
	 * @throws NotificationException
	 *             thrown if something went wrong with fetching the data
     * @throws NotificationNotFoundException
     *             thrown if the notification was not found
	 * @throws ElasticsearchRelatedException
	 */
	@Override
	public Notification getNotification(String notificationId) throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException, NotificationNotFoundException, ElasticsearchRelatedException {
	    LOG.info("getNotification notificationId=" + notificationId);

        // check the maintenance mode
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        // get the ElasticsearchService
		final ElasticsearchService es = elasticsearchServiceTracker.getService();

		// get the notification from elasticsearch
		synchronized (NOTIFICATION_INDEX_LOCK) {
			// ensure the index is there
			createBpcNotificationIndexIfMissing(es);

			// load it
			return loadNotification(es, notificationId);
		}
	}

	/**
	 * Fetches a list of notifications for the user of the given session. The
	 * list is also filtered by the roles the user has and eventual
	 * organisations he might belong to.
	 * 
	 * @param userSession
	 *            the user session
	 * @param start
	 *            zero based start index of the selected notifications
	 * @param limit
	 *            limit of the selected notifications
	 * @return the list of selected notifications
	 * @throws ServiceNotFoundException
	 *             if the service is somehow not available
     * @throws MaintenanceModeEnabledException
     *             thrown if the maintenance mode is enabled for the BPC service
	 * @throws NotificationException
	 *             thrown if something went wrong with fetching the data
	 * @throws ElasticsearchRelatedException
	 */
	@Override
	public Map<String, Object> getNotifications(UserSession userSession, Integer start, Integer limit) throws ServiceNotFoundException, MaintenanceModeEnabledException, NotificationException, ElasticsearchRelatedException {
        LOG.info("getNotifications userSession=" + userSession + ", start=" + start + ", limit=" + limit);

        // check the maintenance mode
        if (coreBundleServiceTracker.getService().isMaintenanceModeEnabled()) {
            throw new MaintenanceModeEnabledException();
        }

        // get the ElasticsearchService
		final ElasticsearchService es = elasticsearchServiceTracker.getService();

		// The login name, roles and organisations of the session become the user, role and
		// organisation recipient clauses in getQuery. The result map holds the keys totalCount and
		// data as built by loadNotifications.
		synchronized (NOTIFICATION_INDEX_LOCK) {
			// ensure the index is there
			createBpcNotificationIndexIfMissing(es);

			// load them
			return loadNotifications(es, //
					start, //
					limit, //
					userSession.getLoginName(), //
					userSession.getRoles(), //
					userSession.getOrganisations());
		}
	}

	/**
	 * A missing event manager is only logged, so a write that already succeeded still returns
	 * normally to the caller. The topic names the operation, and the dictionary carries the
	 * notification under the key notification.
	 */
	private void fireNotificationAddedEvent(Notification notificationAdded) {
		try {
			eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/notification/notificationAdded", DictionaryUtil.dictionaryOf("notification", notificationAdded));
		} catch (ServiceNotFoundException ex) {
			LOG.log(Level.WARNING, "Failed to send the notification added event.", ex);
		}
	}

	private void fireNotificationUpdatedEvent(Notification notificationBeforeUpdate, Notification updatedNotification) {
		try {
			eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/notification/notificationUpdated", DictionaryUtil.dictionaryOf("notification", updatedNotification));
		} catch (ServiceNotFoundException ex) {
			LOG.log(Level.WARNING, "Failed to send the notification updated event.", ex);
		}
	}
	
	private void fireNotificationDeletedEvent(Notification notificationDeleted) {
		try {
			eventManagerTracker.getService().fireEvent("de/solnotor/bpc/core/notification/notificationDeleted", DictionaryUtil.dictionaryOf("notification", notificationDeleted));
		} catch (ServiceNotFoundException ex) {
			LOG.log(Level.WARNING, "Failed to send the notification deleted event.", ex);
		}
	}
	
	/**
	 * Asks the alias's index state whether it is prepared, handing it a callable that builds the
	 * managed index through BpcIndex. A false answer becomes BpcIndexStateException. That
	 * exception, and any other failure including one thrown by the callable, is rethrown as
	 * NotificationException with code NOTIFICATION_FAILED, so callers see a single exception type
	 * for index preparation.
	 */
	private void createBpcNotificationIndexIfMissing(ElasticsearchService es) throws NotificationException {
		LOG.fine("createBpcNotificationIndexIfMissing es=...");

		// create the index if missing
		try {
            final BpcIndexState bpcNotificationIndexState = es.getIndexState(NOTIFICATION_INDEX_ALIAS_NAME);
            // isPrepared decides whether createIndex is invoked; the callable only creates the
            // index and passes back the value returned by BpcIndex.createManagedIndex.
            if (bpcNotificationIndexState.isPrepared(es, new BpcIndexCreateCallable() {
				@Override
				public String createIndex() throws ElasticsearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
					final String result = BpcIndex.createManagedIndex(es, NOTIFICATION_INDEX_ALIAS_NAME);
					return result;
				}
            })) {
                LOG.fine("The index '" + //
                        bpcNotificationIndexState.getIndexName() + //
                        "' for alias '" + //
                        bpcNotificationIndexState.getAlias() + //
                        "' is prepared and can be used for notifications.");
            } else {
                throw new BpcIndexStateException("The notification index '" + //
                        bpcNotificationIndexState.getIndexName() + //
                        "' for alias '" + //
                        bpcNotificationIndexState.getAlias() + //
                        "' is somehow not prepared.");
            }
		} catch (Exception ex) {
			throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED, //
					"Failed to prepare the notification index '${index}'.", //
					MapUtil.mapOf("index", NOTIFICATION_INDEX_ALIAS_NAME), //
					ex);
		}
	}
	
	/**
	 * Deletes by ID through the alias. A null response, or the NOT_FOUND status that Elasticsearch
	 * reports when no document has that ID, becomes NotificationNotFoundException. I/O errors and
	 * Elasticsearch errors are both wrapped in ElasticsearchRelatedException.
	 */
	private void deleteNotification(ElasticsearchService es, String notificationId) throws NotificationNotFoundException, ElasticsearchRelatedException {
        LOG.info("deleteNotification es=..., notificationId=" + notificationId);

	    try {
            final DeleteRequest deleteRequest = new DeleteRequest() //
                    .index(NOTIFICATION_INDEX_ALIAS_NAME) //
                    .id(notificationId);
            final DeleteResponse result = es.getClient().delete(deleteRequest, RequestOptions.DEFAULT);
            if (result == null || result.status() == RestStatus.NOT_FOUND) {
                throw new NotificationNotFoundException(notificationId);
            }
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }
	}

    /**
     * Fetches one document by ID, and a null response or a response whose document does not exist
     * counts as not found. The document version from the response is attached to the rebuilt
     * notification. A JSON parse failure raises IOException, which lands in the same
     * ElasticsearchRelatedException wrapping.
     */
    private Notification loadNotification(ElasticsearchService es, String notificationId) throws NotificationNotFoundException, ElasticsearchRelatedException {
        LOG.info("loadNotification es=..., notificationId=" + notificationId);

        try {
            final GetRequest getRequest = new GetRequest() //
                    .index(NOTIFICATION_INDEX_ALIAS_NAME) //
                    .id(notificationId);
            final GetResponse result = es.getClient().get(getRequest, RequestOptions.DEFAULT);
            if (result == null || !result.isExists()) {
                throw new NotificationNotFoundException(notificationId);
            }
            return createNotificationFromElasticsearchSource(result.getVersion(), result.getSourceAsString());
        } catch (IOException ex) {
            throw new ElasticsearchRelatedException(ex);
        } catch (ElasticsearchException ex) {
            throw new ElasticsearchRelatedException(ex);
        }

    }

    /**
     * The version is set on the builder after the JSON is parsed, so the version reported by
     * Elasticsearch overrides any version value present in the stored source.
     */
    private Notification createNotificationFromElasticsearchSource(long version, String sourceAsString) throws IOException {
	    // convert the json to NotificationData instance
        final NotificationData esData = JsonUtil.getInstance().convertJsonStringToPojo(sourceAsString, NotificationData.class);

        // create a Notification instance
        final Notification notification = new Notification.Builder(esData).version(version).build();

        return notification;
    }

    /**
     * Indexes the notification under its own ID, replacing any document with that ID.
     * RefreshPolicy IMMEDIATE makes the write visible to searches before the call returns, which
     * keeps loadNotifications consistent with changes just made. The returned copy carries the
     * version from the index response; for example, the third write to the same ID yields version
     * 3.
     */
    private Notification saveNotification(ElasticsearchService es, Notification notification) throws ElasticsearchRelatedException {
        LOG.info("saveNotification es=..., notification=...");

        // index the note
		try {
	        final IndexRequest indexRequest = new IndexRequest() //
					.index(NOTIFICATION_INDEX_ALIAS_NAME) //
	                .id(notification.getId()) //
	                .source(JsonUtil.getInstance().convertPojoToJsonString(notification), XContentType.JSON) //
	                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
			final IndexResponse result = es.getClient().index(indexRequest, RequestOptions.DEFAULT);

			// replace with the Notification with the new version from elasticsearch
			return new Notification.Builder(notification) //
					.version(result.getVersion()) //
					.build();
		} catch (IOException ex) {
			throw new ElasticsearchRelatedException(ex);
		} catch (ElasticsearchException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
	}
	
	/**
	 * Pages through matching notifications, newest first by the date field. start maps to from and
	 * limit maps to size. For example, start=20 and limit=10 with 35 matches puts hits 21 to 30 in
	 * data, while totalCount stays 35, because it counts all matches rather than the page.
	 */
	private Map<String, Object> loadNotifications(ElasticsearchService es, //
			Integer start, //
			Integer limit, //
			String userName, //
			List<Role> roles, //
			List<Organisation> organisations //
	) throws ElasticsearchRelatedException {
		LOG.info("loadNotifications es=..., start=" + start + ", limit=" + limit + //
                ", userName=" + userName + ", roles=" + roles + ", organisations=" + organisations);

		try {
			// get the elasticsearch client
			final RestHighLevelClient esClient = es.getClient();
			// version(true) is required for each hit to carry its document version; without it the
			// hits would not report a real version to createNotificationFromElasticsearchSource.
			final SearchRequest /* @formatter:off */ searchRequest = new SearchRequest() //
					.indices(NOTIFICATION_INDEX_ALIAS_NAME) //
					.source(new SearchSourceBuilder() //
							.from(start) //
							.size(limit) //
							.version(true) //
							.query(getQuery(userName, roles, organisations)) //
							.sort("date", SortOrder.DESC));
			/*@formatter:on */
			final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
			final long totalCount = searchResponse.getHits().getTotalHits().value;
			final List<Notification> notifications = new ArrayList<>();
			for (SearchHit searchHit : searchResponse.getHits().getHits()) {
				notifications.add(createNotificationFromElasticsearchSource(searchHit.getVersion(), searchHit.getSourceAsString()));
			}
			final Map<String, Object> result = new HashMap<>();
			result.put("totalCount", totalCount);
			result.put("data", notifications);
			return result;
		} catch (IOException ex) {
			throw new ElasticsearchRelatedException(ex);
		} catch (ElasticsearchException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
	}

	/**
	 * Builds a bool query of should clauses only, adding one for each kind of recipient that has
	 * input: the user name with recipientType user, any role name with recipientType role, and any
	 * organisation name with recipientType organisation. With no must clause, Elasticsearch
	 * requires at least one should clause to match, so a document is returned when it targets the
	 * user, one of the user's roles or one of the user's organisations. If all three inputs are
	 * empty, the query has no clauses and matches every document.
	 */
	private QueryBuilder getQuery(final String userName, final List<Role> roles, final List<Organisation> organisations) {

		final BoolQueryBuilder qb = QueryBuilders.boolQuery();

		// add an userName check if the corresponding parameter is given
        if (!StringUtil.isNullOrEmpty(userName)) {
			qb //
					.should(QueryBuilders.boolQuery() //
							.must(QueryBuilders.termQuery("recipientType", "user")) //
							.must(QueryBuilders.termQuery("recipient", userName)));
		}

		// add role checks if the corresponding parameter is given
		if (roles != null && !roles.isEmpty()) {
			// add targets that are one of the given roles
			final BoolQueryBuilder oneOfTheRolesQuery = QueryBuilders.boolQuery();
			// Inner should list, so a match on any single name is enough; for example, roles admin
			// and editor match a recipient of either admin or editor, as exact terms.
			for (Role role : roles) {
				oneOfTheRolesQuery.should(QueryBuilders.termQuery("recipient", role.getName()));
			}
			qb.should(QueryBuilders.boolQuery() //
					.must(QueryBuilders.termQuery("recipientType", "role"))
					.must(oneOfTheRolesQuery));
		}

		// add organisation checks if the corresponding parameter is given
		if (organisations != null && !organisations.isEmpty()) {
			// add targets that are one of the given organizations 
			final BoolQueryBuilder oneOfTheOrganisationsQuery = QueryBuilders.boolQuery();
			for (Organisation organisation : organisations) {
				oneOfTheOrganisationsQuery.should(QueryBuilders.termQuery("recipient", organisation.getName()));
			}
			qb.should(QueryBuilders.boolQuery()
							.must(QueryBuilders.termQuery("recipientType", "organisation"))
							.must(oneOfTheOrganisationsQuery));
		}

		return qb;
	}

}
