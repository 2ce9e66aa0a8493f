/*
 * Registers a demo security check as an OSGi service that, once activated, scores itself every
 * minute on a background thread. Activation starts a single-thread scheduler that runs runCheck
 * right away and then repeatedly. Each run builds a CheckResult with random points and hands it to
 * the injected storage service. Deactivation stops the scheduler, so stop depends on start having
 * created it.
 */
package de.solnotor.bpc.module.demo.security.check;

import de.solnotor.bpc.api.security.AbstractCheck;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.api.security.CheckResultStorageService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

/**
 * The checkIdentifier property lets the service be selected by identifier, and immediate activates
 * it as soon as its reference is satisfied.
 */
@Component(service = Check.class,
           immediate = true,
           property = "checkIdentifier=" + DemoCheck.IDENTIFIER)
public class DemoCheck extends AbstractCheck {

    private static final Logger LOGGER = LogManager.getLogger(DemoCheck.class);

    public static final String IDENTIFIER = "DemoCheck";
    public static final String CHECK_DESCRIPTION = "This is a demo implementation.";

    /**
     * Being mandatory, the component is not activated until a storage service is bound, so
     * runCheck can use it directly.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    CheckResultStorageService checkResultStorageService;

    private ScheduledExecutorService executorService;

    @Activate
    public void start(Map<String, Object> properties) {
        LOGGER.info("DemoCheck activated");

        executorService = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs the first check at once, and each later run starts 60 seconds
        // after the previous one ends, so runs never overlap.
        executorService.scheduleWithFixedDelay(this::runCheck, 0, 60, TimeUnit.SECONDS);
    }

    @Deactivate
    public void stop() {
        LOGGER.info("DemoCheck deactivated");

        // shutdownNow cancels the pending schedule and interrupts a run in progress.
        executorService.shutdownNow();
    }

    @Override
    public String getDescription() {
        return CHECK_DESCRIPTION;
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    private void runCheck() {
        CheckResult checkResult = new CheckResultBuilder()
            .withCheckId(getIdentifier())
            .withCheckResultId(getIdentifier())
            .withPoints(ThreadLocalRandom.current().nextInt(0, 2))
            .withTags(List.of("demo", "test-only", "ignore-this-check"))
            .withDetailMessage(CHECK_DESCRIPTION)
            .build();

        checkResultStorageService.storeCheckResult(checkResult);
    }
}
