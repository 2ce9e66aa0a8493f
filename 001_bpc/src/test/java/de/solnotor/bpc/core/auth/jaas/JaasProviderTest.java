/*
 * Tests JaasProvider on a real JAAS realm that uses Karaf's properties login module, reading a
 * users file written to a fresh temporary directory. The global JAAS configuration is replaced so
 * every realm name resolves to that module and file. A mocked bundle context supplies Karaf's
 * properties backing engine factory, through which the provider's identity management edits the
 * same file. The tests cover login failures, roles and groups, logout, password changes, and
 * adding and deleting users, roles and organisations.
 */
package de.solnotor.bpc.core.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesBackingEngineFactory;
import org.apache.karaf.jaas.modules.properties.PropertiesLoginModule;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The local identity provider: JaasProvider on a JAAS realm of Karaf's properties login module with
 * a users file, and its identity management through Karaf's properties backing engine.
 */
class JaasProviderTest {

    /**
     * JUnit creates a new directory for each test, so a password changed or a user added in one
     * test never reaches another.
     */
    @TempDir
    Path directory;

    private JaasProvider provider;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() throws Exception {
        Path users = directory.resolve("users.properties");
        // Karaf users-file format: name = password followed by roles. "_g_:admingroup" makes
        // bpcadmin a member of group admingroup, whose own line grants IDENTITY_MANAGER_ADMIN; the
        // colon is escaped in the key because it would otherwise end the property name. The
        // blocked user holds only bpcNoFrontend.
        Files.writeString(users, "bpcadmin = secret,bpcadmin,_g_:admingroup\n"
                + "_g_\\:admingroup = group,IDENTITY_MANAGER_ADMIN\n"
                + "blocked = secret,bpcNoFrontend\n");
        Map<String, Object> options = Map.of("users", users.toString(), "org.apache.karaf.jaas.module", PropertiesLoginModule.class.getName());
        // Replaces the JVM-wide JAAS configuration, so any realm name, including "karaf", gets the
        // single REQUIRED properties login module entry.
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(PropertiesLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        BundleContext bundleContext = mock(BundleContext.class);
        ServiceReference<BackingEngineFactory> reference = mock(ServiceReference.class);
        // A lookup with a null filter returns only the properties backing engine factory.
        when(bundleContext.getServiceReferences(BackingEngineFactory.class, null)).thenReturn(List.of(reference));
        when(bundleContext.getService(reference)).thenReturn(new PropertiesBackingEngineFactory());
        provider = new JaasProvider(bundleContext, "karaf", 60);
    }

    private static void assertFails(CoreErrorCode errorCode, Executable executable) {
        // Checks the exception type and also its error code, since both failures below throw the
        // same type.
        assertTrue(assertThrows(IdentityProviderException.class, executable).isErrorCode(errorCode));
    }

    @Test
    void logsInWithRolesAndGroupsAndLogsOut() throws Exception {
        assertFails(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, () -> provider.login("", "bpcadmin", "wrong"));
        // The blocked user's password is right, but the login fails at the role check instead of
        // the credential check.
        assertFails(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, () -> provider.login("", "blocked", "secret"));

        // The first argument names the organisation; admingroup is granted through the user's
        // group, together with the group's role IDENTITY_MANAGER_ADMIN.
        UserSession session = provider.login("admingroup", "bpcadmin", "secret");
        assertEquals("bpcadmin", session.getLoginName());
        assertTrue(session.hasRole("bpcadmin") && session.hasRole("IDENTITY_MANAGER_ADMIN"));
        assertTrue(session.hasOrganisation("admingroup"));
        assertTrue(session.hasRight("ANY_RIGHT"), "bpcadmin holds every right");
        assertTrue(provider.isOwner(session));
        assertNotNull(provider.checkSession(session, 60));

        provider.logout(session.getSessionId());
        // After logout the same session object no longer passes checkSession, which returns null.
        assertNull(provider.checkSession(session, 60));
    }

    @Test
    void changesThePasswordOnlyWithTheOldOne() throws Exception {
        assertTrue(provider.canUpdateUserPasswords());
        // A wrong old password is rejected as unauthorised and leaves the password unchanged, as
        // the later login with the old one would otherwise show.
        assertFails(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, () -> provider.updateUserPassword("bpcadmin", "wrong", "new"));

        provider.updateUserPassword("bpcadmin", "secret", "new");
        assertTrue(provider.login("", "bpcadmin", "new").hasRole("bpcadmin"));
        // The old password no longer works once the change has been written to the users file.
        assertFails(CoreErrorCode.AUTHENTICATION_LOGIN_FAILED, () -> provider.login("", "bpcadmin", "secret"));
    }

    @Test
    void managesUsersRolesAndOrganisations() throws Exception {
        provider.addUser(null, UserFactory.getUser("jd", "Jane Doe", "Jane", "Doe", "jd@example.com"), "pw");
        // Identity management calls here pass null as their first argument.
        provider.addRole(null, "jd", "reader");
        provider.addOrganisation(null, "jd", "sales");
        assertTrue(provider.getUsers(null).stream().map(User::getId).anyMatch("jd"::equals));
        assertTrue(provider.getUserRoles(null, "jd").contains(RolesFactory.getRole("reader")));
        assertTrue(provider.getUserOrganisations(null, "jd").contains(OrganisationFactory.getOrganisation("sales")));
        // The new user can log in with the added organisation, and the session carries the added
        // role.
        assertTrue(provider.login("sales", "jd", "pw").hasRole("reader"));
        // Rights cannot be granted through this provider, which throws an unsupported-operation
        // exception.
        assertThrows(IdentityManagerUnsupportedOperationException.class, () -> provider.addRight(null, "jd", "SOME_RIGHT"));

        provider.deleteRole(null, "jd", "reader");
        assertFalse(provider.getUserRoles(null, "jd").contains(RolesFactory.getRole("reader")));
        provider.deleteUser(null, "jd");
        // Deleting the user removes it from the user list read back from the backing engine.
        assertFalse(provider.getUsers(null).stream().map(User::getId).anyMatch("jd"::equals));
    }
}
