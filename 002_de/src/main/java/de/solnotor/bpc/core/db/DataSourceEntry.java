/*
 * Holds a data source name together with a service PID; the constructor fixes both, and they can
 * only be read through getters.
 */
package de.solnotor.bpc.core.db;

public class DataSourceEntry {

    private final String dataSourceName;

    private final String servicePid;

    public DataSourceEntry(String dataSourceName, String servicePid) {
        this.dataSourceName = dataSourceName;
        this.servicePid = servicePid;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getServicePid() {
        return servicePid;
    }
}
