/*
 * Supplies the current request's UserSession to CXF resources by asking the ClientSessionManager
 * service, reached through a tracker that is opened and closed on each call. A missing service or
 * an API key failure is logged as a warning and yields null, so resources must handle a null
 * session; any other exception propagates.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.auth.APIKeyException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.BpcServicesTracker;

import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class UserSessionProvider implements ContextProvider<UserSession> {
    private static final Logger LOG = Logger.getLogger(UserSessionProvider.class.getName());

    @Override
    public UserSession createContext(Message message) {
        LOG.info("createContext message=" + message);

        BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {
            HttpHeaders httpHeaders = new HttpHeadersImpl(message);
            // The manager's result is returned as is, null included.
            return clientSessionManagerTracker.getService().getUserSession(httpHeaders);
        } catch (ServiceNotFoundException | APIKeyException ex) {
            LOG.warning("Failed to get the user session: " + ex.getMessage());
            return null;
        }
    }
}
