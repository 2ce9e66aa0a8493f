package de.solnotor.bpc.it;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * 003_watchdog: a stopped core bundle is started again (first check 90 s after the watchdog
 * started, then every 30 s). Stops the whole core for a while: runs after the other test classes
 * (junit-platform.properties orders the classes by @Order).
 */
@Order(Integer.MAX_VALUE)
class WatchdogTest {

    @Test
    void startsTheStoppedCoreBundleAgain() throws Exception {
        Bpc.shell("bundle:stop de.solnotor.bpc.bpc-be-core");
        Bpc.await(20, () -> Bpc.shell("bundle:list -s -t 0 de.solnotor.bpc.bpc-be-core").contains("Resolved"));
        Bpc.await(180, () -> Bpc.shell("bundle:list -s -t 0 de.solnotor.bpc.bpc-be-core").contains("Active"));
        Bpc.await(180, () -> new Bpc().get("/cxf/bpc-core/status/health").status() == 200);
    }
}
