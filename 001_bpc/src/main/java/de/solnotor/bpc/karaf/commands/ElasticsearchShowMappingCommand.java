/*
 * Prints an index's settings and mappings as one indented JSON document. execute first checks that
 * the index exists. It then collects both parts into a map under the keys settings and mappings
 * and serializes that map with asPrettyFormattedString. The Elasticsearch service tracker is
 * created in init and released in destroy.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.ObjectMapperPool;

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

@Command(
        scope = "es",
        name = "mapping",
        description = "Shows the settings and mappings of an index."
)
@Service
public class ElasticsearchShowMappingCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    @Argument(
            index = 0,
            name = "index name",
            description = "Name of the index",
            required = true,
            multiValued = false
    )
    @Completion(ElasticsearchIndexNameCompleter.class)
    private String indexName;

    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    @Init
    public void init() {
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        ElasticsearchService elasticsearchService = elasticsearchServiceTracker.getService();
        if (!elasticsearchService.existsIndex(indexName)) {
            // A missing index is reported on standard error and the command still returns
            // normally, without requesting settings or mappings.
            System.err.println("The index '" + indexName + "' does not exist.");
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("settings", elasticsearchService.getSettings(indexName));
            result.put("mappings", elasticsearchService.getMapping(indexName));
            System.out.println(asPrettyFormattedString(result));
        }
        return null;
    }

    /**
     * A serialization failure surfaces as JsonProcessingException and propagates out of execute.
     * INDENT_OUTPUT together with the default pretty printer puts nested entries on their own
     * indented lines.
     */
    public static String asPrettyFormattedString(Map map) throws JsonProcessingException {
        ObjectMapper mapper = ObjectMapperPool.createCustomizedObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
        return writer.writeValueAsString(map);
    }
}
