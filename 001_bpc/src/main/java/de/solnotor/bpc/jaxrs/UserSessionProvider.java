/*
 * Supplies a UserSession to resource methods on each request. Each call opens a
 * ClientSessionManager tracker on this bundle's context, reads the servlet request stored in the
 * CXF message under 'HTTP.REQUEST', and asks the manager for the session.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Provides this type of parameters to the callee of an rs method
 */
public class UserSessionProvider implements ContextProvider<UserSession> {

    private static final Logger LOGGER = LogManager.getLogger(UserSessionProvider.class);

    @Override
    public UserSession createContext(Message message) {
        LOGGER.debug("createContext message={}", message);

        final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
        
        // try-with-resources closes the tracker after each lookup, so no tracker outlives the
        // call.
        try (BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class)) {
            HttpServletRequest servletRequest = (HttpServletRequest) message.get("HTTP.REQUEST");
            return clientSessionManagerTracker.getService().getUserSession(servletRequest);
        } catch (ServiceNotFoundException | APIKeyException ex) {
            LOGGER.warn("Failed to get the user session: {}", ex.getMessage());
            // When the service is missing or the API key fails, the resource method receives null
            // instead of an error response, so callers must handle a null session.
            return null;
        }
    }
    
}
