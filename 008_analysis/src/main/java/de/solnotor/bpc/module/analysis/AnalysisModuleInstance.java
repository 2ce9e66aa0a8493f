/*
 * Holds one configured instance of the analysis module and defines the keys that data sources read
 * from each data set's configuration map.
 */
package de.solnotor.bpc.module.analysis;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class AnalysisModuleInstance extends AbstractModuleInstance {

    public static final String SETTING_DATA_SETS_CONFIGS = "dataSets_configs";
    public static final String SETTING_DATA_SET_ID = "id";
    public static final String SETTING_DATA_SET_SOURCE_TYPE = "sourceType";

    /**
     * These are the values the sourceType setting can take. An Elasticsearch data set also needs
     * indexName and query in the same map.
     */
    public static final String SETTING_DATA_SET_SOURCE_TYPE_ELASTICSEARCH = "elasticsearch";
    public static final String SETTING_DATA_SET_SOURCE_TYPE_JSON = "json";
    public static final String SETTING_DATA_SET_ES_INDEX = "indexName";
    public static final String SETTING_DATA_SET_ES_QUERY = "query";

    public static final String SETTING_DATA_SET_SOURCE_TYPE_HTTP = "http";
    public static final String SETTING_DATA_SET_SOURCE_TYPE_INUBIT = "inubit";

    public AnalysisModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }
}
