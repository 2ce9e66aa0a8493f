/*
 * Pairs a data source name with its service PID.
 */
package de.solnotor.bpc.api.db;

public interface DataSourceEntry {

    public String getDataSourceName();
    public String getServicePid();
}
