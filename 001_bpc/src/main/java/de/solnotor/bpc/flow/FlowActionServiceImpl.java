package de.solnotor.bpc.flow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.action.ActionPayload;
import de.solnotor.bpc.api.action.ActionResult;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ActionService;
import de.solnotor.bpc.api.service.FlowService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Action service that sends an action as a JSON POST to a Flow instance and maps the reply to an
 * ActionResult.
 */
public class FlowActionServiceImpl implements ActionService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(FlowActionServiceImpl.class);

    private final BundleContext bundleContext;
    private final BpcServicesTracker<FlowService> flowServiceTracker;

    public FlowActionServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.flowServiceTracker = new BpcServicesTracker<>(bundleContext, FlowService.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Only a bad bpcUrl (IllegalArgumentException) or a payload that cannot be serialized escapes
     * as an exception, because both happen before the try. Everything from the service lookup
     * onward becomes a failure result.
     */
    @Override
    public ActionResult startAction(String actionIdentifier, String bpcUrl, UserSession userSession, ActionPayload payload, HttpHeaders headers) throws ServiceNotFoundException, JsonProcessingException, ModuleNotFoundException, ModuleInstanceNotFoundException, HttpProxyException {

        final String flowInstanceId = extractFromUrl(bpcUrl, ExtractionMode.INSTANCE_ID);
        final String targetPath = extractFromUrl(bpcUrl, ExtractionMode.REMAINING_PATH);

        final ObjectMapper objectMapper = new ObjectMapper();
        final byte[] body = objectMapper.writeValueAsBytes(payload);

        // The try-with-resources closes the response on every return below. targetUrl and uriInfo
        // are null, so the target comes only from the path in bpcUrl.
        try (Response response = this.flowServiceTracker.getService().doPost(flowInstanceId, targetPath, null, null, headers, userSession, body)) {

            final int status = response.getStatus();
            // getMediaType() is null when no Content-Type is sent. Such error responses skip the
            // plain-text branch and are parsed as JSON below.
            final MediaType contentType = response.getMediaType();
            // Check if this is an error response from the downstream service
            if (status >= 400) {                
                // Check if the Content-Type is NOT JSON.
                if (contentType != null && !contentType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                    // Kept as the message when there is no entity or reading fails; a failure is
                    // returned either way.
                    String errorBodyAsString = "Could not read error body.";
                    // Perform the workaround ONLY if there's an entity to read
                    if (response.hasEntity()) {
                        try {
                            // Get the raw input stream to see what the proxy received
                            final InputStream inputStream = (InputStream) response.getEntity();
                            // Manually read the stream into a string.
                            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                                // Lines are rejoined with a line feed, so "a\r\nb\n" becomes
                                // "a\nb": carriage returns and the trailing break are lost.
                                errorBodyAsString = reader.lines().collect(Collectors.joining("\n"));
                            }
                            
                        } catch (Exception e) {
                            LOGGER.error("Failed to manually read response body as string, even after initial failure.", e);
                        }
                    }
                    LOGGER.error("Downstream service returned an error. Body: {}", errorBodyAsString);
                    // Return a failure result with the body we found.
                    return ActionResult.failure(errorBodyAsString);
                }
            } 
            
            // Success case or JSON error.
            // We try to parse the body for both success and failure cases to get a message.
            Map<String, Object> json;
            // Reached for every status below 400, and for error responses whose type is JSON or
            // missing.
            try {
                // An empty or non-object body fails here and gives the generic failure. A literal
                // null yields a null map, and the NullPointerException below goes to the outer
                // catch.
                json = objectMapper.readValue((InputStream) response.getEntity(), Map.class);
            } catch (ProcessingException | IOException e) {
                LOGGER.error("Failed to parse downstream response as JSON, status was: {}", status, e);
                // If the body isn't valid JSON, create a failure result.
                return ActionResult.failure("Received an invalid or non-JSON response from the downstream service.");
            }

            // "message" wins over "msg", and non-string values go through toString, e.g. 42
            // becomes "42". With neither key the message is empty.
            final String msg = json.get("message") != null ? json.get("message").toString() 
                    : (json.get("msg") != null ? json.get("msg").toString() : "");

            //2xx is handled as success
            if (status >= 200 && status < 300) {
                return ActionResult.success(msg, json);
            } else { //handle as failure
                // Covers 1xx, 3xx and JSON-bodied 4xx/5xx; the parsed map is passed on only on
                // success.
                return ActionResult.failure(msg);
            }            
            
        } catch (Exception e) {
            LOGGER.error("An unexpected exception occurred while calling the downstream service.", e);
            // getMessage() may be null, which shows up as the text "null".
            return ActionResult.failure("An unexpected error occurred while processing the action: " + e.getMessage());
        }
    }

    @Override
    public ActionResult stopAction(String referenceId, UserSession userSession, JsonNode payload) {
        //TODO: implement
        return null;
    }

    /**
     * Defines the strategies for extracting information from a BPC URL.
     * <p>
     * The two modes provide a type-safe way to specify what kind of data is being
     * requested from the URL's path.
     */
    private enum ExtractionMode {
        /**
         * A strategy to extract the module or instance ID.
         * <p>
         * This corresponds to the first path segment after the host
         * in a URL like {@code bpc://localhost/instanceId/...}.
         */
        INSTANCE_ID,

        /**
         * A strategy to extract the remaining path.
         * <p>
         * This corresponds to all path segments after the first one, acting as the
         * downstream target path.
         */
        REMAINING_PATH
    }

    /**
     * Extracts a specified part from a given bpcUrl based on the provided extraction mode.
     * <p>
     * This method expects a URL in the format: {@code bpc://host/instance-id/path}.
     * It uses a {@link Pattern} to reliably capture the desired parts.
     *
     * @param bpcUrl The source URL from which to extract data, e.g.,
     * {@code bpc://localhost/my-instance/v1/objects}.
     * @param mode The {@link ExtractionMode} specifying what to extract (e.g.,
     * the instance ID or the remaining path).
     * @return The extracted string segment.
     * @throws IllegalArgumentException if the {@code bpcUrl} is null/blank or
     * does not match the expected format, or if the extraction mode is not recognized.
     */
    private String extractFromUrl(final String bpcUrl, final ExtractionMode mode) {

        if (bpcUrl == null || bpcUrl.isBlank()) {
            throw new IllegalArgumentException("Missing bpcUrl.");
        }

        // Define the pattern to match "bpc://host/instance-id" with an optional remaining path.
        final Pattern baseUrlPattern = Pattern.compile("bpc://[^/]+/([^/]+)(?:/(.*))?");
        Matcher matcher = baseUrlPattern.matcher(bpcUrl);

        // Use a switch expression for a clean, concise, and type-safe approach
        // to handle different extraction modes.
        // find() checks if the pattern can be found anywhere in the string.
        if (matcher.find()) {
            // The switch has no default; adding a mode without a case stops compilation.
            return switch (mode) {
                // For the INSTANCE_ID mode, return the content of the first capturing group (group 1).
                // This is the "my-instance" part.
                case INSTANCE_ID -> matcher.group(1);

                // For the REMAINING_PATH mode, return the content of the second capturing group (group 2).
                // This is the "v1/objects" part. If there is no remaining path,
                // the group will be null, so we return an empty string to be safe.
                case REMAINING_PATH -> matcher.group(2) != null ? matcher.group(2) : "";
            };
        } else {
            // If the input string does not contain the expected pattern,
            // it's a developer error, so we throw an exception.
            throw new IllegalArgumentException("Invalid bpcUrl: " + bpcUrl);
        }
    }
}
