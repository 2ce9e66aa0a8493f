/*
 * Defines a log store bound to a module instance. Writes and deletes return a FutureTask whose
 * result type is Exception, while reads return LogDataEntries directly. Deletes can target element
 * ids, a data type with a type value, or the children of a parent given by id and type column.
 * Logging takes a UTC timestamp and, optionally, external reference data. Every operation may
 * throw LogServiceException.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;

public interface LogService {

    String SYSDATE_PLACEHOLDER = "SYSDATE";

    FutureTask<Exception> deleteData(
            LogServiceModuleInstance moduleInstance,
            String elementId,
            String dataType,
            String typeValue
    ) throws LogServiceException;

    FutureTask<Exception> deleteData(
            LogServiceModuleInstance moduleInstance,
            List<String> elementIds
    ) throws LogServiceException;

    FutureTask<Exception> deleteChildData(
            LogServiceModuleInstance moduleInstance,
            String parentId,
            String parentTypeColumn,
            String parentTypeColumnValue,
            String dataJsonKey
    ) throws LogServiceException;

    FutureTask<Exception> deleteChildData(
            LogServiceModuleInstance moduleInstance,
            String parentTypeColumn,
            List<String> parentIds
    ) throws LogServiceException;

    FutureTask<Exception> deleteChildData(
            LogServiceModuleInstance moduleInstance,
            String typeValue,
            String parentId,
            String parentTypeColumn
    ) throws LogServiceException;

    FutureTask<Exception> logData(
            LogServiceModuleInstance moduleInstance,
            ZonedDateTime timestampUtc,
            LogData logData
    ) throws LogServiceException;

    /**
     * Same as the logData above, but it also carries an ExternalReferenceData, whose asMap output
     * adds the reference type under the key "type".
     */
    FutureTask<Exception> logData(
            LogServiceModuleInstance moduleInstance,
            ZonedDateTime timestampUtc,
            LogData logData,
            ExternalReferenceData externalReferenceData
    ) throws LogServiceException;

    /**
     * The full query form: filter, paging as boxed Integers (so they may be null), sort column and
     * direction, and search text. The flag decides whether the search text is treated as a filter.
     */
    LogDataEntries getLogDataEntries(
            LogServiceModule module,
            LogServiceModuleInstance moduleInstance,
            String filter,
            Integer pageIndex,
            Integer pageSize,
            String sortColumn,
            String sortDirection,
            String searchText,
            boolean isSearchTextAsFilter,
            String typeValue
    ) throws LogServiceException;

    LogDataEntries getLogDataEntries(
            LogServiceModuleInstance moduleInstance,
            String typeValue
    ) throws LogServiceException;

    LogDataEntries getLogDataEntries(
            LogServiceModuleInstance moduleInstance,
            String typeValue,
            String parentId,
            String parentTypeColumn,
            String parentTypeColumnValue
    ) throws LogServiceException;

    /**
     * The single lookup argument may be either an element id or a type name.
     * forceReturnAsLogEntries is passed as a String, not a boolean.
     */
    LogDataEntries getLogDataEntries(
            LogServiceModuleInstance moduleInstance,
            String elementIdOrTypename,
            String forceReturnAsLogEntries
    ) throws LogServiceException;
}
