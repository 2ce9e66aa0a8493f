/*
 * Wraps an ElasticsearchService given at construction, logs each call and reads an index's field
 * mapping. getIndexMapping checks that the index exists, fetches its mapping, then returns only
 * the map stored under "properties".
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.util.StringUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.client.RestHighLevelClient;

public class Elasticsearch {

    private static final Logger LOG = Logger.getLogger(Elasticsearch.class.getName());

    private ElasticsearchService elasticsearchService;

    public Elasticsearch(ElasticsearchService elasticsearchService) {
        LOG.info("Elasticsearch");

        this.elasticsearchService = elasticsearchService;
    }

    public RestHighLevelClient getClient() {
        LOG.info("getClient");

        return elasticsearchService.getClient();
    }

    public ElasticsearchService getElasticsearchService() {
        LOG.info("getElasticsearchService");

        return elasticsearchService;
    }

    /**
     * Returns null when the name is null or empty, when the index does not exist, or when
     * "properties" is not a Map.
     */
    public Map getIndexMapping(String esIndex) {
        LOG.info("getIndexMapping esIndex=" + esIndex);

        if (!StringUtil.isNullOrEmpty(esIndex)) {

            try {

                if (!elasticsearchService.existsIndex(esIndex)) {
                    return null;
                }

                Map columnMap = elasticsearchService.getMapping(esIndex);

                // A missing "properties" key gives null here, which the instanceof check below
                // turns into a null result.
                Object mappingPropertiesObject = columnMap.get("properties");

                if (!(mappingPropertiesObject instanceof Map)) {
                    return null;
                }

                Map mappingProperties = (Map) mappingPropertiesObject;

                // Callers never see the "_percolator_query" entry in the returned properties.
                mappingProperties.remove("_percolator_query");

                return mappingProperties;

            } catch (Exception ex) {
                LOG.warning("Failed to get the mapping of the index: " + esIndex);

            }

        }

        return null;
    }
}
