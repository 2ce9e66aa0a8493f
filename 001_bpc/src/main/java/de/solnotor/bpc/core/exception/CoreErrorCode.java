package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

/**
 * Web error codes and numbers.
 */
public enum CoreErrorCode implements WebErrorCode {

    /**
     * Unexpected or not usable error.
     */
    UNEXPECTED(1, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Unsupported operation.
     */
    UNSUPPORTED_OPERATION(3, Response.Status.SERVICE_UNAVAILABLE),

    /**
     * RS or WS client initialization failed.
     */
    RS_WS_CLIENT_INIT_FAILED(4, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Server not found.
     */
    SERVER_NOT_FOUND(9, Response.Status.NOT_FOUND),

    /**
     * License does not allow to start that.
     */
    LICENSE_UNSUFFICIENT(10, Response.Status.FORBIDDEN),

    /**
     * License is expired and can not be used for running instances.
     */
    LICENSE_EXPIRED(11, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A critical error occurred while trying to verify the license.
     */
    LICENSE_CHECK_FAILED(12, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The maximum allowed number of module instances is reached and it is therefore not possible to create more module instances.
     */
    LICENSE_MODULE_INSTANCE_LIMIT_REACHED(13, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The instantiation of some modules is not allowed.
     */
    LICENSE_MODULE_INSTANCE_NOT_ALLOWED_TO_CREATE(14, Response.Status.INTERNAL_SERVER_ERROR),


    /**
     * A setting value could not be parsed or is invalid.
     */
    MODULE_SETTING_INVALID(26, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * User has no access rights to read or modify a module setting.
     */
    MODULE_SETTING_NO_ACCESS_RIGHT(27, Response.Status.FORBIDDEN),

    /**
     * Couldn't save the module settings.
     */
    MODULE_SETTINGS_SAVE_FAILED(28, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Couldn't delete the module settings.
     */
    MODULE_SETTINGS_DELETE_FAILED(29, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A requested setting was not found.
     */
    MODULE_SETTING_NOT_FOUND(30, Response.Status.NOT_FOUND),

    /**
     * Error during module settings messaging.
     */
    MODULE_SETTINGS_MESS(31, Response.Status.INTERNAL_SERVER_ERROR),


    /**
     * Unexpected status code received while performing a request to BPC-IDP.
     */
    AUTHENTICATION_UNEXPECTED_STATUS_CODE(500, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Session check failed.
     */
    AUTHENTICATION_SESSION_CHECK_FAILED(510, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Login failed.
     */
    AUTHENTICATION_LOGIN_FAILED(520, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Login failed, because form based login is not supported.
     */
    AUTHENTICATION_FORM_BASED_LOGIN_NOT_SUPPORTED(521, Response.Status.SERVICE_UNAVAILABLE),

    /**
     * Login failed because the maximum number of simultaneous users has been reached.
     */
    AUTHENTICATION_CONCURRENT_USER_LIMIT_REACHED(522, Response.Status.FORBIDDEN),

    /**
     * Logout failed.
     */
    AUTHENTICATION_LOGOUT_FAILED(530, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Operation was not performed because of no access; maybe because of different reason of issues, so no detailed content in
     * here.
     */
    AUTHENTICATION_UNAUTHORIZED(540, Response.Status.UNAUTHORIZED),

    /**
     * The provided CSRF tokens did not match each other for given HTTP request.
     */
    AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED(541, Response.Status.UNAUTHORIZED),

    /**
     * The provided client address for IP pinning did not match the actual IP pinning data from authentication log.
     */
    AUTHENTICATION_IP_PINNING_CHECK_FAILED(542, Response.Status.UNAUTHORIZED),

    /**
     * Role verification failed, because the user is not in one of the given roles.
     */
    AUTHENTICATION_ROLE_CHECK_FAILED(550, Response.Status.FORBIDDEN),

    /**
     * Right verification failed, because the role has not given a permission.
     */
    AUTHENTICATION_RIGHT_CHECK_FAILED(560, Response.Status.FORBIDDEN),

    /**
     * Invalid URL in HTTP request.
     */
    AUTHENTICATION_INVALID_URL(570, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Wrong response from BPC-IDP.
     */
    AUTHENTICATION_RESPONSE_MISSING(580, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Invalid response data from BPC-IDP.
     */
    AUTHENTICATION_RESPONSE_INVALID(590, Response.Status.INTERNAL_SERVER_ERROR),


    /**
     * A network exception occurred.
     */
    IDENTITY_PROVIDER_NETWORK_ERROR(1000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Unsupported operation.
     */
    IDENTITY_PROVIDER_UNSUPPORTED_OPERATION(1001, Response.Status.SERVICE_UNAVAILABLE),

    /**
     * A requested identity provider type could not be found.
     */
    IDENTITY_PROVIDER_NOT_FOUND(1002, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * There is an invalid identity provider configuration.
     */
    IDENTITY_PROVIDER_CONFIG(1010, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * User could not be found in identity provider.
     */
    IDENTITY_PROVIDER_USER_NOT_FOUND(1020, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A user authentication flow error occurred.
     */
    IDENTITY_PROVIDER_AUTH_FLOW_ERROR(1030, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A token error occurred.
     */
    IDENTITY_PROVIDER_TOKEN_ERROR(1040, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Impersonation not allowed.
     */
    IDENTITY_PROVIDER_IMPERSONATE_NOT_ALLOWED(1050, Response.Status.FORBIDDEN),

    /**
     * An error occurred while reading the truststore.
     */
    IDENTITY_PROVIDER_SOLNOTOR_TRUSTSTORE_ERROR(1060, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Access to the identity provider was denied.
     */
    IDENTITY_PROVIDER_FORBIDDEN(1070, Response.Status.FORBIDDEN),

    /**
     * An error happened in an external API the identity provider is connecting with.
     */
    IDENTITY_PROVIDER_API_ERROR(1080, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Error on change password request in BPC-IDP, due to network or timeouts.
     */
    IDENTITY_PROVIDER_CHANGE_PASSWORD_ERROR(1090, Response.Status.SERVICE_UNAVAILABLE),


    /**
     * A general database error occurred.
     */
    DATABASE_EXCEPTION(11000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A database datasource returned with an error while trying to configure it.
     */
    DATABASE_DATASOURCE_CONFIG_FAILURE(11011, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Invalid database connection.
     */
    DATABASE_INVALID_CONNECTION(11020, Response.Status.BAD_REQUEST),

    /**
     * Database table name could not be found.
     */
    DATABASE_TABLE_NOT_FOUND(11030, Response.Status.BAD_REQUEST),

    /**
     * Database column name could not be found.
     */
    DATABASE_COLUMN_NOT_FOUND(11040, Response.Status.BAD_REQUEST),


    /**
     * Audit Log Service, unauthorized access.
     */
    AUDITLOG_UNAUTHORIZED(19000, Response.Status.UNAUTHORIZED),
    /**
     * Audit Log Service, under maintenance.
     */
    AUDITLOG_MAINTENANCE(19001, Response.Status.SERVICE_UNAVAILABLE),


    /**
     * Log Service, unauthorized access.
     */
    LOG_SERVICE_UNAUTHORIZED(20000, Response.Status.UNAUTHORIZED),

    /**
     * Log Service, under maintenance.
     */
    LOG_SERVICE_MAINTENANCE(20001, Response.Status.SERVICE_UNAVAILABLE),

    /**
     * Possible timeout, because dependent service could not be found.
     */
    LOG_SERVICE_MISSING_SERVICE(20002, Response.Status.INTERNAL_SERVER_ERROR),


    /**
     * Logging to DB failed.
     */
    LOG_SERVICE_DB_LOGGING_FAILED(20100, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Deletion of table failed.
     */
    LOG_SERVICE_DB_DELETE_FAILED(20101, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Table name is wrong for DB logging.
     */
    LOG_SERVICE_DB_WRONG_TABLE_NAME(20102, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Table name is missing for DB logging.
     */
    LOG_SERVICE_DB_TABLE_MISSING(20103, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Some columns were not available in DB table, so some log attributes could not be saved.
     */
    LOG_SERVICE_DB_COLUMN_MISSING(20104, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Getting database metadata failed.
     */
    LOG_SERVICE_DB_GET_METADATA_FAILED(20105, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Logging limited support to DB configuration.
     */
    LOG_SERVICE_DB_NOT_SUPPORTED(20106, Response.Status.SERVICE_UNAVAILABLE),


    /**
     * Failure from ElasticSearch during processing.
     */
    LOG_SERVICE_ES_FAILURE(20201, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Field is missing from an entry and is being saved in index.
     */
    LOG_SERVICE_ES_FIELD_MISSING(20202, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * ElasticSearch document could not be saved.
     */
    LOG_SERVICE_ES_LOGGING_FAILED(20203, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Index deletion from ElasticSearch failed.
     */
    LOG_SERVICE_ES_DELETE_FAILED(20204, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Requested query window of RANGE strategy is too big and exceeds maximum pre-defined limit.
     */
    LOG_SERVICE_ES_QUERY_RANGE_LIMIT(20205, Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE),


    /**
     * An error occurred with access to file system.
     */
    LOG_SERVICE_FILE_STORAGE_FAILURE(20301, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A link to a UI page could not be created.
     */
    DEEPLINK_CREATION_FAILED(20299, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A BPC module could not be found.
     */
    DEPLOYMENT_MODULE_NOT_FOUND(21010, Response.Status.BAD_REQUEST),

    /**
     * A BPC module instance could not be found.
     */
    DEPLOYMENT_MODULE_INSTANCE_NOT_FOUND(21020, Response.Status.BAD_REQUEST),

    /**
     * A BPC module is not well-configured and could not be instantiated.
     */
    DEPLOYMENT_MODULE_NOT_INSTANTIABLE(21030, Response.Status.NOT_ACCEPTABLE),

    /**
     * BPC module settings could not be deleted.
     */
    DEPLOYMENT_DELETE_MODULE_SETTING_FAILED(21040, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * BPC module instance setting could not be deleted.
     */
    DEPLOYMENT_DELETE_MODULE_INSTANCE_SETTING_FAILED(21050, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The request does not contain any data.
     */
    DEPLOYMENT_DATA_MISSING(21060, Response.Status.BAD_REQUEST),

    /**
     * Deletion of store item from HEAL Store failed.
     */
    DEPLOYMENT_DELETE_STORE_ITEM_FAILED(21070, Response.Status.INTERNAL_SERVER_ERROR),


    /**
     * Unexpected error in deployment system occured.
     */
    DEPLOYMENT_SYSTEM_UNEXPECTED_ERROR(21500, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Model version differs between two deployment system instances.
     */
    DEPLOYMENT_SYSTEM_MODEL_VERSION_ERROR(21510, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Unexpected status code received while performing a request to BPC within deployment system.
     */
    DEPLOYMENT_SYSTEM_UNEXPECTED_STATUS_CODE(21520, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Wrong response from BPC within deployment system.
     */
    DEPLOYMENT_SYSTEM_RESPONSE_MISSING(21530, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Requested bundle not found.
     */
    DEPLOYMENT_BUNDLE_NOT_FOUND(21540, Response.Status.NOT_FOUND),

    /**
     * Error in the deployment system while downloading a bundle.
     */
    DEPLOYMENT_BUNDLE_NOT_DOWNLOADABLE(21541, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Error in the deployment system while uploading a file.
     */
    DEPLOYMENT_FILE_NOT_UPLOADABLE(21542, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * IndexML copying to the same system is not possible.
     */
    DEPLOYMENT_INDEX_COPY_TO_SAME_SYSTEM_ERROR(21550, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Index alias missing for IndexML.
     */
    DEPLOYMENT_INDEX_ALIAS_ERROR(21551, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Dynamic checking of a performance measurement failed.
     */
    PERFORMANCE_MEASUREMENT_FAILED(21700, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Logging a log message from the ui without module name, category or log event was not possible.
     */
    FRONTEND_LOGGING_FAILED(21800, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A language could not be found in the translations table for the i18n API.
     */
    INTERNATIONALIZATION_LANGUAGE_NOT_FOUND(22000, Response.Status.NOT_FOUND),

    /**
     * The required setting for the replication feature was not found.
     */
    REPLICATION_SETTING_MISSING(23000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The required setting for the replication feature to properly work was found, but invalid.
     */
    REPLICATION_SETTING_INVALID(23010, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The replication feature is disabled.
     */
    REPLICATION_DISABLED(23015, Response.Status.SERVICE_UNAVAILABLE),

    /**
     * Requested replication job could not be found.
     */
    REPLICATION_JOB_NOT_FOUND(23020, Response.Status.NOT_FOUND),

    /**
     * The replication job is already running.
     */
    REPLICATION_JOB_ALREADY_RUNNING(23021, Response.Status.CONFLICT),

    /**
     * The replication job is disabled.
     */
    REPLICATION_JOB_DISABLED(23022, Response.Status.CONFLICT),

    /**
     * A replication job with shadow copy enabled cannot be executed, when a replication job of the same replication configuration is still running.
     */
    REPLICATION_JOB_SHADOW_COPY_RUNNING(23023, Response.Status.CONFLICT),

    /**
     * The replication job is already started, indexes are cloned and document replication has begun.
     */
    REPLICATION_JOB_ALREADY_STARTED(23024, Response.Status.CONFLICT),

    /**
     * The indexes required for replication could not be prepared.
     */
    REPLICATION_JOB_INDEX_PREPARATION_FAILED(23030, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * A replication job was aborted because of an endless loop detection.
     */
    REPLICATION_JOB_ENDLESS_LOOP_DETECTED(23040, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The used destination is not in the whitelist.
     */
    HTTPPROXY_ILLEGAL_ACCESS(24000, Response.Status.FORBIDDEN),

    /**
     * The URL is not valid.
     */
    HTTPPROXY_MALFORMED_URL(24010, Response.Status.BAD_REQUEST),

    /**
     * The connection timed out to the destination.
     */
    HTTPPROXY_CONNECTION_TIMEOUT(24020, Response.Status.GATEWAY_TIMEOUT),

    /**
     * The request could not be sent to the destination.
     */
    HTTPPROXY_CONNECTION_REFUSED(24030, Response.Status.SERVICE_UNAVAILABLE),

    /**
     * The system could not be activated.
     */
    BACKUP_ACTIVATION_FAILED(25020, Response.Status.CONFLICT),

    /**
     * A restore a backup process failed.
     */
    BACKUP_RESTORE_FAILED(25030, Response.Status.CONFLICT),

    /**
     * A download of a backup failed.
     */
    BACKUP_DOWNLOAD_FAILED(25040, Response.Status.CONFLICT),

    /**
     * A deletion of a backup failed.
     */
    BACKUP_DELETE_FAILED(25070, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * No locked item that matches the id was found.
     */
    DATA_LOCK_ITEM_NOT_FOUND(25510, Response.Status.NOT_FOUND),

    /**
     * No storage index was found for the store id.
     */
    STORAGE_STORE_NOT_FOUND(26000, Response.Status.NOT_FOUND),

    /**
     * An OpenSearch request failed or was refused.
     */
    OPENSEARCH_EXCEPTION(12000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * No item with the id was found in the storage index.
     */
    STORAGE_ITEM_NOT_FOUND(26010, Response.Status.NOT_FOUND),

    /**
     * No setting with the given setting name found on the ui.
     */
    LOCAL_SETTING_NOT_FOUND(27000, Response.Status.NOT_FOUND),

    /**
     * Multiple update requests for a single setting received.
     */
    LOCAL_SETTING_UPDATE_ALREADY_IN_PROGRESS(27005, Response.Status.CONFLICT),

    /**
     * Invalid input for the given setting.
     */
    LOCAL_SETTING_INVALID_INPUT(27010, Response.Status.NOT_ACCEPTABLE),

    /**
     * The required setting for the Lookup feature was not found.
     */
    LOOKUP_JOIN_SETTING_INVALID(28000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The replication job directly associated with a replication setting and used to execute a lookup task was not found.
     */
    LOOKUP_JOIN_REPLICATION_JOB_NOT_FOUND(28010, Response.Status.NOT_FOUND),

    /**
     * OpenSearch logging that is necessary to the correct execution of Lookup is disabled and leads to mismatching values between source and target.
     */
    LOOKUP_JOIN_OPENSEARCH_LOGGING_DISABLED(28020, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * An error occurred in spring environment with liquibase.
     */
    INDEX_MIGRATION_UNEXPECTED_ERROR(29000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Currently migration is not allowed for alias with multiple indices.
     */
    INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES(29010, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Possible migration failure, before the actual migration process method was evoked (e.g. liquibase).
     */
    INDEX_MIGRATION_INDEX_EXISTS_ALREADY(29020, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The version is not allowed for an index migration.
     */
    INDEX_MIGRATION_NOT_ALLOWED_VERSION(29030, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * The Audit Logger Logging fail for writing Audit Log entry has been failed.
     */
    AUDIT_LOGGER_LOGGING_FAILED(30000, Response.Status.INTERNAL_SERVER_ERROR),


    /**
     * Unexpected error in Reindex Action.
     */
    REINDEX_ACTION_GENERAL_ERROR(31000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Reindex Action already started.
     */
    REINDEX_ACTION_ALREADY_STARTED(31001, Response.Status.CONFLICT),

    /**
     * Alias is used as physical index name.
     */
    REINDEX_ACTION_ALIAS_MISUSAGE(31010, Response.Status.CONFLICT),

    /**
     * No matching index was found for the special indices of the corresponding index family.
     */
    REINDEX_ACTION_INDEX_NOT_FOUND(31020, Response.Status.NOT_FOUND),

    /**
     * New index name already exists.
     */
    REINDEX_ACTION_INDEX_EXISTS_ALREADY(31030, Response.Status.CONFLICT),

    /**
     * The creation of the new index was not successful.
     */
    REINDEX_ACTION_INDEX_CREATION_FAILED(31040, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Reindex failed.
     */
    REINDEX_ACTION_REINDEX_FAILED(31050, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Alias switching failed.
     */
    REINDEX_ACTION_ALIAS_SWITCHING_FAILED(31060, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Index settings update failed.
     */
    REINDEX_ACTION_UPDATE_INDEX_SETTINGS_FAILED(31070, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * No Reindex Action needs to be performed (e.g. LiquibaseAutomaticMigration can do the work here).
     */
    REINDEX_ACTION_MIGRATION_NECESSARY(31080, Response.Status.CONFLICT),

    /**
     * The backup of the source index, requested before reindexing, could not be created.
     */
    REINDEX_ACTION_INDEX_BACKUP_BEFORE_REINDEXING_FAILED(31090, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * An error happened while reading the IDP for IM.
     */
    IM_EXCEPTION(33000, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * The userId in the REST query param was not found.
     */
    IM_USER_NOT_FOUND(33010, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * No access rights to the endpoint or wrong IDP configured for IM?
     */
    IM_NOT_FOUND(33020, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * The organisation to create exists already.
     */
    IM_ORG_ALREADY_EXISTS(33030, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * The organisation was not found.
     */
    IM_ORG_NOT_FOUND(33040, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * The role to create exists already.
     */
    IM_ROLE_ALREADY_EXISTS(33050, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * The role was not found.
     */
    IM_ROLE_NOT_FOUND(33060, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Logging to OpenSearch for Replication Jobs failed.
     */
    REPLICATION_JOBS_LOGGING_FAILED(34000, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * An exception happened while performing notification creation.
     */
    NOTIFICATION_FAILED(35000, Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * A notification was not found.
     */
    NOTIFICATION_NOT_FOUND(35001, Response.Status.NOT_FOUND),

    /**
     * Some data of the bom is missing.
     */
    BOM_MISSING_INPUT(35200, Response.Status.INTERNAL_SERVER_ERROR),

    /**
     * Bom name was not found.
     */
    BOM_NOT_FOUND(35201, Response.Status.NOT_FOUND),
    /**
     * The lone semicolon ends the constant list. Because the last constant keeps a trailing comma,
     * new codes can be appended above it without editing the previous line.
     */
    ;

    /**
     * Numbered representation of the code, for example 30 for MODULE_SETTING_NOT_FOUND or 11011
     * for DATABASE_DATASOURCE_CONFIG_FAILURE. Numbers are grouped in ranges by area: 1 to 31 for
     * general, license and module settings, 500 to 590 for authentication, 1000 to 1090 for the
     * identity provider, 11000 for the database, 20000 and up for the log service, 21000 and up
     * for deployment, and so on. The ranges have gaps. Nothing in this enum checks that numbers
     * are unique, so a new constant must pick an unused number within its area by hand.
     * Declaration order does not follow the numbers: DEEPLINK_CREATION_FAILED (20299) is declared
     * after LOG_SERVICE_FILE_STORAGE_FAILURE (20301). Neither ordinal() nor values() order can
     * stand in for the number.
     */
    private final int number;
    /**
     * HTTP status sent with this code. It is chosen per constant and does not follow from the
     * number range. For example, 520 maps to 500 but 521 maps to 503, and 522 maps to 403. Many
     * codes share one status, such as LICENSE_EXPIRED and LICENSE_CHECK_FAILED both being 500.
     * Callers that need to tell such errors apart must use the number, not the status.
     */
    private final Response.Status responseStatus;


    /**
     * ErrorCode constructor.
     *
     * @param number         Error number for numbered code representation.
     * @param responseStatus Corresponding HTTP response status code.
     */
    CoreErrorCode(int number, Response.Status responseStatus) {
        // Enum constructors are implicitly private, so only the constants above create instances.
        // Both fields are final, so each code's number and status are fixed once the enum class is
        // initialized. No argument is checked; every constant above passes a non-null status.
        this.number = number;
        this.responseStatus = responseStatus;
    }

    /**
     * Returns the number from the constant's declaration unchanged, for example 541 for
     * AUTHENTICATION_CSRF_TOKEN_CHECK_FAILED.
     */
    @Override
    public int getNumber() {
        return this.number;
    }

    /**
     * Returns the declared status unchanged, for example REQUESTED_RANGE_NOT_SATISFIABLE (416) for
     * LOG_SERVICE_ES_QUERY_RANGE_LIMIT.
     */
    @Override
    public Response.Status getResponseStatus() {
        return this.responseStatus;
    }
}
