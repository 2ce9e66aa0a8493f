/*
 * Immutable holder pairing a store id with the filter and sort criteria to apply to it, with a
 * readable toString. The lists are kept by reference, so later changes to them show through the
 * getters.
 */
package de.solnotor.bpc.api.storage;

import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;

import java.util.List;

public class DeploymentInstruction {
    private final String storeId;
    private final List<BpcDataFilter> filters;
    private final List<BpcDataSort> sorters;

    /**
     * No argument is checked, so a null store id or null lists are stored as they are.
     */
    public DeploymentInstruction(String storeId, List<BpcDataFilter> filters, List<BpcDataSort> sorters) {
        this.storeId = storeId;
        this.filters = filters;
        this.sorters = sorters;
    }

    public String getStoreId() {
        return storeId;
    }

    public List<BpcDataFilter> getFilters() {
        return filters;
    }

    public List<BpcDataSort> getSorters() {
        return sorters;
    }

    @Override
    public String toString() {
        return "DeploymentInstruction{" + "storeId='" + storeId + '\'' + ", filters=" + filters + ", sorters=" + sorters + '}';
    }
}
