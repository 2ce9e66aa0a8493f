/*
 * Checks the three core index settings against a JSON schema through the inherited
 * validateJsonSchemaOfSetting, and accepts any module-level settings map without checks. The two
 * canValidate methods pick what it handles: modules whose ID is "_core" in any case, and settings
 * named "indexCreationSettings", "indexTemplates" or "indexDynamicTemplates".
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.util.SetUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ElasticsearchSettingsValidator extends JsonSchemaSettingValidator {

    private static final Logger LOG = Logger.getLogger(ElasticsearchSettingsValidator.class.getName());

    public ElasticsearchSettingsValidator(BundleContext bundleContext) {
        super(bundleContext);
    }

    @Override
    public void destroy() {
        LOG.info("destroy");
    }

    @Override
    public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
        return "_core".equalsIgnoreCase(moduleId);
    }

    @Override
    public boolean canValidate(Setting setting) {
        // Matching here is exact and case-sensitive, unlike the name tests in validate.
        return SetUtil.setOf("indexCreationSettings", "indexTemplates", "indexDynamicTemplates").contains(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);
        // The three name tests ignore case, and each one calls the same schema check; a null
        // return stands for no warnings.
        if ("indexCreationSettings".equalsIgnoreCase(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }
        if ("indexTemplates".equalsIgnoreCase(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }
        if ("indexDynamicTemplates".equalsIgnoreCase(setting.getName())) {
            validateJsonSchemaOfSetting(setting);
        }
        // valid
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        // Only logs the IDs; the settings map is never inspected.
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId + ", instanceType=" + instanceType + ", settings:...");
        // valid
        return null;
    }

}
