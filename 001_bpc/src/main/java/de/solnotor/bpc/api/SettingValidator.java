package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

/**
 * Blocking problems are reported by throwing ValidationException; non-blocking ones come back as
 * frontend warnings.
 */
public interface SettingValidator {

	void destroy();

	/**
	 * One overload checks a module instance, the other a single setting, matching the two validate
	 * variants.
	 */
	boolean canValidate( String moduleID, String instanceID, String instanceType );

	boolean canValidate( Setting setting );

	/**
	 * @return A list can be returned when there warnings which should be shown in the frontend.
	 */
	List<FrontendWarningException> validate(Setting setting) throws ValidationException;

	/**
	 * @param settingsWithSameTypeAsKey The map contains only settings with the same type as defined in the SettingsDescription.
	 * @return A list can be returned when there warnings which should be shown in the frontend.
	 */
	List<FrontendWarningException> validate(String moduleID, String instanceID, String instanceType, Map<String, Setting> settingsWithSameTypeAsKey) throws ValidationException;

}
