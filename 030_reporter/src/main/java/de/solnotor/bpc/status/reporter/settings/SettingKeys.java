package de.solnotor.bpc.status.reporter.settings;

/**
 * Konstanten für die Einstellungs-Schlüssel des System Status Reporter
 */
public class SettingKeys {


  /** 
   * String 
   * Values: true|false
   */
  public final static String SETTING_ENABLED = "enabled";

  /** 
   * Pflicht 
   * String
   */
  public final static String SETTING_TARGET_EMAIL = "target_email";


  /** 
   * optional
   * String
   */
  public final static String SETTING_CC_ADDRESS = "cc_address";


  /** 
   * String
   */
  public final static String SETTING_SENDER_ADDRESS = "sender_address";


  /** 
   * optional
   * String
   */
  public final static String SETTING_REPLY_TO_ADDRESS = "reply_to_address";


  /** 
   * optional
   * String
   */
  public final static String SETTING_CRON_PATTERN = "cron_pattern";


  /** 
   * String 
   */
  public final static String SETTING_SMTP_SERVER = "smtp_server";


  /** 
   * String 
   */
  public final static String SETTING_SMTP_USERNAME = "username";


  /** 
   * String
   */
  public final static String SETTING_SMTP_PASSWORD = "password";


  /** 
   * Integer
   * Default: 587 
   */
  public final static String SETTING_SMTP_PORT = "smtp_port";


  /** 
   * Optionales String
   * Default: STARTTLS
   */
  public final static String SETTING_SMTP_SECURITY = "smtp_security";


  /**
   * Not instantiable; the class only holds setting names. These strings are the stored setting
   * names, so renaming one detaches existing values. The SMTP credential keys are plain "username"
   * and "password", with no smtp_ prefix.
   */
  private SettingKeys() {
    // constants only
  }


}
