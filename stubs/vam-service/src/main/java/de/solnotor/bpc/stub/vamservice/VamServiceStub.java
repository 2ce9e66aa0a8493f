package de.solnotor.bpc.stub.vamservice;

import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.VamService;

/**
 * Stand-in for the VAM service that module collaboration's /collab/status calls (the service can't be had here).
 * Registers a VamService whose asset is the one asked for, built from the call's context, locale, timezone and the
 * session's login name.
 */
public class VamServiceStub implements BundleActivator, VamService {

    private ServiceRegistration<VamService> registration;

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(VamService.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }

    @Override
    public Map<String, Object> getAsset(UserSession userSession, String context, String locale, String timezone) {
        return Map.of("context", context, "locale", locale, "timezone", timezone, "user", userSession.getLoginName());
    }

    @Override
    public Map<String, Integer> getTemplates(UserSession userSession) {
        return Map.of();
    }
}
