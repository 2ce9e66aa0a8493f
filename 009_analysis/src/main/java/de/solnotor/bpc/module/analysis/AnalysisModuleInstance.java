/*
 * Holds the configuration keys and source-type values that the analysis resource reads from a
 * module instance's settings, and hands construction straight to the shared module-instance base
 * class.
 */
package de.solnotor.bpc.module.analysis;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.module.AbstractModuleInstance;

public class AnalysisModuleInstance extends AbstractModuleInstance {


    /**
     * Its setting value is read as a list of data-set maps, each picked out by its id entry.
     */
    public static final String SETTING_DATA_SETS_CONFIGS = "dataSets_configs";

    public static final String SETTING_DATA_SET_ID = "id";
    public static final String SETTING_DATA_SET_SOURCE_TYPE = "sourceType";
    /**
     * The source-type values are compared with the lowercased sourceType entry, so they must stay
     * lowercase to ever match.
     */
    public static final String SETTING_DATA_SET_SOURCE_TYPE_OPENSEARCH = "opensearch";
    public static final String SETTING_DATA_SET_SOURCE_TYPE_JSON = "json";
    public static final String SETTING_DATA_SET_OPENSEARCH_INDEX = "indexName";
    public static final String SETTING_DATA_SET_OPENSEARCH_QUERY = "query";

    public static final String SETTING_DATA_SET_SOURCE_TYPE_HTTP = "http";
    public static final String SETTING_DATA_SET_SOURCE_TYPE_INUBIT = "inubit";
    public static final String SETTING_DATA_SET_SOURCE_TYPE_FLOW_BACKEND_CONNECTION = "flowbackendconnection";

    public AnalysisModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

}
