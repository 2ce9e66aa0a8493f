/*
 * Jetty servlet that upgrades requests to BpcWebsocket instances. init creates OSGi service
 * trackers for the client session manager, module manager and event manager. The creator set in
 * configure reads each tracker's current service only when a connection arrives, so every socket
 * gets the services available at that moment. destroy stops the trackers through
 * BpcServicesTracker.stopAll(this).
 */
package de.solnotor.bpc.core.websocket;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.framework.BundleContext;

public class BpcWebsocketServlet extends WebSocketServlet {

    private static final Logger LOG = Logger.getLogger(BpcWebsocketServlet.class.getName());

    private final BundleContext bundleContext;
    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = null;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker = null;
    private BpcServicesTracker<EventManager> eventManagerTracker = null;
    
    public BpcWebsocketServlet(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void init() throws ServletException {
        // Jetty's WebSocketServlet.init calls configure, which runs before the trackers below
        // exist; this works only because the creator reads the tracker fields later, when a
        // connection arrives.
        super.init();
        LOG.info("BpcWebsocketServlet initialized");
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
    }

    @Override
    public void destroy() {
        super.destroy();
        LOG.info("BpcWebsocketServlet destroyed");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        LOG.info("BpcWebsocketServlet configure");
        // The idle timeout is in milliseconds: 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes
        // without traffic before Jetty closes the socket.
        factory.getPolicy().setIdleTimeout(30 * 60 * 1000);
        factory.setCreator(new WebSocketCreator() {
            @Override
            public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
                try {
                    return new BpcWebsocket(
                            clientSessionManagerTracker.getService(),
                            moduleManagerTracker.getService(),
                            eventManagerTracker.getService()
                    );
                } catch (Exception ex) {
                    // Any failure while fetching a service is wrapped in WebSocketException, so
                    // the upgrade fails and no socket is created.
                    throw new WebSocketException("Failed to instantiate the BPC websocket implementation: " + ex.getMessage(), ex);
                }
            }
        });
    }

}
