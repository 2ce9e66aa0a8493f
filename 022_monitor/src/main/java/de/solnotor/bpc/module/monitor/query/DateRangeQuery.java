/*
 * Builds the query for a time-bounded data request. It combines the session's data filter, a date
 * range on the time series column and an exclusion of percolator documents into one bool filter
 * query. When the requested view defines a filter, the result is wrapped so that documents must
 * match both.
 */
package de.solnotor.bpc.module.monitor.query;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;

public class DateRangeQuery {

    private static final Logger LOGGER = LogManager.getLogger(DateRangeQuery.class);

    public static QueryBuilder getQueryBuilder(
            String view,
            String startDate, String endDate,
            String timeseriesColumn,
            UserSession userSession,
            String timeZoneId,
            ModuleInstance mi,
            Map<String, Object> dataFilterSetting,
            String dataFilterOperator) throws IOException {

        LOGGER.info("getQueryBuilder view={}, startDate={}, endDate={}, timeseriesColumn={}, userSession=..., timeZoneId={}, mi=..., dataFilterSetting=...", view, startDate, endDate, timeseriesColumn, timeZoneId);

        // All three parts are ANDed; the session part is a match-all query when no data filter
        // config is given.
        QueryBuilder query = new BpcQueryBuilder()
                .addQueryBuilder(SessionBasedQuery.getQueryBuilder(userSession, dataFilterSetting, dataFilterOperator))
                .addDateRangeQuery(timeseriesColumn, startDate, endDate, timeZoneId)
                .addSkipPercolatorDocumentsQuery()
                .buildAsBoolFilterQuery();

        QueryBuilder viewQuery = ViewQuery.getQueryBuilder(mi, view, userSession);
        // ViewQuery returns null for an empty, unknown or filterless view, and in that case the
        // query is returned unwrapped.
        if (viewQuery != null) {
            return QueryBuilders.boolQuery().must(query).must(viewQuery);
        }
        return query;
    }
}
