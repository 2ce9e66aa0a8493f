/*
 * Gives CXF resources the OSGi BundleContext of the bundle that loaded this class; the message is
 * ignored, so every request gets that same bundle's context.
 */
package de.solnotor.bpc.jaxrs;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.message.Message;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class BundleContextProvider implements ContextProvider<BundleContext> {

    @Override
    public BundleContext createContext(Message message) {
        return FrameworkUtil.getBundle(getClass()).getBundleContext();
    }
}
