/*
 * Forwards BPC users' requests to an inubit server and keeps form state for each session in the
 * module's session data map, under keys built as "instanceId@@@webApplicationId" plus "@@@"
 * suffixes. getFollowUpForm renders inubit form XML with XsltBpcTransorm and rewrites it. It then
 * pulls the script elements out of the result and stores the script text in the session. Each
 * outgoing call gets its WebClient from getWebClient, which copies the incoming headers and adds
 * the session cookie, user name, an optional bearer token and trust settings. getInubitUrl
 * resolves the base URL from a backend connection instance the session may use, and
 * handleException turns failures into error responses.
 */
package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.inubitwebapp.InubitWebAppModule;
import de.solnotor.bpc.module.inubitwebapp.InubitWebAppModuleInstance;
import de.solnotor.bpc.util.BpcTrustStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.MessageContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.DocumentSource;
import org.jaxen.SimpleVariableContext;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class InubitWebAppEndpointUtil {

  private InubitWebAppEndpointUtil() {

  }

  private static final Logger LOG = Logger.getLogger(InubitWebAppEndpointUtil.class.getName());
  public static final String PROPERTY = "Property";
  private static final String SERVER_CONNECTION_ERROR = "Error in server connection while accessing uri ";
  /**
   * Accumulator filled by getScriptSeparated during one traversal; it is static, so
   * getFollowUpForm resets and reads it only while holding the class lock.
   */
  private static String script = "";
  /**
   * Receives the rebuilt tags of script elements that have a non-empty src attribute.
   */
  private static String separatedSrcScript = "";
  /**
   * Receives the text of script elements marked internalScript="true".
   */
  private static String inlineScript = "";

  /**
   * Removes every entry of the session's data whose key contains cacheKey. A form, its identifier
   * and its "@@@" suffixed entries (script, inlineScript, includeCss, includeScript) are therefore
   * dropped together. Removal goes through the iterator so the map can be changed while it is
   * being walked.
   */
  public static void clearSession(String sessionId, String cacheKey) {
    WebAppData data = getFormData(sessionId);
    if ((null != data) && (null != data.getWebappData()) && (null != data.getWebappData().keySet())) {
      Iterator<String> dataIterator = data.getWebappData().keySet().iterator();
      while (dataIterator.hasNext()) {
        if (dataIterator.next().contains(cacheKey)) {
          dataIterator.remove();
        }
      }
    }
  }

  public static void saveFormToSession(UserSession userSession, String cacheKey, String webAppIdentifier, String responseString, String includeCss, String includeScript) {
    WebAppData data = getFormData(userSession.getSessionId());
    if (null == data) {
      data = new WebAppData();
    }

    if (responseString != null) {
      data.getWebappData().put(cacheKey, responseString);
    }
    data.getWebappData().put(cacheKey + "@@@WebAppIdentifier", webAppIdentifier);
    if (null != includeCss) {
      data.getWebappData().put(cacheKey + "@@@includeCss", includeCss);
    }
    if (null != includeScript) {
      data.getWebappData().put(cacheKey + "@@@includeScript", includeScript);
    }
    // The put registers newly created data; for data that already exists it stores the same object
    // again.
    InubitWebAppModule.getInstance().getSessionDataMap().put(userSession.getSessionId(), data);
  }

  public static void saveFormScriptToSession(UserSession userSession, String cacheKey, String responseScript) {
    WebAppData data = getFormData(userSession.getSessionId());
    if (null == data) {
      data = new WebAppData();
    }

    if (responseScript != null) {
      data.getWebappData().put(cacheKey + "@@@script", responseScript);
    }
    InubitWebAppModule.getInstance().getSessionDataMap().put(userSession.getSessionId(), data);
  }

  public static void saveFormInlineScriptToSession(UserSession userSession, String cacheKey, String responseScript) {
    WebAppData data = getFormData(userSession.getSessionId());
    if (null == data) {
      data = new WebAppData();
    }

    if (responseScript != null) {
      data.getWebappData().put(cacheKey + "@@@inlineScript", responseScript);
    }
    InubitWebAppModule.getInstance().getSessionDataMap().put(userSession.getSessionId(), data);
  }

  /**
   * Builds a Properties document (version 4.1) of named Property elements that describe the BPC
   * user, session and request, and serializes it to text. Returns null if serialization fails.
   * ISParameters holds a whole serialized Parameters document as text content, so it ends up
   * escaped inside this XML.
   */
  public static String createXmlBody(UserSession userSession, MessageContext context, String instanceId, String moduleCfg) {
    try {

      Document document = DocumentHelper.createDocument();
      org.dom4j.Element rootElement = document.addElement("Properties").addAttribute("version", "4.1");
      rootElement.addElement(PROPERTY).addAttribute("name", "ISPortalUser").addText(userSession.getLoginName());
      rootElement.addElement(PROPERTY).addAttribute("name", "ISPortalTenant").addText("BPC");
      rootElement.addElement(PROPERTY).addAttribute("name", "ISSessionId").addText(userSession.getSessionId());
      rootElement.addElement(PROPERTY).addAttribute("name", "ISPortletActionUrl").addText(context.getHttpServletRequest().getRequestURI());
      rootElement.addElement(PROPERTY).addAttribute("name", "ISUserName").addText("inubitISPortalUser@@@intern");
      rootElement.addElement(PROPERTY).addAttribute("name", "ISWebContextPath").addText(context.getHttpServletRequest().getServletPath());
      rootElement.addElement(PROPERTY).addAttribute("name", "ISPortletNamespace").addText(XsltBpcTransorm.generateNameSpace(instanceId));
      rootElement.addElement(PROPERTY).addAttribute("name", "ISParameters").addText(createISParameters());
      rootElement.addElement(PROPERTY).addAttribute("name", "ISWebLanguage").addText(context.getHttpServletRequest().getParameter("lang"));

      // BPCModuleCfg is added only when moduleCfg, with spaces removed, is longer than two
      // characters and contains a colon. For example, "{ }" becomes "{}" and is skipped, while
      // "{a:1}" is added. moduleCfg must not be null, because only TransformerException is caught
      // here.
      if ((moduleCfg.replace(" ", "").length() > 2) && moduleCfg.contains(":")) {
        rootElement.addElement(PROPERTY).addAttribute("name", "BPCModuleCfg").addText(moduleCfg);
      }

      // A transformer created without a stylesheet copies the document unchanged, turning the
      // dom4j tree into text.
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      StringWriter writer = new StringWriter();
      transformer.transform(new DocumentSource(document), new StreamResult(writer));

      return writer.toString();
    } catch (TransformerException e) {
      LOG.log(Level.WARNING, "Exception creating xml body for inubit: ", e);
      return null;
    }
  }

  /**
   * Serializes an empty Parameters element (version 4.1) in the same way as createXmlBody; it is
   * embedded there as the ISParameters value.
   */
  public static String createISParameters() throws TransformerException {

    Document document = DocumentHelper.createDocument();
    document.addElement("Parameters").addAttribute("version", "4.1");
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    StringWriter writer = new StringWriter();
    transformer.transform(new DocumentSource(document), new StreamResult(writer));

    return writer.toString();
  }

  /**
   * Turns inubit form XML into the HTML fragment sent to the browser. It renders the form with the
   * widget XSLT, rewrites the proxy paths and entity names, and moves the script elements out. It
   * saves block and inline scripts in the session and returns the external script tags followed by
   * the markup. responseString must not be null, because getBytes runs before the emptiness check.
   */
  public static String getFollowUpForm(UserSession userSession, MessageContext context, HttpHeaders headers, String instanceId, String webApplicationId,
      String inubitBaseUrl, String responseString, String webAppIdentifier, String includeCss, String includeScript, String bpcComponentId) throws Exception {

    LOG.log(Level.FINE, "xml (form) received", responseString);
    // getInubitResponse later looks up the stored web app identifier with this same key format.
    String cacheKey = instanceId + "@@@" + webApplicationId;
    try (ByteArrayOutputStream op = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(responseString.getBytes(StandardCharsets.UTF_8));) {
      // With an empty responseString nothing is rendered and op stays empty.
      if (!StringUtils.isEmpty(responseString)) {
        // An empty Widgets document is the fallback used when the form refers to no widget
        // repositories.
        String widgets = DocumentHelper.createDocument(DocumentHelper.createElement("Widgets")).asXML();
        Set<String> repoUrls = InubitWebAppEndpointUtil.getRepoUrls(responseString);
        if (!repoUrls.isEmpty()) {
          widgets = InubitWebAppEndpointUtil.getWidgets(inubitBaseUrl, repoUrls, userSession, headers, instanceId);
        }
        HttpServletRequest httpRequest = context.getHttpServletRequest();
        XsltBpcTransorm xslt = new XsltBpcTransorm("__default", widgets, httpRequest.getParameter("activateHelp"));
        xslt.render(in, op, httpRequest, webApplicationId, instanceId, "submit", webApplicationId, webAppIdentifier, includeCss, includeScript, bpcComponentId);
      }

      // Points every "/FormProxyServlet" reference at this module's proxy endpoint. For example,
      // instanceId "i1" and webApplicationId "w1" give "/cxf/bpc-inubitwebapp/inubit-proxy/i1/w1".
      String responseStr = op.toString(StandardCharsets.UTF_8).replace("/FormProxyServlet", "/cxf/bpc-inubitwebapp/inubit-proxy/" + instanceId + "/" + webApplicationId);
      LOG.log(Level.FINE, "html before", responseStr);

      // A key not starting with "<" is an entity name. For k "auml" and v "ä", "&auml;" becomes
      // "ä" and "&Auml;" becomes "Ä". This lets the strict XML parse below accept HTML entity
      // names. A key starting with "<" is used directly as a regular expression. In every value,
      // '$' and '\' are special because replaceAll treats them as replacement syntax.
      Map map = InubitWebAppModule.getInstance().getAsMap("htmlSupportMap");
      if (map != null) {
        for (Object key : map.keySet()) {
          String k = (String) key;
          String v = (String) map.get(k);
          if (!k.startsWith("<")) {
            responseStr = responseStr.replaceAll(pad(k), v).replaceAll(pad(capitalize(k)), v.toUpperCase());
          } else {
            responseStr = responseStr.replaceAll(k, v);
          }
        }
      } else {
        LOG.log(Level.FINE, "htmlSupportMap ignored, is null");
      }

      // The rewritten output must be well-formed XML; if parsing fails, a DocumentException leaves
      // the method.
      Document finalDoc = DocumentHelper.parseText(responseStr);
      String formScript;
      String formInlineScript;
      String formSrcScript;
      // The script accumulators are shared static fields. Resetting, filling and copying them
      // under one class lock keeps scripts from concurrent requests apart.
      synchronized (InubitWebAppEndpointUtil.class) {
        script = "";
        separatedSrcScript = "";
        inlineScript = "";
        getScriptSeparated(finalDoc.getRootElement());
        formScript = script;
        formInlineScript = inlineScript;
        formSrcScript = separatedSrcScript;
      }
      String finalDocStr = finalDoc.asXML();
      // '<?xml version="1.0" encoding="UTF-8"?>' got added at the beginning, remove it
      if (finalDocStr != null && !finalDocStr.isEmpty()) {
        finalDocStr = finalDocStr.substring(39);
      }

      // Block and inline scripts are kept only in the session data, not in the returned HTML.
      saveFormScriptToSession(userSession, cacheKey, formScript);
      saveFormInlineScriptToSession(userSession, cacheKey, formInlineScript);

      // remove the $$$replace$$$ placeholder
      finalDocStr = finalDocStr.replace("$$$replace$$$", "");

      // External script tags are placed ahead of the markup.
      String finalResult = formSrcScript + finalDocStr;
      LOG.log(Level.FINE, "html final", finalResult);
      return finalResult;
    }
  }

  /**
   * Requires a non-empty string; for example "auml" becomes "Auml".
   */
  private static String capitalize(String str) {
    return str.substring(0, 1).toUpperCase() + str.substring(1);
  }

  private static String pad(String str) {
    return "&" + str + ";";
  }

  /**
   * Walks the tree depth-first and detaches every script element, routing it by its attributes. A
   * script with a non-empty src goes to separatedSrcScript as a tag, one with
   * internalScript="true" goes to inlineScript as text, and any other goes to script as text.
   * Returns true only when the element passed in was itself a script and was detached, so the
   * caller can fix its loop index.
   */
  private static boolean getScriptSeparated(Element element) {
    if (element.getName().equals("script")) {
      if (element.attribute("src") != null && !element.attribute("src").getValue().isEmpty()) {
        Node copy = element.createCopy();
        String copyXml = copy.asXML();
        // For a script element without content, asXML gives a self-closing "<script
        // src=\"a.js\"/>". Dropping the trailing "/>" and appending "></script>" yields "<script
        // src=\"a.js\"></script>", because HTML does not treat a self-closed script as ended.
        separatedSrcScript += copyXml.substring(0, copyXml.length() - 2) + "></script>";
        element.detach();
        return true;
      } else if (element.attribute("internalScript") != null && element.attribute("internalScript").getValue().equals("true")) {
        Node copy = element.createCopy();
        inlineScript += copy.getText();
        element.detach();
        return true;
      } else {
        Node copy = element.createCopy();
        script += copy.getText();
        element.detach();
        return true;
      }
    } else {
      // nodeCount includes text nodes, but only Element children are visited.
      int size = element.nodeCount();
      for (int i = 0; i < size; i++) {
        Node node = element.node(i);
        if (node instanceof Element) {
          boolean flag = getScriptSeparated((Element) node);
          // After a child is detached, the next sibling shifts down into index i, so i and size
          // step back. For children [div, script, p], the script at i=1 is removed, i returns to
          // 0, and the loop then visits p at 1.
          if (flag) {
            i--;
            size--;
          }
        }
      }
    }

    return false;
  }


  /**
   * Collects the url attribute of every element named Widget at any depth. Duplicates collapse in
   * the set, and a Widget without url adds null. A parse error is logged and returns whatever was
   * collected so far.
   */
  private static Set<String> getRepoUrls(String responseString) {
    Set<String> repoUrls = new HashSet<>();
    try {
      Document doc = DocumentHelper.parseText(responseString);
      List<Node> nodeList = doc.selectNodes("//*[name() = 'Widget']");
      for (Node node : nodeList) {
        repoUrls.add(((Element) node).attributeValue("url"));
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
    }
    return repoUrls;
  }

  /**
   * Posts the set's toString form, such as "[a, b]", as raw bytes with an empty media type to the
   * widgets XSLT endpoint. It returns the body for any 2xx status and throws for any other. The
   * client is closed in finally on both paths.
   */
  private static String getWidgets(String inubitBaseUrl, Set<String> repoUrls, UserSession userSession, HttpHeaders headers, String instanceId) throws Exception {
    String uri = inubitBaseUrl + "/ibis/rest/task/widgets/xslt?portal=bpc";
    WebClient webClient = null;
    try {
      webClient = getWebClient(uri, userSession, headers, instanceId);
      Response response = webClient.accept("*").post(Entity.entity(repoUrls.toString().getBytes(), ""));
      if (response.getStatus() >= 200 && response.getStatus() < 300) {
        return response.readEntity(String.class);
      } else {
        throw new Exception("Could not load widgets");
      }
    } finally {
      if (null != webClient) {
        webClient.close();
      }
    }
  }

  /**
   * Adds the webappidentifier header only when webAppId is non-null; the caller owns the returned
   * client and must close it.
   */
  public static WebClient callInubit(String inubitUrl, String webAppId, UserSession userSession, HttpHeaders headers, String instanceId) throws Exception {
    WebClient webClient = getWebClient(inubitUrl, userSession, headers, instanceId);
    if (webAppId != null) {
      webClient.header("webappidentifier", webAppId);
    }
    return webClient;
  }

  /**
   * Prepares a client for inubit with the caller's request headers (minus Accept-Encoding), a
   * BPC_K cookie holding the session id, the query parameter userType=processUser and a user
   * header. A bearer token and trust settings are added when they are available.
   */
  public static WebClient getWebClient(String inubitUrl, UserSession userSession, HttpHeaders headers, String instanceId) throws Exception {
    // Parsing the URI first makes a malformed URL fail with URISyntaxException, which
    // handleException maps to "invalid inubit url".
    URI url = new URI(inubitUrl);
    Cookie cookie = new Cookie("BPC_K", userSession.getSessionId());
    LOG.info("Using url: " + url);
    WebClient webClient = WebClient.create(inubitUrl, true);
    webClient.query(URLEncoder.encode("userType", StandardCharsets.UTF_8), "processUser");
    MultivaluedMap<String, String> headerList = new MultivaluedHashMap<>();
    headerList.putAll(headers.getRequestHeaders());
    // don't advertise compression to inubit
    headerList.remove("Accept-Encoding");
    // Both spellings are removed because this map matches keys by exact case.
    headerList.remove("accept-encoding");
    webClient.headers(headerList);
    webClient.cookie(cookie);

    InubitWebAppModuleInstance inubitWebAppModuleInstance = (InubitWebAppModuleInstance) InubitWebAppModule.getInstance().getModuleInstance(instanceId);
    String proxyId = inubitWebAppModuleInstance.getAsString("proxyId");
    // Trust settings are applied only when the module instance names a proxyId and the session may
    // use that backend connection instance.
    if (proxyId != null && !proxyId.isEmpty()) {
      ModuleInstance backendConnectionInstance = getBackendConnectionInstance(userSession, proxyId);
      Boolean allowUntrustedConnections = false;
      if (null != backendConnectionInstance) {
        allowUntrustedConnections = (Boolean) backendConnectionInstance.getConfiguration().getSetting("allowUntrustedConnections").getValue();
        BpcTrustStore.getInstance().setTo(webClient, allowUntrustedConnections);
      }
    }
    Object tokenObj = userSession.getSensitiveCustomData().get("oidc.accessToken");
    // The value sent is "bearer " followed by the stored token; without an oidc.accessToken entry
    // no X-AUTH-TOKEN header is set.
    String accessToken = tokenObj != null ? ("bearer " + tokenObj) : "";
    if (!accessToken.isEmpty()) {
      webClient.header("X-AUTH-TOKEN", accessToken);
    }
    webClient.header("user", userSession.getLoginName());
    return webClient;
  }

  /**
   * Checks the exception's cause for a timeout or a ProcessingException, then checks the exception
   * itself for URISyntaxException. Each of these gives a 417 response with a message; anything
   * else gives a plain 500.
   */
  public static ResponseBuilder handleException(Exception ex) {
    if (ex.getCause() instanceof SocketTimeoutException) {
      return getErrorResponse("Connection to inubit timed out");
    } else if (ex.getCause() instanceof ProcessingException) {
      return getErrorResponse("Connection to inubit refused");
    } else if (ex instanceof URISyntaxException) {
      return getErrorResponse("invalid inubit url");
    } else {
      return Response.serverError();
    }
  }

  public static ResponseBuilder getErrorResponse(String errorMsg) {
    LOG.warning("Error Response: " + errorMsg);
    // The message is sent as the reason phrase of a 417 response, with a leading space.
    return Response.status(Response.Status.EXPECTATION_FAILED.getStatusCode(), " " + errorMsg);
  }

  /**
   * Returns null when the module instance is unknown, or when its backend connection is missing or
   * not usable by the session. A connectionBaseUrl ending in "/" loses that one slash, so appended
   * paths starting with "/ibis" do not produce "//".
   */
  public static String getInubitUrl(UserSession session, String instanceId) {

    InubitWebAppModuleInstance webAppModuleInstance = (InubitWebAppModuleInstance) InubitWebAppModule.getInstance().getModuleInstance(instanceId);
    if (webAppModuleInstance == null) {
      return null;
    }
    String proxyId = webAppModuleInstance.getAsString("proxyId");

    ModuleInstance backendConnectionInstance = InubitWebAppEndpointUtil.getBackendConnectionInstance(session, proxyId);
    String inubitUrl = null;

    if (null != backendConnectionInstance) {
      inubitUrl = (String) backendConnectionInstance.getConfiguration().getSetting("connectionBaseUrl").getValue();
      if (inubitUrl != null && !inubitUrl.isEmpty() && inubitUrl.endsWith("/")) {
        inubitUrl = inubitUrl.substring(0, inubitUrl.lastIndexOf("/"));
      }
    }
    return inubitUrl;
  }

  public static ModuleInstance getBackendConnectionInstance(UserSession session, String instanceId) {
    ModuleInstance backendConnectionInstance = ((InstantiableModule) InubitWebAppModule.getInstance().getModuleManager().getModule("backendconnection")).getModuleInstance(instanceId);
    // A connection the session has no use right for is reported as null, the same as a missing
    // one.
    return (backendConnectionInstance != null && session.hasUseModuleInstanceRight(backendConnectionInstance)) ? backendConnectionInstance : null;
  }

  /**
   * Relays one request to inubit and back. It builds the target URL with InubitProxyUtil, reads
   * the whole request body as UTF-8 text and sends it with the same HTTP method. The web app
   * identifier stored in the session goes along in the form header. It then copies the status,
   * every header value and the raw body bytes into a new response. Failures become a text/plain
   * error response from handleException.
   */
  public static Response getInubitResponse(String instanceId, String webApplicationId, String httpMethod, UserSession userSession, MessageContext context, HttpHeaders headers) {

    String inubitBaseUrl = InubitWebAppEndpointUtil.getInubitUrl(userSession, instanceId);

    HttpServletRequest httpRequest = context.getHttpServletRequest();
    HttpServletResponse httpResponse = context.getHttpServletResponse();

    WebClient webClient = null;
    try {
      String url = InubitProxyUtil.buildInubitUrl(httpRequest, httpResponse, inubitBaseUrl);
      String data = IOUtils.toString(httpRequest.getInputStream(), StandardCharsets.UTF_8);
      webClient = InubitWebAppEndpointUtil.callInubit(url, null, userSession, headers, instanceId);
      String webAppIdentifierKey = instanceId + "@@@" + webApplicationId + "@@@WebAppIdentifier";
      String webAppIdentifier = InubitWebAppEndpointUtil.getFormDataVal(userSession.getSessionId(), webAppIdentifierKey);
      InubitWebAppEndpointUtil.addHeaders(userSession, headers, webClient, webAppIdentifier);
      Response inubitResponse = InubitWebAppEndpointUtil.getResponse(httpMethod, webClient, data);
      // Statuses outside 200 to 300 are only logged; the response is still relayed unchanged.
      if (inubitResponse.getStatus() < 200 || inubitResponse.getStatus() > 300) {
        LOG.severe(SERVER_CONNECTION_ERROR + ", Response Status = " + inubitResponse.getStatus());
      }
      // The body is read as bytes so binary content passes through unchanged, and it must be read
      // before finally closes the client.
      byte[] responseBody = inubitResponse.readEntity(byte[].class);
      ResponseBuilder builder = Response.status(inubitResponse.getStatus());
      // transfer headers
      for (String headerName : inubitResponse.getHeaders().keySet()) {
        for (Object headerValue : inubitResponse.getHeaders().get(headerName)) {
          builder.header(headerName, headerValue);
        }
      }
      return builder.entity(responseBody).build();
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Exception backend connection: ", ex);

      return handleException(ex).type("text/plain").build();
    } finally {
      if (null != webClient) {
        webClient.close();
      }
    }
  }

  /**
   * Sends a GET for /ibis/rest/webapp/{webApplicationId}/resources/{resourceType} and returns
   * inubit's Response as it is; failures go through handleException.
   */
  public static Response getWebAppResource(String instanceId, String webApplicationId, String resourceType, UserSession userSession, HttpHeaders headers) {

    WebClient webClient = null;
    try {
      String inubitBaseUrl = InubitWebAppEndpointUtil.getInubitUrl(userSession, instanceId);
      String url = inubitBaseUrl + "/ibis/rest/webapp/" + webApplicationId + "/resources/" + resourceType;
      webClient = InubitWebAppEndpointUtil.callInubit(url, null, userSession, headers, instanceId);
      return InubitWebAppEndpointUtil.getResponse("GET", webClient, null);
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Exception backend connection: ", ex);

      return handleException(ex).build();
    } finally {
      if (webClient != null) {
        webClient.close();
      }
    }
  }

  /**
   * Adds the form identifier (when set), the connection and Accept-Language values from the
   * incoming request, and the tenant, user and session headers. Any exception is only logged, so
   * the request still goes out with the headers added up to that point.
   */
  private static void addHeaders(UserSession userSession, HttpHeaders headers, WebClient webClient, String webAppIdentifier) {
    try {
      if (!StringUtils.isEmpty(webAppIdentifier)) {
        webClient.header("form", webAppIdentifier);
      }

      webClient.header("connection", headers.getHeaderString("connection"));
      webClient.header("ISPortalTenant", "BPC");
      webClient.header("ISPortalUser", userSession.getLoginName());
      webClient.header("ISSessionId", userSession.getSessionId());
      webClient.header("ISWebLanguage", headers.getHeaderString("Accept-Language"));
    } catch (Exception e) {
      LOG.info("Error while getting headers in BPC request");
    }
  }

  /**
   * Selects the call by exact upper-case method name. POST and PUT send data as UTF-8 bytes with
   * an empty media type, so data must not be null for them. GET and DELETE ignore data. Any other
   * method returns a local 417 "Invalid HTTP Method" response without contacting inubit.
   */
  public static Response getResponse(String httpMethod, WebClient webClient, String data) {
    if ("POST".equals(httpMethod)) {
      return webClient.accept("*").post(Entity.entity(data.getBytes(StandardCharsets.UTF_8), ""));
    } else if ("PUT".equals(httpMethod)) {
      return webClient.accept("*").put(Entity.entity(data.getBytes(StandardCharsets.UTF_8), ""));
    } else if ("GET".equals(httpMethod)) {
      return webClient.accept("*").get();
    } else if ("DELETE".equals(httpMethod)) {
      return webClient.accept("*").delete();
    } else {
      return InubitWebAppEndpointUtil.getErrorResponse("Invalid HTTP Method")
          .build();
    }

  }

  /**
   * If the cached form's root is Form and it holds a Group whose name equals group, that Group is
   * swapped for the root of responseString and the whole form is saved. Otherwise responseString
   * itself is saved as the form. Passing null for CSS and script keeps their stored entries.
   */
  public static void updateSessionForm(UserSession userSession, String cacheKey, String group, String responseString, String webAppIdentifier) throws DocumentException {
    String fullFormString = InubitWebAppEndpointUtil.getFormDataVal(userSession.getSessionId(), cacheKey);
    Document fullForm = DocumentHelper.parseText(fullFormString);
    Document formDocument = DocumentHelper.parseText(responseString);
    if ("Form".equals(fullForm.getRootElement().getName())) {
      // group name is bound as a variable, not concatenated into the expression
      XPath groupXPath = fullForm.createXPath("//Group[@name=$group]");
      SimpleVariableContext variables = new SimpleVariableContext();
      variables.setVariableValue("group", String.valueOf(group));
      groupXPath.setVariableContext(variables);
      Element groupElement = (Element) groupXPath.selectSingleNode(fullForm);
      if (groupElement != null) {
        // The list from elements() is backed by the parent element, so the remove and add at idx
        // change the document in place. This keeps the new group at the old one's position. detach
        // frees the new root from its own document before it is inserted.
        List<Element> parentChilds = groupElement.getParent().elements();
        int idx = parentChilds.indexOf(groupElement);
        parentChilds.remove(idx);
        parentChilds.add(idx, (Element) formDocument.getRootElement().detach());
        formDocument = fullForm;
      }
    }

    // Save the updated document
    InubitWebAppEndpointUtil.saveFormToSession(userSession, cacheKey, webAppIdentifier, formDocument.asXML(), null, null);
  }

  /**
   * Returns null when the session has no stored data.
   */
  public static WebAppData getFormData(String sessionId) {
    return InubitWebAppModule.getInstance().getSessionDataMap().get(sessionId);
  }

  /**
   * Returns null when the session or the key is absent; the stored value is cast to String.
   */
  public static String getFormDataVal(String sessionId, String cacheKey) {
    WebAppData data = InubitWebAppModule.getInstance().getSessionDataMap().get(sessionId);
    if (null != data) {
      return (String) data.getWebappData().get(cacheKey);
    }
    return null;
  }

  /**
   * A string of only whitespace counts as not set.
   */
  public static boolean isValueSet(String value) {
    return (null != value && !value.trim().isEmpty());
  }

  /**
   * Keeps one InubitInstanceDetails per session. It adds the form response's WebAppIdentifier
   * header to the set of process URLs and refreshes the user, base URL, instance id, session and,
   * when present, the bearer token. Existing details are reused, so the URLs from earlier
   * responses accumulate, and a missing header adds null.
   */
  public static void addInstanceDetailsToCache(UserSession userSession, String inubitBaseUrl, Response formResponse, String instanceId) {
    InubitInstanceDetails instDetails = new InubitInstanceDetails();
    HashSet<String> instanceUrls = new HashSet<>();
    if (InubitWebAppModule.getInstance().getBpcSessionToInubitProcessMap().containsKey(userSession.getSessionId())) {
      instDetails = InubitWebAppModule.getInstance().getBpcSessionToInubitProcessMap().get(userSession.getSessionId());
      instanceUrls = instDetails.getInubitProcessUrls();
    }
    instanceUrls.add(formResponse.getHeaderString("WebAppIdentifier"));
    instDetails.setBpcUser(userSession.getLoginName());
    instDetails.setInubitBaseUrl(inubitBaseUrl);
    instDetails.setInubitProcessUrls(instanceUrls);
    instDetails.setInstanceId(instanceId);
    instDetails.setSession(userSession);

    Object tokenObj = userSession.getSensitiveCustomData().get("oidc.accessToken");

    if (tokenObj != null) {
      String accessToken = ("bearer " + tokenObj);
      instDetails.setAccessToken(accessToken);
    }
    InubitWebAppModule.getInstance().getBpcSessionToInubitProcessMap().put(userSession.getSessionId(), instDetails);
  }
}
