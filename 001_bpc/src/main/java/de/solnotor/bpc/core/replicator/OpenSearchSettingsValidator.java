/*
 * Checks the settings of the "_core" module against JSON schemas. The module-level canValidate
 * accepts the module ID "_core" in any letter case and ignores the instance ID and type. The
 * setting-level canValidate accepts three setting names, and validate passes each of those
 * settings to the inherited validateJsonSchemaOfSetting. Both validate methods return null instead
 * of a list of warnings.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.JsonSchemaSettingValidator;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.util.SetUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class OpenSearchSettingsValidator extends JsonSchemaSettingValidator {

	private static final Logger LOGGER = LogManager.getLogger(OpenSearchSettingsValidator.class);

	public OpenSearchSettingsValidator(final BundleContext bundleContext) {
		super(bundleContext);
	}

	@Override
	public void destroy() {
		LOGGER.info("destroy");
	}

	@Override
	public boolean canValidate(
			final String moduleId, 
			final String moduleInstanceId, 
			final String instanceType) {
		return "_core".equalsIgnoreCase(moduleId);
	}

	@Override
	public boolean canValidate(
			final Setting setting) {
		// This name match is case-sensitive, while validate below compares names ignoring case.
		return SetUtil.setOf(new String[]{"indexCreationSettings", "indexTemplates", "indexDynamicTemplates"}).contains(setting.getName());
	}

	@Override
	public List<FrontendWarningException> validate(
			final Setting setting) throws ValidationException {
		LOGGER.info("validate setting:{}", setting);

		// All three branches run the same inherited check. Which schema applies to each name is
		// decided inside that check.
		if ("indexCreationSettings".equalsIgnoreCase(setting.getName())) {
			validateJsonSchemaOfSetting(setting);
		}
		if ("indexTemplates".equalsIgnoreCase(setting.getName())) {
			validateJsonSchemaOfSetting(setting);
		}
		if ("indexDynamicTemplates".equalsIgnoreCase(setting.getName())) {
			validateJsonSchemaOfSetting(setting);
		}

		return null;
	}

	@Override
	public List<FrontendWarningException> validate(
			final String moduleId, 
			final String moduleInstanceId, 
			final String instanceType, 
			final Map<String, Setting> settings) throws ValidationException {
		// Only logs. The settings map is never inspected here, so module-wide validation reports
		// nothing.
		LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings:...", moduleId, moduleInstanceId, instanceType);
		return null;
	}

}
