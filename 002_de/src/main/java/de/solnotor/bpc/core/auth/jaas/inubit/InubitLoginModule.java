/*
 * Runs a Karaf JAAS login against an identity provider reached over HTTP with JSON. initialize
 * reads the provider URL from the current identity-provider module configuration into a UriBuilder
 * that the instance keeps. login collects username, password and tenant through callbacks, POSTs
 * them with action=login, and turns the reply's user name, roles, organisations and rights into
 * principals. It also stores the reply's session id as a SessionToken private credential. logout
 * sends a GET with action=logout and that stored session id, then removes the principals. Both
 * calls rewrite the same UriBuilder, so each one resets the query parameters it depends on.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.auth.RightPrincipal;
import de.solnotor.bpc.auth.SessionToken;
import de.solnotor.bpc.auth.TenantCallback;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.JsonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class InubitLoginModule extends AbstractKarafLoginModule {

    private static final Logger LOG = Logger.getLogger(InubitLoginModule.class.getName());

    /**
     * Built once in initialize and then changed in place by login and logout, which is why each
     * request replaces the action and sessionId parameters instead of adding them.
     */
    private UriBuilder uriBuilder;
    /**
     * Starts empty and is overwritten by a successful login; logout sends whatever it holds as the
     * sessionId parameter.
     */
    private String sessionId = "";
    /**
     * Kept so that abort can remove exactly this object from the subject's private credentials.
     */
    private SessionToken sessionToken;

    @Override
    public void initialize(final Subject subject, final CallbackHandler callbackHandler,
                           final Map<String, ?> sharedState, final Map<String, ?> options) {
        // Only the subject, handler and options go to the inherited initialize; sharedState is not
        // passed on.
        super.initialize(subject, callbackHandler, options);
        LOG.finest("initialize");

        try {
            // The bundle context of this class's bundle is the entry point for finding the
            // identity-provider configuration.
            BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
            ModuleConfiguration ipdConfiguration =
                    BackendConnections.getCurrentIdentityProviderConfiguration(bundleContext);

            String url = (String) ipdConfiguration.getSetting("identityProvider.url").getValue();
            // The interfaceVersion parameter is fixed here and never touched again, so it appears
            // on every login and logout request.
            uriBuilder = UriBuilder.fromPath(url).queryParam("interfaceVersion", "2.0.0");

        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException e) {
            // initialize cannot throw checked exceptions, so lookup failures are wrapped in an
            // unchecked one.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean login() throws LoginException {

        LOG.finest("login");
        // The casts below depend on this fixed order: name at index 0, password at 1, tenant at 2.
        Callback[] callbacks = new Callback[3];
        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);
        callbacks[2] = new TenantCallback();

        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            // Any failure of the handler, including an unsupported callback, becomes a
            // LoginException that carries only the original message.
            throw new LoginException(e.getMessage());
        }

        user = ((NameCallback) callbacks[0]).getName();
        char[] tmpPassword = ((PasswordCallback) callbacks[1]).getPassword();
        if (tmpPassword == null) {
            // treat a NULL password as an empty password
            tmpPassword = new char[0];
        }
        String password = new String(tmpPassword);
        String tenant = ((TenantCallback) callbacks[2]).getTenant();

        Response response = null;
        LoginResponse loginResponse = null;
        Client client = getClient();
        try {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("username", user);
            postData.put("password", password);
            postData.put("tenant", tenant);

            // Sets action=login and removes any sessionId left by an earlier logout; for example
            // ?action=logout&sessionId=abc becomes ?action=login.
            uriBuilder.replaceQueryParam("action", "login");
            uriBuilder.replaceQueryParam("sessionId");
            // The credentials travel in the POST body, so this logged URL template does not
            // include them.
            LOG.info("Logging in to inubit at: " + uriBuilder.toTemplate());
            response = client
                    .register(JacksonJsonProvider.class)
                    .target(uriBuilder)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .post(Entity.entity(JsonUtil.getInstance().convertPojoToJsonString(postData),
                            MediaType.APPLICATION_JSON_TYPE));


            // Any non-200 status, such as 401, fails the login; the catch below logs this
            // exception and rethrows it as a new LoginException with the same message.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                String msg = "Login status is not the expected OK:" + response.getStatus();
                LOG.info(msg);
                throw new LoginException(msg);
            }
            // Parsing the reply relies on the JacksonJsonProvider registered on the client above.
            loginResponse = response.readEntity(LoginResponse.class);

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception caught", e);
            throw new LoginException(e.getLocalizedMessage());
        } finally {
            // The client is closed on both the success path and the failure path, because a new
            // one is created for each request.
            if (client != null) {
                client.close();
            }
        }

        // Replaces any earlier principal set, so only the latest login's principals are held and
        // later removed by logout.
        principals = new HashSet<>();
        principals.add(new UserPrincipal(loginResponse.getUserName()));
        for (String role : loginResponse.getData().getRoles()) {
            principals.add(new RolePrincipal(role));
        }
        for (String organisation : loginResponse.getData().getOrganisations()) {
            principals.add(new GroupPrincipal(organisation));
        }
        for (String right : loginResponse.getData().getRights()) {
            principals.add(new RightPrincipal(right));
        }

        // Stored in a field so that logout can send it. The anonymous token reads this field on
        // each get() call, so it always returns the current value.
        sessionId = loginResponse.getSessionId();
        sessionToken = new SessionToken() {
            @Override
            public String get() {
                return sessionId;
            }
        };
        subject.getPrivateCredentials().add(sessionToken);
        succeeded = true;

        return true;
    }

    @Override
    public boolean abort() {
        LOG.finest("abort");
        if (sessionToken != null) {
            subject.getPrivateCredentials().remove(sessionToken);
            sessionToken = null;
        }
        clear();
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        LOG.finest("logout");
        uriBuilder.replaceQueryParam("action", "logout");
        uriBuilder.replaceQueryParam("sessionId", sessionId);

        Client client = getClient();
        try {
            LOG.info("Logout to inubit at: " + uriBuilder.toTemplate());
            // The reply to the GET is not inspected; only an exception makes logout fail.
            client
                    .register(JacksonJsonProvider.class)
                    .target(uriBuilder)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .get();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception caught", e);
            throw new LoginException(e.getLocalizedMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // Takes exactly the principals collected by login off the subject and then empties the
        // local set.
        subject.getPrincipals().removeAll(principals);
        principals.clear();

        return true;
    }

    /**
     * Every call creates a new client; the caller has to close it.
     */
    private Client getClient() {
        return ClientBuilder.newClient();
    }
}
