/*
 * Forwards task-list actions from a portal request to a remote REST service under BASE_URL and
 * returns the results, building each target URI from the server base URL, request parameters and
 * the session user name, and sending it through the inherited handle method. Task forms arrive as
 * XML and are enriched with widget XSLT when they reference widgets. They are then rendered by
 * XsltBpcTransorm and rewritten so that proxy and script references point at this module's
 * endpoints. Locking, delegation, submission and help calls are thin URI builders around handle.
 * The user name is read once in the constructor and reused as a query parameter by most calls.
 */
package de.solnotor.bpc.module.tasklist;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.tasklist.utils.InteractionException;
import de.solnotor.bpc.module.tasklist.utils.TasklistHandlerBuilder;
import de.solnotor.bpc.module.tasklist.utils.XmlHelper;
import de.solnotor.bpc.module.tasklist.utils.XsltBpcTransorm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The inubitUrl, httpRequest, session and instanceId fields, handle, and the transform helpers all
 * come from AbstractRequestHandler, because this class does not declare them.
 */
public class TasklistRequestHandler extends AbstractRequestHandler {

  public static final String BASE_FILTER = "baseFilter";
  /**
   * Begins a query string, so it may only follow a path that has no query yet.
   */
  private static final String USER_PARAM = "?user=";
  private static final Logger LOG = Logger.getLogger(TasklistRequestHandler.class.getName());

  private static final String ENABLE_DIN_5007_SORT = "enableDIN5007Sort";

  private static final String USER_NAME = "userName";
  private static final String BASE_URL = "/ibis/rest/";
  private static final String GET_TASKS_URL = "task/tasks/";
  private static final String TASK_DELEGATION_URL = "task/delegation/";

  private final String username;

  private final XsltBpcTransorm xsltBpcTransorm;
  /**
   * Also starts with '?', so where it is appended it opens the query string.
   */
  String portalQueryParam  = "?isPortal=true";

  public TasklistRequestHandler(String inubitUrl, HttpServletRequest httpRequest, UserSession session, String accessToken, String instanceId) {
    super(inubitUrl, httpRequest, session, accessToken, instanceId);
    this.xsltBpcTransorm = new XsltBpcTransorm();
    // Throws NullPointerException if the request carries no userName attribute. The name is
    // inserted unencoded into most URIs below.
    this.username = httpRequest.getAttribute(USER_NAME).toString();
  }

  /**
   * Collects the url attribute of every element whose qualified name is exactly Widget. A parse
   * failure is logged and returns whatever was collected so far, usually an empty set, which makes
   * loadTask fall back to an empty Widgets document.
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
      LOG.log(Level.SEVERE, "error obtaining repoUrls from form response", e);
    }

    return repoUrls;
  }

  /**
   * URLEncoder form-encodes spaces as '+', and the replace turns them into %20 for use in paths. A
   * literal '+' is already %2B by then, so only spaces change: "a b+c" becomes "a%20b%2Bc". A null
   * value becomes the text "null".
   */
  private static String encode(Object value) {
    return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * Loads the task list from the inubit server, applying the base filter
   * of the module instance and any sort and filter query parameters
   *
   * @return a response containing the task list
   * @throws NoSuchAlgorithmException
   * @throws KeyStoreException
   * @throws InteractionException
   */
  Response getTasks() throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    ModuleInstance moduleInstance = TasklistModule.getInstance().getModuleInstance(instanceId);
    boolean enableDIN5007Sort = isEnableDIN5007Sort(moduleInstance);
    // For user anna with sorting off, this gives inubitUrl +
    // "/ibis/rest/task/baseFilterTasks?user=anna&enableDIN5007Sort=false".
    String uri = inubitUrl + BASE_URL + "task/" + BASE_FILTER + "Tasks" + USER_PARAM + username + "&enableDIN5007Sort=" + enableDIN5007Sort;
        // Sort and filter parameters are appended only when the incoming request had a query
        // string of its own.
        if(httpRequest.getQueryString() != null){
					uri += xsltBpcTransorm.buildSortAndFilterUri(httpRequest);
 				}
     return handle(uri, "POST", transformBaseFilter(moduleInstance));
  }
  
  /**
   * Returns true only when the instance's tasklist_configuration_params map holds a Boolean true
   * under enableDIN5007Sort. A null instance, an absent key or a non-Boolean value such as the
   * string "true" gives false. Any exception while reading the configuration is logged and also
   * gives false.
   */
  private boolean isEnableDIN5007Sort(ModuleInstance moduleInstance) {
    boolean enableDIN5007Sort = false;
    try {
      if (null != moduleInstance) {
        Map<String, Object> tasklistConfigurationParams = moduleInstance.getConfiguration().getSetting(
            "tasklist_configuration_params").getSettingValue().asMap();

        if (null != tasklistConfigurationParams.get(ENABLE_DIN_5007_SORT)) {
          Object enableDIN5007Flag = tasklistConfigurationParams.get(ENABLE_DIN_5007_SORT);
          if (enableDIN5007Flag instanceof Boolean) {
            enableDIN5007Sort = (Boolean) tasklistConfigurationParams.get(ENABLE_DIN_5007_SORT);
          }
        }
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Exception while reading  tasklist configuration -> enableDIN5007Sort: ", e);
    }
    return enableDIN5007Sort;
  }

  /**
   * Fetches the task's form data and, on a 2xx status, renders it through XSLT into op. On any
   * other status op gets a fixed HTML notice instead. The instanceId used in the proxy path comes
   * from the builder and shadows the inherited field. A 2xx response with a null entity returns an
   * empty string.
   */
  String loadTask(TasklistHandlerBuilder thb) throws IOException, NoSuchAlgorithmException, KeyStoreException, InteractionException {
    String id = thb.getId();
    String instanceId = thb.getInstanceId();
    String bpcComponentId = thb.getbpcComponentId();
    Response response = handle(inubitUrl + BASE_URL + "task/data/" + encode(id) + portalQueryParam, "GET", transformResult(this.httpRequest));
    try (ByteArrayOutputStream op = new ByteArrayOutputStream()) {
      if (response.getStatus() >= 200 && response.getStatus() < 300) {
        String entityAsText = response.readEntity(String.class);
        if (entityAsText != null) {
          // Default widget set: the XML of an empty Widgets document, used when the form
          // references no widget URLs.
          String widgets = DocumentHelper.createDocument(DocumentHelper.createElement("Widgets")).asXML();
          Set<String> repoUrls = getRepoUrls(entityAsText);
          if (!repoUrls.isEmpty()) {
            widgets = getWidgets(repoUrls);
          }
          ByteArrayInputStream entityStream = new ByteArrayInputStream(entityAsText.getBytes(StandardCharsets.UTF_8));
          new XsltBpcTransorm("__default", widgets, httpRequest.getParameter("activateHelp"))
              .render(entityStream, op, this.httpRequest, session, id, instanceId, bpcComponentId, "submit");
          entityStream.close();
        }
      } else {
        LOG.info("Loading task form failed. Sending Task unavailable message to form window");
        String taskUnavailable = "<h1>Task Unavailable</h1>The task is currently unavailable. Please refresh the page and try again.";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(outputStream);
        ps.println(taskUnavailable);
        // String.valueOf decodes the buffer with the platform charset, and println has already
        // added a line separator.
        op.write(String.valueOf(outputStream).getBytes());
      }
      // The first replace is literal. The two replaceAll calls treat their first argument as a
      // regular expression, where '.' matches any character. In the replacement, a '$' or '\'
      // inside bpcComponentId would be read as a group reference or escape.
      return op.toString(StandardCharsets.UTF_8).replace("/FormProxyServlet", "/cxf/bpc-interaction/tasks/inubit-proxy/" + instanceId)
          .replaceAll("interaction.services.Script.checkForExtForSubmit", "Ext.getCmp('" + bpcComponentId + "').submit")
          .replaceAll("interaction.services.Script.setSubmitPropertyIS", "Ext.getCmp('" + bpcComponentId + "').setSubmitPropertyIS");
    }
  }

  /**
   * substring(27) drops the first 27 characters of the incoming request URI and keeps the rest as
   * the path below BASE_URL. A shorter URI throws StringIndexOutOfBoundsException. The body is
   * built from the multipart attachments.
   */
  Response submitForm(List<Attachment> attachments)
      throws IOException, NoSuchAlgorithmException, KeyStoreException, InteractionException {
    LOG.info("Submitting form");
    final String requestUri = this.inubitUrl + BASE_URL
        + this.httpRequest.getRequestURI().substring(27) + USER_PARAM + username + this.portalQueryParam;
    return handle(requestUri, "POST", transformMultipartResult(attachments));
  }

  private String getWidgets(Set<String> repoUrls) throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    String url = this.inubitUrl + BASE_URL + "task/widgets/xslt" + this.portalQueryParam + "&portal=bpc";
    // The body is the Set's toString form, such as "[u1, u2]", encoded with the platform charset.
    // Any status other than exactly 200, including other 2xx codes, throws InteractionException.
    Response r = handle(url, "POST", new ByteArrayInputStream(repoUrls.toString().getBytes()));
    if (r.getStatus() != 200) {
      throw new InteractionException("Error fetching Widgets: " + repoUrls);
    }
    return r.readEntity(String.class);
  }
  
  /**
   * With ISJump equal to "true" (any case), it reads the session attribute named by the widget
   * parameter, which throws if absent. It posts the transformed widget data to the jump endpoint
   * and returns the body as UTF-8 whatever the status. Otherwise it returns the first Widget in
   * the form whose name matches, or an empty array when the status is not 2xx.
   */
  byte[] getWidgetTemplate(String id) throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    String uri = this.inubitUrl + BASE_URL + "task/data/" + encode(id);
    String widgetName = httpRequest.getParameter("widget");
    String isJump = httpRequest.getParameter("ISJump");
    
    if (Boolean.parseBoolean(isJump)) {
      String jump = httpRequest.getSession().getAttribute(widgetName).toString();
      byte[] formData = transformWidget(httpRequest);
      String urlString = this.inubitUrl + BASE_URL + "task/widgets/jump/" + encode(widgetName) + "/"+ encode(id) + "?jump="+ encode(jump);
      Response response = handle(urlString, "POST", new ByteArrayInputStream(formData));
      return response.readEntity(String.class).getBytes(StandardCharsets.UTF_8);
    }
    Response response = handle(uri, "GET", transformResult(this.httpRequest));
    if (response.getStatus() >= 200 && response.getStatus() < 300) {
      Document formDocument = XmlHelper.getDocument(response.readEntity(InputStream.class));
      Element widgetElement = null;
      // local-name() ignores any namespace prefix, unlike the name() match in getRepoUrls.
      // String.valueOf makes a missing widget parameter compare as "null".
      for (Node node : formDocument.selectNodes("//*[local-name()='Widget']")) {
        if (node instanceof Element && String.valueOf(widgetName).equals(((Element) node).attributeValue("name"))) {
          widgetElement = (Element) node;
          break;
        }
      }
      return XmlHelper.documentToByteArray(widgetElement);
    }
    return new byte[0];
  }

  
  Response submitInfoTasks(String taskId) throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    final String requestUri =
        this.inubitUrl + BASE_URL + "task/submit/" + encode(taskId) + USER_PARAM + this.username;
    return handle(requestUri, "POST", null);
  }

  void getUnlockTask(String taskId)
      throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    String uri = this.inubitUrl + BASE_URL + "task/tasks/" + encode(taskId) + USER_PARAM + this.username;
    String user;
    Response response = handle(uri, "GET", transformResult(this.httpRequest));

    if (response.getStatus() >= 200 && response.getStatus() < 300) {
      String taskAsString = response.readEntity(String.class);
      // Find value of locked
      int idx = taskAsString.indexOf("locked=\"");
      if (idx == -1) {
        user = this.username;
      } else {
        // 8 is the length of locked=" so, for locked="bob", the remainder starts at b and the cut
        // at the next quote yields "bob". Only the first occurrence is read.
        taskAsString = taskAsString.substring(idx + 8);
        user = taskAsString.substring(0, taskAsString.indexOf("\""));
      }
    } else {
      user = this.username;
    }

    // An empty value clears the lock. Unlike the other user parameters, the user here is
    // URL-encoded.
    uri = this.inubitUrl + BASE_URL + "task/tasks/" + encode(taskId) + "?path=@locked&value=&user=" + encode(user);
    this.handle(uri, "PUT", null);
  }

  Response getlockTask(String taskId)
      throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    String uri = this.inubitUrl
        + BASE_URL
        + "task/tasks/"
        + encode(taskId)
        + "?path=@locked&value="
        + username
        + "&user="
        + username;
    return handle(uri, "PUT", null);
  }

  /**
   * Wraps the delegation info and the task, each as the root element of its own response, inside
   * an Edit element. Without an id parameter it returns an empty Edit. Delegation info is skipped
   * when its request is not 2xx. Both streams are closed in the finally block even if parsing
   * fails.
   */
  String getTasksForDelegation(HttpServletResponse httpResponse)
      throws IOException, NoSuchAlgorithmException, KeyStoreException, InteractionException {
    Element edit = DocumentHelper.createElement("Edit");
    String taskId = httpRequest.getParameter("id");
    if (taskId != null) {
      String uri = this.inubitUrl + BASE_URL + TASK_DELEGATION_URL + encode(taskId) + USER_PARAM + username;
      Response delegationInfoResponse = handle(uri, "GET", transformResult(this.httpRequest));
      InputStream delegationInfos = getResponseInputStream(delegationInfoResponse);
      uri = this.inubitUrl + BASE_URL + GET_TASKS_URL + encode(taskId) + USER_PARAM + username;
      Response response = handle(uri, "GET", transformResult(this.httpRequest));
      InputStream task = getResponseInputStream(response);

      try {
        if (delegationInfos != null) {
          Document delegationInfosDocument = XmlHelper.getDocument(delegationInfos);
          // detach removes the root from its source document first, because dom4j refuses to add a
          // node that still has a parent.
          edit.add(delegationInfosDocument.getRootElement().detach());
        }
        Document taskDocument = XmlHelper.getDocument(task);
        edit.add(taskDocument.getRootElement().detach());
      } finally {
        if (delegationInfos != null) {
          delegationInfos.close();
        }
        if (task != null) {
          task.close();
        }
      }
    }
    httpResponse.setContentType("text/html");
    return edit.asXML();
  }

  /**
   * Returns the entity stream only for 2xx statuses, otherwise null. Closing it is the caller's
   * job.
   */
  private InputStream getResponseInputStream(Response delegationInfoResponse) {
    InputStream delegationInfosresponse = null;
    if (delegationInfoResponse.getStatus() >= 200 && delegationInfoResponse.getStatus() < 300) {
      delegationInfosresponse = delegationInfoResponse.readEntity(InputStream.class);
    }
    return delegationInfosresponse;
  }

  /**
   * Sends nothing when formData is null or has no path. delegateInfo may be null and is passed on
   * as the info attribute.
   */
  void delegateTasks(String taskId, Map<String, Object> formData)
      throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    if (formData != null) {
      String target = formData.get("path") != null ? formData.get("path").toString() : null;
      String delegateInfo =
          formData.get("delegateInfo") != null ? formData.get("delegateInfo").toString() : null;
      if (target != null) {
        Document document = buildDocument(target, delegateInfo, this.username);
        String uri =
            this.inubitUrl
                + BASE_URL
                + "task/delegation/";
        this.handle(
            uri + encode(taskId) + USER_PARAM + this.username, "POST", XmlHelper.documentToInputStream(document));
      }
    }
  }

  /**
   * A body-less PUT to the delegation endpoint. The response is discarded.
   */
  void delegateToAll(String taskId)
      throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    this.handle(
        this.inubitUrl + BASE_URL + "task/delegation/" + encode(taskId) + USER_PARAM + this.username,
        "PUT",
        null);
  }

  Response showHelpInfo(String data)
      throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
    // Joins five request parameters with "@@@", and missing ones become "null". For example
    // form=f, ajaxType=t, ajaxMode=m, ajaxNode=n, lang=de gives "f@@@t@@@m@@@n@@@de", which is
    // then encoded as the params value.
    String params =
        httpRequest.getParameter("form")
            + "@@@"
            + httpRequest.getParameter("ajaxType")
            + "@@@"
            + httpRequest.getParameter("ajaxMode")
            + "@@@"
            + httpRequest.getParameter("ajaxNode")
            + "@@@"
            + httpRequest.getParameter("lang");
    String uri =
        this.inubitUrl
            + BASE_URL
            + "task/help"
            + USER_PARAM
            + this.username
            + "&workflowName=@@@ISAjaxCall@@@&params="
            + encode(params);
    return this.handle(
        uri, "POST", new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
  }

  private Document buildDocument(String entityPath, String info, String user) {
    String entityName = entityPath.substring(entityPath.lastIndexOf('=') + 2, entityPath.lastIndexOf('\''));
    String entityType = entityPath.substring(entityPath.lastIndexOf('/') + 1, entityPath.lastIndexOf('['));
    String organigram = entityPath.substring(entityPath.indexOf('\'') + 1, entityPath.indexOf(']') - 1);

    Element entities = DocumentHelper.createElement("Entities");
    entities.addAttribute("organigram", organigram);
    entities.addAttribute("info", info);
    entities.addAttribute("user", user);
    // The element is named after entityType, so that text must be a valid XML element name.
    Element entity = entities.addElement(entityType);
    entity.addAttribute("name", entityName);
    entity.addAttribute("path", entityPath);

    return DocumentHelper.createDocument(entities);
  }
}
