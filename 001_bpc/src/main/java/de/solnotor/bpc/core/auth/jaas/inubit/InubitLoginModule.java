package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.auth.jaas.SessionToken;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;
import de.solnotor.bpc.core.auth.jaas.TenantCallback;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.util.JsonUtil;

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

/**
 * JAAS login module that checks credentials against the inubit JSON REST interface and turns the
 * answer into user, role, group and right principals.
 */
public class InubitLoginModule extends AbstractKarafLoginModule {

    private static final Logger LOG = Logger.getLogger(InubitLoginModule.class.getName());

    private UriBuilder uriBuilder;
    /**
     * Starts empty so logout always has a non-null value; a successful login overwrites it with
     * the id returned by inubit.
     */
    private String sessionId = "";
    private SessionToken sessionToken;

    /**
     * Initializes the module and builds the URI of the inubit identity provider
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        // Only subject, handler and options go to the superclass; sharedState is not passed on.
        super.initialize(subject, callbackHandler, options);

        LOG.finest("initialize");

        try {

            // getting inubit configuration
            final BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);

            String url = idpConfiguration.getIdentityProviderUrl();

            // Every request carries interfaceVersion=2.0.0; the action parameter is set per call.
            uriBuilder = UriBuilder.fromPath(url)
                    .queryParam("interfaceVersion", "2.0.0");

        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException ex) {
            // initialize cannot throw a checked exception, so missing configuration services
            // surface as an unchecked one.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Is called where the user logs in
     * In this method we are contacting the inubit backend via REST and fetching
     * everyhing we need to run a BPC.
     */
    @Override
    public boolean login() throws LoginException {

        LOG.finest("login");

        // start by fetching the user credentials via the callback handler
        Callback[] callbacks = new Callback[3];
        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);
        callbacks[2] = new TenantCallback();

        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }

        // grab the return data
        user = ((NameCallback) callbacks[0]).getName();
        char[] tmpPassword = ((PasswordCallback) callbacks[1]).getPassword();
        // A null password is treated as empty so the request body can still be built.
        if (tmpPassword == null) tmpPassword = new char[0];

        String password = new String(tmpPassword);
        String tenant = ((TenantCallback) callbacks[2]).getTenant();

        // call the inubit JSON REST auth interface
        Response response = null;
        LoginResponse loginResponse = null;
        Client client = null;

        try {
            client = RestWebServiceClientFactory.newClient(false);

            // construct the request post body
            Map<String, String> postData = new HashMap<>();
            postData.put("username", user);
            postData.put("password", password);
            postData.put("tenant", tenant);

            // authenticate
            uriBuilder.replaceQueryParam("action", "login");
            // drop the session id an earlier logout left on the shared builder
            uriBuilder.replaceQueryParam("sessionId");

            // Only the URI template is logged; the credentials travel in the POST body, not in the
            // URL.
            LOG.info("Logging in to inubit at: " + uriBuilder.toTemplate());

            response = client.register(JacksonJsonProvider.class)
                    .target(uriBuilder)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .post(Entity.entity(JsonUtil.getInstance().convertPojoToJsonString(postData), MediaType.APPLICATION_JSON_TYPE));

            // Any status other than 200 fails the login, including other 2xx codes.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                final String msg = "Login status is not the expected OK:" + response.getStatus();
                LOG.info(msg);

                throw new LoginException(msg);
            }

            // parse the returned information to a Java object
            loginResponse = response.readEntity(LoginResponse.class);
        } catch (Exception e) {
            // Transport errors and the non-OK LoginException above both end here and are rethrown
            // as a new LoginException that carries only the message.
            LOG.log(Level.WARNING, "Exception caught", e);
            throw new LoginException(e.getLocalizedMessage());
        } finally {
            // Closed on every path, whether the call succeeded or failed.
            if (client != null) {
                client.close();
            }
        }

        // construct the principals
        principals = new HashSet<>();

        // store current username
        principals.add(new UserPrincipal(loginResponse.getUserName()));

        // store roles information
        for (String role : loginResponse.getData().getRoles()) {
            // Roles, organisations and rights all come from the data part of the response; an
            // empty list simply adds no principals.
            principals.add(new RolePrincipal(role));
        }

        // store organisations information
        for (String organisation : loginResponse.getData().getOrganisations()) {
            principals.add(new GroupPrincipal(organisation));
        }

        for (String right : loginResponse.getData().getRights()) {
            // Rights get their own principal type next to the role and group principals.
            principals.add(new RightPrincipal(right));
        }

        // The token below reads this field on each call, so it reflects the latest login of this
        // module instance.
        sessionId = loginResponse.getSessionId();

        // adding the session token to the subject
        sessionToken = new SessionToken() {
            @Override
            public String get() {
                return sessionId;
            }
        };
        subject.getPrivateCredentials().add(sessionToken);

        // Set only after every principal has been built; any earlier failure leaves it unchanged.
        succeeded = true;

        return true;
    }

    /**
     * Clears the login state
     */
    @Override
    public boolean abort() {
        LOG.finest("abort");
        // Takes the session token off the subject and drops the login state through the inherited
        // clear(); no call to inubit is made.
        if (sessionToken != null) {
            subject.getPrivateCredentials().remove(sessionToken);
            sessionToken = null;
        }
        clear();
        return true;
    }

    /**
     * Logs out from inubit and removes the principals from the subject
     */
    @Override
    public boolean logout() throws LoginException {

        LOG.finest("logout");

        // Logout
        uriBuilder.replaceQueryParam("action", "logout");
        // The session id travels in the query string of the logout GET request.
        uriBuilder.replaceQueryParam("sessionId", sessionId);

        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);

            // the session id is left out of the log
            LOG.info("Logout to inubit at: " + uriBuilder.clone().replaceQueryParam("sessionId").toTemplate());

            client.register(JacksonJsonProvider.class)
                    .target(uriBuilder)
                    .request(MediaType.APPLICATION_JSON_TYPE)
                    .get();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception caught", e);
            // A failed logout call throws here, so the principals stay on the subject.
            throw new LoginException(e.getLocalizedMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // We logged out, so clean up the Subject
        subject.getPrincipals().removeAll(principals);

        // cleaning memory
        principals.clear();

        return true;
    }
}
