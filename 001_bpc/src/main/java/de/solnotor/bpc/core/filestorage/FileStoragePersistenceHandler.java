package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.exception.FileStorageIndexPreparationException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreBadSortQueryException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

/**
 * Persistence layer of the FileStorage module that handles all {@link FileStoreItem} based interactions with the underlying OpenSearch cluster.
 */
class FileStoragePersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(FileStoragePersistenceHandler.class);
    private static final Object PREPARE_BPC_FILE_STORAGE_INDEX_LOCK = new Object();
    private static final String INDEX_NAME = "bpc-file-storage";
    private final OpenSearchService oss;

    /**
     * Constructs a new {@link FileStoragePersistenceHandler} instance given the {@link  OpenSearchService} instance it should use to work with the underlying OpenSearch cluster.
     *
     * @param oss The {@link OpenSearchService} instance to use in this {@link FileStoragePersistenceHandler}.
     */
    FileStoragePersistenceHandler(final OpenSearchService oss) {
        this.oss = oss;
    }

    /**
     * Creates the {@value #INDEX_NAME} index in the underlying OpenSearch cluster if this index doesn't already exist.
     *
     * @throws FileStorageIndexPreparationException if the underlying OpenSearch cluster was not accessible or the index could not be created due to errors.
     */
    private void createIndexIfMissing() throws FileStorageIndexPreparationException {
        LOGGER.info("createIndexIfMissing indexName=INDEX_NAME");
        // The lock is static, so every handler instance shares it. Index preparation is therefore
        // serialized across all callers, and no two threads race to create the index. Every save,
        // load, list and delete call passes through this block.
        synchronized (PREPARE_BPC_FILE_STORAGE_INDEX_LOCK) {
            try {
                final BpcIndexState indexState = this.oss.getIndexState(FileStoragePersistenceHandler.INDEX_NAME);
                // Creation is delegated to the managed indices handler through the index state.
                // The lambda parameter shadows the field of the same name.
                indexState.prepareUsing(oss -> oss.getManagedIndicesHandler().createManagedIndex(FileStoragePersistenceHandler.INDEX_NAME));
            }  catch (final Exception ex) {
                throw new FileStorageIndexPreparationException(FileStoragePersistenceHandler.INDEX_NAME, ex);
            }
        }
    }

    /**
     * Writes a new entry for the given {@link FileStoreItem} or overwrites an existing entry for a file store item with same id.
     *
     * @param fileStoreItem The {@link FileStoreItem} to write to the OpenSearch cluster.
     * @throws StoreItemJsonException if conversion of given {@link FileStoreItem} to its json representation was not possible.
     * @throws OpenSearchRelatedException if the OpenSearch cluster was not accessible.
     * @throws FileStorageIndexPreparationException if the underlying OpenSearch cluster was not accessible or the index could not be created due to errors.
     */
    void saveFileStoreItem(final FileStoreItem fileStoreItem) throws StoreItemJsonException, OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException {
        LOGGER.info("saveFileStoreItem fileStoreItem=...");

        // Make sure the index exists before writing to it
        createIndexIfMissing();

        final String itemId = fileStoreItem.getId();
        final String content = fileStoreItem.asJsonString();
        // The same id overwrites an existing entry. The IMMEDIATE refresh makes the written item
        // visible to searches as soon as this call returns, so a following loadFileStoreItems call
        // already lists it.
        final IndexRequest indexRequest = new IndexRequest().index(FileStoragePersistenceHandler.INDEX_NAME).id(itemId).source(content, XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        this.oss.index(indexRequest, RequestOptions.DEFAULT);
    }

    /**
     * Loads the {@link FileStoreItem} entry within the underlying OpenSearch cluster with the given id.
     *
     * @param itemId The id of the {@link FileStoreItem} to load from the OpenSearch cluster.
     * @return The {@link FileStoreItem} loaded from OpenSearch, identified by the given id.
     * @throws OpenSearchRelatedException if the OpenSearch cluster was not accessible.
     * @throws FileStoreItemNotFoundException if no {@link FileStoreItem} with given id could be found.
     * @throws FileStorageIndexPreparationException if the underlying OpenSearch cluster was not accessible or the index could not be created due to errors.
     */
    FileStoreItem loadFileStoreItem(final String itemId) throws OpenSearchRelatedException, FileStoreItemNotFoundException, OpenSearchIndexNotFoundException, FileStorageIndexPreparationException {
        LOGGER.info("loadFileStoreItem itemId={}", itemId);

        // Make sure the index exists before reading from it
        createIndexIfMissing();

        final GetRequest getRequest = new GetRequest().index(FileStoragePersistenceHandler.INDEX_NAME).id(itemId);
        final GetResponse response = this.oss.get(getRequest, RequestOptions.DEFAULT);
        // A missing document is reported here as a not-found exception rather than as a null item.
        if (!response.isExists()) {
            throw new FileStoreItemNotFoundException(itemId);
        }

        return FileStoreItemFactory.create(response.getId(), response.getSourceAsMap());
    }

    /**
     * Loads all {@link FileStoreItem} entries that match the {@link de.solnotor.bpc.api.auth.UserSession} within the underlying OpenSearch cluster.
     *
     * @param start The index of the first item to load.
     * @param limit The maximum number of items to load.
     * @param fileStorageConnectionId Optional filter on the field objectStoreReference.backendConnectionId
     * @param bucket Optional filter on the field objectStoreReference.bucket
     * @param sort The sort string as JSON array
     * @param userSession The {@link de.solnotor.bpc.api.auth.UserSession} instance that identifies which loaded items are readable.
     * @return A {@link FileStoreItem} collection loaded from OpenSearch, possibly empty.
     * @throws OpenSearchRelatedException if the OpenSearch cluster was not accessible.
     * @throws OpenSearchIndexNotFoundException if no proper indices exist or could be created
     * @throws FileStorageIndexPreparationException if the FileStorage index or its mapping could not be prepared in OpenSearch.
     * @throws FileStoreBadSortQueryException if the given sort string could not be parsed.
     */
    FileStoreItems loadFileStoreItems(Integer start, Integer limit, String fileStorageConnectionId, String bucket, String sort, UserSession userSession) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, OpenSearchIndexMappingNotFoundException, FileStorageIndexPreparationException, FileStoreBadSortQueryException {
        LOGGER.info("loadFileStoreItems fileStorageConnectionId={}, bucket={}, start={}, limit={}, userSession=...", fileStorageConnectionId, bucket, start, limit);

        // Make sure the index exists before reading from it
        createIndexIfMissing();

        final BpcIndexMapping indexMapping = new BpcIndexMapping(this.oss.getMappingMetaData(FileStoragePersistenceHandler.INDEX_NAME));
        // start and limit are unboxed into from and size, so a null value for either throws a
        // NullPointerException. Tracking total hits up to Integer.MAX_VALUE makes the reported
        // total exact even when there are more than 10,000 matches, so paging totals stay correct.
        final SearchSourceBuilder ssb = new SearchSourceBuilder().from(start).size(limit).version(true).trackTotalHitsUpTo(Integer.MAX_VALUE);

        ArrayList<QueryBuilder> filterQueries = new ArrayList<>();

        // A null or empty connection id adds no filter, so items from all connections match.
        if (!StringUtil.isNullOrEmpty(fileStorageConnectionId)) {
            filterQueries.add(QueryBuilders.termQuery("objectStoreReference.backendConnectionId", fileStorageConnectionId));
        }

        // A null or empty bucket adds no filter, so items from all buckets match.
        if (!StringUtil.isNullOrEmpty(bucket)) {
            filterQueries.add(QueryBuilders.termQuery("objectStoreReference.bucket", bucket));
        }

        // The session query is always added, so no listing is ever built without the read
        // restrictions of the given session.
        filterQueries.add(getQueryBuilderForSession(userSession));

        QueryBuilder osQuery = new BpcQueryBuilder()
                .addSkipPercolatorDocumentsQuery()
                .addQueryBuilders(filterQueries)
                .buildAsBoolFilterQuery();

        ssb.query(osQuery);

        // Add group sorting
        final List<SortBuilder> groupSortBuilders = BpcSortBuilder.init(indexMapping)
                .addSort("objectStoreReference.backendConnectionId", "ASC")
                .addSort("objectStoreReference.bucket", "ASC")
                .build();

        for (SortBuilder sortBuilder : groupSortBuilders) {
            ssb.sort(sortBuilder);
        }

        // Add sorting
        if (!StringUtil.isNullOrEmpty(sort)) {
            List<SortBuilder> sortBuilders = null;
            try {
                sortBuilders = BpcSortBuilder.init(indexMapping).addSortFromJsonArray(sort).build();
            } catch (IOException e) {
                // Only an IOException from parsing the JSON sort array becomes a bad-sort
                // exception. Any other exception propagates unchanged.
                throw new FileStoreBadSortQueryException(e);
            }

            for (SortBuilder sortBuilder : sortBuilders) {
                ssb.sort(sortBuilder);
            }
        }

        final SearchRequest searchRequest = new SearchRequest().indices(FileStoragePersistenceHandler.INDEX_NAME).source(ssb);
        final SearchResponse searchResponse = this.oss.search(searchRequest, RequestOptions.DEFAULT);
        // The total counts all matching items, not just this page. The page may hold fewer than
        // limit items, or none at all.
        FileStoreItems storeItems = new FileStoreItems(start, limit, searchResponse.getHits().getTotalHits().value);

        for (SearchHit hit : searchResponse.getHits().getHits()) {
            FileStoreItem fileItem = FileStoreItemFactory.create(hit.getId(), hit.getSourceAsMap());
            storeItems.add(fileItem);
        }
        return storeItems;
    }


    /**
     * Deletes the {@link FileStoreItem} entry within the underlying OpenSearch cluster with the given id.
     *
     * @param itemId The id of the {@link FileStoreItem} to delete in the OpenSearch cluster.
     * @throws OpenSearchRelatedException if the OpenSearch cluster was not accessible.
     * @throws FileStoreItemNotFoundException if no {@link FileStoreItem} with given id could be found.
     * @throws FileStorageIndexPreparationException if the underlying OpenSearch cluster was not accessible or the index could not be created due to errors.
     */
    void deleteFileStoreItem(final String itemId) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException, FileStoreItemNotFoundException, FileStorageIndexPreparationException {
        LOGGER.info("deleteFileStoreItem itemId={}", itemId);

        // Make sure the index exists before deleting from it
        createIndexIfMissing();

        final DeleteRequest deleteRequest = new DeleteRequest().index(FileStoragePersistenceHandler.INDEX_NAME).id(itemId);
        final DeleteResponse deleteResponse = this.oss.delete(deleteRequest, RequestOptions.DEFAULT);

        // A missing document comes back as a NOT_FOUND status rather than as an exception, so it
        // is turned into the not-found exception here.
        if (deleteResponse.status() == RestStatus.NOT_FOUND) {
            throw new FileStoreItemNotFoundException(itemId);
        }
    }

    /**
     * Defines and returns the {@link QueryBuilder} instance used to perform session specific select queries, together ensuring that only items that
     * are part of the user's session data can be retrieved.
     *
     * @param userSession The {@link de.solnotor.bpc.api.auth.UserSession} to build the query for.
     * @return the {@link QueryBuilder} instance that can be used with an {@link org.opensearch.action.search.SearchRequest} to select the items the given session is allowed to get.
     */
    private QueryBuilder getQueryBuilderForSession(final UserSession userSession) {
        LOGGER.info("getQueryBuilderForSession userSession=...");

        // Every clause below is a should clause and there is no must clause. OpenSearch then
        // requires at least one of them to match, which gives an OR over user, organisations,
        // roles and rights.
        final BoolQueryBuilder sessionQuery = QueryBuilders.boolQuery();

        // The role is checked by this exact name. A bpcadmin still cannot see items restricted to
        // a different user.
        if (userSession.hasRole("bpcadmin")) {
            // bpcadmin sees items restricted to its own user and all items without a user restriction
            final BoolQueryBuilder userQuery = QueryBuilders.boolQuery();
            userQuery.must(QueryBuilders.termQuery("readRestriction.user", userSession.getLoginName()));
            sessionQuery.should(userQuery);

            final BoolQueryBuilder notExistingUserQuery = QueryBuilders.boolQuery();
            // This clause matches items that have no user restriction at all, whatever their
            // organisation, role or right restrictions are.
            notExistingUserQuery.mustNot(QueryBuilders.existsQuery("readRestriction.user"));
            sessionQuery.should(notExistingUserQuery);
        } else {
            // default case: items must match the session's user, organisations, roles or rights
            final BoolQueryBuilder userQuery = QueryBuilders.boolQuery();
            // For other sessions, an item with no readRestriction fields matches none of these
            // clauses, so it stays hidden.
            userQuery.must(QueryBuilders.termQuery("readRestriction.user", userSession.getLoginName()));
            sessionQuery.should(userQuery);

            final List<Organisation> organisations = userSession.getOrganisations();
            // An empty list is skipped because an empty bool query matches every document. Adding
            // one as a should clause would expose all items.
            if (!organisations.isEmpty()) {
                final BoolQueryBuilder organisationsQuery = QueryBuilders.boolQuery();

                for (Organisation organisation : organisations) {
                    // Organisations are matched by name only, using exact term matches.
                    organisationsQuery.should(QueryBuilders.termQuery("readRestriction.organisations", organisation.getName()));
                }

                sessionQuery.should(organisationsQuery);
            }

            final List<Role> roles = userSession.getRoles();
            // Skipped when empty for the same reason as the organisations: an empty bool query
            // would match everything.
            if (!roles.isEmpty()) {
                final BoolQueryBuilder rolesQuery = QueryBuilders.boolQuery();

                for (Role role : roles) {
                    rolesQuery.should(QueryBuilders.termQuery("readRestriction.roles", role.getName()));
                }

                sessionQuery.should(rolesQuery);
            }

            final List<Right> rights = userSession.getRights();
            // Skipped when empty for the same reason as the organisations: an empty bool query
            // would match everything.
            if (!rights.isEmpty()) {
                final BoolQueryBuilder rightsQuery = QueryBuilders.boolQuery();

                for (Right right : rights) {
                    rightsQuery.should(QueryBuilders.termQuery("readRestriction.rights", right.getName()));
                }

                sessionQuery.should(rightsQuery);
            }
        }

        return sessionQuery;
    }


}
