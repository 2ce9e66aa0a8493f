/*
 * Signals a missing module setting with error code MODULE_SETTING_NOT_FOUND (HTTP 404), filling
 * the module and setting placeholders of its message from the two arguments.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.util.MapUtil;

public class SettingNotFoundException extends SettingException {

    public SettingNotFoundException(String moduleId, String settingName) {
        super(CoreErrorCode.MODULE_SETTING_NOT_FOUND, "The setting '${setting}' of the module '${module}' was not found.", MapUtil.mapOf("module", moduleId, "setting", settingName));
    }
}
