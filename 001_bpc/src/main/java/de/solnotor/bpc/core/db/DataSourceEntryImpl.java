/*
 * Holds a data source name and a service PID, set once by the constructor in final fields and
 * returned unchanged by the two DataSourceEntry getters; either may be null.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.db.DataSourceEntry;

public class DataSourceEntryImpl implements DataSourceEntry {

    private final String dataSourceName;
    private final String servicePid;

    public DataSourceEntryImpl(String dataSourceName, String servicePid) {
        this.dataSourceName = dataSourceName;
        this.servicePid = servicePid;
    }

    @Override
    public String getDataSourceName() {
        return dataSourceName;
    }

    @Override
    public String getServicePid() {
        return servicePid;
    }
}
