/*
 * Checks that an event parsed from a POST /event body reaches, through the event handler that
 * ClientSessionManagerImpl registers, the websocket of each session whose role is a recipient. The
 * OSGi context is a mock: filters echo their expression, the EventManager lookup returns a mock,
 * and the handler is captured at registration. Two sessions with different roles are connected,
 * the event is handed to the handler directly, and the sends on each websocket are verified.
 */
package de.solnotor.bpc.core.event.resource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.core.auth.ClientSessionManagerImpl;
import de.solnotor.bpc.core.auth.UserSessionImpl;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * An event sent to POST /event reaches the websocket clients of its recipients through the client
 * session manager's event handler.
 */
class EventDataTest {

    /**
     * Adds the user session and then the websocket session under the same id, so the manager can
     * link a role to an open socket.
     */
    private static RemoteEndpoint connect(ClientSessionManagerImpl manager, String sessionId, String role) {
        manager.addSession(sessionId, UserSessionImpl.UserSessionImplBuilder.newInstance().withSessionId(sessionId)
                .withLoginName(sessionId).withRoles(role).build());
        Session websocketSession = mock(Session.class);
        RemoteEndpoint remote = mock(RemoteEndpoint.class);
        when(websocketSession.isOpen()).thenReturn(true);
        when(websocketSession.getRemote()).thenReturn(remote);
        // Each send completes at once, so the manager sees every delivery succeed.
        when(remote.sendStringByFuture(anyString())).thenReturn(CompletableFuture.completedFuture(null));
        manager.addSession(sessionId, websocketSession);
        return remote;
    }

    @Test
    @SuppressWarnings("unchecked")
    void eventReachesTheWebsocketsOfItsRecipientsOnly() throws Exception {
        BundleContext bundleContext = mock(BundleContext.class);
        // Each created filter is a fresh mock whose toString returns the expression it was built
        // from, so filter text stays readable to the code using it.
        when(bundleContext.createFilter(anyString())).thenAnswer(invocation -> {
            Filter filter = mock(Filter.class);
            when(filter.toString()).thenReturn(invocation.getArgument(0));
            return filter;
        });
        ServiceReference<EventManager> eventManagerReference = mock(ServiceReference.class);
        // Any lookup whose filter names EventManager gets the mock reference, and getService below
        // returns a mock EventManager for it.
        when(bundleContext.getServiceReferences((String) isNull(), contains(EventManager.class.getName()))).thenReturn(new ServiceReference<?>[]{eventManagerReference});
        when(bundleContext.getService(eventManagerReference)).thenReturn(mock(EventManager.class));
        ClientSessionManagerImpl manager = new ClientSessionManagerImpl(bundleContext, mock(ModuleManager.class), mock(CoreBundleConfiguration.class));
        ArgumentCaptor<EventHandler> eventHandler = ArgumentCaptor.forClass(EventHandler.class);
        // The constructor registers an EventHandler; capturing it lets the test deliver the event
        // directly, without an event admin.
        verify(bundleContext).registerService(eq(EventHandler.class), eventHandler.capture(), any());
        RemoteEndpoint operator = connect(manager, "s1", "operator");
        RemoteEndpoint guest = connect(manager, "s2", "guest");

        EventData eventData = new ObjectMapper().readValue("{\"topic\":\"orderShipped\",\"data\":{\"orderId\":7},"
                + "\"recipients\":{\"roles\":[\"operator\"]}}", EventData.class);
        // The topic and properties come from the parsed EventData, as the resource would pass them
        // on.
        eventHandler.getValue().handleEvent(new Event(eventData.getEventTopic(), eventData.getEventProperties()));

        // Delivery is asynchronous, so the verify waits up to 5000 ms; the sent JSON carries the
        // topic with the prefix "de/solnotor/bpc/event/".
        verify(operator, timeout(5000)).sendStringByFuture(contains("\"topic\":\"de/solnotor/bpc/event/orderShipped\""));
        verify(guest, never()).sendStringByFuture(contains("orderShipped"));
        // A body whose data object is empty counts as having no data.
        assertFalse(new ObjectMapper().readValue("{\"topic\":\"t\",\"data\":{}}", EventData.class).hasData());
    }
}
