/*
 * Read-only view of the status reporter settings, one getter per setting, so callers need not know
 * where the values are stored.
 */
package de.solnotor.bpc.status.reporter.settings;

public interface SystemStatusReporterConfiguration {


  public boolean isEnabled();


  public String getTargetEmail();


  public String getCcAddress();


  public String getSenderAddress();


  public String getReplyToAddress();


  public String getCronPattern();


  public String getSmtpServer();


  public String getSmtpUsername();


  public String getSmtpPassword();


  public int getSmtpPort();


  public String getSmtpSecurity();


}
