package de.solnotor.bpc.logservice;

import de.solnotor.bpc.logservice.resource.LogData;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Writes and deletes return a FutureTask whose value type is Exception, so a caller gets the
 * task's value to learn the outcome; the declared LogServiceException covers only failures of the
 * call itself. The getLogData overloads differ by argument count. (instance, logId) reads one
 * entry, and (instance, parentIdField, logId) reads its children. The long form is a paged, sorted
 * and filtered query in which offset skips entries before limit applies.
 */
public interface LogService {

    /**
     * placeholder for a value which is going to be bound with an actual query to
     * the database
     */
    String SYSDATE_PLACEHOLDER = "SYSDATE";

    /**
     * Delete data for the specified ids
     *
     * @param moduleInstance the log service module instance to delete the data
     * for
     * @param logIds the ids to delete
     * @throws LogServiceException
     */
    public FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> logIds) throws LogServiceException;

    /**
     * Delete data for the specified ids and its childs
     *
     * @param moduleInstance the log service module instance to delete the data
     * for
     * @param parentIdField log id field of parent
     * @param logIds the ids to delete
     * @throws LogServiceException
     */
    public FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentIdField, List<String> logIds)
            throws LogServiceException;

    /**
     * Appends the provided data in the sink defined by the LogService
     * implementation.
     *
     * @param moduleInstance the log service module instance to write the data
     * to
     * @param logData the data object containing a list of key value pair
     * @throws LogServiceException
     */
    public FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime timestampForRetentionTime, LogData logData)
            throws LogServiceException;

    /**
     * Retrieves defined values from the data store
     *
     * @param module log service module to filter
     * @param moduleInstance log service module instance to filter
     * @param readQuery defines which values shall be retrieved within the
     * object id or can be null to choose the query
     * @param offset number of data entries being skipped before the result is
     * being taken into account
     * @param limit limit
     * @param sortField the log field to sort the results, null for no sorting
     * @param sortOrder the sort order (asc or desc), null for no ordering
     * @param fromDate only results after/equal this date will be taken
     * @throws LogServiceException
     */
    public LogData getLogData(LogServiceModule module, LogServiceModuleInstance moduleInstance, String readQuery, Integer offset, Integer limit,
            String sortField, String sortOrder, String filter, String fromDate, boolean ascending) throws LogServiceException;

    /**
     * Reads a log entry for the given parameters.
     *
     * @param moduleInstance Module instance from which the log entry should be
     * returned.
     * @param logId Id of the log entry to be returned.
     * @throws LogServiceException
     */
    public LogData getLogData(LogServiceModuleInstance moduleInstance, String logId) throws LogServiceException;

    /**
     * Reads child log entries for the given parameters.
     *
     * @param moduleInstance Module instance from which the log entry should be
     * returned.
     * @param parentIdField Id of the parent.
     * @param logId Id of the log entry to be returned.
     * @throws LogServiceException
     */
    public LogData getLogData(LogServiceModuleInstance moduleInstance, String parentIdField, String logId) throws LogServiceException;
}
