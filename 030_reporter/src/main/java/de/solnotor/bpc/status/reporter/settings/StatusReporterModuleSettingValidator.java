/*
 * Checks single settings of the system status reporter module before they are accepted. The host
 * uses canValidate(moduleId, ...) to pick this validator for the module and canValidate(Setting)
 * to decide which settings it handles. validate(Setting) then sends each setting, by name, to an
 * e-mail, port or non-empty check. Every check reports failure by throwing ValidationException
 * with an error code, a message key and a map holding the field name.
 */
package de.solnotor.bpc.status.reporter.settings;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validator für die Einstellungen des System Status Reporter
 *
 */
public class StatusReporterModuleSettingValidator implements SettingValidator {

    private static final Logger LOGGER = LogManager.getLogger(StatusReporterModuleSettingValidator.class);


    @Override
    public void destroy() {

        LOGGER.info("destroy");

    }


    @Override
    public boolean canValidate(final String moduleId, final String moduleInstanceId, final String instanceType) {

        LOGGER.info("canValidate moduleId:{}, moduleInstanceId:{}, instanceType:{}", moduleId, moduleInstanceId, instanceType);

        // Accepts only the module id system_status_reporter, in any letter case, and only when the
        // instance id is null, empty or noinstance (case ignored); any named instance is refused.
        return "system_status_reporter".equalsIgnoreCase(moduleId) && (StringUtil.isNullOrEmpty(moduleInstanceId) || "noinstance".equalsIgnoreCase(moduleInstanceId));
    }


    @Override
    public boolean canValidate(final Setting settings) {

        LOGGER.info("canValidate setting:{}", settings);

        // Enabled, cron pattern, username, password and security get no check, so they are not
        // claimed. List.contains needs the exact case of the key, while validate compares ignoring
        // case.
        final List<String> settingsToValidate = Arrays.asList(SettingKeys.SETTING_TARGET_EMAIL, SettingKeys.SETTING_CC_ADDRESS, SettingKeys.SETTING_SENDER_ADDRESS, SettingKeys.SETTING_REPLY_TO_ADDRESS, SettingKeys.SETTING_SMTP_PORT,
                SettingKeys.SETTING_SMTP_SERVER);

        return settingsToValidate.contains(settings.getName());

    }


    @Override
    public List<FrontendWarningException> validate(final Setting setting) throws ValidationException {

        LOGGER.info("validate setting:{}", setting);


        // Target and sender address must be filled, but cc and reply-to may stay empty. A name
        // that matches no branch passes without any check.
        if ( SettingKeys.SETTING_TARGET_EMAIL.equalsIgnoreCase(setting.getName())) {
            validateEmailSetting(setting, false);
        } else if ( SettingKeys.SETTING_CC_ADDRESS.equalsIgnoreCase(setting.getName()) || 
            SettingKeys.SETTING_REPLY_TO_ADDRESS.equalsIgnoreCase(setting.getName())) {
            validateEmailSetting(setting, true);
        } else if (SettingKeys.SETTING_SENDER_ADDRESS.equalsIgnoreCase(setting.getName())) {
            validateEmailSetting(setting, false);
        } else if (SettingKeys.SETTING_SMTP_PORT.equalsIgnoreCase(setting.getName())) {
            validatePortSetting(setting);
        } else if (SettingKeys.SETTING_SMTP_SERVER.equalsIgnoreCase(setting.getName())) {
            validateNotEmptySetting(setting);
        }

        return null;

    }

    @Override
    public List<FrontendWarningException> validate(
        String moduleId, String moduleInstanceId,
        String moduleInstanceType,
        Map<String, Setting> settings) {

        LOGGER.info("validateModuleSettings moduleId={}, moduleInstanceId={}, moduleInstanceType={}, settings:...", moduleId, moduleInstanceId, moduleInstanceType);

        return null;

    }




    /**
     * Diese Methode kann nur dann als gelungen durchlaufen, wenn eine (oder mehrere) valide Emailadresse angegeben ist
     * oder das Feld leer sein darf
     * 
     * @param setting
     * @param canBeEmpty
     * @throws ValidationException
     */
    private void validateEmailSetting(final Setting setting, boolean canBeEmpty) throws ValidationException {

        // A missing value reads as the empty string, so null and empty go through the same branch.
        final String email = setting.getSettingValue().asString("");

        if ( StringUtil.isNullOrEmpty(email) ) {
            if (!canBeEmpty) {
                
            //Fehlende Emailadresse nicht erlaubt
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "STATUS_REPORTER_VALIDATION_EMAIL_REQUIRED", MapUtil.mapOf("field", setting.getName()));
            }
            return;
        }

        try {
            // InternetAddress.parse accepts a comma-separated list, so several addresses in one
            // field pass if each one parses. The parsed result is dropped; only the exception
            // matters.
            InternetAddress.parse(email);
        } catch (final AddressException ex) {

            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "STATUS_REPORTER_VALIDATION_EMAIL_INVALID", MapUtil.mapOf("field", setting.getName()), ex);
        }

    }


    private void validatePortSetting(final Setting setting) throws ValidationException {

        // With 0 as the fallback, a missing port fails the range check below, so the port is
        // needed here even though the configuration reads 587 when it is absent.
        final int port = setting.getSettingValue().asInt(0);

        // Keeps the TCP port range 1 to 65535: 587 passes, while 0 or 70000 is rejected.
        if( port <1 || port>65535){
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "STATUS_REPORTER_VALIDATION_PORT_INVALID", MapUtil.mapOf("field", setting.getName()));
        }

    }



    private void validateNotEmptySetting(final Setting setting) throws ValidationException {

        final String value = setting.getSettingValue().asString("");

        // Used for the SMTP server, which the configuration would otherwise read as an empty host
        // name.
        if( StringUtil.isNullOrEmpty(value) ){
            throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "STATUS_REPORTER_VALIDATION_SETTING_EMPTY", MapUtil.mapOf("field", setting.getName()));
        }

    }




}
