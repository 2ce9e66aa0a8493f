/*
 * Reads the status reporter settings from a module configuration, which is either passed in or
 * built from a map of settings. Each getter looks up its key on every call and returns a fixed
 * fallback when the value is absent. So the object keeps no copies and always shows the current
 * state of the configuration it wraps.
 */
package de.solnotor.bpc.status.reporter.settings;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;

import java.util.Map;

public class SystemStatusReporterConfigurationImpl implements SystemStatusReporterConfiguration {


  private final ModuleConfiguration moduleConfiguration;


  public SystemStatusReporterConfigurationImpl(
      Map<String, Setting> settings
  ) {
    // The map is wrapped in SimpleModuleConfig, so both constructors lead to the same lookup path.
    moduleConfiguration = new SimpleModuleConfig(settings);
  }


  public SystemStatusReporterConfigurationImpl(final ModuleConfiguration moduleConfiguration) {
    this.moduleConfiguration = moduleConfiguration;
  }


  public ModuleConfiguration getModuleConfiguration() {
    return moduleConfiguration;
  }


  @Override
  public boolean isEnabled() {
    // An absent value means disabled, so the reporter stays off until the setting is set to true.
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_ENABLED).asBoolean(false);
  }


  @Override
  public String getTargetEmail() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_TARGET_EMAIL).asString("");
  }


  @Override
  public String getCcAddress() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_CC_ADDRESS).asString("");
  }


  @Override
  public String getSenderAddress() {
    // Unlike the other addresses, the sender falls back to a fixed non-empty address instead of
    // the empty string.
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_SENDER_ADDRESS).asString("from@mailer.example");
  }


  @Override
  public String getReplyToAddress() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_REPLY_TO_ADDRESS).asString("");
  }


  @Override
  public String getCronPattern() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_CRON_PATTERN).asString("");
  }


  @Override
  public String getSmtpServer() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_SMTP_SERVER).asString("");
  }


  @Override
  public String getSmtpUsername() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_SMTP_USERNAME).asString("");
  }


  @Override
  public String getSmtpPassword() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_SMTP_PASSWORD).asString("");
  }


  @Override
  public int getSmtpPort() {
    // 587 is the usual SMTP submission port and fits the STARTTLS default of getSmtpSecurity.
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_SMTP_PORT).asInt(587);
  }


  @Override
  public String getSmtpSecurity() {
    return moduleConfiguration.getSettingValue(SettingKeys.SETTING_SMTP_SECURITY).asString("STARTTLS");
  }


}
