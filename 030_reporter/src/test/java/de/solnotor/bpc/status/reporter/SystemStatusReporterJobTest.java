/*
 * Runs SystemStatusReporterJob in a real in-memory Quartz scheduler. A TestCallback hands each run
 * fixed status and BOM data plus the settings of its case. Each outcome is checked in two places:
 * the result that the job listener puts into the runs queue, and the mails that the local SMTP
 * server lists over HTTP. Each run schedules one job and blocks until the listener reports it, so
 * the runs follow one another. A recipient unique to each test keeps mails from earlier runs from
 * matching.
 */
package de.solnotor.bpc.status.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.BpcCustomerInfo;
import de.solnotor.bpc.api.response.BpcStatus;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.api.service.StatusService;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.status.reporter.settings.SystemStatusReporterConfiguration;
import de.solnotor.bpc.status.reporter.settings.SystemStatusReporterConfigurationImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * The report job as the module schedules it, run by Quartz, mailing to the local SMTP server of
 * stubs/smtp (start-smtp.sh: SMTP on localhost:1025, received mails on http://localhost:1080/email).
 */
class SystemStatusReporterJobTest {

  /**
   * System properties can move the SMTP and web ports; the defaults are those of the local mail
   * server.
   */
  private static final int SMTP_PORT = Integer.getInteger("bpc.smtp.port", 1025);
  private static final String MAILS_URL = "http://localhost:" + Integer.getInteger("bpc.smtp.web.port", 1080) + "/email";

  /**
   * Started once for the class and shared by both tests.
   */
  private static Scheduler scheduler;
  /** Per run: the exception the job ended with, or a marker for none. */
  private static final BlockingQueue<Object> runs = new ArrayBlockingQueue<>(1);

  @BeforeAll
  static void startScheduler() throws Exception {
    Properties properties = new Properties();
    properties.put("org.quartz.scheduler.instanceName", "SystemStatusReporterJobTest");
    // With one thread the jobs run one at a time. The runs queue holds one result, and run takes
    // that result before it schedules the next job, so add never finds the queue full.
    properties.put("org.quartz.threadPool.threadCount", "1");
    properties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
    scheduler = new StdSchedulerFactory(properties).getScheduler();
    scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
      @Override
      public String getName() {
        return "runs";
      }

      @Override
      public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        // Called after each execution. A job that ended without exception is recorded as "ok",
        // otherwise its JobExecutionException is recorded, and run hands that value back to the
        // test.
        runs.add(jobException == null ? "ok" : jobException);
      }
    });
    scheduler.start();
  }

  @AfterAll
  static void stopScheduler() throws Exception {
    // true waits for a running job to finish before shutting down.
    scheduler.shutdown(true);
  }

  @Test
  void mailsTheStatusReportOnlyWhenEnabled() throws Exception {
    // A fresh address for each test, so mailTo cannot find a mail left over from another run.
    String recipient = "status-" + UUID.randomUUID() + "@example.org";

    // With enabled false the job must still end without error but send nothing.
    assertEquals("ok", run(settings(false, recipient, SMTP_PORT, "STARTTLS")));
    assertNull(mailTo(recipient));

    assertEquals("ok", run(settings(true, recipient, SMTP_PORT, "STARTTLS")));
    JsonNode mail = mailTo(recipient);
    assertNotNull(mail);
    assertEquals("BPC Status Report", mail.path("subject").asText());
    String text = mail.path("text").asText();
    assertTrue(text.contains("Customer: Test Company"), text);
    assertTrue(text.contains("Java VM: " + System.getProperty("java.vm.name")), text);
    // The status comes first as status.json, the BOMs second as boms.zip.
    assertEquals("status.json", mail.path("attachments").path(0).path("fileName").asText());
    assertEquals("boms.zip", mail.path("attachments").path(1).path("fileName").asText());
    // Fetches the content of the first attachment by the file name the mail server generated for
    // it, to check that the status it holds is the one ServerStatus gives.
    String status = get(MAILS_URL + "/" + mail.path("id").asText() + "/attachment/"
        + mail.path("attachments").path(0).path("generatedFileName").asText());
    assertEquals("server-of-this-test", new ObjectMapper().readTree(status).path("serverUUID").asText());
  }

  @Test
  void aFailedSendIsReportedToQuartzAndAnUnknownSecuritySendsNothing() throws Exception {
    String recipient = "status-" + UUID.randomUUID() + "@example.org";

    // nothing listens on port 1
    assertTrue(run(settings(true, recipient, 1, "STARTTLS")) instanceof JobExecutionException);

    // A security value the job does not recognise ends the run normally, with no mail sent.
    assertEquals("ok", run(settings(true, recipient, SMTP_PORT, "NONE")));
    assertNull(mailTo(recipient));
  }

  /**
   * Schedules a one-off job that carries the callback in its data map, then waits for the
   * listener's result, which is "ok" or the JobExecutionException.
   */
  private static Object run(SystemStatusReporterConfiguration configuration) throws Exception {
    JobDataMap jobDataMap = new JobDataMap();
    jobDataMap.put(SystemStatusReporterJob.JOB_DATA_KEY_CALLBACKS, new TestCallback(configuration));
    scheduler.scheduleJob(JobBuilder.newJob(SystemStatusReporterJob.class).usingJobData(jobDataMap).build(),
        TriggerBuilder.newTrigger().startNow().build());
    // Waits up to 60 seconds; null means the job never ran, and the test fails instead of hanging.
    Object result = runs.poll(60, TimeUnit.SECONDS);
    assertNotNull(result, "the job did not run");
    return result;
  }

  /**
   * Builds the settings by their module names. Only the enabled flag, the recipient, the port and
   * the security differ between cases.
   */
  private static SystemStatusReporterConfiguration settings(boolean enabled, String recipient, int port, String security) {
    Map<String, Setting> settings = new HashMap<>();
    add(settings, "enabled", enabled);
    add(settings, "target_email", recipient);
    add(settings, "sender_address", "bpc@example.org");
    add(settings, "smtp_server", "localhost");
    add(settings, "smtp_port", port);
    add(settings, "smtp_security", security);
    add(settings, "username", "reporter");
    add(settings, "password", "secret");
    return new SystemStatusReporterConfigurationImpl(settings);
  }

  private static void add(Map<String, Setting> settings, String name, Object value) {
    // Every value is stored with the type "text", whatever its Java type, under the reporter
    // module's id.
    settings.put(name, new SimpleSettingImpl(value, name, "text", SystemStatusReporterModule.MODULE_ID));
  }

  private static JsonNode mailTo(String recipient) throws Exception {
    // Scans every mail the server has received and returns the first one addressed to the
    // recipient, or null when there is none.
    for (JsonNode mail : new ObjectMapper().readTree(get(MAILS_URL))) {
      // The node's JSON text is searched, so the address matches whether "to" is a string, an
      // object or an array.
      if (mail.path("to").toString().contains(recipient)) {
        return mail;
      }
    }
    return null;
  }

  private static String get(String url) throws Exception {
    return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(url)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * Supplies the job's services: the customer name "Test Company", a status whose UUID is
   * server-of-this-test, one CycloneDX BOM and the settings of the case.
   */
  private record TestCallback(SystemStatusReporterConfiguration configuration) implements SystemStatusReporterJobCallback {
    @Override
    public StatusService getStatusService() {
      return new StatusService() {
        @Override
        public BpcCustomerInfo getCustomerInfo() {
          return new BpcCustomerInfo("Test Company", null);
        }

        @Override
        public BpcStatus buildLocalStatus(boolean detailedStatus) {
          return new ServerStatus();
        }

        @Override
        public void testLocalStatus() {
        }

        @Override
        public boolean isIdentityProviderHealthy() {
          return true;
        }

        @Override
        public boolean isOpenSearchHealthy() {
          return true;
        }
      };
    }

    @Override
    public BomCollectorService getBomCollectorService() {
      return new BomCollectorService() {
        @Override
        public void forceReload() {
        }

        @Override
        public Map<String, Map<String, Object>> getAllBoms() {
          // The other BOM methods read from this map, so they all report the same single bundle.
          return Map.of("de.solnotor.bpc.bpc-be-core", Map.of("bomFormat", "CycloneDX"));
        }

        @Override
        public Set<String> getSymbolicNamesOfBundles() {
          return getAllBoms().keySet();
        }

        @Override
        public Map<String, Object> getBom(String symbolicName) {
          return getAllBoms().get(symbolicName);
        }

        @Override
        public StreamingOutput downloadBom(String symbolicName) {
          return null;
        }
      };
    }

    @Override
    public SystemStatusReporterConfiguration getReporterConfiguration() {
      return configuration;
    }
  }

  /**
   * Only getServerUUID is overridden; the first test reads that value back out of status.json.
   */
  public static class ServerStatus implements BpcStatus {
    @Override
    public String getServerUUID() {
      return "server-of-this-test";
    }
  }
}
