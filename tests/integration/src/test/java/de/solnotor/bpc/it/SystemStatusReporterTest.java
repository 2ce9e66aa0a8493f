/*
 * Sets up the status reporter to fire every five seconds and mail the local SMTP stub, then polls
 * the stub's mail list for a mail to a random recipient. It checks the mail's subject, and that
 * its first attachment, read as JSON, carries this server's serverUUID. The random recipient picks
 * this run's mail out of any others the stub holds, and the reporter is disabled in finally so
 * that it stops mailing.
 */
package de.solnotor.bpc.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * 030_reporter behind the licence check: a report with this server's status reaches the local SMTP
 * server of stubs/smtp (SMTP on localhost:1025, received mails on http://localhost:1080/email).
 */
class SystemStatusReporterTest {

    private static final String SETTINGS = "/cxf/bpc-core/configuration/system_status_reporter";
    private static final String MAILS = "http://localhost:1080/email";

    @Test
    void mailsAReportWithThisServersStatus() throws Exception {
        Bpc.installTestLicence();
        Bpc bpc = new Bpc();
        assertEquals(200, bpc.login("bpcadmin", "bpcadmin").status());
        // The settings answer 200 only once the licensed reporter module has loaded, allowed up to
        // 120 s.
        Bpc.await(120, () -> bpc.get(SETTINGS).status() == 200);
        String recipient = "report-" + UUID.randomUUID() + "@example.org";
        try {
            // The Quartz cron pattern fires at every fifth second, so a mail arrives well within
            // the 60 s wait.
            assertEquals(200, bpc.postJson(SETTINGS, List.of(
                    setting("cron_pattern", "text", "0/5 * * * * ?"),
                    setting("target_email", "text", recipient),
                    setting("sender_address", "text", "bpc@example.org"),
                    setting("smtp_server", "text", "localhost"),
                    setting("smtp_port", "int", 1025),
                    setting("enabled", "boolean", true))).status());

            String serverUUID = bpc.get("/cxf/bpc-core/status").map().get("serverUUID").toString();
            Bpc.await(60, () -> mailTo(bpc, recipient) != null);
            JsonNode mail = mailTo(bpc, recipient);
            assertEquals("BPC Status Report", mail.path("subject").asText());
            // The first attachment is fetched by the mail's id and generated file name, then
            // parsed as the status JSON.
            JsonNode status = Bpc.JSON.readTree(bpc.get(MAILS + "/" + mail.path("id").asText() + "/attachment/"
                    + mail.path("attachments").path(0).path("generatedFileName").asText()).body());
            assertEquals(serverUUID, status.path("serverUUID").asText());
        } finally {
            bpc.postJson(SETTINGS, List.of(setting("enabled", "boolean", false)));
        }
    }

    /**
     * Builds one setting entry in the shape the configuration endpoint takes.
     */
    private static Map<String, Object> setting(String name, String type, Object value) {
        return Map.of("name", name, "type", type, "value", value);
    }

    private static JsonNode mailTo(Bpc bpc, String recipient) throws Exception {
        for (JsonNode mail : Bpc.JSON.readTree(bpc.get(MAILS).body())) {
            // The to field is searched as JSON text, so the check works whatever its structure.
            // The first match is returned, and null when none, which the await keeps polling on.
            if (mail.path("to").toString().contains(recipient)) {
                return mail;
            }
        }
        return null;
    }
}
