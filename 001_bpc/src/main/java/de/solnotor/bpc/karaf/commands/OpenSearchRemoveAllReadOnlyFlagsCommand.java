/*
 * Shell command that asks the OpenSearch service to remove the read-only flags from every index
 * and reports success or failure as one line on standard output. The service tracker is created in
 * init from the injected bundle context, and destroy passes this instance to
 * BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(scope = "os", name = "remove-all-read-only-flags", description = "Removes the read-only flags from all OpenSearch indices.")
@Service
public class OpenSearchRemoveAllReadOnlyFlagsCommand implements Action {
    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    @Init
    public void init() {
        openSearchServiceTracker = new BpcServicesTracker(bundleContext, OpenSearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        // Only OpenSearchRelatedException becomes the failure message. Any other exception, such
        // as one raised while obtaining the service, propagates out of execute to the shell.
        try {
            openSearchServiceTracker.getService().removeAllReadOnlyFlags();
            System.out.println("Read-only flags removed from all indices.");
            
        } catch (OpenSearchRelatedException ex) {
            System.out.println("Failed to remove the read-only flags from all indices.");
        }

        return null;
    }
}
