package de.solnotor.bpc.logservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.logservice.db.DatabaseTableDataCache;
import de.solnotor.bpc.module.AbstractModuleInstance;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class LogServiceModuleInstance extends AbstractModuleInstance {
    private static final Logger LOG = Logger.getLogger(LogServiceModuleInstance.class.getName());

    public static final String SETTING_MAINTENANCE_ENABLED = "maintenanceEnabled";
    public static final String SETTING_ES_LOGGING_ENABLED = "esLoggingEnabled";
    public static final String SETTING_ES = "es";
    public static final String SETTING_RDMS_LOGGING_ENABLED = "rdmsLoggingEnabled";
    public static final String SETTING_RDMS = "rdms";
    public static final String SETTING_KEYS = "keys";
    public static final String SETTING_FIELDS = "fields";
    public static final String SETTING_JOINS = "joins";

    private DatabaseTableDataCache databaseTableDataCache = new DatabaseTableDataCache();
    private LookupJoins lookupJoins = null;

    public LogServiceModuleInstance(InstantiableModule pm, ModuleConfiguration mc, String instanceId) {
        super(pm, mc, instanceId);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");

        super.destroy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The base class handles the event first. The branches below react only to configuration
        // changes and compare setting names ignoring case.
        super.propertyChange(evt);

        if (evt.getSource() instanceof ModuleConfiguration) {
            if (SETTING_ES.equalsIgnoreCase(evt.getPropertyName())) {
                LOG.info(getModuleId() + ": '" + SETTING_ES + "' setting changed: resetting prepare indices flags");

                InstantiableModule parentModule = getParentModule();
                // The backup job is restarted only when the parent is a LogServiceModule.
                // Otherwise the change is only logged.
                if (parentModule instanceof LogServiceModule) {
                    LogServiceModule logServiceModule = (LogServiceModule) parentModule;
                    logServiceModule.restartBackupJob(this);
                }
            }

            if (SETTING_RDMS.equalsIgnoreCase(evt.getPropertyName())) {
                LOG.info(getModuleId() + ": '" + SETTING_RDMS + "' setting changed: clearing the database table datas cache");
                // Cached table data is derived from the rdms setting, so it is dropped here and
                // reloaded on later use.
                databaseTableDataCache.clear();
            }

            if (SETTING_JOINS.equalsIgnoreCase(evt.getPropertyName())) {
                LOG.info(getModuleId() + ": '" + SETTING_JOINS + "' setting changed: resetting the lookup joins");
                // Setting this to null makes getLookupJoins rebuild from the new 'joins' value on
                // its next call.
                lookupJoins = null;
            }

            if (SETTING_FIELDS.equalsIgnoreCase(evt.getPropertyName())) {
                LOG.info(getModuleId() + ": '" + SETTING_FIELDS + "' setting changed: updating the index mappings");

                // Mappings are pushed only when maintenance is off and Elasticsearch logging is
                // on. Otherwise the two branches below push them when either flag changes later.
                if (!isMaintenanceEnabled() && isElasticsearchLoggingEnabled()) {
                    LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                    logServiceModule.updateElasticsearchIndexMappings(this);
                }
            }

            if (SETTING_MAINTENANCE_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
                LOG.info(getModuleId() + ": '" + SETTING_MAINTENANCE_ENABLED + "' setting changed: updating the index mappings");

                // Only leaving maintenance triggers an update. The Elasticsearch logging flag is
                // not checked here.
                if (!isMaintenanceEnabled()) {
                    LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                    logServiceModule.updateElasticsearchIndexMappings(this);
                }
            }

            if (SETTING_ES_LOGGING_ENABLED.equalsIgnoreCase(evt.getPropertyName())) {
                LOG.info(getModuleId() + ": '" + SETTING_ES_LOGGING_ENABLED + "' setting changed: updating the index mappings");

                // Only switching logging on triggers an update. The maintenance flag is not
                // checked here.
                if (isElasticsearchLoggingEnabled()) {
                    LogServiceModule logServiceModule = (LogServiceModule) getParentModule();
                    logServiceModule.updateElasticsearchIndexMappings(this);
                }
            }
        }
    }

    public DatabaseTableDataCache getDatabaseTableDataCache() {
        return databaseTableDataCache;
    }

    public boolean isMaintenanceEnabled() {
        // If the setting value is null, this unboxing cast throws NullPointerException instead of
        // yielding false.
        return (boolean) getConfiguration().getSetting(SETTING_MAINTENANCE_ENABLED).getValue();
    }

    public boolean isElasticsearchLoggingEnabled() {
        return (boolean) getConfiguration().getSetting(SETTING_ES_LOGGING_ENABLED).getValue();
    }

    public boolean isDatabaseLoggingEnabled() {
        return (boolean) getConfiguration().getSetting(SETTING_RDMS_LOGGING_ENABLED).getValue();
    }

    /**
     * Converts the JSON container value of a setting into the given type. A missing setting is
     * reported as VALIDATION_MISSING_INPUT and any conversion failure as VALIDATION_INVALID_INPUT.
     */
    private <T> T convertJsonSetting(String setting, Class<T> toClazz) throws LogServiceSettingsException {
        LOG.fine("convertJsonSetting setting=" + setting + ", toClazz=" + toClazz);

        Setting s = getConfiguration().getSetting(setting);
        if (s == null)
            throw new LogServiceSettingsException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                    "Converting setting to JSON failed. The requested setting '${setting}' is null.",
                    MapUtil.mapOf("setting", setting));

        try {
            return JsonUtil.getInstance().convertJavaContainerToPojo(s.getValue(), toClazz);
        } catch (Exception ex) {
            throw new LogServiceSettingsException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                    "Converting setting to JSON failed. The setting '${setting}' has an invalid value.",
                    MapUtil.mapOf("setting", s.getName()), ex);
        }
    }

    /**
     * Each getter converts the setting anew on every call, so the result always reflects the
     * current configuration.
     */
    public Es getEsSettings() throws LogServiceSettingsException {
        LOG.fine("getEsSettings");
        return convertJsonSetting(SETTING_ES, Es.class);
    }

    public Rdms getRdmsSettings() throws LogServiceSettingsException {
        LOG.fine("getRdmsSettings");
        return convertJsonSetting(SETTING_RDMS, Rdms.class);
    }

    public Keys getKeysSettings() throws LogServiceSettingsException {
        LOG.fine("getKeysSettings");
        return convertJsonSetting(SETTING_KEYS, Keys.class);
    }

    public Fields getFieldsSettings() throws LogServiceSettingsException {
        LOG.fine("getFieldsSettings");
        return convertJsonSetting(SETTING_FIELDS, Fields.class);
    }

    /**
     * Built lazily from the 'joins' setting and kept until a 'joins' change resets it.
     */
    public LookupJoins getLookupJoins() {
        LOG.fine("getLookupJoins");

        if (lookupJoins == null)
            lookupJoins = new LookupJoins(getConfiguration().getSetting(SETTING_JOINS));

        return lookupJoins;
    }

    /**
     * Unknown JSON properties are ignored, so extra keys in a setting do not fail the conversion.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Es {
        public EsEntry parent, child;
        public EsBackup backup;

        @Override
        public String toString() {
            return "Es{" +
                    "parent=" + parent +
                    ", child=" + child +
                    ", backup=" + backup +
                    '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class EsEntry {
            public String index;

            /**
             * When set through this setter, the index name is lower-cased, for example "AppLog"
             * becomes "applog".
             */
            public void setIndex(String index) {
                this.index = index.toLowerCase();
            }

            @Override
            public String toString() {
                return "EsEntry{" +
                        "index='" + index + '\'' +
                        '}';
            }
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class EsBackup {
            /**
             * Backup stays enabled unless the JSON sets enabled to false. Both durations default
             * to 0 when absent.
             */
            public boolean enabled = true;
            public int intervalInSeconds, keepBackupsDurationInSeconds;

            @Override
            public String toString() {
                return "EsBackup{" +
                        "enabled=" + enabled +
                        ", intervalInSeconds=" + intervalInSeconds +
                        ", keepBackupsDurationInSeconds=" + keepBackupsDurationInSeconds +
                        '}';
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rdms {
        public String rdmsDataSourceName, rdmsTimeZone;
        public RdmsEntry parent, child;

        public ZoneId getRdmsTimeZoneAsZoneId() {
            // A null time zone yields null. An unknown zone id makes ZoneId.of throw.
            return rdmsTimeZone == null ? null : ZoneId.of(rdmsTimeZone);
        }

        @Override
        public String toString() {
            return "Rdms{" +
                    "rdmsDataSourceName='" + rdmsDataSourceName + '\'' +
                    ", rdmsTimeZone='" + rdmsTimeZone + '\'' +
                    ", parent=" + parent +
                    ", child=" + child +
                    '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RdmsEntry {
            public String table;

            @Override
            public String toString() {
                return "RdmsEntry{" +
                        "table='" + table + '\'' +
                        '}';
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Keys {
        public KeysEntry parent, child;

        @Override
        public String toString() {
            return "Keys{" +
                    "parent=" + parent +
                    ", child=" + child +
                    '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class KeysEntry {
            public String idColumns;

            public List<String> getIdColumnsAsList() {
                return StringUtil.explode(idColumns, ",");
            }

            @Override
            public String toString() {
                return "KeysEntry{" +
                        "idColumns='" + idColumns + '\'' +
                        '}';
            }
        }
    }

    /**
     * Selects which per-field flag marks a field as skipped, so one loop serves both Elasticsearch
     * and the database.
     */
    private interface SkipFieldChecker {
        boolean skipField(Fields.Field field);
    }

    private static class SkipEsFieldChecker implements SkipFieldChecker {
        @Override
        public boolean skipField(Fields.Field field) {
            return field.skipES;
        }
    }

    private static class SkipDbFieldChecker implements SkipFieldChecker {
        @Override
        public boolean skipField(Fields.Field field) {
            return field.skipDB;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fields {
        public Map<String, Field> parent, child;

        /**
         * Returns the caller's map itself when nothing is to be skipped. Otherwise it returns a
         * copy without those keys, so the input is never modified. Key matching is exact and
         * case-sensitive, unlike the timestamp lookup.
         */
        public static Map<String, Object> createDataContainerWithoutFieldsToSkip(Map<String, Object> data, Set<String> fieldsToSkip) {
            if (fieldsToSkip != null && !fieldsToSkip.isEmpty()) {
                Map<String, Object> result = new HashMap<>(data);
                for (String fieldToSkip : fieldsToSkip)
                    result.remove(fieldToSkip);

                return result;
            }

            return data;
        }

        /**
         * Returns the input map itself when no timestamp fields are given. Otherwise it returns a
         * new map in which a value equal to the exact string "SYSDATE" in a timestamp field is
         * replaced by currentDateTime. Field names are compared in lower case, so "CreatedAt"
         * matches "createdat".
         */
        public static Map<String, Object> createDataContainerWithReplacedSysdatePlaceholders(Map<String, Object> data, Set<String> timestampFieldsInLowerCase, ZonedDateTime currentDateTime, String targetTimeZone) {
            if (timestampFieldsInLowerCase != null && !timestampFieldsInLowerCase.isEmpty()) {
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (timestampFieldsInLowerCase.contains(key.toLowerCase()) && value instanceof String && "SYSDATE".equals(value)) {
                        ZonedDateTime targetDateTime;
                        // With no target zone, the zone of currentDateTime is kept. For example,
                        // 12:00 UTC with targetTimeZone "Europe/Berlin" becomes 13:00 in winter or
                        // 14:00 in summer.
                        if (targetTimeZone == null)
                            targetDateTime = currentDateTime;

                        else
                            targetDateTime = currentDateTime.withZoneSameInstant(ZoneId.of(targetTimeZone));

                        // Timestamp.valueOf keeps only the local wall-clock time, so the zone is
                        // dropped and the stored value depends on the step above.
                        result.put(key, Timestamp.valueOf(targetDateTime.toLocalDateTime()));
                    } else
                        result.put(key, value);
                }

                return result;
            }

            return data;
        }

        /**
         * Returns null, not an empty set, when the container is null or no field is flagged. The
         * two data container methods treat null as "nothing to do".
         */
        private static Set<String> getFieldsToSkip(Map<String, Field> container, SkipFieldChecker skipFieldChecker) {
            Set<String> result = null;
            if (container != null) {
                for (Map.Entry<String, Field> entry : container.entrySet()) {
                    Field field = entry.getValue();
                    if (skipFieldChecker.skipField(field)) {
                        if (result == null)
                            result = new HashSet<>();

                        result.add(entry.getKey());
                    }
                }
            }

            return result;
        }

        public Set<String> getEsParentFieldsToSkip() {
            return getFieldsToSkip(parent, new SkipEsFieldChecker());
        }

        public Set<String> getEsChildFieldsToSkip() {
            return getFieldsToSkip(child, new SkipEsFieldChecker());
        }

        public Set<String> getDbParentFieldsToSkip() {
            return getFieldsToSkip(parent, new SkipDbFieldChecker());
        }

        public Set<String> getDbChildFieldsToSkip() {
            return getFieldsToSkip(child, new SkipDbFieldChecker());
        }

        private static Set<String> getTimestampFieldsInLowerCase(Map<String, Field> container) {
            Set<String> result = null;
            if (container != null) {
                for (Map.Entry<String, Field> entry : container.entrySet()) {
                    Field field = entry.getValue();
                    // The type match ignores case, so "TIMESTAMP" also counts. Keys are
                    // lower-cased to match the lookup in
                    // createDataContainerWithReplacedSysdatePlaceholders.
                    if ("timestamp".equalsIgnoreCase(field.type)) {
                        if (result == null)
                            result = new HashSet<>();

                        result.add(entry.getKey().toLowerCase());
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

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Field {
            public String type, dbFormat;
            public boolean skipES, skipDB;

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
                        ", skipES=" + skipES +
                        ", skipDB=" + skipDB +
                        '}';
            }
        }
    }
}
