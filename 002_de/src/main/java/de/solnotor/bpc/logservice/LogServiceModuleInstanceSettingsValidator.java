/*
 * Checks the settings of a logservice module instance before they are accepted, throwing a
 * ValidationException that names the failing field and sub-field. A caller first asks canValidate
 * whether this validator applies, then calls one of two validate methods: one checks the 'keys' or
 * 'fields' setting alone, the other checks the Elasticsearch and database settings together. Each
 * JSON-like value is converted into a LogServiceModuleInstance type, and its required parts are
 * checked in a fixed order, so only the first problem found is reported. The database check also
 * asks the tracked DatabaseManager whether the named data source exists.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.core.db.DatabaseManager;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;
import de.solnotor.bpc.core.utils.JsonUtil;
import de.solnotor.bpc.core.utils.MapUtil;
import de.solnotor.bpc.core.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

public class LogServiceModuleInstanceSettingsValidator implements SettingValidator {
    private static final Logger LOG = Logger.getLogger(LogServiceModuleInstanceSettingsValidator.class.getName());

    /**
     * Tracks the DatabaseManager service that the database check uses to resolve data source
     * names; it is used only in the map-based validate method.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public LogServiceModuleInstanceSettingsValidator(BundleContext bundleContext) {
        databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    /**
     * Logs the call, then passes this validator to BpcServicesTracker.stopAll.
     */
    @Override
    public void destroy() {
        LOG.info("destroy");

        BpcServicesTracker.stopAll(this);
    }

    /**
     * The module id is matched case-insensitively, so "LogService" qualifies; calls that
     * ModuleConfiguration.isNoModuleInstanceId marks as having no instance id are declined.
     */
    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        return "logservice".equalsIgnoreCase(moduleId) && !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    /**
     * Only the 'keys' and 'fields' settings are checked one at a time; the Elasticsearch and
     * database settings depend on their enabled flags, so they are checked in the map-based
     * validate method.
     */
    @Override
    public boolean canValidate(Setting setting) {
        List<String> settingsToValidate = Arrays.asList(
                LogServiceModuleInstance.SETTING_KEYS,
                LogServiceModuleInstance.SETTING_FIELDS
        );

        // The match here is by exact name, while validate compares names with equalsIgnoreCase.
        return settingsToValidate.contains(setting.getName());
    }

    /**
     * Returns null rather than a list, so this validator never reports warnings; each problem is
     * thrown as a ValidationException whose message placeholders ${field} and ${subField} are
     * filled from the map built by MapUtil.mapOf.
     */
    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);

        // 'keys' setting
        if (setting.getName().equalsIgnoreCase(LogServiceModuleInstance.SETTING_KEYS)) {
            try {
                // An IllegalArgumentException from the conversion means the value did not fit the
                // Keys shape; the catch below reports it as invalid JSON, while the
                // ValidationExceptions thrown inside this try pass through unchanged.
                LogServiceModuleInstance.Keys keys = JsonUtil.getInstance().convertJavaContainerToPojo(setting.getValue(), LogServiceModuleInstance.Keys.class);

                // The parent must be present before its idColumns are read; otherwise the next
                // check would dereference null.
                if (keys.parent == null)
                    throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                            "${field}: ${subField} is missing or has no value",
                            MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_KEYS, "subField", "parent")
                    );

                if (StringUtil.isNullOrEmpty(keys.parent.idColumns))
                    throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                            "${field}: ${subField} is missing or has no value",
                            MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_KEYS, "subField", "parent.idColumns")
                    );

                // A child is optional, but if present it needs idColumns too; for example
                // {"parent":{"idColumns":"id"},"child":{}} fails with sub-field "child.idColumns".
                if (keys.child != null && StringUtil.isNullOrEmpty(keys.child.idColumns))
                    throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                            "${field}: ${subField} is missing or has no value",
                            MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_KEYS, "subField", "child.idColumns")
                    );
            } catch (IllegalArgumentException ex) {
                // Only conversion failures land here; missing-input errors have already left the
                // method with VALIDATION_MISSING_INPUT.
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "${field}: The JSON seems to be invalid and could not be parsed.",
                        MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_KEYS), ex
                );
            }
        }

        // 'fields' setting
        if (setting.getName().equalsIgnoreCase(LogServiceModuleInstance.SETTING_FIELDS)) {
            try {
                LogServiceModuleInstance.Fields fields = JsonUtil.getInstance().convertJavaContainerToPojo(setting.getValue(), LogServiceModuleInstance.Fields.class);

                if (fields.parent == null)
                    throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                            "${field}: ${subField} is missing or has no value",
                            MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_FIELDS, "subField", "parent")
                    );

                // Every parent field needs a non-empty type, and the map key goes into the
                // reported path; for example {"parent":{"amount":{"type":""}}} fails with
                // sub-field "parent.amount.type". An empty parent map passes.
                for (String key : fields.parent.keySet()) {
                    LogServiceModuleInstance.Fields.Field field = fields.parent.get(key);
                    if (StringUtil.isNullOrEmpty(field.type))
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_FIELDS, "subField", "parent." + key + ".type")
                        );
                }

                // Child fields are optional as a whole; when present, each one needs a type in the
                // same way, reported as "child.<name>.type".
                if (fields.child != null) {
                    for (String fieldName : fields.child.keySet()) {
                        LogServiceModuleInstance.Fields.Field field = fields.child.get(fieldName);
                        if (StringUtil.isNullOrEmpty(field.type))
                            throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                    "${field}: ${subField} is missing or has no value",
                                    MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_FIELDS, "subField", "child." + fieldName + ".type")
                            );
                    }
                }
            } catch (IllegalArgumentException ex) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "${field}: The JSON seems to be invalid and could not be parsed.",
                        MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_FIELDS), ex
                );
            }
        }

        // Reaching here means the checked setting passed, or its name matched neither 'keys' nor
        // 'fields'.
        return null;
    }

    /**
     * Checks are skipped when the relevant enabled flag is absent or false, and when the section's
     * own setting is absent. The Elasticsearch section is checked before the database section, and
     * the first failure stops the method.
     */
    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");

        // ElasticSearch settings
        Setting esLoggingEnabledSetting = settings.get(LogServiceModuleInstance.SETTING_ES_LOGGING_ENABLED);
        // The enabled value is cast directly to boolean.
        if (esLoggingEnabledSetting != null && (boolean) esLoggingEnabledSetting.getValue()) {
            Setting esSetting = settings.get(LogServiceModuleInstance.SETTING_ES);

            if (esSetting != null) {
                try {
                    // An Es value needs a parent with a non-empty index; a child is optional but
                    // also needs an index if present.
                    LogServiceModuleInstance.Es es = JsonUtil.getInstance().convertJavaContainerToPojo(esSetting.getValue(), LogServiceModuleInstance.Es.class);

                    if (es.parent == null)
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_ES, "subField", "parent")
                        );

                    if (StringUtil.isNullOrEmpty(es.parent.index))
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_ES, "subField", "parent.index")
                        );

                    if (es.child != null && StringUtil.isNullOrEmpty(es.child.index))
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_ES, "subField", "child.index")
                        );
                } catch (IllegalArgumentException ex) {
                    throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: The JSON seems to be invalid and could not be parsed.",
                            MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_ES), ex
                    );
                }
            }
        }

        // Database settings
        Setting rdmsLoggingEnabledSetting = settings.get(LogServiceModuleInstance.SETTING_RDMS_LOGGING_ENABLED);
        // The database section follows the same enabled-flag and missing-setting rules as the
        // Elasticsearch section above.
        if (rdmsLoggingEnabledSetting != null && (boolean) rdmsLoggingEnabledSetting.getValue()) {
            Setting rdmsSetting = settings.get(LogServiceModuleInstance.SETTING_RDMS);

            if (rdmsSetting != null) {
                try {
                    LogServiceModuleInstance.Rdms rdms = JsonUtil.getInstance().convertJavaContainerToPojo(rdmsSetting.getValue(), LogServiceModuleInstance.Rdms.class);

                    // The data source name is checked first, and its existence is confirmed before
                    // the parent and child tables are checked, so a bad name is reported even when
                    // the tables are also missing.
                    if (StringUtil.isNullOrEmpty(rdms.rdmsDataSourceName))
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS, "subField", "rdmsDataSourceName")
                        );

                    try {
                        // A ValidationException is passed on as it is, and ServiceNotFoundException
                        // keeps its own error code and message. Every other exception from this
                        // block becomes UNEXPECTED and names the data source.
                        DatabaseManager databaseManager = databaseManagerTracker.getService();
                        Configuration dataSourceConfiguration = databaseManager.getDataSourceConfiguration(rdms.rdmsDataSourceName);
                        // A null configuration means the DatabaseManager knows no data source by
                        // that name, so the given name is placed into the message as
                        // ${subFieldValue}.
                        if (dataSourceConfiguration == null)
                            throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                                    "${field}: The data source '${subFieldValue}' does not exist",
                                    MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS, "subField", "rdmsDataSourceName", "subFieldValue", rdms.rdmsDataSourceName)
                            );
                    } catch (ValidationException ex) {
                        // Rethrowing here keeps the 'does not exist' error from being swallowed by
                        // the general catch below.
                        throw ex;
                    } catch (ServiceNotFoundException ex) {
                        // A missing DatabaseManager service is reported with the
                        // ServiceNotFoundException's own error code and message rather than as a
                        // settings error.
                        throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
                    } catch (Exception ex) {
                        throw new ValidationException(CoreErrorCode.UNEXPECTED,
                                "${field}: Could not get the data source configuration of '${subFieldValue}'",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS, "subField", "rdmsDataSourceName", "subFieldValue", rdms.rdmsDataSourceName), ex
                        );
                    }

                    // Parent is required and checked before parent.table is read; a child is
                    // optional but needs its own table when present.
                    if (rdms.parent == null)
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS, "subField", "parent")
                        );

                    if (StringUtil.isNullOrEmpty(rdms.parent.table))
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS, "subField", "parent.table")
                        );

                    if (rdms.child != null && StringUtil.isNullOrEmpty(rdms.child.table))
                        throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                                "${field}: ${subField} is missing or has no value",
                                MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS, "subField", "child.table")
                        );

                } catch (IllegalArgumentException ex) {
                    throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                            "${field}: The JSON seems to be invalid and could not be parsed.",
                            MapUtil.mapOf("field", LogServiceModuleInstance.SETTING_RDMS), ex
                    );
                }
            }
        }

        // As in the single-setting validate, success is signalled by returning null and failure
        // only by an exception.
        return null;
    }
}
