/*
 * Serves Karaf JAAS user, group and role administration and the application's identity-management
 * calls from one set of SQL tables. Each public operation opens its own connection, runs a
 * statement named in JDBCQueriesConfiguration through JDBCUtils, and commits only when the
 * connection is not in auto-commit mode. Groups double as organisations. A group's roles are
 * stored as role rows whose user name is the group name prefixed with "_g_:", and listRoles
 * follows these rows recursively when it resolves a user's roles. Passwords pass through encrypt
 * both before they are stored and before they are compared. Rights and group creation throw
 * UnsupportedOperationException.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.User;
import de.solnotor.bpc.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.StringUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;

/**
 * Karaf JDBC based backing engine - needed for jaas based authentication
 * 
 * Also provides the identity management related methods.
 * 
 */
public class JDBCBackingEngine implements BackingEngine, IdentityManager {

    private static final Logger LOG = Logger.getLogger(JDBCBackingEngine.class.getName());

    /**
     * Supplies a fresh connection for every operation; each method closes its connection through
     * try-with-resources before it returns.
     */
    private final DataSource dataSource;
    /**
     * May be null; encrypt then leaves passwords unchanged.
     */
    private final EncryptionSupport encryptionSupport;
    /**
     * Maps statement keys such as "query.user" or "insert.user" to SQL text; getQuery throws
     * IllegalArgumentException when a key has no non-blank value, and no method here catches that
     * exception.
     */
    private final JDBCQueriesConfiguration queries;

    public JDBCBackingEngine(
            DataSource dataSource,
            EncryptionSupport encryptionSupport,
            JDBCQueriesConfiguration queries) {

        this.dataSource = dataSource;
        this.encryptionSupport = encryptionSupport;
        this.queries = queries;
    }

    @Override
    public void destroy() {
        LOG.log(Level.FINEST, "destroy");
    }

    /**
     * Maps one row of "query.user" or "query.users" to a User using the column keys USERNAME,
     * FIRSTNAME, LASTNAME and EMAIL. USERNAME is passed twice, and the full name joins first and
     * last name with one space, so "Jo" and "Doe" give "Jo Doe".
     */
    private User _createUserFromRecord(Map<String, String> record) {

        return UserFactory.getUser(record.get("USERNAME"), record.get("USERNAME"), record.get("FIRSTNAME") + " " + record.get("LASTNAME"), record.get("FIRSTNAME"), record.get("LASTNAME"), record.get("EMAIL"));
    }

    @Override
    public User getUser(String userName) throws IdentityManagerException {
        LOG.info("getUser userName=" + userName);

        try (Connection connection = dataSource.getConnection()) {

            List<User> users = new ArrayList<User>();
            for (Map<String, String> record : JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.user"), userName)) {
                users.add(_createUserFromRecord(record));
            }
            // If no row matches, the result is null; if the query returns several rows, only the
            // first is used.
            return users.isEmpty() ? null : users.get(0);
        } catch (SQLException e) {
            // The identity-management methods report SQL failures as IdentityManagerException with
            // a message key, while the Karaf BackingEngine methods wrap them in RuntimeException.
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", e);
        }
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        LOG.info("getUsers");

        try (Connection connection = dataSource.getConnection()) {

            List<User> users = new ArrayList<User>();
            // Uses the same "query.users" statement as listUsers, so its result must carry the
            // USERNAME, FIRSTNAME, LASTNAME and EMAIL columns that _createUserFromRecord reads.
            for (Map<String, String> record : JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.users"))) {
                users.add(_createUserFromRecord(record));
            }
            return users;
        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", e);
        }
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        LOG.info("getOrganisations");

        return BackingEngineDataConverter.getOrganisations(this);
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        LOG.info("getRoles");

        // Converts every role name returned by the parameterless "query.roles" statement, not the
        // roles of one particular user.
        return BackingEngineDataConverter.asRoles(listRoles());
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        LOG.info("getRights");

        throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        LOG.info("getUserOrganisations userId=" + userId);

        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        LOG.info("getUserRoles userId=" + userId);

        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        LOG.info("getUserRights userId=" + userId);

        throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
    }

    @Override
    public void addUser(String username, String password) {
        LOG.info("addUser username=" + username + ", password=...");

        try {
            // The two-argument Karaf form stores empty strings for first name, last name and
            // email.
            addUser(username, password, "", "", "");
        } catch (SQLException ex) {
            throw new RuntimeException("Error adding user", ex);
        }
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        LOG.info("addUser user=" + user + ", userPassword=...");

        try {
            // The user's id is stored as the user name, which is the key used later by lookups,
            // password checks and deletion.
            addUser(user.getId(), userPassword, user.getFirstName(), user.getLastName(), user.getEmail());
        } catch (SQLException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
        }
    }

    /**
     * Shared insert path. The password is encrypted before the connection is opened, and values
     * are bound in the order user name, encrypted password, first name, last name, email, which
     * "insert.user" must expect.
     */
    private void addUser(String username, String password, String firstName, String lastName, String email) throws SQLException {
        LOG.info("addUser username=" + username + ", password=..., firstName=" + firstName + ", lastName=" + lastName + ", email=" + email);

        String encPassword = encrypt(password);

        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.user"), username, encPassword, firstName, lastName, email);
            // With auto-commit on, the insert is already committed; otherwise it has to be
            // committed explicitly before the connection is closed.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        }
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        LOG.info("addOrganisation userId=" + userId + ", orgName=" + orgName);

        // Organisations are stored as Karaf groups, so adding a user to an organisation writes a
        // group membership row.
        addGroup(userId, orgName);
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        LOG.info("addRight userId=" + userId + ", rightName=" + rightName);

        throw new UnsupportedOperationException("Adding right to users is not supported by this identity provider.");
    }

    public void updatePassword(String username, String password) {
        LOG.info("updatePassword username=" + username + ", password=...");

        String encPassword = encrypt(password);

        try (Connection connection = dataSource.getConnection()) {
            // Binds the encrypted password first and the user name second, matching the
            // placeholder order of "update.pwd".
            JDBCUtils.rawUpdate(connection, queries.getQuery("update.pwd"), encPassword, username);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error updating password", e);
        }
    }

    /**
     * Returns false for an unknown user. Otherwise it encrypts the given password the same way as
     * at storage time and compares the result with the stored value, so a match requires
     * encryptPassword to give the same output for the same input.
     */
    public boolean checkPassword(String username, String password) {
        LOG.info("checkPassword username=" + username + ", password=...");

        try (Connection connection = dataSource.getConnection()) {

            List<String> passwords = JDBCUtils.rawSelect(connection, queries.getQuery("query.pwd"), username);
            if (passwords.isEmpty()) {
                return false;
            }

            String encDatabasePassowrd = passwords.get(0);
            String encGivenPassword = encrypt(password);
            
            // The comparison ignores letter case.
            return encDatabasePassowrd.equalsIgnoreCase(encGivenPassword);

        } catch (SQLException e) {
            throw new RuntimeException("Error getting user password", e);
        }
    }

    /**
     * Returns the plain password if there is no EncryptionSupport or it supplies no encryption.
     * Otherwise the encrypted value is wrapped in the configured prefix and suffix, each applied
     * only if non-null: prefix "P", encrypted "x1" and suffix "S" give "Px1S".
     */
    private String encrypt(String password) {
        String newPassword = password;
        if (encryptionSupport != null && encryptionSupport.getEncryption() != null) {
            newPassword = encryptionSupport.getEncryption().encryptPassword(password);
            if (encryptionSupport.getEncryptionPrefix() != null) {
                newPassword = encryptionSupport.getEncryptionPrefix() + newPassword;
            }
            if (encryptionSupport.getEncryptionSuffix() != null) {
                newPassword = newPassword + encryptionSupport.getEncryptionSuffix();
            }
        }
        return newPassword;
    }

    @Override
    public void deleteUser(String username) {
        LOG.info("deleteUser username=" + username);

        try (Connection connection = dataSource.getConnection()) {
            // Removes the user's role rows and group memberships before the user row, all on one
            // connection. With auto-commit off, the three deletes are committed together; with it
            // on, each one commits as it runs.
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.roles"), username);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.groups"), username);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.user"), username);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting user", e);
        }
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        LOG.info("deleteOrganisation userId=" + userId + ", orgName=" + orgName);

        deleteGroup(userId, orgName);
    }

    @Override
    public List<UserPrincipal> listUsers() {
        LOG.info("listUsers");

        try (Connection connection = dataSource.getConnection()) {

            List<UserPrincipal> users = new ArrayList<UserPrincipal>();
            // Each value returned by "query.users" becomes one UserPrincipal, in query order.
            for (String name : JDBCUtils.rawSelect(connection, queries.getQuery("query.users"))) {
                users.add(new UserPrincipal(name));
            }
            return users;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing users", e);
        }
    }

    @Override
    public UserPrincipal lookupUser(String username) {
        LOG.info("lookupUser username=" + username);

        try (Connection connection = dataSource.getConnection()) {
            List<Map<String, String>> select = JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.user"), username);
            // Only checks that the user exists; the returned principal carries the name that was
            // passed in, not the stored one.
            if (select.size() == 0) {
                return null;
            }
            return new UserPrincipal(username);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user", e);
        }
    }

    @Override
    public List<RolePrincipal> listRoles(Principal principal) {
        LOG.info("listRoles principal=" + principal);

        try (Connection connection = dataSource.getConnection()) {
            // Group principals are queried under their "_g_:"-prefixed name, the form in which
            // group roles are stored; for example, group "sales" is queried as "_g_:sales".
            if (principal instanceof GroupPrincipal) {
                return listRoles(connection, "_g_:" + principal.getName());
            } else {
                return listRoles(connection, principal.getName());
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error listing roles", e);
        }
    }

    /**
     * Resolves one stored name, either a user name or a prefixed group name, on a connection that
     * stays open across the recursive calls. Results are kept in a list, so a role reachable both
     * directly and through a group appears twice.
     */
    private List<RolePrincipal> listRoles(Connection connection, String name) throws SQLException {
        LOG.info("listRoles connection=..., name=" + name);

        List<RolePrincipal> roles = new ArrayList<RolePrincipal>();
        for (String role : JDBCUtils.rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), name)) {
            // entries with the group prefix refer to a group whose roles are resolved recursively
            if (role.startsWith("_g_:")) {
                roles.addAll(listRoles(connection, role));
            } else {
                roles.add(new RolePrincipal(role));
            }
        }
        return roles;
    }

    /**
     * Lists all role names from "query.roles", independent of any user; only getRoles calls it.
     */
    private List<RolePrincipal> listRoles() {
        LOG.info("listRoles");

        try {
            List<RolePrincipal> roles = new ArrayList<RolePrincipal>();
            try (Connection connection = dataSource.getConnection()) {
                for (String name : JDBCUtils.rawSelect(connection, queries.getQuery("query.roles"))) {
                    roles.add(new RolePrincipal(name));
                }
            }
            return roles;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing roles", e);
        }
    }

    @Override
    public void addRole(String username, String role) {
        LOG.info("addRole username=" + username + ", role=" + role);

        try (Connection connection = dataSource.getConnection()) {
            // Binds the user name and then the role; addGroupRole reuses this with a
            // "_g_:"-prefixed user name.
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.role"), username, role);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error adding role to user", e);
        }
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.info("addOrganisationRole orgName=" + orgName + ", roleName=" + roleName);

        // Organisation roles are stored as group roles, under the prefixed group name.
        addGroupRole(orgName, roleName);
    }

    @Override
    public void deleteRole(String username, String role) {
        LOG.info("deleteRole username=" + username + ", role=" + role);

        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.role"), username, role);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting role from user", e);
        }
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOG.info("deleteOrganisationRole orgName=" + orgName + ", roleName=" + roleName);

        deleteGroupRole(orgName, roleName);
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        LOG.info("deleteRight userId=" + userId + ", rightName=" + rightName);

        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        LOG.info("updateUser user=...");

        try (Connection connection = dataSource.getConnection()) {
            // Rewrites only first name, last name and email; the id is bound last to select the
            // row, and the password stays unchanged.
            JDBCUtils.rawUpdate(connection, queries.getQuery("update.user"), user.getFirstName(), user.getLastName(), user.getEmail(), user.getId());
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", e);
        }
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.info("updateUserPassword userId=" + userId + ", userPassword=...");

        // Delegates to the Karaf method, so SQL failures arrive as RuntimeException rather than
        // IdentityManagerException; the same holds for checkUserPassword.
        updatePassword(userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOG.info("checkUserPassword userId=" + userId + ", userPassword=...");

        return checkPassword(userId, userPassword);
    }

    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal principal) {
        LOG.info("listGroups principal=" + principal);

        try (Connection connection = dataSource.getConnection()) {
            List<GroupPrincipal> groups = new ArrayList<GroupPrincipal>();
            for (String group : JDBCUtils.rawSelect(connection, queries.getQuery("query.groups_of_user"), principal.getName())) {
                groups.add(new GroupPrincipal(group));
            }
            return groups;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }

    @Override
    public void addGroup(String username, String groupName) {
        LOG.info("addGroup username=" + username + ", groupName=" + groupName);

        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.group"), username, groupName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error adding user to group", e);
        }
    }

    @Override
    public void deleteGroup(String username, String group) {
        LOG.info("deleteGroup username=" + username + ", group=" + group);

        try (Connection connection = dataSource.getConnection()) {
            // Deletes the role row named "_g_:" plus the group, through which listRoles reaches
            // the group's roles, and then the membership row. For group "sales", the role row
            // "_g_:sales" is removed for the user.
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.role"), username, "_g_:" + group);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.group"), username, group);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting user from group", e);
        }
    }

    @Override
    public void addGroupRole(String group, String role) {
        LOG.info("addGroupRole group=" + group + ", role=" + role);

        // A group's roles are stored as role rows for the name "_g_:" plus the group, for example
        // "_g_:sales".
        addRole("_g_:" + group, role);
    }

    @Override
    public void deleteGroupRole(String group, String role) {
        LOG.info("deleteGroupRole group=" + group + ", role=" + role);

        deleteRole("_g_:" + group, role);
    }

    @Override
    public Map<GroupPrincipal, String> listGroups() {
        LOG.info("listGroups");

        try (Connection connection = dataSource.getConnection()) {
            Map<GroupPrincipal, String> result = new HashMap<GroupPrincipal, String>();
            for (String group : JDBCUtils.rawSelect(connection, queries.getQuery("query.groups"))) {
                // Maps each group to its directly stored role names, passed to StringUtil.implode
                // with "," as separator. Prefixed entries pointing at other groups appear as
                // stored and are not resolved. One extra query runs per group on the same
                // connection.
                result.put(new GroupPrincipal(group), StringUtil.implode(",", JDBCUtils.rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), "_g_:" + group)));
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }

    /**
     * Not an override; every call throws.
     */
    public void createGroup(String group) {
        LOG.info("createGroup group=" + group);

        throw new UnsupportedOperationException("Create group is not supported by this identity provider.");
    }
}
