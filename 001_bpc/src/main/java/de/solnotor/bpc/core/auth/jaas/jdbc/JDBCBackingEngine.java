/*
 * Bridges a JDBC database to both the Karaf JAAS BackingEngine contract and the application's
 * IdentityManager contract, with every SQL statement looked up by key from a queries
 * configuration. Each method that touches the database opens its own connection from the
 * DataSource inside try-with-resources. It runs one or more statements through JDBCUtils on that
 * connection and commits only when auto-commit is off. Group role assignments and a user's group
 * entries are kept as role rows whose name carries the "_g_:" prefix, so group role lookups,
 * deletions and organisation changes all reuse the role statements with that prefix. Passwords go
 * through encrypt before they are stored and through EncryptionSupport.checkPassword when they are
 * verified, and every right operation throws UnsupportedOperationException.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.Encryption;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Most session-taking IdentityManager methods do the work and their session-less twins pass a null
 * session; the session is only logged, never used to filter or authorise. JAAS methods that cannot
 * declare IdentityManagerException rethrow it wrapped in a RuntimeException.
 */
public class JDBCBackingEngine implements BackingEngine, IdentityManager {
    private static final Logger LOGGER = LogManager.getLogger(JDBCBackingEngine.class);


    /**
     * Supplies a fresh connection for every call; no connection is kept between calls, so no state
     * is shared across methods except the database itself.
     */
    private final DataSource dataSource;
    /**
     * Hashes passwords before they are written and compares a plain password with the stored value
     * in checkPassword.
     */
    private final EncryptionSupport encryptionSupport;

    /**
     * Every statement is fetched by key, such as "query.user" or "insert.role", and its parameters
     * are bound in the order each method passes them, so a configured statement must use that
     * placeholder order.
     */
    private final JDBCQueriesConfiguration queries;

    /**
     * Stores the collaborators as given, without checks; a null one fails only when a method first
     * uses it.
     */
    public JDBCBackingEngine(DataSource dataSource, EncryptionSupport encryptionSupport, JDBCQueriesConfiguration queries) {
        this.dataSource = dataSource;
        this.encryptionSupport = encryptionSupport;
        this.queries = queries;
    }

    /**
     * Only logs, because the engine holds no open connections or other resources between calls.
     */
    @Override
    public void destroy() {
        LOGGER.debug("destroy");
    }

    /**
     * Reads columns by upper-case keys and builds the display name as first name, a space and last
     * name; for FIRSTNAME "Ada" and LASTNAME "Lovelace" it is "Ada Lovelace", while a missing key
     * becomes the text "null" through string concatenation.
     */
    private User _createUserFromRecord(Map<String, String> record) {
        return UserFactory.getUser(
                record.get("USERNAME"),
                record.get("FIRSTNAME") + " " + record.get("LASTNAME"),
                record.get("FIRSTNAME"),
                record.get("LASTNAME"),
                record.get("EMAIL")
        );
    }

    /**
     * Delegates with a null session.
     */
    @Override
    public User getUser(String userName) throws IdentityManagerException {
        return getUser(null, userName);
    }

    /**
     * Runs "query.user" with the id as its only parameter and maps every returned row to a User,
     * but only the first is returned.
     */
    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUser requestingUserSession={}, userName={}", requestingUserSession, userId);
        try (Connection connection = dataSource.getConnection() ) {
            List<User> users = new ArrayList<>();
            for ( Map<String, String> record : JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.user"), userId) ) {
                users.add(_createUserFromRecord(record));
            }
            // No row means an unknown user and yields null rather than an exception; with several
            // rows, which one wins depends on the query's row order.
            return users.isEmpty() ? null : users.get(0);
        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", e);
        }
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        return getUsers(null);
    }

    /**
     * Runs "query.users" without parameters and returns an empty list, never null, when there are
     * no rows; a SQLException is wrapped in IdentityManagerException.
     */
    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getUsers");
        try (Connection connection = dataSource.getConnection() ) {
            List<User> users = new ArrayList<>();
            for ( Map<String, String> record : JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.users")) ) {
                users.add(_createUserFromRecord(record));
            }
            return users;
        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", e);
        }
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        return getOrganisations(null);
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getOrganisations");
        return BackingEngineDataConverter.getOrganisations(this);
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        return getRoles(null);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getRoles");
        return BackingEngineDataConverter.asRoles(listRoles());
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        return getRights(null);
    }

    /**
     * Always throws, so callers cannot obtain rights from this provider.
     */
    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        LOGGER.info("getRights");
        throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        return getUserOrganisations(null, userId);
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUserOrganisations requestingUserSession={}, userId={}", requestingUserSession, userId);
        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        return getUserRoles(null, userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRoles requestingUserSession={}, userId={}", requestingUserSession, userId);
        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        return getUserRights(null, userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("getUserRights requestingUserSession={}, userId={}", requestingUserSession, userId);
        throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
    }

    /**
     * Unlike the IdentityManager overloads, this JAAS entry point surfaces failures only as
     * unchecked exceptions.
     */
    @Override
    public void addUser(String username, String password) {
        try {
            addUser(null, username, password);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, username={}, password=...", requestingUserSession, userId);
        try {
            addUser(userId, userPassword, "", "", "");
        } catch (SQLException ex) {
            throw new RuntimeException("Error adding user", ex);
        }
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        addUser(null, user, userPassword);
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, user={}, userPassword=...", requestingUserSession, user);
        try {
            addUser(user.getId(), userPassword, user.getFirstName(), user.getLastName(), user.getEmail());
        } catch (SQLException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
        }
    }


    /**
     * Encrypts before opening the connection and binds "insert.user" in the order username,
     * encrypted password, first name, last name, email.
     */
    private void addUser(String username, String password, String firstName, String lastName, String email) throws SQLException {
        LOGGER.info("addUser username={}, password=..., firstName={}, lastName={}, email={}", username, firstName, lastName, email);
        String encPassword = encrypt(password);
        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.user"), username, encPassword, firstName, lastName, email);
            // JDBC's Connection.commit throws when auto-commit is on, so the commit happens only
            // on connections that need it; with auto-commit on, the insert is already committed.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        }
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        this.addOrganisation(null, userId, orgName);
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("addOrganisation requestingUserSession={}, userId={}, orgName={}", requestingUserSession, userId, orgName);
        addGroup(userId, orgName);
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        this.addRight(null, userId, rightName);
    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("addRight requestingUserSession={}, userId={}, rightName={}", requestingUserSession, userId, rightName);
        throw new UnsupportedOperationException("Adding right to users is not supported by this identity provider.");
    }

    /**
     * Binds "update.pwd" with the encrypted password first and the username second, so the
     * statement must name the password placeholder before the user selector; an unknown user
     * updates no row and raises nothing.
     */
    public void updatePassword(String username, String password) {
        LOGGER.info("updatePassword username={}, password=...", username);
        String encPassword = encrypt(password);
        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("update.pwd"), encPassword, username);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error updating password", e);
        }
    }

    /**
     * Returns false for an unknown user, i.e. when "query.pwd" yields no row; otherwise only the
     * first stored value is compared, with the plain input and that stored value handed to
     * EncryptionSupport.checkPassword.
     */
    public boolean checkPassword(String username, String password) {
        LOGGER.info("checkPassword username={}, password=...", username);
        try (Connection connection = dataSource.getConnection()) {
            List<String> passwords = JDBCUtils.rawSelect(connection, queries.getQuery("query.pwd"), username);
            if (passwords.isEmpty()) {
                return false;
            }
            String passwordFromDatabase = passwords.get(0);
            return encryptionSupport.checkPassword(password, passwordFromDatabase);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user password", e);
        }
    }

    /**
     * Prefers EncryptionSupport.encrypt and falls back to the configured Encryption only when a
     * non-empty input comes back unchanged; e.g. "secret" returned as "secret" is re-hashed by
     * encryptPassword, while null or "" skip the fallback and are returned as EncryptionSupport
     * gave them.
     */
    private String encrypt(String password) {
        String encryptedPassword = encryptionSupport.encrypt(password);
        // the encryption support left the password unchanged
        if (!StringUtil.isNullOrEmpty(password) && password.equals(encryptedPassword)) {
            // use the configured encryption if it exists
            Encryption encryption = encryptionSupport.getEncryption();
            // Without a configured Encryption the unchanged password is stored as is.
            if (encryption != null) {
                encryptedPassword = encryption.encryptPassword(password);
            }
        }
        return encryptedPassword;
    }

    @Override
    public void deleteUser(String username) {
        try {
            deleteUser(null, username);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("deleteUser requestingUserSession={}, username={}", requestingUserSession, userId);
        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.roles"), userId);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.groups"), userId);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.user"), userId);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting user", e);
        }
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        this.deleteOrganisation(null, userId, orgName);
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, userId={}, orgName={}", requestingUserSession, userId, orgName);
        deleteGroup(userId, orgName);
    }

    @Override
    public List<UserPrincipal> listUsers() {
        LOGGER.info("listUsers");
        try (Connection connection = dataSource.getConnection()) {
            List<UserPrincipal> users = new ArrayList<>();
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
        LOGGER.info("lookupUser username={}", username);
        UserPrincipal user = null;
        try (Connection connection = dataSource.getConnection()) {
            List<Map<String, String>> select = JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.user"), username);
            if (select.size()==0) return null;
            user =  new UserPrincipal(username);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user", e);
        }
        return user;
    }


    @Override
    public List<RolePrincipal> listRoles(Principal principal) {
        LOGGER.info("listRoles principal={}", principal);
        try (Connection connection = dataSource.getConnection()) {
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
     * Expands role entries recursively on the shared connection. An entry starting with "_g_:"
     * names a group, and that group's own entries replace it in the result. For example, if alice
     * has "admin" and "_g_:ops" and "_g_:ops" has "viewer", the result is [admin, viewer]. A role
     * reachable along two paths appears twice, because the list is not de-duplicated.
     */
    private List<RolePrincipal> listRoles(Connection connection, String name) throws SQLException {
        LOGGER.info("listRoles connection=..., name={}", name);
        List<RolePrincipal> roles = new ArrayList<>();
        for (String role : JDBCUtils.rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), name)) {
            if (role.startsWith("_g_:")) {
                roles.addAll(listRoles(connection, role));
            } else {
                roles.add(new RolePrincipal(role));
            }
        }
        return roles;
    }

    /**
     * Returns every role from "query.roles" as given, with no prefix handling or expansion.
     */
    private List<RolePrincipal> listRoles() {
        LOGGER.info("listRoles");
        try {
            List<RolePrincipal> roles = new ArrayList<>();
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
        try {
            addRole(null, username, role);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole requestingUserSession={}, userId={}, roleName={}", requestingUserSession, userId, roleName);
        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.role"), userId, roleName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error adding role to user", e);
        }
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        this.addOrganisationRole(null, orgName, roleName);
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("addOrganisationRole requestingUserSession={}, orgName={}, roleName={}", requestingUserSession, orgName, roleName);
        addGroupRole(orgName, roleName);
    }

    @Override
    public void deleteRole(String username, String role) {
        try {
            deleteRole(null, username, role);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, userId={}, roleName={}", requestingUserSession, userId, roleName);
        try (Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.role"), userId, roleName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting role from user", e);
        }
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        this.deleteOrganisationRole(null, orgName, roleName);
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisationRole requestingUserSession={}, orgName={}, roleName={}", requestingUserSession, orgName, roleName);
        deleteGroupRole(orgName, roleName);
    }

    /**
     * Throws directly instead of delegating to the session overload, with the same result.
     */
    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("deleteRight userId={}, rightName={}", userId, rightName);
        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        this.updateUser(null, user);
    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        LOGGER.info("updateUser requestingUserSession={}, user=...", requestingUserSession);
        try (Connection connection = dataSource.getConnection()) {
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
        LOGGER.info("updateUserPassword userId={}, userPassword=...", userId);
        updatePassword(userId, userPassword);
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("updateUserPassword requestingUserSession={}, userId={}, userPassword=...", requestingUserSession, userId);
        updatePassword(userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        return checkPassword(userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.info("checkUserPassword requestingUserSession={}, userId={}, userPassword=...", requestingUserSession, userId);
        return checkPassword(userId, userPassword);
    }

    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal principal) {
        LOGGER.info("listGroups principal={}", principal);
        try (Connection connection = dataSource.getConnection()) {
            List<GroupPrincipal> groups = new ArrayList<>();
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
        LOGGER.info("addGroup username={}, groupName={}", username, groupName);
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
        LOGGER.info("deleteGroup username={}, group={}", username, group);
        try (Connection connection = dataSource.getConnection()) {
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
        LOGGER.info("addGroupRole group={}, role={}", group, role);
        addRole("_g_:" + group, role);
    }

    @Override
    public void deleteGroupRole(String group, String role) {
        LOGGER.info("deleteGroupRole group={}, role={}", group, role);
        deleteRole("_g_:" + group, role);
    }

    @Override
    public Map<GroupPrincipal, String> listGroups() {
        LOGGER.info("listGroups");
        try (Connection connection = dataSource.getConnection()) {
            Map<GroupPrincipal, String> result = new HashMap<>();
            for (String group : JDBCUtils.rawSelect(connection, queries.getQuery("query.groups"))) {
                result.put(new GroupPrincipal(group), StringUtil.implode(",", JDBCUtils.rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), "_g_:" + group)));
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }

    /**
     * Always throws, so a group cannot be created on its own through this method; the only group
     * rows written here come from addGroup and addGroupRole.
     */
    public void createGroup(String group) {
        LOGGER.info("createGroup group={}", group);
        throw new UnsupportedOperationException("Create group is not supported by this identity provider.");
    }


}
