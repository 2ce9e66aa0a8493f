/*
 * Writes two audit entries, one from a settings change and one posted by an external caller, then
 * reads both back through a uniquely named monitor over the bpc-auditlog index. The monitor is
 * created, then renamed; the rename produces the first entry. The reads are polled because entries
 * show up in the index with a delay. Finally the audit log's deep link must redirect to that
 * monitor, and the monitor is deleted even if a step fails.
 */
package de.solnotor.bpc.it;

import static de.solnotor.bpc.it.Bpc.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The audit log: entries of a settings change and of an external caller are read through a
 * monitor over bpc-auditlog (behind the licence check), which the audit log's deep link opens.
 */
class AuditLogJobsTest {

    @Test
    void entriesOfASettingsChangeAndOfACallerAreReadableInTheMonitor() throws Exception {
        Bpc.installTestLicence();
        Bpc admin = new Bpc();
        assertEquals(200, admin.login("bpcadmin", "bpcadmin").status());
        String suffix = UUID.randomUUID().toString().substring(0, 8), monitor = "it-audit-" + suffix;
        // instanceType=none: the monitor needs no backend connection, only the index it reads.
        String settings = "/cxf/bpc-core/configuration/monitor/" + monitor + "?instanceType=none";
        try {
            Bpc.await(120, () -> admin.postJson(settings, List.of(setting("module_name", "text", "audit " + suffix),
                    setting("data_index", "text", "bpc-auditlog"))).status() == 200);
            // Renaming the monitor yields a ModuleInstanceUpdated entry whose content includes the
            // new name.
            assertEquals(200, admin.postJson(settings, List.of(setting("module_name", "text", "audit " + suffix + " renamed"))).status());
            // An entry posted as an external caller, with its own action and old and new values.
            assertEquals(200, admin.postJson("/cxf/bpc-core/auditlog/log", Map.of("level", "INFO", "originator", "[TEST]",
                    "action", "TEST_" + suffix, "description", "from a caller", "oldValues", "5", "newValues", "10")).status());

            Bpc.await(30, () -> admin.get("/cxf/bpc-monitor/monitor/" + monitor + "?query=ModuleInstanceUpdated").body()
                    .contains("audit " + suffix + " renamed"));
            Bpc.await(30, () -> admin.get("/cxf/bpc-monitor/monitor/" + monitor + "?query=TEST_" + suffix).body().contains("from a caller"));

            // The deep link answers 302 instead of a page, and its Location must name the monitor.
            Bpc.Answer deeplink = admin.get("/cxf/bpc-core/auditlog/open/monitor");
            assertEquals(302, deeplink.status());
            assertTrue(deeplink.response().headers().firstValue("Location").orElseThrow().contains(monitor));
        } finally {
            admin.delete("/cxf/bpc-core/configuration/monitor/" + monitor);
        }
    }
}
