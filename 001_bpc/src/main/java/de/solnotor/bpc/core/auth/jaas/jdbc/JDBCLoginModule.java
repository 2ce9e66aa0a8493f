/*
 * Authenticates a user name and password against the datasource named in the current identity
 * provider configuration and collects user, role and group principals. initialize merges the
 * options through JDBCJaasOptions before handing them to Karaf's base class. login obtains the
 * credentials from the callback handler and runs the password query. It checks the first stored
 * value, then adds the user's roles, its groups and each group's roles. The query text is looked
 * up in JDBCQueriesConfiguration by the key constants declared here. logout removes from the
 * subject the principals this instance collected.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JAAS LoginModule which authenticates users against the datasource configured in the
 * JDBC identity provider settings. For an authenticated user its roles and groups
 * (and the roles of those groups) are retrieved using the configured queries.
 */
public class JDBCLoginModule extends AbstractKarafLoginModule {

    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(JDBCLoginModule.class);

    /**
     * These constants are property keys in the queries configuration; login reads only
     * PASSWORD_QUERY, ROLES_OF_USER_OR_GROUP_QUERY and GROUPS_OF_USER_QUERY.
     */
    public static final String INSERT_USER_STATEMENT = "insert.user";
    public static final String INSERT_ROLE_STATEMENT = "insert.role";
    public static final String INSERT_GROUP_STATEMENT = "insert.group";
    public static final String UPDATE_USER_STATEMENT = "update.user";
    public static final String UPDATE_PASSWORD_STATEMENT = "update.pwd";
    public static final String PASSWORD_QUERY = "query.pwd";
    public static final String USERS_QUERY = "query.users";
    public static final String USER_QUERY = "query.user";
    public static final String ROLES_OF_USER_OR_GROUP_QUERY = "query.roles_of_user_or_group";
    public static final String ROLES_QUERY = "query.roles";
    public static final String GROUPS_OF_USER_QUERY = "query.groups_of_user";
    public static final String GROUPS_QUERY = "query.groups";
    public static final String DELETE_USER_STATEMENT = "delete.user";
    public static final String DELETE_ROLE_STATEMENT = "delete.role";
    public static final String DELETE_ROLES_STATEMENT = "delete.roles";
    public static final String DELETE_GROUP_STATEMENT = "delete.group";
    public static final String DELETE_GROUPS_STATEMENT = "delete.groups";

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {

        // sharedState is ignored; the base class receives the merged options, not the raw ones.
        super.initialize(subject, callbackHandler, JDBCJaasOptions.updatedOptions(options));

    }

    public boolean login() throws LoginException {

        LOGGER.info("login");

        // The name callback sits at index 0 and the password callback at index 1; the casts after
        // handle rely on this order.
        Callback[] callbacks = new Callback[2];

        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);

        try {
            callbackHandler.handle(callbacks);
        } catch (IOException ioe) {
            // Callback failures are rethrown as LoginException, the only checked exception login
            // declares.
            throw new LoginException(ioe.getMessage());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException(uce.getMessage() + " not available to obtain information from user");
        }

        user = ((NameCallback) callbacks[0]).getName();
        char[] tmpPassword = ((PasswordCallback) callbacks[1]).getPassword();
        // A null password is replaced by an empty one, so the check runs against "" instead of
        // failing on null.
        if (tmpPassword == null) {
            tmpPassword = new char[0];
        }
        String password = new String(tmpPassword);

        // principals is replaced on every login attempt, so it never holds entries from an earlier
        // call.
        principals = new HashSet<>();

        try(BpcServicesTracker<DatabaseManager> databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class)) {

            // Unlike the backing engine factory, this uses the current identity provider
            // configuration without checking that its type is "jdbc".
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
            String datasourceName = idpConfiguration.getJdbcDatasource();

            // A missing datasource name stops the login before any database access.
            if (StringUtil.isNullOrEmpty(datasourceName)) throw new LoginException("No datasource specified in the JDBC identity provider settings");

            JDBCQueriesConfiguration queries = new JDBCQueriesConfiguration(bundleContext);

            // retrieve the datasource by name
            DataSource datasource = databaseManagerTracker.getService().getDataSource(datasourceName);

            // A single connection serves every query below and is closed when the block ends.
            try(Connection connection = datasource.getConnection()) {

                // Querying for Password check
                String passwordQuery = queries.getSystemPropertyValueAsString(PASSWORD_QUERY, null);
                if (passwordQuery == null || "".equals(passwordQuery.trim())) {
                    throw new LoginException("No 'query.pwd' query specified in the JDBC identity provider settings");
                }

                // The user name is the query's only parameter, and only the first returned row is
                // compared.
                List<String> passwords = JDBCUtils.rawSelect(connection, passwordQuery, user);

                if (passwords.isEmpty()) {
                    // detailedLoginExcepion comes from the base class. When it is false, an
                    // unknown user and a wrong password both give "login failed", so the two cases
                    // cannot be told apart.
                    if (!detailedLoginExcepion) {
                        throw new LoginException("login failed");
                    } else {
                        throw new LoginException("User " + user + " does not exist");
                    }
                }

                // The base class's checkPassword compares the typed password with the stored
                // value.
                if (!checkPassword(password, passwords.get(0))) {
                    if (!detailedLoginExcepion) {
                        throw new LoginException("login failed");
                    } else {
                        throw new LoginException("Password for " + user + " does not match");
                    }
                }

                principals.add(new UserPrincipal(user));

                String rolesOfUserOrGroupQuery = queries.getSystemPropertyValueAsString(ROLES_OF_USER_OR_GROUP_QUERY, null);
                // The roles query is optional; a null or blank query skips roles but does not fail
                // the login.
                if (rolesOfUserOrGroupQuery != null && !"".equals(rolesOfUserOrGroupQuery.trim())) {

                    List<String> roles = JDBCUtils.rawSelect(connection, rolesOfUserOrGroupQuery, user);
                    for (String role : roles) {
                        principals.add(new RolePrincipal(role));
                    }
                }
                else {
                    LOGGER.info("No 'query.roles_of_user_or_group' specified so no roles have been retrieved for the authenticated user");
                }

                String groupsOfUserQuery = queries.getSystemPropertyValueAsString(GROUPS_OF_USER_QUERY, null);

                // The groups query is optional as well. For each group found, the same roles query
                // is reused if it is configured.
                if (groupsOfUserQuery != null && !"".equals(groupsOfUserQuery.trim())) {

                    List<String> groups = JDBCUtils.rawSelect(connection, groupsOfUserQuery, user);
                    for (String group : groups) {

                        principals.add(new GroupPrincipal(group));

                        // roles of a group are looked up with the group name prefixed by "_g_:"
                        if (rolesOfUserOrGroupQuery != null && !"".equals(rolesOfUserOrGroupQuery.trim())) {
                            // For example, group "admins" is queried as "_g_:admins", and the
                            // roles returned join the user's own role principals.
                            for (String role : JDBCUtils.rawSelect(connection, rolesOfUserOrGroupQuery, "_g_:" + group)) {
                                principals.add(new RolePrincipal(role));
                            }
                        }
                    }
                }
                else {
                    LOGGER.info("No 'query.groups_of_user' specified so no groups have been retrieved for the authenticated user");
                }

            }
        }
        catch (LoginException ex) {

            // LoginException is rethrown unchanged so that the specific messages above are not
            // rewrapped by the generic handler below.
            throw ex;
        }
        catch (ServiceNotFoundException | ModuleNotFoundException ex) {

            throw new LoginException("Failed to get the JDBC identity provider settings: " + ex.getMessage());
        }
        catch (Exception ex) {
            // Any other failure, for example an SQL error, is reported only through its message;
            // the cause is not attached.
            throw new LoginException("Error has occurred while retrieving credentials from database:" + ex.getMessage());
        }

        // succeeded is set only after every query has completed without an exception.
        succeeded = true;
        return true;
    }

    public boolean abort() {
        return true;
    }

    public boolean logout() {
        // Only the principals gathered by this instance are removed from the subject, and then the
        // local set is emptied.
        subject.getPrincipals().removeAll(principals);
        principals.clear();
        if (debug) {
            LOGGER.debug("logout");
        }
        return true;
    }
}
