/*
 * Tests ErrorResponseServiceImpl without an OSGi framework. A mocked BundleContext answers
 * createFilter with a real filter parsed by FrameworkUtil. Responses are inspected through the
 * "error" map inside their entity.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The error code of a SystemException decides the REST error response, and that response turns
 * back into the same error.
 */
class ErrorResponseServiceImplTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own service.
     */
    private final ErrorResponseServiceImpl service = new ErrorResponseServiceImpl(context());

    private static BundleContext context() {
        BundleContext context = mock(BundleContext.class);
        try {
            // Without this stub the mock would return null from createFilter; with it, each filter
            // string is parsed for real.
            when(context.createFilter(anyString())).thenAnswer(call -> FrameworkUtil.createFilter(call.getArgument(0)));
        } catch (InvalidSyntaxException e) {
            // The checked exception declared by the stubbed call is wrapped, so context() can be
            // used in a field initializer.
            throw new IllegalStateException(e);
        }
        return context;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> error(Response response) {
        // The entity is read as a map whose "error" entry holds the code, name and message.
        return (Map<String, Object>) ((Map<String, Object>) response.getEntity()).get("error");
    }

    @Test
    void systemExceptionAnswersWithTheStatusAndCodeOfItsErrorCodeAndTheFilledMessage() {
        // The ${user} placeholder is filled from the map, so "bob" yields "Session of bob
        // missing.".
        Response response = service.responseForException(new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED,
                "Session of ${user} missing.", Map.of("user", "bob")));

        // AUTHENTICATION_UNAUTHORIZED answers with HTTP status 401 and carries 540 as its code in
        // the body.
        assertEquals(401, response.getStatus());
        assertEquals(540, error(response).get("code"));
        assertEquals("AUTHENTICATION_UNAUTHORIZED", error(response).get("name"));
        assertEquals("Session of bob missing.", error(response).get("message"));

        // The response entity is turned back into an exception, with CoreErrorCode as the error
        // code type to resolve against.
        SystemException back = service.createSystemExceptionFromErrorResponse((Map<String, Object>) response.getEntity(), List.of(CoreErrorCode.class));
        assertEquals(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, back.getErrorCode());
    }

    @Test
    void otherExceptionsAnswerAsUnexpectedOrUnsupported() {
        // A plain IllegalStateException yields the name UNEXPECTED with status 500, while
        // UnsupportedOperationException gets UNSUPPORTED_OPERATION.
        assertEquals("UNEXPECTED", error(service.responseForException(new IllegalStateException("boom"))).get("name"));
        assertEquals(500, service.responseForException(new IllegalStateException("boom")).getStatus());
        assertEquals("UNSUPPORTED_OPERATION", error(service.responseForException(new UnsupportedOperationException())).get("name"));
    }
}
