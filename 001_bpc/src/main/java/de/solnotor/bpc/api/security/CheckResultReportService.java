package de.solnotor.bpc.api.security;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;

public interface CheckResultReportService {

    /**
     * Name of the property that excludes an entry from the report.
     */
    String IGNORE_PROPERTY = "ignoreInReport";

    /**
     * This method returns the report of the most recently executed Security Checks.
     * @return the latest SecurityCheckReport
     * @throws ServiceNotFoundException if the service is not available.
     */
    Report getReport() throws ServiceNotFoundException;
}
