/*
 * Runs a configured OpenSearch query for a data set and returns the search response as text.
 * getData passes the data set config, an index name plus a query map, to getOpenSearchData. That
 * method copies the query, fills {name} placeholders from the variables through applyVariables and
 * applyVariable, and serializes the result to JSON. createSearchSourceBuilder then parses that
 * JSON into a SearchSourceBuilder. Before the search runs, fields the service reports as binary
 * for the index are added to the source excludes, and the search goes through the client taken
 * from the shared service.
 */
package de.solnotor.bpc.module.analysis.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.LoggingDeprecationHandler;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.search.SearchModule;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.fetch.subphase.FetchSourceContext;

public class OpenSearch implements DataSource
{

    /**
     * Supplies both the search client and the field-type lookup used to find binary fields.
     */
    private final OpenSearchService oss;

    public OpenSearch(OpenSearchService oss)
    {
        this.oss = oss;
    }

    @Override
    public String getData(Map dataSetConfig, Map variables) throws IOException
    {
        SearchResponse searchResponse = getOpenSearchData( dataSetConfig, variables );
        // The response's string form is its JSON rendering, which is passed to the caller as is.
        return searchResponse.toString();
    }

    private SearchResponse getOpenSearchData( Map dataSetConfig, Map variables ) throws IOException
    {
        RestHighLevelClient osClient = oss.getClient();
        ObjectMapper objectMapper = new ObjectMapper();

        String indexName = (String) dataSetConfig.get( "indexName" );
        Map query = (Map) dataSetConfig.get( "query" );
        // applyVariables rewrites values in place, so working on a copy keeps the configured
        // query's placeholders intact for later calls.
        Map finalQuery = MapUtil.deepCopy(query);
        applyVariables( finalQuery, variables );
        SearchSourceBuilder realSearchSourceBuilder = createSearchSourceBuilder( objectMapper.writeValueAsString( finalQuery ));
        // exclude fields mapped as binary from the returned source
        FetchSourceContext configuredSource = realSearchSourceBuilder.fetchSource();
        String[] binaryFields = getFieldsWithBinaryMapping(indexName);
        // When the query sets no _source, only the binary excludes are applied, and binaryFields
        // may be null here when the index has none.
        if ( configuredSource == null )
            realSearchSourceBuilder.fetchSource(null, binaryFields );
        else if ( configuredSource.fetchSource() && binaryFields != null )
        {
            // Arrays.asList gives a fixed-size list, so it is copied before appending.
            List<String> excludes = new ArrayList<>( Arrays.asList( configuredSource.excludes() ) );
            excludes.addAll( Arrays.asList( binaryFields ) );
            realSearchSourceBuilder.fetchSource( configuredSource.includes(), excludes.toArray( new String[0] ) );
        }

        final SearchRequest searchRequest = new SearchRequest()
                .indices( indexName )
                .source( realSearchSourceBuilder);

        return osClient.search( searchRequest, RequestOptions.DEFAULT );
    }

    private String[] getFieldsWithBinaryMapping(String indexName)
    {
        Set<String> binaryFields = oss.getFieldNamesOfType( indexName, "binary");
        // Returning null for an empty set lets getOpenSearchData skip the merge when there is
        // nothing to exclude.
        return binaryFields.isEmpty() ? null : binaryFields.toArray(new String[0]);
    }

    /**
     * Walks the map recursively and changes it in place, descending into HashMap values and into
     * maps held in lists, and replacing placeholders in string values and string list items; the
     * same map is returned.
     */
    Map applyVariables( Map<String, Object> sourceMap, Map variables )
    {
        for ( Map.Entry<String, Object> entry : sourceMap.entrySet() )
        {
            Object o = entry.getValue();
            if ( o instanceof HashMap )
            {
                HashMap map = (HashMap) o;
                applyVariables( map, variables );
            }else if ( o instanceof List )
            {
                ListIterator items = ( (List) o ).listIterator();
                while ( items.hasNext() )
                {
                    Object item = items.next();
                    // Setting through the iterator changes the list in place without disturbing
                    // the iteration.
                    if (item instanceof String )
                        items.set( applyVariable( (String) item, variables ) );
                    else if ( item instanceof Map )
                        applyVariables( (Map) item, variables );
                }
            }else if ( entry.getValue() instanceof String )
            {
                // Only the value changes, never the key, so writing through the entry during
                // iteration is allowed.
                entry.setValue( applyVariable( (String) o, variables ) );
            }
        }
        
        return sourceMap;
    }

    // replaces every {name} placeholder with the first value of its variable, or yields null if a variable is unknown
    private String applyVariable( String queryValue, Map variables )
    {
        // The lazy group stops at the first closing brace; for example "id-{x}-{y}" with x=[1,2]
        // and y=[b] becomes "id-1-b".
        Pattern pattern = Pattern.compile( "\\{([^}]*?)\\}" );
        Matcher matcher = pattern.matcher( queryValue );
        StringBuilder result = new StringBuilder();
        while ( matcher.find() )
        {
            String varName = matcher.group( 1 );
            // Variable values are expected to be lists of strings, and only the first element is
            // used.
            List<String> varValues = (List) variables.getOrDefault( varName, null );

            // Placeholders are found in the original value only, so substituted values are not
            // scanned again. An empty value list makes get(0) throw. A null result is stored in the
            // map and later serialized as JSON null.
            if ( varValues == null )
                return null;
            // quoteReplacement keeps any $ or \ in the value literal instead of treating them as
            // group references.
            matcher.appendReplacement( result, Matcher.quoteReplacement( varValues.get( 0 ) ) );
        }
        return matcher.appendTail( result ).toString();
    }

    SearchSourceBuilder createSearchSourceBuilder(String query) throws IOException
    {
        // Registering the search module's named parsers lets the JSON parser resolve query and
        // aggregation types by name.
        final SearchModule searchModule = new SearchModule(Settings.EMPTY, Collections.emptyList());
        NamedXContentRegistry contentRegistry = new NamedXContentRegistry(searchModule.getNamedXContents());

        // try-with-resources closes the parser once the builder is built or parsing fails.
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(contentRegistry, LoggingDeprecationHandler.INSTANCE, query))
        {
            return SearchSourceBuilder.fromXContent(parser);
        }
    }

}
