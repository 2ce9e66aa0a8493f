/*
 * Dumps every document of one Elasticsearch index as a shell table. The index mapping supplies the
 * column headers and the field order, and a scroll search then walks the whole index in pages of
 * 500 hits, turning each hit into a row in that same field order. The ID column always comes
 * first, and long strings, arrays and maps are shortened so the rows stay readable.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

@Command(scope = "es", name = "cat", description = "Display the content of an index.")
@Service
public class ElasticsearchCatIndexCommand implements Action {

	@Reference
	private ElasticsearchService elasticsearchService;

	@Argument(index = 0, name = "index name", description = "Name of the index", required = true, multiValued = false)
	@Completion(ElasticsearchIndexNameCompleter.class)
	private String indexName;

	@Override
	public Object execute() throws Exception {

		ShellTable table = new ShellTable();

		// Headers have to be built first because the returned field list fixes the order in which
		// each row's values are read.
		List<String> columns = addColumnHeaders(table);

		addColumnValues(table, columns);

		table.print(System.out);

		return null;
	}

	@SuppressWarnings("unchecked")
	private List<String> addColumnHeaders(ShellTable table) {

		// If the mapping is null, no column at all is added, not even ID, and the empty list makes
		// every row carry only its ID.
		List<String> columns = new ArrayList<>();

		Map<String, Object> fieldsMapping = elasticsearchService.getMapping(this.indexName);
		if (fieldsMapping != null) {
			table.column("ID");
			LinkedHashMap<String, LinkedHashMap<String, String>> properties = (LinkedHashMap<String, LinkedHashMap<String, String>>) fieldsMapping
					.get("properties");
			if (properties != null) {
				for (String columnName : properties.keySet()) {
					LinkedHashMap<String, String> value = properties.get(columnName);
					String columnType = value.get("type");
					// The header combines the field name and its mapped type, e.g. "title (text)";
					// a property without a "type" entry, such as a nested object, shows as "name
					// (null)".
					table.column(columnName + " (" + columnType + ")");
					columns.add(columnName);
				}
			}
		}
		return columns;
	}

	private List<Object> columnValuesFrom(final SearchHit hit, final List<String> columns) {

		Map<String, Object> sourceValues = hit.getSourceAsMap();
		List<Object> columnValues = new ArrayList<>();
		// The document ID always fills the first cell, matching the ID header added before the
		// mapped fields.
		columnValues.add(hit.getId());
		for (String columnName : columns) {
			Object columnValue = sourceValues.get(columnName);

			if (columnValue instanceof String) {
				// Strings of 30 or more characters are cut to their first 29 plus "...", so a
				// 40-character value prints as 32 characters; a 29-character string is kept
				// unchanged.
				if (((String) columnValue).length() >= 30) {
					columnValues.add(((String) columnValue).substring(0, 29) + "...");
				} else {
					columnValues.add(columnValue);
				}
			} else if (columnValue instanceof ArrayList) {
				columnValues.add("<Array>");
			} else if (columnValue instanceof Map) {
				columnValues.add("<Map>");
			} else {
				// Numbers, booleans and fields missing from the source (null) are passed through
				// as they are.
				columnValues.add(columnValue); // e.g. numbers
			}

		}
		return columnValues;
	}

	private void addColumnValues(ShellTable table, List<String> columns) throws ElasticsearchRelatedException {

		try {
			final RestHighLevelClient esClient = elasticsearchService.getClient();

			// The first request keeps the scroll context alive for 60 seconds and returns up to
			// 500 matching documents; later scroll calls extend it by 10 minutes each.
			SearchRequest searchReq = new SearchRequest().indices(indexName).scroll(new TimeValue(60000))
					.source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()));

			SearchResponse searchResponse = esClient.search(searchReq, RequestOptions.DEFAULT);
			// A do-while is used, so the first page is always processed and one scroll request is
			// always sent; the loop ends at the first scroll page with no hits, e.g. 1200
			// documents give pages of 500, 500, 200 and then an empty one.
			do {
				for (SearchHit hit : searchResponse.getHits().getHits()) {
					List<Object> columnValues = columnValuesFrom(hit, columns);
					table.addRow().addContent(columnValues);
				}

				searchResponse = esClient
						.scroll(new SearchScrollRequest(searchResponse.getScrollId()).scroll(new TimeValue(600000)),
								RequestOptions.DEFAULT);

			} while (searchResponse.getHits().getHits().length != 0);

			// release the scrollId on the Elasticsearch server to free memory
			elasticsearchService.releaseScrollId(searchResponse);

		} catch (IOException ex) {
			// Both I/O and Elasticsearch errors are wrapped in ElasticsearchRelatedException;
			// since execute does not catch it, the failure reaches the shell and the table is not
			// printed.
			throw new ElasticsearchRelatedException(ex);

		} catch (ElasticsearchException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
	}
}
