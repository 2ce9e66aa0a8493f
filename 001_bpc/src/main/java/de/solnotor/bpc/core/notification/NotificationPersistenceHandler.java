/*
 * Stores, reads and deletes notification documents in OpenSearch, sending every request through
 * the injected OpenSearchService against the bpc-notification name. Writes send either the whole
 * notification as JSON or a partial update of readByUserIds. Reads turn each stored JSON source
 * back into a Notification and attach the document version from the response, since the source
 * itself does not carry it. The paged read builds a query that admits a document when it is
 * addressed to the user, one of the user's roles or one of the user's organisations, and has not
 * expired. createBpcNotificationIndexIfMissing is the setup step that prepares the index the other
 * methods read and write.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.ExistsQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

public class NotificationPersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(NotificationPersistenceHandler.class);

    /**
     * Index name used by every request in this class and also passed to managed-index creation, so
     * setup, reads and writes all target the same name.
     */
    public static final String NOTIFICATION_INDEX_ALIAS_NAME = "bpc-notification";

    /**
     * The only gateway to OpenSearch: each method builds a request and hands it to this service
     * with default request options.
     */
    private final OpenSearchService oss;

    public NotificationPersistenceHandler(OpenSearchService oss) {
        super();
        this.oss = oss;
    }

    /**
     * @throws NotificationException if something went wrong during index preparation
     */
    public void createBpcNotificationIndexIfMissing() throws NotificationException {
        LOGGER.debug("createBpcNotificationIndexIfMissing");
        try {
            // The state object for the name decides whether anything must be created; the
            // anonymous callable only supplies how to create the managed index, using the service
            // it is handed rather than the field.
            BpcIndexState bpcNotificationIndexState = this.oss.getIndexState(NOTIFICATION_INDEX_ALIAS_NAME);
            bpcNotificationIndexState.prepareUsing(new BpcIndexCreateCallable() {
                @Override
                public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException {
                    return oss.getManagedIndicesHandler().createManagedIndex(NOTIFICATION_INDEX_ALIAS_NAME);
                }
            });
        } catch (Exception ex) {
            // Any failure, checked or unchecked, is wrapped in a NotificationException whose
            // parameter map fills the ${index} placeholder with the index name.
            throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED,
                    "Failed to prepare the notification index '${index}'.",
                    MapUtil.mapOf("index", NOTIFICATION_INDEX_ALIAS_NAME), ex);
        }
    }

    /**
     * Deletes the notification from open search.
     *
     * @param notificationId the notification id
     * @throws NotificationNotFoundException         when no notification with the
     *                                               given id could be found
     * @throws OpenSearchRelatedException            when an error occurred related
     *                                               to open search
     * @throws OpenSearchIndexNotFoundException      when the given index name was
     *                                               not found
     */
    public void deleteNotification(final String notificationId)
            throws NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteNotification notificationId={}", notificationId);

        final DeleteRequest deleteRequest = new DeleteRequest()
                .index(NOTIFICATION_INDEX_ALIAS_NAME)
                .id(notificationId);

        DeleteResponse response = this.oss.delete(deleteRequest, RequestOptions.DEFAULT);
        // A null response is treated like a 404, so both end in NotificationNotFoundException; any
        // other returned status counts as success.
        if (response == null || response.status() == RestStatus.NOT_FOUND) {
            throw new NotificationNotFoundException(notificationId);
        }
    }

    /**
     * Deletes the notifications form open search.
     *
     * @param notificationIds the notification-ids
     * @throws OpenSearchRelatedException            when an error occurred related
     *                                               to open search
     * @throws OpenSearchIndexNotFoundException      when the given index name was
     *                                               not found
     */
    public void deleteNotifications(final List<String> notificationIds)
            throws NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteNotifications notificationIds={}", notificationIds);

        BulkRequest bulkDeleteRequest = new BulkRequest();
        // One delete action per id; duplicate ids are sent as separate actions in the same bulk.
        for (String notificationId : notificationIds) {
            bulkDeleteRequest.add(
                    new DeleteRequest().index(NOTIFICATION_INDEX_ALIAS_NAME).id(notificationId));
        }
        BulkResponse br = this.oss.bulk(bulkDeleteRequest, RequestOptions.DEFAULT);
        // Per-item failures are only logged; the method returns normally and raises
        // NotificationNotFoundException for no id.
        if (br.hasFailures()) {
            LOGGER.warn("deleteNotifications - bulk response has failures: {}", br.buildFailureMessage());
        }
    }

    /**
     * Loads the notification with the given notification id.
     *
     * @param notificationId the notification id
     * @return the notification
     * @throws NotificationNotFoundException         when no notification with the
     *                                               given id could be found
     * @throws OpenSearchRelatedException            when an error occurred related
     *                                               to open search
     * @throws OpenSearchIndexNotFoundException      when the given index name was
     *                                               not found
     * @throws NotificationException                 when something went wrong
     */
    public Notification loadNotification(String notificationId) throws NotificationNotFoundException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, NotificationException {
        LOGGER.info("loadNotification notificationId={}", notificationId);

        final GetRequest getRequest = new GetRequest()
                .index(NOTIFICATION_INDEX_ALIAS_NAME)
                .id(notificationId);

        GetResponse response = this.oss.get(getRequest, RequestOptions.DEFAULT);
        // A missing document is reported through isExists rather than an exception, so it is
        // turned into NotificationNotFoundException here.
        if (!response.isExists()) {
            throw new NotificationNotFoundException(notificationId);
        }

        // The version comes from the response metadata and is attached to the parsed source; a
        // source that cannot be parsed raises NotificationException.
        return createNotificationFromOpenSearchSource(response.getVersion(), response.getSourceAsString());
    }

    /**
     * Saves a new notification object.
     *
     * @param notification the notification
     * @return the updated notification
     * @throws NotificationException                 when something went wrong
     *                                               updating the notification object
     * @throws OpenSearchRelatedException            when an error occurred related
     *                                               to open search
     * @throws OpenSearchIndexNotFoundException      when the given index name was
     *                                               not found
     */
    public Notification saveNotification(Notification notification) throws NotificationException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("saveNotification notification=...");
        try {
            // Indexing with an explicit id creates the document or fully replaces a stored one
            // with the same id; the IMMEDIATE refresh makes the change visible to the searches in
            // this class as soon as the call returns.
            final IndexRequest indexRequest = new IndexRequest()
                    .index(NOTIFICATION_INDEX_ALIAS_NAME)
                    .id(notification.getId())
                    .source(JsonUtil.convertPojoToJsonString(notification), XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

            IndexResponse response = this.oss.index(indexRequest, RequestOptions.DEFAULT);
            // The returned object is rebuilt from the argument with the version OpenSearch
            // assigned, so callers should keep using the returned one.
            return new Notification.Builder(notification).version(response.getVersion()).build();
        } catch (JsonProcessingException ex) {
            // Only JSON serialisation errors are wrapped here; OpenSearch errors propagate as
            // their own declared exceptions.
            throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED,
                    "Failed to convert the notification object with the ID '${id}' to a JSON string.",
                    MapUtil.mapOf("id", notification.getId()), ex);
        }
    }

    /**
     * Bulk update for the given notifications.
     *
     * @param notifications the notifications
     * @throws OpenSearchRelatedException            when an error occurred related
     *                                               to open search
     * @throws OpenSearchIndexNotFoundException      when the given index name was
     *                                               not found
     */
    public void bulkUpdateNotificationReadStatus(List<Notification> notifications) throws NotificationException, OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("bulkUpdateNotificationReadStatus notifications=...");

        BulkRequest bulkRequest = new BulkRequest();
        for (Notification notification : notifications) {
            // Partial document holding only readByUserIds, so all other stored fields stay as they
            // are; the list is taken as it stands on the notification, so callers must change it
            // before calling.
            Map<String, Object> jsonUpdateMap = MapUtil.mapOf("readByUserIds", notification.getReadByUserIds());
            // add returns the bulk request itself, so the IMMEDIATE refresh policy is set on the
            // whole bulk rather than per update; setting it again on each pass has the same
            // effect.
            bulkRequest
                    .add(new UpdateRequest(NOTIFICATION_INDEX_ALIAS_NAME, notification.getId())
                            .doc(jsonUpdateMap, XContentType.JSON))
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        }
        BulkResponse br = this.oss.bulk(bulkRequest, RequestOptions.DEFAULT);
        if (br.hasFailures()) {
            // An update for an id with no stored document fails only its own item; such failures
            // are logged and the method still returns normally.
            LOGGER.warn("bulkUpdateNotificationReadStatus - bulk response has failures: {}", br.buildFailureMessage());
        }
    }

    /**
     * Loads all notifications for the given user.
     *
     * @param start the start index
     * @param limit the limit
     * @param userName the username
     * @param roles the user roles
     * @param organisations the user organisations
     * @return the notifications container
     * @throws OpenSearchRelatedException            when an error occurred related
     *                                               to open search
     * @throws OpenSearchIndexNotFoundException      when the given index name was
     *                                               not found
     */
    public Notifications loadNotifications(Integer start, Integer limit, String userName, List<Role> roles, List<Organisation> organisations) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("loadNotifications start={}, limit={}, userName={}, roles={}, organisations={}", start, limit, userName, roles, organisations);

        // from and size page through the newest-first results, e.g. start 20 with limit 10 asks
        // for the 21st to 30th hits; version(true) is needed so each hit carries its document
        // version.
        final SearchRequest searchRequest = new SearchRequest()
                .indices(NOTIFICATION_INDEX_ALIAS_NAME)
                .source(new SearchSourceBuilder()
                        .from(start)
                        .size(limit)
                        .version(true)
                        .query(getQuery(userName, roles, organisations))
                        .sort("date", SortOrder.DESC));

        SearchResponse searchResponse = this.oss.search(searchRequest, RequestOptions.DEFAULT);

        // The total reported by OpenSearch is kept apart from the page contents, because the page
        // holds at most limit entries and may lose some to conversion errors.
        Notifications notifications = new Notifications(start, limit);
        notifications.setTotalCountFromSource(searchResponse.getHits().getTotalHits().value);
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            String notificationId = hit.getId();
            // A hit that cannot be converted does not fail the page; its id goes to the error list
            // instead. Example: 10 hits with one bad source give 9 data entries and 1 error id.
            try {
                Notification notification = createNotificationFromOpenSearchSource(hit.getVersion(),
                        hit.getSourceAsString());
                notifications.addData(notification.toGetDto(userName));
            } catch (Exception ex) {
                LOGGER.warn(
                        "Could not create a Notification object from a OpenSearch response hit. Please fix the notification with the ID '{}' in the index 'bpc-notification'.",
                        notificationId);
                notifications.addAsIdWithError(notificationId);
            }
        }

        return notifications;
    }

    /**
     * Fetches several notifications by id in one multi-get. Failed items and ids without a
     * document are silently left out, so the result can be shorter than the input with no marker
     * for what was skipped; a stored source that cannot be parsed, however, aborts the whole call
     * with NotificationException.
     */
    public List<Notification> loadNotifications(List<String> notificationIds) throws OpenSearchRelatedException, NotificationException {
        List<Notification> notifications = new ArrayList<>();

        MultiGetRequest multiGetRequest = new MultiGetRequest();
        for (String id : notificationIds) {
            multiGetRequest.add(NOTIFICATION_INDEX_ALIAS_NAME, id);
        }

        MultiGetResponse response = this.oss.mget(multiGetRequest, RequestOptions.DEFAULT);
        for (MultiGetItemResponse item : response) {
            if (item.isFailed()) {
                continue;
            }
            GetResponse respItem = item.getResponse();
            if (respItem != null && respItem.isExists()) {
                Notification notification = createNotificationFromOpenSearchSource(respItem.getVersion(),
                        respItem.getSourceAsString());
                notifications.add(notification);
            }
        }

        return notifications;
    }

    /**
     * Collects notifications whose topic field matches the given term exactly, newest first. The
     * service's callback form of search passes each hit to the lambda, which appends to the list
     * local to this method; unparsable hits are logged and dropped with no record for the caller,
     * unlike the paged load.
     */
    public List<Notification> loadNotificationsByTopic(String topic) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("loadNotificationsByTopic topic={}", topic);
        List<Notification> notifications = new ArrayList<>();
        final SearchRequest searchRequest = new SearchRequest()
                .indices(NOTIFICATION_INDEX_ALIAS_NAME)
                .source(new SearchSourceBuilder()
                        .version(true)
                        .query(QueryBuilders.termQuery("topic", topic))
                        .sort("date", SortOrder.DESC));

        this.oss.search(searchRequest, searchHit -> {
            String notificationId = searchHit.getId();
            try {
                Notification notification = createNotificationFromOpenSearchSource(searchHit.getVersion(),
                        searchHit.getSourceAsString());
                notifications.add(notification);
            } catch (Exception ex) {
                LOGGER.warn(
                        "Could not create a Notification object from a OpenSearch response hit. Please fix the notification with the ID '{}' in the index 'bpc-notification'.",
                        notificationId);
            }
        });

        return notifications;
    }

    /**
     * Builds the access and expiry query for the paged load. Each non-empty input adds one should
     * branch pairing a recipientsType value with matching recipients, and because the outer bool
     * holds only should clauses, at least one branch must match. Example: user alice with role
     * admin matches a user-type document addressed to alice or a role-type one addressed to admin,
     * but not a user-type one addressed to admin.
     */
    private QueryBuilder getQuery(String userName, List<Role> roles, List<Organisation> organisations) {
        // access must be: (for user) OR (for one of the roles) OR (for one of the
        // organisations)
        BoolQueryBuilder userAccessQuery = QueryBuilders.boolQuery();

        // Null or empty inputs add no branch at all, rather than a branch that matches nothing.
        if (!StringUtil.isNullOrEmpty(userName)) {
            // (for user)
            userAccessQuery.should(QueryBuilders.boolQuery()
                    .must(QueryBuilders.termQuery("recipientsType", "user"))
                    .must(QueryBuilders.termQuery("recipients", userName)));
        }

        if (roles != null && !roles.isEmpty()) {
            // (for one of the roles)
            BoolQueryBuilder oneOfTheRolesQuery = QueryBuilders.boolQuery();
            for (Role role : roles) {
                // Within the role branch any one role name is enough, since this bool also holds
                // only should clauses.
                oneOfTheRolesQuery.should(QueryBuilders.termQuery("recipients", role.getName()));
            }

            userAccessQuery.should(QueryBuilders.boolQuery()
                    .must(QueryBuilders.termQuery("recipientsType", "role"))
                    .must(oneOfTheRolesQuery));
        }

        if (organisations != null && !organisations.isEmpty()) {
            // (for one of the organisations)
            BoolQueryBuilder oneOfTheOrganisationsQuery = QueryBuilders.boolQuery();
            for (Organisation organisation : organisations) {
                oneOfTheOrganisationsQuery.should(QueryBuilders.termQuery("recipients", organisation.getName()));
            }

            userAccessQuery.should(QueryBuilders.boolQuery()
                    .must(QueryBuilders.termQuery("recipientsType", "organisation"))
                    .must(oneOfTheOrganisationsQuery));
        }

        // ( no validUntil date ) OR ( validUntil date in the future )
        ExistsQueryBuilder expiryDateExists = QueryBuilders.existsQuery("validUntil");
        // The cut-off is the current time as an ISO-8601 string taken when the query is built; gt
        // is strict, so a document expiring exactly at that instant is excluded.
        RangeQueryBuilder expiryInFuture = QueryBuilders.rangeQuery("validUntil").gt(Instant.now().toString());
        // minimumShouldMatch(1) is stated explicitly because this bool ends up in filter context:
        // a document passes if validUntil is absent or lies after now.
        BoolQueryBuilder expiryFilter = QueryBuilders.boolQuery()
                .should(QueryBuilders.boolQuery().mustNot(expiryDateExists))
                .should(expiryInFuture)
                .minimumShouldMatch(1);

        // (user access) AND (no expiry OR expiry in future)
        return QueryBuilders.boolQuery().must(userAccessQuery).filter(expiryFilter);
    }

    /**
     * Shared by all read paths: parses the stored JSON into NotificationData and builds a
     * Notification with the version supplied by the caller; any parse or build error becomes a
     * NotificationException.
     */
    private Notification createNotificationFromOpenSearchSource(long version, String sourceAsString) throws NotificationException {
        try {
            NotificationData osData = JsonUtil.convertJsonStringToPojo(sourceAsString, NotificationData.class);
            return new Notification.Builder(osData).version(version).build();
        } catch (Exception ex) {
            throw new NotificationException(CoreErrorCode.NOTIFICATION_FAILED,
                    "Failed to convert a notification object to a JSON string.", ex);
        }
    }
}
