/*
 * Shows an index's settings and mappings as one pretty-printed JSON document. The index name is a
 * required positional argument, with completion supplied by OpenSearchIndexNameCompleter. execute
 * first checks that the index exists and reports a missing one on standard error. Otherwise it
 * collects settings and mappings from the tracked OpenSearch service into one map, which
 * asPrettyFormattedString serializes to standard output.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.HashMap;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(scope = "os", name = "mapping", description = "Shows the settings and mappings of an OpenSearch index.")
@Service
public class OpenSearchShowMappingCommand implements Action {
    @Reference
    private BundleContext bundleContext;

    @Argument(index = 0, name = "index name", description = "Name of the index", required = true, multiValued = false)
    @Completion(OpenSearchIndexNameCompleter.class)
    private String indexName;

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    @Init
    public void init() {
        openSearchServiceTracker = new BpcServicesTracker(bundleContext, OpenSearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        OpenSearchService openSearchService = openSearchServiceTracker.getService();

        // Checking existence first keeps a mistyped name from reaching getSettings and getMapping.
        // The command still returns null in that case, so nothing beyond the error line is
        // printed.
        if (!openSearchService.existsIndex(indexName)) {
            System.err.println("The index '" + indexName + "' does not exist.");

        } else {
            // This code sets no order for the two keys; any order seen in the output comes from
            // the HashMap or the mapper's settings.
            Map<String, Object> result = new HashMap<>();
            result.put("settings", openSearchService.getSettings(indexName));
            result.put("mappings", openSearchService.getMapping(indexName));

            System.out.println(asPrettyFormattedString(result));
        }

        return null;
    }

    /**
     * Transforms the given source map into its pretty formatted json representation.
     * 
     * @param source to transform
     * @return pretty formatted json string
     * @throws JsonProcessingException
     */
    public static String asPrettyFormattedString(Map source) throws JsonProcessingException {
        ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
        // INDENT_OUTPUT and the default pretty printer both make the writer emit line breaks and
        // indentation; the map values are serialized as the service returned them.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
        return writer.writeValueAsString(source);
    }
}
