/*
 * Forwards an action as an HTTP POST through a tracked HttpProxyService and turns the JSON reply
 * into an ActionResult. startAction parses the bpc URL twice with extractFromUrl, once for the
 * proxy instance id and once for the path after it, serializes the payload with Jackson, and posts
 * it with the caller's headers and session. It then reads the response body as a JSON map. The
 * tracker is created in the constructor and released on shutdown.
 */
package de.solnotor.bpc.core.httpproxy;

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
import de.solnotor.bpc.api.service.HttpProxyService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class HttpProxyActionServiceImpl implements ActionService, BpcService {
  private static final Logger LOGGER = LogManager.getLogger(HttpProxyActionServiceImpl.class);
  private final BundleContext bundleContext;
  private final BpcServicesTracker<HttpProxyService> httpProxyServiceTracker;

  /**
   * Chooses which regex group extractFromUrl returns, so one parser serves both parts of the URL.
   */
  private enum ExtractionMode {
    INSTANCE_ID,
    REMAINING_PATH
  }

  /**
   * ActionService to call an HTTP endpoint callback.
   *
   * @param bundleContext bundle context
   */
  public HttpProxyActionServiceImpl(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    // The tracker is only queried when startAction calls getService, so the proxy service is
    // looked up per request rather than at construction.
    this.httpProxyServiceTracker = new BpcServicesTracker<>(bundleContext, HttpProxyService.class);
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public void shutdownService() {
    LOGGER.info("shutdownService");
    // Releases the trackers tied to this service through BpcServicesTracker, so the proxy service
    // reference is not kept after shutdown.
    BpcServicesTracker.stopAll(this);
  }

  /**
   * Call an HTTP endpoint defined by a URL.
   *
   * @param actionIdentifier unique actionFactoryIdentifier
   * @param bpcUrl URL of the form "bpc://host/instanceId/path" naming the proxy instance and target path
   * @param userSession user authentication information
   * @param payload data to be submitted
   * @param headers HTTP headers to be forwarded in doPost request
   * @return return payload
   * @throws ServiceNotFoundException Service not found
   * @throws JsonProcessingException Payload problem
   * @throws ModuleNotFoundException Module not found
   * @throws ModuleInstanceNotFoundException Module instance not found
   * @throws HttpProxyException HTTP request problems
   */
  @Override
  public ActionResult startAction(String actionIdentifier, String bpcUrl, UserSession userSession, ActionPayload payload, HttpHeaders headers)
      throws ServiceNotFoundException, JsonProcessingException, ModuleNotFoundException, ModuleInstanceNotFoundException, HttpProxyException {
    String proxyInstanceId = extractFromUrl(bpcUrl, ExtractionMode.INSTANCE_ID);
    String targetPath = extractFromUrl(bpcUrl, ExtractionMode.REMAINING_PATH);

    ObjectMapper objectMapper = new ObjectMapper();
    byte[] body = objectMapper.writeValueAsBytes(payload);

    // The try-with-resources closes the Response once the body has been read, on both success and
    // error statuses.
    try (Response response = httpProxyServiceTracker.getService().doPost(proxyInstanceId, targetPath, null, null, headers, userSession, body)) {
      // The entity is cast to InputStream, so the proxy must return an unread stream. A body that
      // is not a JSON object fails here with an IOException.
      Map<String, Object> json = objectMapper.readValue((InputStream) response.getEntity(), Map.class);
      // Prefers "message", falls back to "msg", and otherwise uses an empty string.
      String msg = json.get("message") != null ? json.get("message").toString() : json.get("msg") != null ? json.get("msg").toString() : "";
      // A status from 200 to 299 returns the message with the whole map. Any other status, such as
      // 404, returns a failure carrying only the message.
      if (response.getStatus() >= 200 && response.getStatus() < 300) {
        return ActionResult.success(msg, json);
      } else {
        return ActionResult.failure(msg);
      }
    } catch (IOException e) {
      // Read errors are rethrown unchecked, so they do not appear among the declared exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public ActionResult stopAction(String referenceId, UserSession userSession, JsonNode payload) {
    return null;
  }

  private String extractFromUrl(String bpcUrl, ExtractionMode mode) {
    if (bpcUrl == null || bpcUrl.isBlank()) {
      throw new IllegalArgumentException("Missing bpcUrl.");
    }

    // find is used rather than matches, so the pattern can match inside a longer string. Group 2
    // takes everything after the instance id, including further slashes.
    Pattern pattern = Pattern.compile("bpc://[^/]+/([^/]+)(?:/(.*))?");
    Matcher matcher = pattern.matcher(bpcUrl);

    if (matcher.find()) {
      switch (mode) {
        case INSTANCE_ID:
          return matcher.group(1);
        case REMAINING_PATH:
          return matcher.group(2) != null ? matcher.group(2) : "";
        default:
          throw new IllegalArgumentException("Unsupported ExtractionMode: " + mode);
      }
    } else {
      throw new IllegalArgumentException("Invalid bpcUrl: " + bpcUrl);
    }
  }
}
