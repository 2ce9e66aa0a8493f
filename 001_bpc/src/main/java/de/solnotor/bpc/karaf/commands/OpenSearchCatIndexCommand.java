/*
 * Implements os:cat, which prints documents of one OpenSearch index as a shell table.
 * addColumnHeaders reads the index mapping, adds an ID column and one column per mapped field, and
 * returns the field names in mapping order. addColumnValues runs a match-all search, and for each
 * hit columnValuesFrom builds one row: the document ID first, then one value per field in that
 * same order. The returned column list is what keeps each row lined up with the header.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;

/**
 * Displays all entries from an OpenSearch index.
 *
 */
@Command(scope = "os", name = "cat", description = "Display the content of an OpenSearch index.")
@Service
public class OpenSearchCatIndexCommand implements Action {

  @Reference
  private BundleContext bundleContext;

  @Argument(index = 0, name = "index name", description = "Name of the index", required = true, multiValued = false)
  @Completion(OpenSearchIndexNameCompleter.class)
  private String indexName;

  private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

  @Init
  public void init() {
    openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
  }

  @Destroy
  public void destroy() {
    BpcServicesTracker.stopAll(this);
  }

  @Override
  public Object execute() throws Exception {
    OpenSearchService oss = openSearchServiceTracker.getService();
    ShellTable table = new ShellTable();
    List<String> columns = addColumnHeaders(table, oss);
    addColumnValues(table, columns, oss);
    table.print(System.out);
    return null;
  }

  private List<String> addColumnHeaders(ShellTable table, OpenSearchService oss) {
    List<String> columns = new ArrayList<>();

    // Without a mapping, no header column is added at all, and the column list stays empty.
    Map<String, Object> fieldsMapping = oss.getMapping(indexName);
    if (fieldsMapping == null) {
      return columns;
    }
    // ID comes before the field columns, matching the hit ID that columnValuesFrom puts first in
    // every row.
    table.column("ID");

    // Each mapped field is expected to map to a map of attributes. A field whose attributes have
    // no "type" entry is shown with "(null)" in its header.
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, LinkedHashMap<String, String>> properties = (LinkedHashMap<String, LinkedHashMap<String, String>>) fieldsMapping.get("properties");
    // Without properties, the table has only the ID column.
    if (properties == null) {
      return columns;
    }
    for (String columnName : properties.keySet()) {
      LinkedHashMap<String, String> value = properties.get(columnName);
      String columnType = value.get("type");
      table.column(columnName + " (" + columnType + ")");
      // Only field names go into the list; the ID column is handled separately in each row.
      columns.add(columnName);
    }
    return columns;
  }

  private List<Object> columnValuesFrom(SearchHit hit, List<String> columns) {
    Map<String, Object> sourceValues = hit.getSourceAsMap();
    List<Object> columnValues = new ArrayList<>();
    columnValues.add(hit.getId());
    for (String columnName : columns) {
      Object columnValue = sourceValues.get(columnName);
      if (columnValue instanceof String) {
        // Strings of 30 or more characters are cut to the first 29 plus "...". A 40-character
        // value becomes 32 characters, while a 29-character value is kept as it is.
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
        // A field missing from the document's source gives null here.
        columnValues.add(columnValue);
      }
    }
    return columnValues;
  }

  private void addColumnValues(ShellTable table, List<String> columns, OpenSearchService oss) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
    // The request asks for at most 500 hits through size(500), with a query that matches all
    // documents.
    SearchRequest searchReq = new SearchRequest().indices(indexName).source(new SearchSourceBuilder().size(500).query(QueryBuilders.matchAllQuery()));
    // The callback adds one table row for each hit it receives.
    oss.search(searchReq, (SearchHit searchHit) -> {
      List<Object> columnValues = columnValuesFrom(searchHit, columns);
      table.addRow().addContent(columnValues);
    });
  }

}
