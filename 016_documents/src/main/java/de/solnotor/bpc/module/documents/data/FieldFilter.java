package de.solnotor.bpc.module.documents.data;

import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.WildcardQueryBuilder;

/**
 * Field and value are applied as given.
 */
public class FieldFilter {

    public String field;
    public String value;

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

}
