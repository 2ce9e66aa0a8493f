/*
 * Serializes a search response to compact JSON, then rewrites the hits total object into a single
 * number.
 */
package de.solnotor.bpc.util;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Strings;

public class ElasticsearchUtil {

    public static String toString(SearchResponse searchResponse) {
        // The two false arguments keep the output non-pretty and non-human, which gives the
        // spacing-free form the pattern below requires.
        String searchResponseString = Strings.toString(searchResponse, false, false);
        String hitsTotalReplacedString = replaceHitsTotalObject(searchResponseString);
        return hitsTotalReplacedString;
    }

    private static String replaceHitsTotalObject(String searchResponseString) {
        if (searchResponseString != null) {
            // "hits":{"total":{"value":0,"relation":"eq"},"max_score":null,"hits":[]}
            String pattern = "\"total\":\\{\"value\":(\\d+),\"relation\":\"(\\w+)\"}";
            // For example, "total":{"value":0,"relation":"eq"} becomes "total":0, and the relation
            // value is dropped. A null string is returned unchanged.
            searchResponseString = searchResponseString.replaceAll(pattern, "\"total\":$1");
        }
        return searchResponseString;
    }

}
