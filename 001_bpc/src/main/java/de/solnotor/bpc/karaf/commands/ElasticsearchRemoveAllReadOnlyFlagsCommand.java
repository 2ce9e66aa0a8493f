/*
 * Clears the read-only flags on all indices through the Elasticsearch service and reports the
 * outcome on the console.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Destroy;
import org.apache.karaf.shell.api.action.lifecycle.Init;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.BundleContext;

@Command(
        scope = "es",
        name = "remove-all-read-only-flags",
        description = "Removes the read-only flags from all indices."
)
@Service
public class ElasticsearchRemoveAllReadOnlyFlagsCommand implements Action {

    @Reference
    private BundleContext bundleContext;

    private BpcServicesTracker<ElasticsearchService> elasticsearchServiceTracker;

    @Init
    public void init() {
        // The tracker is created here, before execute can run, and stopped again in destroy.
        elasticsearchServiceTracker = new BpcServicesTracker<>(bundleContext, ElasticsearchService.class);
    }

    @Destroy
    public void destroy() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public Object execute() throws Exception {
        try {
            // The success line is printed only if this call returns normally. An
            // ElasticsearchRelatedException becomes a failure message, while any other exception
            // goes to the shell.
            elasticsearchServiceTracker.getService().removeAllReadOnlyFlags();
            System.out.println("Read-only flags removed from all indices.");
        } catch (ElasticsearchRelatedException ex) {
            System.out.println("Failed to remove the read-only flags from all indices.");
        }

        return null;
    }
}
