/*
 * Turns a JSON array of field filters into one OpenSearch bool query in which every recognised
 * filter becomes a must clause. The constructor parses the string at once with the shared
 * Opensearch mapper, so malformed JSON fails at construction. getFilter then adds a wildcard
 * clause, or failing that a range clause, for each filter.
 */
package de.solnotor.bpc.module.documents.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.module.documents.Opensearch;
import de.solnotor.bpc.module.documents.data.FieldFilter;

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;

public class FilterQueryUtil {

    String jsonString = "";
    FieldFilter[] fieldFilters;


    public FilterQueryUtil(String jsonArrayString) throws JsonProcessingException {
        this.jsonString = jsonArrayString;
        readString();
    }

    private void readString() throws JsonProcessingException {
        this.fieldFilters = Opensearch.mapper.readValue(jsonString, FieldFilter[].class);
    }

    public BoolQueryBuilder getFilter() {

        BoolQueryBuilder filterWrapper = QueryBuilders.boolQuery();

        // Filters that are neither wildcard nor range add nothing; an empty array yields a bool
        // query with no clauses.
        for(FieldFilter f : fieldFilters) {
            if(f.isWildCardFilter()) {
                filterWrapper.must(f.toWildCardFilter());
            } else if(f.isRangeFilter()) {
                filterWrapper.must(f.toRangeFilter());
            }
        }

        return filterWrapper;
    }

}
