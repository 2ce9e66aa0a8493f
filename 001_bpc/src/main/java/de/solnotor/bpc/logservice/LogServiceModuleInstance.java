/*
 * Exposes the typed settings of one log-service module instance and keeps the objects derived from
 * them in step with configuration changes. Each getter reads the current value from the module
 * configuration on every call and supplies its own default. Three derived objects are kept between
 * calls: the database table data cache, the lazily built lookup joins and the lazily built JSON
 * schema variants. propertyChange reacts to configuration changes by clearing or nulling those
 * objects, restarting the parent module's backup jobs, or asking the parent module to update
 * OpenSearch index mappings, and an event handler registered in the constructor also drops the
 * schema variants when core URL settings change. The nested KeysConfig and FieldsConfig types turn
 * the key and field settings into objects and offer static helpers that strip skipped fields from
 * a data map and replace SYSDATE placeholders in it.
 */
package de.solnotor.bpc.logservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ItemRestrictionFactory;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.logservice.db.DatabaseTableDataCache;
import de.solnotor.bpc.logservice.jsonschema.LogDataJsonSchema;
import de.solnotor.bpc.logservice.jsonschema.LogDataJsonSchemaVariants;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class LogServiceModuleInstance extends AbstractModuleInstance {

    private static final Logger LOGGER = LogManager.getLogger(LogServiceModuleInstance.class);

    /**
     * Holds every event handler this instance registers against its bundle context; destroy
     * unregisters them all through it, so it must stay alive for the whole life of the instance.
     */
    private final EventRegistration eventRegistration;

    /**
     * Setting names used as keys into the module configuration; propertyChange compares event
     * property names against them ignoring case, so renaming one changes both which value is read
     * and which change resets a cache.
     */
    public static final String SETTING_ENABLED = "enabled";
    public static final String SETTING_OPENSEARCH_LOGGING_ENABLED = "openSearchLoggingEnabled";
    public static final String SETTING_OPENSEARCH_PARENT_INDEX = "openSearchParentIndex";
    public static final String SETTING_OPENSEARCH_CHILD_INDEX = "openSearchChildIndex";
    public static final String SETTING_RDMS_LOGGING_ENABLED = "rdmsLoggingEnabled";
    public static final String SETTING_JSON_SCHEMA_VALIDATION_MODE = "jsonSchemaValidation";
    public static final String SETTING_RDMS_DATA_SOURCE_NAME = "rdmsDataSourceName";
    public static final String SETTING_RDMS_TIME_ZONE = "rdmsTimeZone";
    public static final String SETTING_RDMS_PARENT_TABLE = "rdmsParentTable";
    public static final String SETTING_RDMS_CHILD_TABLE = "rdmsChildTable";
    public static final String SETTING_PARENT_KEY_FIELDS = "parentKeyFields";
    public static final String SETTING_CHILD_KEY_FIELDS = "childKeyFields";
    public static final String SETTING_PARENT_FIELDS = "parentFields";
    public static final String SETTING_CHILD_FIELDS = "childFields";
    public static final String SETTING_JOINS = "joins";

    public static final String SETTING_FILE_STORAGE_UPLOAD_ENABLED = "filestorageUploadEnabled";
    public static final String SETTING_FILE_STORAGE_BACKEND_CONNECTION_ID = "filestorageBackendConnection";
    public static final String SETTING_FILE_STORAGE_BUCKET = "filestorageBucket";
    public static final String SETTING_FILE_STORAGE_READ_RESTRICTION = "filestorageReadRestriction";
    public static final String SETTING_FILE_STORAGE_WRITE_RESTRICTION = "filestorageWriteRestriction";

    /**
     * Target of getJsonSchemaValidationMode, which converts the stored setting to one of these
     * constants and falls back to Off when it is unset.
     */
    public enum JsonSchemaValidationMode {
        Off,
        Regular,
        Strict
    }

    /**
     * Owned by this instance and never replaced; propertyChange clears it whenever the data
     * source, time zone or parent or child table setting changes, so cached table data does not
     * outlive the settings it was read under.
     */
    private final DatabaseTableDataCache databaseTableDataCache = new DatabaseTableDataCache();

    /**
     * Built on first use by getLookupJoins and set back to null when the joins setting changes,
     * which forces the next call to rebuild it from the new setting.
     */
    private LookupJoins lookupJoins = null;

    /**
     * Guards logDataJsonSchemaVariants: the lazy build in getLogDataJsonSchema and the resets in
     * propertyChange and the core event handler all take this lock, so a reset cannot interleave
     * with a build that is still running.
     */
    private final Object JSON_SCHEMA_VARIANTS_LOCK = new Object();
    private LogDataJsonSchemaVariants logDataJsonSchemaVariants = null;

    /**
     * Registers one shared handler for two settings of the module with id "_core", bpcBaseUrl and
     * clientPath, because the core frontend URL is passed into the JSON schema variants and a
     * change to either setting must discard them.
     */
    public LogServiceModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);

        BundleContext bundleContext = getModuleBundle().getBundleContext();
        eventRegistration = new EventRegistration(bundleContext);

        BpcBaseUrlOrPathUpdatedEventHandler bpcBaseUrlOrPathUpdatedEventHandler = new BpcBaseUrlOrPathUpdatedEventHandler();
        eventRegistration.forModuleUpdatedEvents("_core", "bpcBaseUrl", bpcBaseUrlOrPathUpdatedEventHandler);
        eventRegistration.forModuleUpdatedEvents("_core", "clientPath", bpcBaseUrlOrPathUpdatedEventHandler);
    }

    /**
     * Unregisters the core event handlers before the base teardown, so no handler can reset the
     * schema variants of an instance that is being destroyed.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
        eventRegistration.unregisterAllEventHandler();
        super.destroy();
    }

    /**
     * After the base class has handled the event, only changes coming from a ModuleConfiguration
     * are processed. The blocks below are independent checks, not alternatives: a change to
     * parentFields, for example, both updates the index mappings (when enabled) and resets the
     * schema variants.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        if (!(evt.getSource() instanceof ModuleConfiguration)) return;

        // re-register backup job
        if (SETTING_OPENSEARCH_PARENT_INDEX.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_OPENSEARCH_CHILD_INDEX.equalsIgnoreCase(evt.getPropertyName())
        ) {
            LOGGER.info("{}: '{}' setting changed: restarting the backup jobs", getModuleId(), evt.getPropertyName());

            // Backup jobs are restarted only when the parent module is a LogServiceModule; for any
            // other parent the change is only logged.
            InstantiableModule parentModule = getParentModule();
            if (parentModule instanceof LogServiceModule) {
                ((LogServiceModule) parentModule).restartBackupJob(this);
            }

        }
        // clear database table data cache
        if (SETTING_RDMS_DATA_SOURCE_NAME.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_RDMS_TIME_ZONE.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_RDMS_PARENT_TABLE.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_RDMS_CHILD_TABLE.equalsIgnoreCase(evt.getPropertyName())
        ) {
            LOGGER.info("{}: '{}' setting changed: clearing the database table data cache", getModuleId(), evt.getPropertyName());

            databaseTableDataCache.clear();
        }
        // reset lookup joins
        if (SETTING_JOINS.equalsIgnoreCase(evt.getPropertyName())) {
            LOGGER.info("{}: '{}' setting changed: resetting the lookup joins", getModuleId(), SETTING_JOINS);

            lookupJoins = null;
        }
        // update OpenSearch index mappings
        if (SETTING_PARENT_FIELDS.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_CHILD_FIELDS.equalsIgnoreCase(evt.getPropertyName())
        ) {
            LOGGER.info("{}: '{}' setting changed: updating the index mappings", getModuleId(), evt.getPropertyName());

            // Mappings are pushed only when both the instance and OpenSearch logging are enabled;
            // here the parent is cast directly to LogServiceModule without an instanceof check.
            if (isEnabled() && isOpenSearchLoggingEnabled()) {
                LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                logServiceModule.updateOpenSearchIndexMappings(this);
            }
        }
        // update OpenSearch index mappings
        if (SETTING_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
            LOGGER.info("{}: '{}' setting changed: updating the index mappings", getModuleId(), SETTING_ENABLED);

            // Only a change that leaves the instance enabled triggers a mapping update; switching
            // it off does nothing here, and the OpenSearch logging flag is not consulted in this
            // branch.
            if (isEnabled()) {
                LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                logServiceModule.updateOpenSearchIndexMappings(this);
            }
        }
        // update OpenSearch index mappings
        if (SETTING_OPENSEARCH_LOGGING_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
            LOGGER.info("{}: '{}' setting changed: updating the index mappings", getModuleId(), SETTING_OPENSEARCH_LOGGING_ENABLED);

            // Only switching OpenSearch logging on triggers an update; the instance's own enabled
            // flag is not consulted in this branch.
            if (isOpenSearchLoggingEnabled()) {
                LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                logServiceModule.updateOpenSearchIndexMappings(this);
            }
        }
        // reset JSON schema variants
        if (SETTING_PARENT_KEY_FIELDS.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_CHILD_KEY_FIELDS.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_PARENT_FIELDS.equalsIgnoreCase(evt.getPropertyName()) ||
            SETTING_CHILD_FIELDS.equalsIgnoreCase(evt.getPropertyName())
        ) {
            LOGGER.info("{}: '{}' setting changed: resetting the JSON schema variants", getModuleId(), evt.getPropertyName());

            // Nulling under the lock makes the next getLogDataJsonSchema call rebuild all variants
            // from the new key and field settings.
            synchronized(JSON_SCHEMA_VARIANTS_LOCK) {
                logDataJsonSchemaVariants = null;
            }
        }
    }

    /**
     * Receives changes of the core bpcBaseUrl and clientPath settings and drops the cached schema
     * variants, so the next request rebuilds them with the current frontend URL from
     * getBpcFrontendUrl.
     */
    private class BpcBaseUrlOrPathUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting setting) {
            LOGGER.info("{}: '{}' setting changed: resetting the JSON schema variants", getModuleId(), setting.getName());

            synchronized(JSON_SCHEMA_VARIANTS_LOCK) {
                logDataJsonSchemaVariants = null;
            }
        }

    }

    public DatabaseTableDataCache getDatabaseTableDataCache() {
        return databaseTableDataCache;
    }

    /**
     * Unset enabled and OpenSearch flags default to true, while database logging below defaults to
     * false, so a fresh instance logs to OpenSearch only.
     */
    public boolean isEnabled() {
        return (getConfiguration().getSettingValue(SETTING_ENABLED).asBoolean(true));
    }

    public boolean isOpenSearchLoggingEnabled() {
        return (getConfiguration().getSettingValue(SETTING_OPENSEARCH_LOGGING_ENABLED).asBoolean(true));
    }

    public boolean isDatabaseLoggingEnabled() {
        return (getConfiguration().getSettingValue(SETTING_RDMS_LOGGING_ENABLED).asBoolean(false));
    }

    public JsonSchemaValidationMode getJsonSchemaValidationMode() {
        // Falls back to Off when no validation mode is configured.
        return (getConfiguration().getSettingValue(SETTING_JSON_SCHEMA_VALIDATION_MODE).asEnum(JsonSchemaValidationMode.class, JsonSchemaValidationMode.Off));
    }

    public String getOpenSearchParentIndex() {
        return (getConfiguration().getSettingValue(SETTING_OPENSEARCH_PARENT_INDEX).asString(null));
    }

    /**
     * Child processing in OpenSearch is on exactly when a child index name is configured; null or
     * "" both turn it off.
     */
    public boolean hasOpenSearchChildProcessingEnabled() {
        return !StringUtil.isNullOrEmpty(getOpenSearchChildIndex());
    }

    public String getOpenSearchChildIndex() {
        return (getConfiguration().getSettingValue(SETTING_OPENSEARCH_CHILD_INDEX).asString(null));
    }

    public String getRdmsDataSourceName() {
        return (getConfiguration().getSettingValue(SETTING_RDMS_DATA_SOURCE_NAME).asString(null));
    }

    /**
     * An unset or empty time zone yields null; a non-empty value that is not a valid zone id makes
     * ZoneId.of throw a DateTimeException.
     */
    public ZoneId getRdmsTimeZoneAsZoneId() {
        String rdmsTimeZone = getRdmsTimeZone();
        return StringUtil.isNullOrEmpty(rdmsTimeZone) ? null : ZoneId.of(rdmsTimeZone);
    }

    public String getRdmsTimeZone() {
        return (getConfiguration().getSettingValue(SETTING_RDMS_TIME_ZONE).asString(null));
    }

    public String getRdmsParentTable() {
        return (getConfiguration().getSettingValue(SETTING_RDMS_PARENT_TABLE).asString(null));
    }

    /**
     * Child processing in the database is on exactly when a child table name is configured; null
     * or "" both turn it off.
     */
    public boolean hasRdmsChildProcessingEnabled() {
        return !StringUtil.isNullOrEmpty(getRdmsChildTable());
    }

    public String getRdmsChildTable() {
        return (getConfiguration().getSettingValue(SETTING_RDMS_CHILD_TABLE).asString(null));
    }

    /**
     * Builds a fresh KeysConfig on each call from the two comma-separated key settings; an empty
     * or unset setting becomes a null entry.
     */
    public KeysConfig getKeysConfig() {
        return new KeysConfig(getParentKeyFields(), getChildKeyFields());
    }

    public String getParentKeyFields() {
        return getConfiguration().getSettingValue(SETTING_PARENT_KEY_FIELDS).asString(null);
    }

    public String getChildKeyFields() {
        return getConfiguration().getSettingValue(SETTING_CHILD_KEY_FIELDS).asString(null);
    }

    /**
     * Converts both field settings anew on each call and throws if either setting is absent from
     * the configuration.
     */
    public FieldsConfig getFieldsConfig() throws LogServiceSettingsException {
        return new FieldsConfig(getParentFields(), getChildFields());
    }

    public Map<String, FieldsConfig.Field> getParentFields() throws LogServiceSettingsException {
        return convertFieldsConfigSetting(SETTING_PARENT_FIELDS);
    }

    public Map<String, FieldsConfig.Field> getChildFields() throws LogServiceSettingsException {
        return convertFieldsConfigSetting(SETTING_CHILD_FIELDS);
    }

    /**
     * A missing Setting object raises a validation error whose message fills the ${setting}
     * placeholder with the setting name; an existing setting is cast to a raw Map, so a value of
     * another type fails with a ClassCastException.
     */
    private Map<String, FieldsConfig.Field> convertFieldsConfigSetting(String settingName) throws LogServiceSettingsException {
        Setting setting = getConfiguration().getSetting(settingName);
        if (setting == null) {
            throw new LogServiceSettingsException(BpcErrorCode.VALIDATION_MISSING_INPUT, "Converting setting to JSON failed. The requested setting '${setting}' is null.", MapUtil.mapOf(
                    "setting", settingName
            ));
        }

        return convertFieldsSettingValue((Map) setting.getValue());
    }

    public static Map<String, FieldsConfig.Field> convertFieldsSettingValue(Map settingValue) {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            JavaType targetType = objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, FieldsConfig.Field.class);
            return objectMapper.convertValue(settingValue, targetType);
        } finally {
            if (objectMapper != null) {
                ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }
    }

    /**
     * Builds LookupJoins from the joins setting on first use and returns the same object until
     * propertyChange sets the field back to null.
     */
    public LookupJoins getLookupJoins() {
        LOGGER.debug("getLookupJoins");
        if (lookupJoins == null) {
            lookupJoins = new LookupJoins(getConfiguration().getSetting(SETTING_JOINS));
        }
        return lookupJoins;
    }

    /**
     * All variants are built together under the lock from the frontend URL, module id, keys and
     * fields, and the variant matching createStrictJsonSchema is returned. If building throws, for
     * example because a field setting is missing, the field stays null and the next call tries
     * again.
     */
    public LogDataJsonSchema getLogDataJsonSchema(boolean createStrictJsonSchema) throws LogServiceSettingsException {
        LOGGER.debug("getLogDataJsonSchema createStrictJsonSchema={}", createStrictJsonSchema);
        synchronized (JSON_SCHEMA_VARIANTS_LOCK) {
            if (logDataJsonSchemaVariants == null) {
                logDataJsonSchemaVariants = new LogDataJsonSchemaVariants(getBpcFrontendUrl(), getModuleId(), getKeysConfig(), getFieldsConfig());
            }

            return logDataJsonSchemaVariants.get(createStrictJsonSchema);
        }
    }


    /**
     * @return true if uploading files to the configured filestorage backend is enabled
     */
    public boolean isFileStorageUploadEnabled() {
        return (getConfiguration().getSettingValue(SETTING_FILE_STORAGE_UPLOAD_ENABLED).asBoolean(false));
    }


    /**
     * @return the filestorage backend connection id, or an empty string if not set
     */
    public String getFileStorageBackendConnectionId() {
        return (getConfiguration().getSettingValue(SETTING_FILE_STORAGE_BACKEND_CONNECTION_ID).asString(""));
    }


    /**
     * @return the filestorage bucket, or an empty string if not set
     */
    public String getFileStorageBucket() {
        return (getConfiguration().getSettingValue(SETTING_FILE_STORAGE_BUCKET).asString(""));
    }


    /**
     * @return configured read restriction for backend file storage access, or null if not set
     */
    public ItemRestriction getFileStorageReadRestriction() {
        // The map is null when the setting is unset, which getFileStorageRestrictionFromMap turns
        // into a null restriction.
        Map readRestriction = getConfiguration().getSettingValue(SETTING_FILE_STORAGE_READ_RESTRICTION).asMap();
        return getFileStorageRestrictionFromMap(readRestriction);
    }


    /**
     * @return configured write restriction for backend file storage access, or null if not set
     */
    public ItemRestriction getFileStorageWriteRestriction() {
        Map writeRestriction = getConfiguration().getSettingValue(SETTING_FILE_STORAGE_WRITE_RESTRICTION).asMap();
        return getFileStorageRestrictionFromMap(writeRestriction);
    }


    /**
     * A null map yields null, meaning that no restriction is configured; any map is handed to
     * ItemRestrictionFactory as it is.
     */
    private ItemRestriction getFileStorageRestrictionFromMap(Map restrictionMap) {
        if (restrictionMap == null) return null;

        return ItemRestrictionFactory.create(restrictionMap);
    }


    /**
     * When the core module cannot be found, the URL is null and the schema variants are built with
     * a null URL instead of failing.
     */
    private String getBpcFrontendUrl() {
        try {
            return getCoreModule().getBpcFrontendUrl();
        } catch (ModuleNotFoundException e) {
            return null;
        }
    }


    /**
     * Looks up the core module by the fixed id "_core", the same id whose settings the constructor
     * subscribes to, and casts the result to CoreModule.
     */
    private CoreModule getCoreModule() throws ModuleNotFoundException {
        return (CoreModule) getModuleManager().getModuleById("_core");
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeysConfig {
        public KeysConfigEntry parent;
        public KeysConfigEntry child;

        public KeysConfig() {
            this.parent = null;
            this.child = null;
        }

        public KeysConfig(String parentKeyFields, String childKeyFields) {
            this.parent = StringUtil.isNullOrEmpty(parentKeyFields) ? null : new KeysConfigEntry(parentKeyFields);
            this.child = StringUtil.isNullOrEmpty(childKeyFields) ? null : new KeysConfigEntry(childKeyFields);
        }

        @Override
        public String toString() {
            return "KeysConfig{" +
                    "parent=" + parent +
                    ", child=" + child +
                    '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class KeysConfigEntry {

            /**
             * Comma separated list of column names that make up the keys
             */
            public String idColumns;

            public KeysConfigEntry(String idColumns) {
                this.idColumns = idColumns;
            }

            /**
             * Splits the stored comma-separated idColumns with StringUtil.explode, using "," as
             * the separator.
             */
            public List<String> getIdColumnsAsList() {
                return StringUtil.explode(idColumns, ",");
            }

            @Override
            public String toString() {
                return "KeysConfigEntry{" +
                        "idColumns='" + idColumns + '\'' +
                        '}';
            }
        }
    }


    /**
     * Decides for each configured field whether it is excluded for one storage target;
     * getFieldsToSkip uses it so one loop serves both targets, and the two implementations read
     * skipOS and skipDB.
     */
    private interface SkipFieldChecker {
        boolean skipField(FieldsConfig.Field field);
    }

    private static class SkipOpenSearchFieldChecker implements SkipFieldChecker {

        @Override
        public boolean skipField(FieldsConfig.Field field) {
            return field.skipOS;
        }

    }

    private static class SkipDbFieldChecker implements SkipFieldChecker {

        @Override
        public boolean skipField(FieldsConfig.Field field) {
            return field.skipDB;
        }

    }

    /**
     * Parent and child field maps keyed by field name. The two-argument constructor turns empty
     * maps into null, so the helpers below treat an empty setting and an absent one alike.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldsConfig {
        public Map<String, Field> parent;
        public Map<String, Field> child;

        public FieldsConfig() {
            this.parent = null;
            this.child = null;
        }

        public FieldsConfig(Map<String, Field> parent, Map<String, Field> child) {
            this.parent = parent != null && !parent.isEmpty() ? parent : null;
            this.child = child != null && !child.isEmpty() ? child : null;
        }


        /**
         * Creates a new data container that excludes the given fields to skip, if any are given.
         *
         * @param data data container
         * @param fieldsToSkip fields that should be excluded from the data container
         * @return new data container or the original one if there were no fields to exclude
         */
        public static Map<String, Object> createDataContainerWithoutFieldsToSkip(Map<String, Object> data, Set<String> fieldsToSkip) {
            // A null or empty skip set returns the same map instance with no copy; otherwise a
            // HashMap copy is made, so the caller's map stays untouched. Keys are removed by exact
            // match, so case must agree with the configured field name. Example: data {a=1, b=2}
            // with skip set {b} gives a new map {a=1}.
            if (fieldsToSkip == null || fieldsToSkip.isEmpty()) {
                return data;
            }

            Map<String, Object> result = new HashMap<>(data);
            for (String fieldToSkip : fieldsToSkip) {
                result.remove(fieldToSkip);
            }

            return result;
        }


        /**
         * Creates a new data container that replaces 'SYSDATE' placeholders in timestamp fields,
         * when at least one timestamp field is given.
         *
         * @param data data container
         * @param timestampFieldsInLowerCase timestamp fields
         * @param currentDateTime the current date time
         * @param targetTimeZoneId the target time zone, or null to keep the zone of currentDateTime
         * @return new data container or the original one if there were no timestamp fields to replace
         */
        public static Map<String, Object> createDataContainerWithReplacedSysdatePlaceholders(Map<String, Object> data, Set<String> timestampFieldsInLowerCase, ZonedDateTime currentDateTime, ZoneId targetTimeZoneId) {
            if (timestampFieldsInLowerCase == null || timestampFieldsInLowerCase.isEmpty()) {
                return data;
            }

            // A new map is built whenever at least one timestamp field is configured, even if
            // nothing is replaced. Data keys are lower-cased before the lookup, so a key "Created"
            // matches the configured "created", but only the exact value "SYSDATE" is replaced, so
            // "sysdate" stays a string.
            Map<String, Object> result = new HashMap<>();
            data.forEach((key, value) -> {
                if (timestampFieldsInLowerCase.contains(key.toLowerCase()) && value instanceof String && "SYSDATE".equals(value)) {
                    ZonedDateTime targetDateTime;
                    // With a target zone the same instant is shifted to that zone's wall-clock
                    // time before it becomes a Timestamp: 10:00 at offset +00:00 with target
                    // +02:00 is stored as a Timestamp reading 12:00; without a target zone the
                    // wall-clock time of currentDateTime is used as it is.
                    if (targetTimeZoneId == null) {
                        targetDateTime = currentDateTime;
                    } else {
                        targetDateTime = currentDateTime.withZoneSameInstant(targetTimeZoneId);
                    }

                    result.put(key, Timestamp.valueOf(targetDateTime.toLocalDateTime()));
                } else {
                    result.put(key, value);
                }
            });

            return result;
        }

        /**
         * Returns null rather than an empty set when the container is null or no field is flagged;
         * that null makes createDataContainerWithoutFieldsToSkip return the data unchanged. Field
         * names keep their configured case.
         */
        private static Set<String> getFieldsToSkip(Map<String, Field> container, SkipFieldChecker skipFieldChecker) {
            Set<String> result = null;
            if (container != null) {
                for (Map.Entry<String, Field> stringFieldEntry : container.entrySet()) {
                    String fieldName = stringFieldEntry.getKey();
                    Field field = stringFieldEntry.getValue();
                    if (skipFieldChecker.skipField(field)) {
                        if (result == null) {
                            result = new HashSet<>();
                        }
                        result.add(fieldName);
                    }
                }
            }

            return result;
        }

        public Set<String> getOpenSearchParentFieldsToSkip() {
            return getFieldsToSkip(parent, new SkipOpenSearchFieldChecker());
        }

        public Set<String> getOpenSearchChildFieldsToSkip() {
            return getFieldsToSkip(child, new SkipOpenSearchFieldChecker());
        }

        public Set<String> getDbParentFieldsToSkip() {
            return getFieldsToSkip(parent, new SkipDbFieldChecker());
        }

        public Set<String> getDbChildFieldsToSkip() {
            return getFieldsToSkip(child, new SkipDbFieldChecker());
        }

        /**
         * Collects the names of fields whose type equals "timestamp", ignoring case, and
         * lower-cases them to match the lower-cased key lookup in
         * createDataContainerWithReplacedSysdatePlaceholders. Returns null when none are found,
         * which makes that method return the data unchanged. Example: {"Created": type
         * "TIMESTAMP", "name": type "string"} gives {"created"}; a field with a null type is not
         * counted.
         */
        private static Set<String> getTimestampFieldsInLowerCase(Map<String, Field> container) {
            Set<String> result = null;
            if (container != null) {
                for (Map.Entry<String, Field> stringFieldEntry : container.entrySet()) {
                    String fieldName = stringFieldEntry.getKey();
                    Field field = stringFieldEntry.getValue();
                    if ("timestamp".equalsIgnoreCase(field.type)) {
                        if (result == null) {
                            result = new HashSet<>();
                        }
                        result.add(fieldName.toLowerCase());
                    }
                }
            }

            return result;
        }

        public Set<String> getParentTimestampFieldsInLowerCase() {
            return getTimestampFieldsInLowerCase(parent);
        }

        public Set<String> getChildTimestampFieldsInLowerCase() {
            return getTimestampFieldsInLowerCase(child);
        }

        @Override
        public String toString() {
            return "Fields{" +
                    "parent=" + parent +
                    ", child=" + child +
                    '}';
        }

        /**
         * One configured field; the two skip flags default to false, so a field is kept for both
         * OpenSearch and the database unless it is flagged.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Field {

            /**
             * mapping type of the field, e.g. "timestamp"
             */
            public String type;

            /**
             * optional format for the database mapping
             */
            public String dbFormat;

            /**
             * true: field will be skipped for OpenSearch
             */
            public boolean skipOS;

            /**
             * true: field will be skipped for the database
             */
            public boolean skipDB;

            /**
             * Used by convertFieldsSettingValue when Jackson builds each Field from a setting map.
             */
            public Field() {
            }

            public Field(String type) {
                this.type = type;
            }

            @Override
            public String toString() {
                return "Field{" +
                        "type='" + type + '\'' +
                        ", dbFormat='" + dbFormat + '\'' +
                        ", skipOS=" + skipOS +
                        ", skipDB=" + skipDB +
                        '}';
            }
        }
    }
}
