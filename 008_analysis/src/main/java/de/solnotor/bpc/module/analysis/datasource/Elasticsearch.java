/*
 * Runs a data set's stored Elasticsearch query and returns the search response as a string.
 * getData delegates to getEsData, which takes the client from the module singleton and copies the
 * configured query map. It then fills {name} placeholders in the string values through
 * applyVariables, setVariables and replaceVariablePlaceholder. Finally it writes the map out as
 * JSON, parses it into a SearchSourceBuilder and searches the configured index. Only the first
 * value in each variable's list is ever used.
 */
package de.solnotor.bpc.module.analysis.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.module.analysis.AnalysisModule;
import de.solnotor.bpc.module.analysis.AnalysisModuleInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class Elasticsearch implements DataSource {


    public Elasticsearch() {
    }

    public String getData(Map dataSetConfig, Map variables) throws IOException, ServiceNotFoundException {
        SearchResponse searchResponse = getEsData(dataSetConfig, variables);
        String searchResponseJson = searchResponse.toString();
        return searchResponseJson;
    }

    private SearchResponse getEsData (Map dataSetConfig, Map variables) throws IOException, ServiceNotFoundException {
        // getInstance returns null when no module has been constructed or after destroy, and this
        // line then throws NullPointerException.
        ElasticsearchService es = AnalysisModule.getInstance().getElasticsearchService();
        RestHighLevelClient esClient = es.getClient();
        ObjectMapper objectMapper = new ObjectMapper();

        String indexName = (String) dataSetConfig.get(AnalysisModuleInstance.SETTING_DATA_SET_ES_INDEX);
        Map query = (Map) dataSetConfig.get(AnalysisModuleInstance.SETTING_DATA_SET_ES_QUERY);
        Map finalQuery;
        // applyVariables writes its replacements into the map it receives, in place.
        finalQuery = MapUtil.deepCopy(query);
        applyVariables(finalQuery, variables);

        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(indexName);
        // The query goes through JSON text so the Elasticsearch parser can turn the plain map into
        // typed query objects.
        searchRequest.source(createSearchSourceBuilder(objectMapper.writeValueAsString(finalQuery)));
        SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

        return searchResponse;
    }


    /**
     * Walks the map recursively and replaces placeholders in its string values, descending into
     * HashMap values and into maps held in lists. Lists nested directly inside lists are not
     * searched, and neither are values that are maps of another type. It returns the same map it
     * was given.
     */
    private Map applyVariables(Map sourceMap, Map variables) {

        for (Object mapEntryObject : sourceMap.entrySet()) {

            Map.Entry entry = (Map.Entry) mapEntryObject;
            Object o = entry.getValue();

            if (o instanceof HashMap) {
                Map map = (HashMap) o;
                applyVariables(map, variables);
                continue;

            } else if (o instanceof List) {
                List items = (ArrayList) o;

                for (Object item : items) {
                    if (item instanceof String) {
                        // Passes the list itself as the target, so the replacement is written back
                        // by position rather than by key. Changing an element with set is not a
                        // structural change, so the for-each loop keeps going.
                        setVariables(items, variables, entry, (String) item);

                    } else if (item instanceof Map) {
                        applyVariables(((Map) item), variables);
                    }
                }

            } else {

                if (entry.getValue() instanceof String) {
                    // put replaces the value of a key that already exists, which is not a
                    // structural change, so iterating entrySet stays valid.
                    setVariables(sourceMap, variables, entry, (String) o);
                }

            }

        }

        return sourceMap;
    }

    /**
     * The regex takes the shortest text between braces as the variable name. If any one
     * placeholder has no variable, the whole value becomes null, not just that placeholder; for
     * example, "{a}-{b}" with only a given becomes null. An empty value list throws
     * IndexOutOfBoundsException.
     */
    private void setVariables(Object sourceObj, Map variables, Map.Entry entry, String queryValue) {
        // Every placeholder found in the original value is replaced. For example, "{from}-{to}"
        // with from=["1"] and to=["5"] becomes "1-5"; substituted values are not scanned again.
        Pattern pattern = Pattern.compile("\\{([^}]*?)\\}");
        String value = queryValue;
        Matcher matcher = pattern.matcher(value);
        // A value with no placeholder is left untouched.
        if (matcher.find()) {
            StringBuffer valueAfterApplyingVar = new StringBuffer();
            do {
                String varName = matcher.group(1);
                List<String> varValues = (List<String>) variables.getOrDefault(varName, null);
                if (varValues != null) {
                    String varValue = varValues.get(0);
                    // quoteReplacement makes '$' and '\' in a variable value literal instead of
                    // group references.
                    matcher.appendReplacement(valueAfterApplyingVar, Matcher.quoteReplacement(varValue));
                } else {
                    replaceVariablePlaceholder(sourceObj, entry, value, null);
                    return;
                }
            } while (matcher.find());
            replaceVariablePlaceholder(sourceObj, entry, value, matcher.appendTail(valueAfterApplyingVar).toString());
        }
    }

    private void replaceVariablePlaceholder(Object sourceObj, Map.Entry entry, String originalValue, String valueAfterApplyingVar) {
        if (sourceObj instanceof Map) {
            ((Map) sourceObj).put(entry.getKey(), valueAfterApplyingVar);
        } else if (sourceObj instanceof List) {
            // Finds the first element equal to the original string. Equal elements earlier in the
            // list have normally been replaced already, so this hits the element being iterated.
            int index = ((List) sourceObj).indexOf(originalValue);
            ((List) sourceObj).set(index, valueAfterApplyingVar);
        }
    }

    /**
     * The registry built from SearchModule supplies the parsers for named query and aggregation
     * types that fromXContent looks up; without it, parsing a clause such as "match" fails.
     */
    private SearchSourceBuilder createSearchSourceBuilder(String query) throws IOException {
        SearchModule searchModule = new SearchModule(Settings.EMPTY, false, Collections.emptyList());
        NamedXContentRegistry contentRegistry = new NamedXContentRegistry(searchModule.getNamedXContents());

        // try-with-resources closes the parser even when parsing throws.
        try (XContentParser parser = XContentFactory.xContent(XContentType.JSON).createParser(contentRegistry, LoggingDeprecationHandler.INSTANCE, query)) {
            return SearchSourceBuilder.fromXContent(parser);
        }
    }
}
