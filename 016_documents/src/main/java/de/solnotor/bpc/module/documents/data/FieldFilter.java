package de.solnotor.bpc.module.documents.data;

import org.opensearch.index.query.MatchQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.index.query.WildcardQueryBuilder;

/**
 * Field and value are applied as given. A filter with from and/or to instead of a value is a range
 * filter, e.g. {"field":"created","from":"2024-01-01","to":"2024-12-31"}.
 */
public class FieldFilter {

    public String field;
    public String value;
    public String from;
    public String to;

    public FieldFilter() {
    }

    @Override
    public String toString() {
        return field + " : " + value;
    }

    public MatchQueryBuilder toMatchFilter() {
        return QueryBuilders.matchQuery(field, value);
    }

    public WildcardQueryBuilder toWildCardFilter() {
        // Appends "*" so the query matches values starting with value, e.g. value "inv" matches
        // "invoice" and "inventory".
        return QueryBuilders.wildcardQuery(field, value + "*");
    }

    public boolean isWildCardFilter() {
        return value != null;
    }

    public boolean isRangeFilter() {
        return from != null || to != null;
    }

    public RangeQueryBuilder toRangeFilter() {
        // A missing bound leaves that side of the range open.
        return QueryBuilders.rangeQuery(field).gte(from).lte(to);
    }

}
