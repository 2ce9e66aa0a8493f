/*
 * Queries the OpenSearch index for the target side of a consistency check: the latest last-update
 * time stored, and the number of documents within a time range. The field name is derived once
 * from the database column name through the shared converter, so both queries use the same name
 * the replicator writes. Each method wraps IOException and OpenSearchException in
 * OpenSearchRelatedException and logs its running time in a finally block.
 */
package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DbColumnNamesToOpenSearchFieldNamesConverter;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.core.CountRequest;
import org.opensearch.client.core.CountResponse;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

class ConsistencyCheckOpenSearchHandler {

	private static final Logger LOGGER = LogManager.getLogger(ConsistencyCheckOpenSearchHandler.class);

	private final OpenSearchService oss;
	private final String index;
	private final String lastUpdateTimestampColumn;

	private final String lastUpdateTimestampFieldInOpenSearch;

	private final String loggingPrefix;

	/**
	 * Number of newest hits scanned in getUpperTargetDate. Scanning several lets hits whose field
	 * is missing, not a string or unparseable be passed over in favour of later ones.
	 */
	private final int maxNumberOfDocumentsToEvaluateTheUpperTargetDateFrom;

	ConsistencyCheckOpenSearchHandler(OpenSearchService oss, String index, String lastUpdateTimestampColumn, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter, String loggingPrefix) {
		this.oss = oss;
		this.index = index;
		this.lastUpdateTimestampColumn = lastUpdateTimestampColumn;
		this.lastUpdateTimestampFieldInOpenSearch = dbColumnNamesToOpenSearchFieldNamesConverter.convert(lastUpdateTimestampColumn);
		this.loggingPrefix = loggingPrefix;

		maxNumberOfDocumentsToEvaluateTheUpperTargetDateFrom = 25;
	}

	/**
	 * Asks for the 25 hits with the highest field value in descending order. It parses the field
	 * from each hit's source when the value is a string and returns the latest instant found. The
	 * result is null when the index has no documents or none of the hits carries a parseable
	 * string, so callers must handle null before using it as a limit.
	 */
	Instant getUpperTargetDate() throws OpenSearchRelatedException {
		LOGGER.info("{}: getUpperTargetDate", loggingPrefix);
		long start = System.currentTimeMillis();
		try {
			// Uses match_all, so unlike countDocuments this search does not exclude percolator
			// documents.
			SearchRequest searchReq = new SearchRequest().indices(index).source(new SearchSourceBuilder().size(maxNumberOfDocumentsToEvaluateTheUpperTargetDateFrom).query(QueryBuilders.matchAllQuery()).sort(lastUpdateTimestampFieldInOpenSearch, SortOrder.DESC));
			SearchResponse maxLastupdateDateResponse = oss.getClient().search(searchReq, RequestOptions.DEFAULT);
			if (maxLastupdateDateResponse.getHits().getTotalHits().value == 0) {
				LOGGER.info("{}: No documents found to get the upper target date", loggingPrefix);
				return null;
			} else {
				Instant maxDate = null;
				for (SearchHit hit : maxLastupdateDateResponse.getHits().getHits()) {
					Map<String, Object> sourceAsMap = hit.getSourceAsMap();
					Object lastUpdateTimestamp = sourceAsMap.get(lastUpdateTimestampFieldInOpenSearch);
					// Values stored as numbers or other non-string types are ignored here.
					if (lastUpdateTimestamp instanceof String) {
						String lastUpdateTimestampString = (String) lastUpdateTimestamp;
						Instant lastUpdateTimestampInstant = TimestampUtil.parseAsInstant(lastUpdateTimestampString);
						if (lastUpdateTimestampInstant != null) {
							// The maximum is taken over the parsed instants rather than trusting
							// the first hit of the sort.
							if (maxDate == null || maxDate.isBefore(lastUpdateTimestampInstant)) {
								maxDate = lastUpdateTimestampInstant;
							}
						}
					}
				}
				LOGGER.debug("{}: maxDate = {}", loggingPrefix, maxDate);
				return maxDate;
			}
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		} finally {
			LOGGER.debug("{}: getUpperTargetDate time: {} ms", loggingPrefix, System.currentTimeMillis() - start);
		}
	}

	/**
	 * Counts documents whose field lies within an inclusive range given in epoch milliseconds,
	 * with percolator documents excluded. Both limits must be non-null because toEpochMilli is
	 * called on each. For example, a range from 1000 to 2000 matches values 1000 and 2000 as well.
	 */
	long countDocuments(Instant lowerDateLimit, Instant upperDateLimit) throws OpenSearchRelatedException {
		LOGGER.info("{}: countDocuments lowerDateLimit={}, upperDateLimit={}", loggingPrefix, lowerDateLimit, upperDateLimit);
		long start = System.currentTimeMillis();
		try {
			// The range query and the percolator exclusion are combined as required clauses of one
			// bool query.
			QueryBuilder query = new BpcQueryBuilder().addQueryBuilder(QueryBuilders.rangeQuery(lastUpdateTimestampFieldInOpenSearch).gte(lowerDateLimit.toEpochMilli()).lte(upperDateLimit.toEpochMilli())).addSkipPercolatorDocumentsQuery().buildAsBoolMustQuery();
			CountRequest countRequest = new CountRequest().indices(index).query(query);
			CountResponse countResponse = oss.getClient().count(countRequest, RequestOptions.DEFAULT);
			return countResponse.getCount();
		} catch (IOException ex) {
			throw new OpenSearchRelatedException(ex);
		} catch (OpenSearchException ex) {
			throw new OpenSearchRelatedException(ex);
		} finally {
			LOGGER.debug("{}: countDocuments time: {} ms", loggingPrefix, System.currentTimeMillis() - start);
		}
	}
}
