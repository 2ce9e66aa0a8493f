package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.security.AbstractCheckBpcService;
import de.solnotor.bpc.api.security.CheckResult;

import org.osgi.framework.BundleContext;

/**
 * {@link AbstractBpcSecurityCheck} to be used for all BPC security checks
 *
 * Reacts to when the _core module is loaded. By detecting this, we automatically know that OpenSearch as well as
 * all needed BPC services have been initiated and are ready for us to use.
 */
public abstract class AbstractBpcSecurityCheck extends AbstractCheckBpcService {

    /**
     * Set by {@link #shutdownService()}; checks still running afterwards store no result.
     */
    private volatile boolean shutdown;

    public AbstractBpcSecurityCheck(BundleContext bundleContext) {
        super(bundleContext);

        // Registered in the constructor, so no subclass gets a coreReady call until the load event
        // for _core arrives.
        eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
    }

    /**
     * Hook method for implementing application-specific logic when OpenSearch is in a fully running state.
     */
    protected abstract void coreReady();

    @Override
    public void shutdownService() {
        shutdown = true;
        super.shutdownService();
    }

    protected boolean isShutdown() {
        return shutdown;
    }

    /**
     * Whether a stored result of this check is left out of the report, e.g. because the checked
     * instance no longer exists. By default no result is left out.
     */
    public boolean ignoreCheckResult(CheckResult checkResult) {
        return false;
    }


    /**
     * Handles the loading of the _core module. Once it is loaded, we know OpenSearch is ready
     */
    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {

        /**
         * Calls {@link #coreReady()} once the _core module has been loaded.
         *
         * @param module The module that has been loaded.
         */
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            // Runs for every load event delivered for _core. Nothing here limits it to one call,
            // so implementations have to tolerate repeats.
            coreReady();
        }
    }

}
