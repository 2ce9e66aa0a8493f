/*
 * Tests ClientSessionManagerImpl against mocked OSGi and module services, rebuilt before each
 * test. The bundle context mock lets the manager's service tracker find a mocked EventManager. The
 * module manager returns an API keys module that holds three keys, each with a different validity
 * window. One test resolves sessions from the X-APIKey header and checks the error code of each
 * rejected key. The other adds a user session, maps it to and from its non-hijackable id, and
 * removes it through an identity provider.
 */
package de.solnotor.bpc.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.apikey.APIKeyException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.auth.idp.IdentityProvider;
import de.solnotor.bpc.core.apikey.APIKey;
import de.solnotor.bpc.core.apikey.APIKeySession;
import de.solnotor.bpc.core.apikey.APIKeys;
import de.solnotor.bpc.core.apikey.APIKeysModule;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

/**
 * Sessions of the client session manager: the X-APIKey header against the keys of the 'apikeys'
 * module instances, and the sessions of logged-in users.
 */
class ClientSessionManagerImplTest {

    /**
     * Built fresh in setUp, so sessions added by one test are not seen by another.
     */
    private ClientSessionManagerImpl manager;

    /**
     * Issue and expiry times are offsets in days from now; for example -1 and 1 give a key issued
     * yesterday that expires tomorrow.
     */
    private static APIKey apiKey(String key, int issuedInDays, int expiresInDays, String role) {
        return new APIKey(key, "test", "", ZonedDateTime.now().plusDays(issuedInDays).toString(), "tests", "tests",
                ZonedDateTime.now().plusDays(expiresInDays).toString(), Set.of(), RolesFactory.getRoles(List.of(role)), Set.of());
    }

    /**
     * The mock answers the X-APIKey header with a one-element list holding the given key.
     */
    private static HttpHeaders apiKeyHeader(String key) {
        HttpHeaders httpHeaders = mock(HttpHeaders.class);
        when(httpHeaders.getRequestHeader("X-APIKey")).thenReturn(List.of(key));
        return httpHeaders;
    }

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() throws Exception {
        BundleContext bundleContext = mock(BundleContext.class);
        // Each filter mock reports the text it was created from, because the event manager lookup
        // below matches on that filter text.
        when(bundleContext.createFilter(anyString())).thenAnswer(invocation -> {
            Filter filter = mock(Filter.class);
            when(filter.toString()).thenReturn(invocation.getArgument(0));
            return filter;
        });
        // The event manager that the service tracker of the session manager finds.
        ServiceReference<EventManager> eventManagerReference = mock(ServiceReference.class);
        // (String) isNull() matches the null class name of a filter-based lookup; the filter text
        // has to contain the EventManager class name.
        when(bundleContext.getServiceReferences((String) isNull(), contains(EventManager.class.getName()))).thenReturn(new ServiceReference<?>[]{eventManagerReference});
        when(bundleContext.getService(eventManagerReference)).thenReturn(mock(EventManager.class));
        APIKeysModule apiKeysModule = mock(APIKeysModule.class);
        // Three keys with windows (-1, 1), (-2, -1) and (1, 2) days: currently valid, already
        // expired, and not yet active.
        when(apiKeysModule.getAPIKeys()).thenReturn(new APIKeys(List.of(apiKey("valid-key", -1, 1, "IDENTITY_MANAGER_ADMIN"),
                apiKey("expired-key", -2, -1, "bpcuser"), apiKey("future-key", 1, 2, "bpcuser"))));
        ModuleManager moduleManager = mock(ModuleManager.class);
        when(moduleManager.getModuleById(APIKeysModule.MODULE_ID)).thenReturn(apiKeysModule);
        // The configuration mock answers Mockito defaults, such as null and zero.
        manager = new ClientSessionManagerImpl(bundleContext, moduleManager, mock(CoreBundleConfiguration.class));
    }

    @Test
    void apiKeyHeaderOpensASessionForAValidKeyOnly() throws Exception {
        // The valid key yields an API key session whose roles are only those of the key.
        UserSession session = manager.getUserSession(apiKeyHeader("valid-key"));
        assertInstanceOf(APIKeySession.class, session);
        assertTrue(session.hasRole("IDENTITY_MANAGER_ADMIN"));
        assertFalse(session.hasRole("bpcadmin"));

        // Each rejected key fails with its own error code in the message: unknown, expired, and
        // not yet active.
        assertEquals("CORE_ERROR_APIKEY_NOT_FOUND", assertThrows(APIKeyException.class, () -> manager.getUserSession(apiKeyHeader("wrong-key"))).getMessage());
        assertEquals("CORE_ERROR_APIKEY_IS_EXPIRED", assertThrows(APIKeyException.class, () -> manager.getUserSession(apiKeyHeader("expired-key"))).getMessage());
        assertEquals("CORE_ERROR_APIKEY_NOT_ACTIVE", assertThrows(APIKeyException.class, () -> manager.getUserSession(apiKeyHeader("future-key"))).getMessage());
    }

    @Test
    void removesASessionByItsNonHijackableIdAndLogsItOut() throws Exception {
        manager.addSession("s1", UserSessionImpl.UserSessionImplBuilder.newInstance().withSessionId("s1").withLoginName("jd").build());
        assertEquals(1, manager.getSessionCount());
        String nonHijackableSessionId = manager.getNonHijackableSessionIdFromSessionId("s1");
        // The non-hijackable id differs from the session id but resolves back to it.
        assertNotEquals("s1", nonHijackableSessionId);
        assertEquals("s1", manager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId));

        IdentityProvider identityProvider = mock(IdentityProvider.class);
        // Passing true with an identity provider makes removal call logout on the provider with
        // the session id, as the verify checks.
        manager.removeSession(manager.getSessionIdFromNonHijackableSessionId(nonHijackableSessionId), true, identityProvider);
        verify(identityProvider).logout("s1");
        assertFalse(manager.existsSession("s1"));
    }
}
