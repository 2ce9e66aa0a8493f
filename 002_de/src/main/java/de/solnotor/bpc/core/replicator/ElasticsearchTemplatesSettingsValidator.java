/*
 * Validates the core module's 'esTemplates' setting. The value must be set, must be a JSON map,
 * and every template name in it must start with 'bpc:'. canValidate limits the validator to the
 * module id '_core' and to that setting name, both compared ignoring case. A failing check throws
 * ValidationException carrying an error code, a message template and the values for its
 * placeholders. A passing check returns null, and the module-wide validate checks nothing.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.exception.FrontendWarningException;
import de.solnotor.bpc.core.utils.MapUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ElasticsearchTemplatesSettingsValidator implements SettingValidator {

    private static final Logger LOG = Logger.getLogger(ElasticsearchTemplatesSettingsValidator.class.getName());

    public ElasticsearchTemplatesSettingsValidator(BundleContext bundleContext) {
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
        return "esTemplates".equalsIgnoreCase(setting.getName());
    }

    @Override
    public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
        LOG.info("validate setting:" + setting);
        // The name is checked again here, so a call with any other setting passes without error.
        if (setting.getName().equalsIgnoreCase("esTemplates")) {
            if (setting.getValue() == null) {
                throw new ValidationException(CoreErrorCode.VALIDATION_MISSING_INPUT,
                        "${field} value must be set", MapUtil.mapOf("field", "esTemplates"));

            } else if (!(setting.getValue() instanceof Map)) {
                throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                        "${field} value must be a JSON map", MapUtil.mapOf("field", "esTemplates"));
            }

            // Only the keys are checked, not the template bodies. Example: 'bpc:orders' passes,
            // while 'orders' or 'BPC:orders' throws, because startsWith is case-sensitive.
            final Map<String, Map> templates = (Map) setting.getValue();
            for (String templateName : templates.keySet()) {
                if (!templateName.startsWith("bpc:")) {
                    throw new ValidationException(CoreErrorCode.VALIDATION_INVALID_INPUT,
                            "The template name '${templateName}' does not have the required prefix '${requiredTemplateNamePrefix}'",
                            MapUtil.mapOf("field", "esTemplates",
                                    "templateName", templateName,
                                    "requiredTemplateNamePrefix", "bpc:"));
                }
            }
        }

        // No frontend warnings are produced; null is returned rather than an empty list.
        return null;
    }

    @Override
    public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
        LOG.info("validate moduleId=" + moduleId + ", moduleInstanceId=" + moduleInstanceId
                + ", instanceType=" + instanceType + ", settings:...");
        return null;
    }
}
