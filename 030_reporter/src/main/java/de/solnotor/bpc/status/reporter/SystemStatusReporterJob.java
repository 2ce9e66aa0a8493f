/*
 * Runs as a Quartz job that gathers a status snapshot and emails it as a report over SMTP. The
 * scheduler passes in a callback through the job data map, and execute reads the reporter
 * configuration from it. If reporting is on, it collects customer info, local status JSON and BOMs
 * through retrieveStatusInformation. createMailSession builds an authenticated session from the
 * SMTP settings, and createEmailMessage assembles a templated plain text body with status.json and
 * boms.zip attachments. Failures while collecting data or building the session are logged and end
 * the run quietly, while a failed send is rethrown.
 */
package de.solnotor.bpc.status.reporter;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.response.BpcCustomerInfo;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.status.reporter.settings.SystemStatusReporterConfiguration;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import jakarta.activation.DataHandler;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.text.StringSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SystemStatusReporterJob implements Job {

  private static final Logger LOGGER = LogManager.getLogger(SystemStatusReporterJob.class);

  public static String JOB_ID = "SYSTEM_STATUS_REPORTER_JOB";
  /**
   * Key under which the callback object sits in the job data map; execute casts the stored value
   * to SystemStatusReporterJobCallback.
   */
  public static final String JOB_DATA_KEY_CALLBACKS = "callbacks";

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    LOGGER.info("Executing System Status Report Job");
    JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();

    SystemStatusReporterJobCallback callback =
        (SystemStatusReporterJobCallback) jobDataMap.get(JOB_DATA_KEY_CALLBACKS);
    // The configuration is fetched through the callback on every run, so settings such as SMTP
    // details apply from the next run without rescheduling.
    SystemStatusReporterConfiguration config = callback.getReporterConfiguration();

    // The enabled flag is checked here as well as at scheduling time, so a run that fires after
    // reporting was switched off sends nothing.
    if (!config.isEnabled()) {
      LOGGER.info("System status reporting is disabled, skipping job execution");
      return;
    }

    StatusInformation statusInformation;
    // Any failure here, including a status or BOM collector service that cannot be found, is
    // logged and ends the run without an email.
    try {
      statusInformation = retrieveStatusInformation(callback);
    } catch (Exception e) {
      LOGGER.error("Failed to retrieve BPC status", e);
      return;
    }

    Session session;
    // An unsupported SMTP security value arrives here as IllegalArgumentException and is logged
    // like any other setup error.
    try {
      session = createMailSession(config);
    } catch (Exception e) {
      LOGGER.error("Failed to create mail session. (Please check SMTP configuration)", e);
      return;
    }

    try {
      Message message = createEmailMessage(session, config, statusInformation);
      Transport.send(message);
    } catch (Exception e) {
      LOGGER.error("Failed to send email with BPC status report", e);
      // Unlike the earlier steps, a send failure propagates out of execute to the scheduler.
      throw new RuntimeException(e);
    }
  }

  /**
   * From takes a single address, while reply-to, To and CC go through InternetAddress.parse, which
   * accepts comma separated lists. A target of two comma separated addresses therefore yields two
   * To recipients. Reply-to and CC are set only when non-empty.
   */
  private Message createEmailMessage(
      Session session,
      SystemStatusReporterConfiguration config,
      StatusInformation statusInformation)
      throws MessagingException {
    Message message = new MimeMessage(session);

    message.setFrom(new InternetAddress(config.getSenderAddress()));

    if (!StringUtil.isNullOrEmpty(config.getReplyToAddress())) {
      message.setReplyTo(InternetAddress.parse(config.getReplyToAddress()));
    }

    message.setRecipients(
        Message.RecipientType.TO, InternetAddress.parse(config.getTargetEmail()));

    if (!StringUtil.isNullOrEmpty(config.getCcAddress())) {
      message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(config.getCcAddress()));
    }

    message.setSubject("BPC Status Report");

    String msg = getEmailMessageBody(statusInformation);
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    mimeBodyPart.setContent(msg, "text/plain; charset=utf-8");

    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(mimeBodyPart);

    // Add the JSON data as an attachment
    MimeBodyPart attachmentPart = new MimeBodyPart();
    ByteArrayDataSource dataSource =
        new ByteArrayDataSource(
            statusInformation.statusJson().getBytes(StandardCharsets.UTF_8), "application/json");
    attachmentPart.setDataHandler(new DataHandler(dataSource));
    attachmentPart.setFileName("status.json");
    multipart.addBodyPart(attachmentPart);

    // Add the BOMs as a ZIP attachment
    MimeBodyPart bomsAttachmentPart = new MimeBodyPart();
    // A ZIP failure is only logged, so the message still goes out with just the body and
    // status.json.
    try {
      byte[] zipData = createBomsZip(statusInformation.bomsMap());
      ByteArrayDataSource bomsDataSource = new ByteArrayDataSource(zipData, "application/zip");
      bomsAttachmentPart.setDataHandler(new DataHandler(bomsDataSource));
      bomsAttachmentPart.setFileName("boms.zip");
      multipart.addBodyPart(bomsAttachmentPart);
    } catch (IOException e) {
      LOGGER.error("Failed to create BOMs zip attachment", e);
    }

    message.setContent(multipart);
    return message;
  }

  /**
   * If the template is missing or unreadable it stays empty, and the body comes out empty.
   * StringSubstitutor replaces ${NAME} placeholders with map values. Company and contact are
   * mapped to empty strings when null because a null value would leave its placeholder in the
   * text. For example, ${CUSTOMER} with no company becomes nothing.
   */
  private String getEmailMessageBody(StatusInformation statusInformation) {
    String template = "";

    try (InputStream inputStream =
        this.getClass().getClassLoader().getResourceAsStream("templates/report-email-template.txt")) {
      if (inputStream != null) {
        template = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      } else {
        LOGGER.error("Email template not found: templates/report-email-template.txt");
      }
    } catch (IOException e) {
      LOGGER.error("Failed to read email template", e);
    }

    SystemInfo si = statusInformation.systemInformation();
    BpcCustomerInfo ci = statusInformation.customerInfo();

    // Fill the template placeholders using commons-text StringSubstitutor
    Map<String, String> valuesMap = new HashMap<>();
    valuesMap.put("CUSTOMER", ci.company() != null ? ci.company() : "");
    valuesMap.put("CONTACT", ci.contactPerson() != null ? ci.contactPerson() : "");
    valuesMap.put("OSNAME", si.osName());
    valuesMap.put("OSVERSION", si.osVersion());
    valuesMap.put("OSARCH", si.osArch());
    valuesMap.put("JVMNAME", si.jvmName());
    valuesMap.put("JVMVERSION", si.jvmVersion());
    valuesMap.put("JVMVENDOR", si.jvmVendor());
    valuesMap.put("USERNAME", si.userName());

    StringSubstitutor substitutor = new StringSubstitutor(valuesMap);
    return substitutor.replace(template);
  }

  /**
   * Creates a ZIP file containing all BOMs as JSON files. Each BOM is stored as a separate JSON
   * file named after its map key.
   *
   * @param bomsMap Map of keys to BOM data
   * @return ZIP file as byte array
   * @throws IOException if there's an error creating the ZIP file
   */
  private byte[] createBomsZip(Map<String, Map<String, Object>> bomsMap) throws IOException {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos)) {

      // Map keys are unique, so entry names are too; an empty map gives a ZIP with no entries.
      for (Map.Entry<String, Map<String, Object>> entry : bomsMap.entrySet()) {
        String fileName = entry.getKey() + ".json";
        String jsonContent = JsonUtil.convertPojoToPrettyJsonString(entry.getValue());

        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);
        zos.write(jsonContent.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
      }

      // finish writes the ZIP's central directory before the bytes are read. The
      // try-with-resources close runs only after the return value is computed, so without this
      // call the array would be incomplete.
      zos.finish();
      return baos.toByteArray();
    }
  }

  /**
   * STARTTLS and SSL_TLS both enable SMTP authentication against the configured host and port. Any
   * other value, null included, throws IllegalArgumentException. A new Session is built on every
   * run.
   */
  private Session createMailSession(SystemStatusReporterConfiguration config) {
    Properties prop = new Properties();

    if ("STARTTLS".equals(config.getSmtpSecurity())) {
      prop.put("mail.smtp.auth", true);
      prop.put("mail.smtp.host", config.getSmtpServer());
      prop.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
      prop.put("mail.smtp.starttls.enable", "true");
    } else if ("SSL_TLS".equals(config.getSmtpSecurity())) {
      prop.put("mail.smtp.ssl.enable", "true");
      prop.put("mail.smtp.host", config.getSmtpServer());
      prop.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
      prop.put("mail.smtp.auth", true);
    } else {
      throw new IllegalArgumentException(
          "Unsupported SMTP security method: " + config.getSmtpSecurity());
    }

    // The authenticator reads username and password from the configuration when the transport asks
    // for credentials while sending.
    return Session.getInstance(
        prop,
        new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(
                config.getSmtpUsername(), config.getSmtpPassword());
          }
        });
  }

  /**
   * Services are looked up through the callback at call time and throw ServiceNotFoundException
   * when unavailable. The status is turned into pretty JSON here, so the attachment needs no
   * further conversion.
   */
  private StatusInformation retrieveStatusInformation(SystemStatusReporterJobCallback callback)
      throws ServiceNotFoundException, JsonProcessingException {
    StatusService statusService = callback.getStatusService();
    BomCollectorService bomService = callback.getBomCollectorService();

    BpcCustomerInfo customerInfo = statusService.getCustomerInfo();
    BpcStatus status = statusService.buildLocalStatus(true);
    String statusJson = JsonUtil.convertPojoToPrettyJsonString(status);
    Map<String, Map<String, Object>> boms = bomService.getAllBoms();

    return new StatusInformation(SystemInfo.current(), customerInfo, statusJson, boms);
  }
}
