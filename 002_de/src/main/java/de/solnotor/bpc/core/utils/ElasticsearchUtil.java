package de.solnotor.bpc.core.utils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.Strings;

public class ElasticsearchUtil {

	public static String toString(SearchResponse searchResponse) {
		// Compact, non-human output is required, because the replacement pattern expects no
		// whitespace.
		String searchResponseString = Strings.toString(searchResponse, false, false);

		// note: the total hits object will be replaced by its plain value
		String hitsTotalReplacedString = replaceHitsTotalObject(searchResponseString);
		return hitsTotalReplacedString;
	}

	/**
	 * replace the current `"hits":{"total":{"value":10000,"relation":"eq"}` to `"hits":{"total":10000`
	 *
	 * @param searchResponseString to handle
	 */
	private static String replaceHitsTotalObject(String searchResponseString) {
		if (searchResponseString != null) {
			// The relation is dropped. {"value":10000,"relation":"gte"} becomes 10000, which is
			// indistinguishable from an exact count.
			String pattern = "\"total\":\\{\"value\":(\\d+),\"relation\":\"(\\w+)\"}";
			searchResponseString = searchResponseString.replaceAll(pattern, "\"total\":$1");
		}

		return searchResponseString;
	}

}
