/*
 * Starts DemoCheck against an in-memory result store and checks the stored result's identifier and
 * its score bound. The result can arrive later, so the test polls before stopping the check.
 */
package de.solnotor.bpc.module.demo.security.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultStorageService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DemoCheckTest {

    @Test
    void storesAResultUnderItsIdentifierWhenActivated() throws Exception {
        // A thread-safe list, because the result may be added from another thread while the test
        // polls.
        List<CheckResult> stored = new CopyOnWriteArrayList<>();
        DemoCheck check = new DemoCheck();
        // The store is set on the field directly, without OSGi injection, before start.
        check.checkResultStorageService = new CheckResultStorageService() {
            @Override
            public void storeCheckResult(CheckResult result) {
                stored.add(result);
            }

            @Override
            public List<CheckResult> getLatestCheckResults() {
                return stored;
            }
        };

        check.start(Map.of());
        // Polls at most 50 × 100 ms = 5 s, stopping at the first stored result. If none arrives,
        // stored.get(0) fails.
        for (int i = 0; i < 50 && stored.isEmpty(); i++) {
            Thread.sleep(100);
        }
        check.stop();

        // the security-check report finds the check through this id (service property checkIdentifier)
        assertEquals(DemoCheck.IDENTIFIER, stored.get(0).getCheckId());
        assertTrue(stored.get(0).getScore() <= check.getMaximumScore());
    }
}
