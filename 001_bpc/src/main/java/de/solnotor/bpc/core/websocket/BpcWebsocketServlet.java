/*
 * Jetty websocket servlet that gives every upgraded connection a new BpcWebsocket, built from the
 * ClientSessionManager, EventManager and IpPinningService currently offered by OSGi service
 * trackers. The trackers are created in init and stopped in destroy. The factory policy closes
 * connections that stay idle for 30 minutes.
 */
package de.solnotor.bpc.core.websocket;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.core.auth.IpPinningService;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.framework.BundleContext;

public class BpcWebsocketServlet extends WebSocketServlet {

    private static final Logger LOGGER = LogManager.getLogger(BpcWebsocketServlet.class);

    private final BundleContext bundleContext;

    private BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = null;
    private BpcServicesTracker<EventManager> eventManagerTracker = null;
    private BpcServicesTracker<IpPinningService> ipPinningServiceTracker = null;

    public BpcWebsocketServlet(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The creator reads the tracker fields only when a connection is upgraded, so they just need
     * to be assigned before the first upgrade and not before super.init().
     */
    @Override
    public void init() throws ServletException {
        super.init();
        LOGGER.info("BpcWebsocketServlet initialized");

        this.clientSessionManagerTracker = new BpcServicesTracker<>(this.bundleContext, ClientSessionManager.class);
        this.eventManagerTracker = new BpcServicesTracker<>(this.bundleContext, EventManager.class);
        this.ipPinningServiceTracker = new BpcServicesTracker<>(this.bundleContext, IpPinningService.class);
    }

    @Override
    public void destroy() {
        super.destroy();
        LOGGER.info("BpcWebsocketServlet destroyed");

        // Close the trackers
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void configure(final WebSocketServletFactory factory) {
        LOGGER.info("BpcWebsocketServlet configure");

        // 30 minutes is 1,800,000 ms of inactivity before Jetty closes the connection.
        factory.getPolicy().setIdleTimeout(TimeUnit.MINUTES.toMillis(30));
        factory.setCreator(new WebSocketCreator() {
            @Override
            public Object createWebSocket(final ServletUpgradeRequest req, final ServletUpgradeResponse resp) {
                try {
                    // Each upgrade gets its own BpcWebsocket holding the services looked up at
                    // that moment. Any failure to obtain them is rethrown as a WebSocketException,
                    // so that connection is not set up.
                    return new BpcWebsocket(BpcWebsocketServlet.this.clientSessionManagerTracker.getService(),
                            BpcWebsocketServlet.this.eventManagerTracker.getService(),
                            BpcWebsocketServlet.this.ipPinningServiceTracker.getService());
                } catch (Exception ex) {
                    throw new WebSocketException("Failed to instantiate the BPC websocket implementation: " + ex.getMessage(), ex);
                }
            }
        });
    }
}
