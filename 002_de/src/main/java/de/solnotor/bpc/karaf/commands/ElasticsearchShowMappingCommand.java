/*
 * Prints the settings and mappings of one Elasticsearch index as indented JSON. The command checks
 * that the index exists, collects both parts into one map, and serialises that map with Jackson
 * through the public static helper, which other code may also call.
 */
package de.solnotor.bpc.karaf.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.solnotor.bpc.api.service.ElasticsearchService;

import java.util.HashMap;
import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "es", name = "mapping", description = "Shows the settings and mappings of an index.")
@Service
public class ElasticsearchShowMappingCommand implements Action {

	@Reference
	private ElasticsearchService elasticsearchService;

	@Argument(index = 0, name = "index name", description = "Name of the index", required = true, multiValued = false)
	@Completion(ElasticsearchIndexNameCompleter.class)
	private String indexName;

	@Override
	public Object execute() throws Exception {

		// Checking existence first yields a plain message on standard error instead of a service
		// error for an unknown name.
		if (!elasticsearchService.existsIndex(indexName)) {
			System.err.println("The index '" + indexName + "' does not exist.");
		} else {
			// A HashMap gives no fixed order, so "settings" may print before or after "mappings".
			Map<String, Object> result = new HashMap<>();

			result.put("settings", elasticsearchService.getSettings(indexName));
			result.put("mappings", elasticsearchService.getMapping(indexName));

			System.out.println(asPrettyFormattedString(result));
		}

		return null;
	}

	/**
	 * @param map the map to format
	 * @return the map turned into a Json string with indents.
	 */
	public static String asPrettyFormattedString(Map map) throws JsonProcessingException {

		// A new ObjectMapper is created on each call; Jackson throws JsonProcessingException if
		// any value in the map cannot be serialised.
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
		return writer.writeValueAsString(map);
	}
}
