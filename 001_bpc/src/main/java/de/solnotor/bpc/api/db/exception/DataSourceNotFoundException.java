/*
 * Signals that no JDBC data source exists for a name, reporting DATABASE_DATASOURCE_NOT_FOUND
 * under the general SystemException base rather than a backup exception.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class DataSourceNotFoundException extends SystemException {

    public DataSourceNotFoundException(String dataSourceName) {
        super(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                "Did not find the JDBC data source for the name '${dataSourceName}'.",
                MapUtil.mapOf("dataSourceName", dataSourceName));
    }

    /**
     * Adds the cause's localized message through the error placeholder and chains the cause; ex
     * must be non-null because getLocalizedMessage is called on it while the map is built.
     */
    public DataSourceNotFoundException(String dataSourceName, Exception ex) {
        super(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                "Did not find the JDBC data source for the name '${dataSourceName}': ${error}",
                MapUtil.mapOf("dataSourceName", dataSourceName,
                        "error", ex.getLocalizedMessage()), ex);
    }

}
