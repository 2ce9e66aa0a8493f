/*
 * Declares a setting validator that accepts no settings: both canValidate overloads return false
 * for any input, and both validate overloads return null without looking at their arguments, while
 * destroy does nothing and the logger is not used by any method.
 */
package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DemoModulInstanceSettingValidator implements SettingValidator {
	private static final Logger LOGGER = LogManager.getLogger(DemoModulInstanceSettingValidator.class);
	
	@Override
	public void destroy() {
		
	}

	@Override
	public boolean canValidate(Setting setting) {
		// Answers false whatever setting is passed, including null.
		return false;
	}

	@Override
	public boolean canValidate(String moduleId, String instanceId, String settingName) {
		return false;
	}

	@Override
	public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
		return null;
	}

	@Override
	public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
		return null;
	}
}
