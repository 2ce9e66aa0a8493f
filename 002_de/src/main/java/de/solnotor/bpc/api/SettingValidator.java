/*
 * Two canValidate overloads let a caller pick a validator by module, instance and type or by one
 * setting; validate then returns warnings or throws ValidationException.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.core.exception.FrontendWarningException;

import java.util.List;
import java.util.Map;

public interface SettingValidator {

    void destroy();

    boolean canValidate(String moduleId, String instanceId, String type);

    boolean canValidate(Setting setting);

    List<FrontendWarningException> validate(Setting setting) throws ValidationException;

    List<FrontendWarningException> validate(String mainType, String moduleId, String instanceId, Map<String, Setting> changedSettings) throws ValidationException;

}
