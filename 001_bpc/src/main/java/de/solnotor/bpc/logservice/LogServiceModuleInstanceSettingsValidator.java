/*
 * Validates the settings of log service module instances in two passes: each single setting as it
 * is checked, and then the instance's settings together. Single-setting checks require a non-empty
 * parentKeyFields string. They run the JSON schema check inherited from JsonSchemaSettingValidator
 * on parentFields, childFields and on any non-empty file storage restriction map. The
 * whole-instance check requires an index name when OpenSearch logging is on. When relational
 * logging is on, it requires a data source name and parent table, and resolves that name through a
 * DatabaseManager tracked from the bundle context. Every failure is a ValidationException holding
 * an error code, a ${field} message template and its values.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

public class LogServiceModuleInstanceSettingsValidator extends JsonSchemaSettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(LogServiceModuleInstanceSettingsValidator.class);
    /**
     * Created with the validator and only queried when relational logging is enabled, so the
     * database service is not needed for any other validation.
     */
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

    public LogServiceModuleInstanceSettingsValidator(BundleContext bundleContext) {
        super(bundleContext);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        // Only instances of the "logservice" module qualify, matched in any letter case, and the
        // module-level entry without an instance id is excluded; instanceType plays no part.
        return "logservice".equalsIgnoreCase(moduleId) &&
                !ModuleConfiguration.isNoModuleInstanceId(moduleInstanceId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // Names are matched exactly and case-sensitively here, so validate(Setting) only receives
        // these spellings even though it compares names ignoring case.
        List<String> settingsToValidate = Arrays.asList("parentKeyFields", "childKeyFields", "parentFields", "childFields", "filestorageReadRestriction", "filestorageWriteRestriction");
        return settingsToValidate.contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOGGER.info("validate setting:{}", setting);

        // The pattern binding rejects both a null value and a non-String value such as a number;
        // for example "" or 42 both throw with field parentKeyFields.
        if ("parentKeyFields".equalsIgnoreCase(setting.getName()) &&
                (!(setting.getValue() instanceof String parentKeyFieldsValue) ||
                        StringUtil.isNullOrEmpty(parentKeyFieldsValue))) {
            throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT,
                    "${field}: The parent key fields are missing.",
                    MapUtil.mapOf("field", "parentKeyFields"));
        }
        if ("childKeyFields".equalsIgnoreCase(setting.getName())) {

        }

        if ("parentFields".equalsIgnoreCase(setting.getName()) ||
                "childFields".equalsIgnoreCase(setting.getName())) {
            // These two settings are schema-checked whatever their value, unlike the restriction
            // settings below.
            validateJsonSchemaOfSetting(setting);
        }

        if ("filestorageReadRestriction".equalsIgnoreCase(setting.getName()) ||
                "filestorageWriteRestriction".equalsIgnoreCase(setting.getName())) {

            // Restrictions are optional: a null value, a non-map value or an empty map such as {}
            // skips the schema check entirely.
            if (setting.getValue() instanceof Map settingMap && !settingMap.isEmpty()) {
                validateJsonSchemaOfSetting(setting);
            }
        }

        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...",
                moduleId,
                moduleInstanceId,
                instanceType
        );

        // An absent enabling setting counts as disabled, so none of the dependent settings are
        // required then.
        Setting openSearchLoggingEnabledSetting = settings.get("openSearchLoggingEnabled");
        if (openSearchLoggingEnabledSetting != null && (boolean) openSearchLoggingEnabledSetting.getValue()) {
            Setting openSearchParentIndexSetting = settings.get("openSearchParentIndex");
            if (openSearchParentIndexSetting == null || StringUtil.isNullOrEmpty((String) openSearchParentIndexSetting.getValue())) {
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT,
                        "${field}: The name of the parent index is missing.",
                        MapUtil.mapOf("field", "openSearchParentIndex"));
            }
        }

        Setting rdmsLoggingEnabledSetting = settings.get("rdmsLoggingEnabled");
        if (rdmsLoggingEnabledSetting != null && (boolean) rdmsLoggingEnabledSetting.getValue()) {
            Setting rdmsDataSourceNameSetting = settings.get("rdmsDataSourceName");
            // Because this branch always throws, the binding rdmsDataSourceName stays definitely
            // assigned and in scope for the lookup further down.
            if (rdmsDataSourceNameSetting == null ||
                    !(rdmsDataSourceNameSetting.getValue() instanceof String rdmsDataSourceName) ||
                    StringUtil.isNullOrEmpty(rdmsDataSourceName)) {
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT,
                        "${field}: The data source name is missing.",
                        MapUtil.mapOf("field", "rdmsDataSourceName"));
            }

            Setting rdmsParentTableSetting = settings.get("rdmsParentTable");
            if (rdmsParentTableSetting == null ||
                    !(rdmsParentTableSetting.getValue() instanceof String rdmsParentTable) ||
                    StringUtil.isNullOrEmpty(rdmsParentTable)) {
                throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT,
                        "${field}: The parent table is missing.",
                        MapUtil.mapOf("field", "rdmsParentTable"));
            }

            // Declared outside the try so the null check after it can see the result.
            Configuration dataSourceConfiguration;
            try {
                DatabaseManager databaseManager = databaseManagerTracker.getService();
                dataSourceConfiguration = databaseManager.getDataSourceConfiguration(rdmsDataSourceName);
            } catch (ServiceNotFoundException ex) {
                // A missing DatabaseManager service keeps its own error code and message rather
                // than being reported against the field.
                throw new ValidationException(ex.getErrorCode(), ex.getMessage(), ex);
            } catch (Exception ex) {
                // Any other failure of the lookup is reported as unexpected, naming the field and
                // the data source that was asked for.
                throw new ValidationException(CoreErrorCode.UNEXPECTED,
                        "${field}: Could not get the data source configuration of '${fieldValue}'",
                        MapUtil.mapOf("field", "rdmsDataSourceName",
                                "fieldValue", rdmsDataSourceName)
                        , ex);
            }
            // A successful lookup that finds nothing means the name is unknown, so this counts as
            // invalid input, not missing input.
            if (dataSourceConfiguration == null) {
                throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT,
                        "${field}: The data source '${fieldValue}' does not exist",
                        MapUtil.mapOf("field", "rdmsDataSourceName",
                                "fieldValue", rdmsDataSourceName));
            }
        }

        return null;
    }

}
