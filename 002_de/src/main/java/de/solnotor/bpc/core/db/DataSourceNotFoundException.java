/*
 * Signals that no JDBC data source exists under a given name, always with the
 * DATABASE_DATASOURCE_NOT_FOUND code and the name supplied as the dataSourceName property for the
 * message template.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.MapUtil;

public class DataSourceNotFoundException extends SystemException {
    public DataSourceNotFoundException(String dataSourceName) {
        super(
            CoreErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
            "Did not find the JDBC data source for the name '${dataSourceName}'.",
            MapUtil.mapOf(
                    "dataSourceName", dataSourceName
            )
        );
    }

    /**
     * ex must not be null, since its localized message is read to fill the ${error} placeholder
     * and it is kept as the cause.
     */
    public DataSourceNotFoundException(String dataSourceName, Exception ex) {
        super(
                CoreErrorCode.DATABASE_DATASOURCE_NOT_FOUND,
                "Did not find the JDBC data source for the name '${dataSourceName}': ${error}",
                MapUtil.mapOf(
                        "dataSourceName", dataSourceName,
                        "error", ex.getLocalizedMessage()
                ),
                ex
        );
    }
}
