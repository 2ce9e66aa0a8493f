package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.core.auth.UserIdentification;
import de.solnotor.bpc.core.websocket.BpcWebsocket;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * This class describes a web socket session which is currently active.
 */
public class ActiveWebsocketSession {
    /**
     * The logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(ActiveWebsocketSession.class);

    /**
     * The address of the remote.
     */
    private final InetSocketAddress remoteAddress;

    /**
     * A flag which indicates whether the web socket session is open.
     */
    private final boolean open;

    /**
     * The user identification object.
     */
    private final UserIdentification userIdentification;

    /**
     * Creates a new instance of this class.
     *
     * @param websocketSession The web socket session to get the fields from which are used by this class.
     */
    public ActiveWebsocketSession(final Session websocketSession) {
        // Address and open state are read once here. Closing the socket later does not change
        // these values.
        this.remoteAddress = websocketSession.getRemoteAddress();
        this.open = websocketSession.isOpen();
        // The result is null whenever the lookup below fails.
        this.userIdentification = getUserIdentification(websocketSession);
    }

    /**
     * Gets the address of the remote.
     *
     * @return The address of the remote.
     */
    @JsonProperty("remoteAddress")
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Gets whether the web socket session is open.
     *
     * @return Whether the web socket session is open.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return open;
    }

    /**
     * Gets the user identification object.
     *
     * @return The user identification object.
     */
    @JsonProperty("remote")
    public UserIdentification getUserIdentification() {
        return userIdentification;
    }

    /**
     * Gets the user identification of the given web socket session.
     *
     * @param websocketSession The web socket session.
     *
     * @return The user identification of the given web socket session.
     */
    private static UserIdentification getUserIdentification(final Session websocketSession) {
        // This line runs outside the try. If the class is not loaded by an OSGi bundle, getBundle
        // gives null, and the exception leaves the constructor instead of yielding null.
        BundleContext bundleContext = FrameworkUtil.getBundle(ActiveWebsocketSession.class).getBundleContext();

        // A new tracker is opened for every websocket session. Try-with-resources closes it on
        // every path, including the return.
        try (BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class)) {
            HttpServletRequest httpServletRequest = BpcWebsocket.getHttpServletRequest(websocketSession);
            // The header name comes from the core bundle configuration and is passed through
            // unchanged to UserIdentification.
            String forwardedForHttpHeaderName = coreBundleConfigurationTracker.getService().getIpPinningCheckHttpHeaderName();
            return new UserIdentification(httpServletRequest, forwardedForHttpHeaderName);
        } catch (Exception ex) {
            LOGGER.warn("Failed to get the user identification of a websocket session.", ex);
            return null;
        }
    }
}
