/*
 * Forwards a browser request to a backend server and turns submitted form fields into an XML
 * document for it. handle builds a CXF WebClient from the target URI, copies the query parameters
 * and incoming headers, adds the session cookie, user and token headers, and may apply the trust
 * settings of a configured backend connection. It then sends the call and buffers the reply. The
 * transform methods collect fields from request parameters, multipart parts or module
 * configuration into a map. process reads each key's prefix to place its value under
 * Form/Response, in Panel, a table grid or a Path, and serializes the document.
 */
package de.solnotor.bpc.module.tasklist;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.tasklist.utils.InteractionException;
import de.solnotor.bpc.module.tasklist.utils.StreamUtils;
import de.solnotor.bpc.module.tasklist.utils.TasklistHandlerBuilder;
import de.solnotor.bpc.module.tasklist.utils.XmlHelper;
import de.solnotor.bpc.util.BpcTrustStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Holds the per-request state that handle and subclasses read: backend base URL, incoming servlet
 * request, user session, optional access token and tasklist module instance id.
 */
class AbstractRequestHandler {

    private static final Logger LOG = Logger.getLogger(AbstractRequestHandler.class.getName());

    /**
     * Not read in this class; TasklistProxyHandler builds target URIs from it.
     */
    protected String inubitUrl;
    protected HttpServletRequest httpRequest;
    /**
     * Its module instance's proxy_id setting decides whether handle applies a backend connection's
     * trust settings.
     */
    protected String instanceId;
    protected String accessToken;
    UserSession session;


    AbstractRequestHandler(String inubitUrl, HttpServletRequest httpRequest, UserSession session, String accessToken, String instanceId) {
        this.inubitUrl = inubitUrl;
        this.session = session;
        this.httpRequest = httpRequest;
        this.instanceId = instanceId;
        this.accessToken = accessToken;
    }

    /**
     * Sends one request of the given HTTP method to requestUri and returns the buffered response.
     * It returns null for any method other than GET, POST, PUT or DELETE. The userName request
     * attribute must be set, since its toString is called unconditionally.
     */
    Response handle(String requestUri, String method, InputStream inputStream) throws NoSuchAlgorithmException, KeyStoreException, InteractionException {
        LOG.info("Using url: " + requestUri);

        // Only the text before the first '?' becomes the base address, and only the segment after
        // it is parsed; any further '?' segment is dropped.
        String[] splitUrl = requestUri.split("\\?");
        WebClient webClient = WebClient.create(splitUrl[0], true);

        try {
            if (splitUrl.length > 1 && !splitUrl[1].isEmpty()) {
                Arrays.asList(splitUrl[1].split("&")).stream().forEach(queryParam -> {
                    // A parameter without '=' is sent with an empty value, so "flag" becomes
                    // flag=. Only the name is URL-encoded here; the value is passed on as it
                    // appeared in the URI.
                    int indexOfEq = queryParam.indexOf("=");
                    String paramName = indexOfEq < 0 ? queryParam : queryParam.substring(0, indexOfEq);
                    String paramValue = indexOfEq < 0 ? "" : queryParam.substring(indexOfEq + 1);
                    webClient.query(URLEncoder.encode(paramName, StandardCharsets.UTF_8), paramValue);
                });
            }
            // Every call carries userType=processUser, appended after the copied parameters.
            webClient.query(URLEncoder.encode("userType", StandardCharsets.UTF_8), "processUser");

            MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
            // Each incoming header is copied with only its first value, as getHeader returns it.
            Collections.list(httpRequest.getHeaderNames())
                    .forEach(header -> headers.put(header, Collections.singletonList(httpRequest.getHeader(header))));

            // MultivaluedHashMap compares keys exactly, hence both spellings are removed one by
            // one.
            headers.remove("Accept-Encoding");
            headers.remove("accept-encoding");
            // Any incoming user header, whatever its case, is dropped, so the only user header
            // sent is the one taken from the userName attribute below.
            headers.keySet().removeIf(header -> "user".equalsIgnoreCase(header));


            webClient.headers(headers);
            webClient.cookie(new Cookie("BPC_K", session.getSessionId()));
            webClient.header("user", httpRequest.getAttribute("userName").toString());
            if (this.accessToken != null && !this.accessToken.isEmpty()) {
                webClient.header("X-AUTH-TOKEN", this.accessToken);
            }

            // The proxy_id setting names a backend connection instance whose
            // allowUntrustedConnections flag configures this client; with no proxy id the client
            // keeps its default connection settings.
            ModuleInstance tasklistModuleInstance = TasklistModule.getInstance().getModuleInstance(this.instanceId);
            String proxyId = tasklistModuleInstance.getConfiguration().getSetting("proxy_id").getSettingValue().asString();

            // if without proxy id, using standard connection
            if (proxyId != null && !proxyId.isEmpty()) {

                // use this tasklist instances connection
                ModuleInstance backendConnectionInstance = TasklistHandlerBuilder.getBackendConnectionInstance(session, proxyId);
                // The setting is cast directly, so it must hold a Boolean or null.
                Boolean allowUntrustedConnections = (Boolean) backendConnectionInstance.getConfiguration().getSetting("allowUntrustedConnections").getValue();
                BpcTrustStore.getInstance().setTo(webClient, allowUntrustedConnections);
            }

            webClient.accept(MediaType.APPLICATION_XML);

            Response response = null;
            // Method names are matched exactly, so a lowercase or other verb leaves response null.
            switch (method) {
                case "GET":
                    response = webClient.get();
                    break;
                case "POST":
                    // Without an input stream the request is sent with no entity.
                    response = webClient.post(inputStream != null ? Entity.entity(inputStream, MediaType.APPLICATION_XML) : null);
                    break;
                case "PUT":
                    response = webClient.put(inputStream != null ? Entity.entity(inputStream, MediaType.APPLICATION_XML) : null);
                    break;
                case "DELETE":
                    response = webClient.delete();
                    break;
            }
            // A null response is logged but still returned, so callers must cope with null.
            if (response != null) {
                if (response.hasEntity()) {
                    // keep the entity readable after the client is closed
                    response.bufferEntity();
                }
            } else {
                LOG.log(Level.WARNING, "Response null, please open a ticket if you see this message.");
            }

            return response;
        } finally {
            // Runs on every path, including exceptions from header or configuration lookups, which
            // is why the entity is buffered before this point.
            webClient.close();
        }

    }

    /**
     * Returns the baseFilter list from the instance's tasklist_configuration_params setting as
     * UTF-8 bytes of its List.toString text, e.g. "[f1, f2]" for two entries. A null instance, a
     * missing entry or any exception while reading, including a failed cast, leaves the empty list
     * and so yields "[]".
     */
    public ByteArrayInputStream transformBaseFilter(ModuleInstance moduleInstance) {
        List dataFilter = new ArrayList();
        try {
            if (null != moduleInstance) {
                Map<String, Object> tasklistConfigurationParams = (Map<String, Object>) moduleInstance.getConfiguration().getSetting("tasklist_configuration_params").getValue();
                if (null != tasklistConfigurationParams.get("baseFilter")) {
                    dataFilter = (ArrayList) tasklistConfigurationParams.get("baseFilter");
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception while reading  tasklist configuration -> baseFilter: ", e);
        }
        return new ByteArrayInputStream(dataFilter.toString().getBytes(StandardCharsets.UTF_8));

    }
    /**
     * Builds the form XML from servlet request parameters, taking each name's first value via
     * getParameter. hiddenSubmitIS is skipped, so here the submitter attribute can only come from
     * a #sb_ key.
     */
    ByteArrayInputStream transformResult(HttpServletRequest httpRequest) {
        Map<String, Object> resultMap = new HashMap();
        Enumeration<String> parameterNames = httpRequest.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            if (!paramName.equals("hiddenSubmitIS")) {
                resultMap.put(paramName, httpRequest.getParameter(paramName));
            }
        }
        return new ByteArrayInputStream(this.process(resultMap));
    }

    /**
     * Builds the form XML from multipart parts keyed by each part's trimmed name parameter, which
     * every part must carry. A part with a file name becomes a Binary element holding its Base64
     * content plus fileName and mimeType attributes; process later moves those attributes onto the
     * generated element. Other parts are read as text. Parts sharing a name overwrite each other,
     * and the last one wins.
     */
    ByteArrayInputStream transformMultipartResult(List<Attachment> attachments) throws IOException {
        Map<String, Object> resultMap = new HashMap();

        for (Attachment attachment : attachments) {
            Object value;
            if (attachment.getContentDisposition().getFilename() != null) {
                Element e = DocumentHelper.createElement("Binary");
                e.setText(StreamUtils.inputStreamToBase64(attachment.getDataHandler().getInputStream()));
                e.addAttribute("fileName", attachment.getContentDisposition().getFilename());
                e.addAttribute("mimeType", attachment.getContentType().toString());
                value = e;
            } else {
                value = StreamUtils.inputStreamToString(attachment.getDataHandler().getInputStream());
            }

            String key = attachment.getContentDisposition().getParameter("name").trim();
            // reinterpret the ISO-8859-1 decoded part name as UTF-8
            final String decodedKey = new String(key.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

            resultMap.put(decodedKey, value);
        }
        return new ByteArrayInputStream(this.process(resultMap));
    }

    /**
     * Builds the form XML from the parameter map after cleanAjaxParams reduces each entry to one
     * string.
     */
    protected byte[] transformWidget(HttpServletRequest request) {
        return process(cleanAjaxParams(request.getParameterMap()));
    }

    /**
     * Copies the map with one string per key: the last element of a String[] value, so x=["1","2"]
     * gives x=2, otherwise the value's toString. ISJump and a are removed afterwards. Any failure,
     * such as a null value or an empty array, is rethrown unchecked.
     */
    protected Map cleanAjaxParams(Map requestMap) {
        try {
            HashMap<String, Object> map = new HashMap<>(requestMap.size());
            Iterator it = requestMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = entry.getKey().toString();
                Object valueObject = entry.getValue();
                String value;
                if (valueObject instanceof String[]) {
                    String[] array = (String[]) valueObject;
                    value = array[array.length - 1];
                } else {
                    value = valueObject.toString();
                }
                map.put(key, value);
            }
            map.remove("ISJump");
            map.remove("a");
            return map;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Builds a Form document with Response and Panel from a field map, reading each key by prefix.
     * Prefixes are stripped in a fixed order: #p_ first (target the shared Path element instead of
     * Panel), then #fd_{in|out} for a date reformat, then one type prefix: #t_ table cell, #rbh_
     * radio, #cbh_ checkbox, #ht_ XML fragment or #u_ plain. Other keys starting with #, and the
     * key result, are not written. Map iteration order decides element order.
     */
    private byte[] process(Map resultMap) {
        // Holds placeholder children that addWithPath creates to reach an index; any still
        // unclaimed at the end are detached.
        HashSet<Element> dummySet = new HashSet<Element>();
        Document result = DocumentHelper.createDocument();
        Element form = DocumentHelper.createElement("Form");
        result.setRootElement(form);
        Element response = result.getRootElement().addElement("Response");
        Element panel = response.addElement("Panel");
        // Created lazily under Response on the first #p_ key and shared by all later ones.
        Element path = null;
        String scriptSubmitter = null;
        String submitter = null;

        if (resultMap != null) {
            Iterator it = resultMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = entry.getKey().toString();

                Object valueObject = entry.getValue();
                Element binaryElement = null;
                Element added = null;
                String value;
                // A Binary element from a multipart file contributes its Base64 text as the value;
                // its attributes are moved after the element is added.
                if (valueObject instanceof Element) {
                    binaryElement = (Element) valueObject;
                    value = binaryElement.getText();
                } else {
                    value = valueObject.toString();
                }

                // The value lists prefix and URI pairs split by '|', e.g. "a|urn:x|b|urn:y"
                // declares namespaces a and b on Form; an unpaired last prefix is ignored. The key
                // then matches no branch below, because it starts with '#'.
                if (key.startsWith("#ns_")) {
                    StringTokenizer tokenizer = new StringTokenizer(value, "|");
                    while (tokenizer.hasMoreTokens()) {
                        String prefix = tokenizer.nextToken();
                        if (tokenizer.hasMoreTokens()) {
                            String uri = tokenizer.nextToken();
                            form.addNamespace(prefix, uri);
                        }
                    }
                }

                String formatDate = null;
                boolean isPath;
                if (key.startsWith("#p_")) {
                    key = key.substring(3);
                    isPath = true;
                    path = response.element("Path");
                    if (path == null) {
                        path = response.addElement("Path");
                    }
                } else {
                    isPath = false;
                }

                // Carries two SimpleDateFormat patterns. The text up to the first '}' is kept for
                // changeDateFormat, and the rest of the key goes on to the type checks. A key
                // without '}' throws here.
                if (key.startsWith("#fd_{")) {
                    int idx = key.indexOf('}');
                    formatDate = key.substring(5, idx);
                    key = key.substring(idx + 1);
                }

                // Reads table|name|row|column, e.g. "#t_orders|qty|2|1" targets table orders,
                // column name qty, row 2, column 1. The cell stays in Panel even with #p_, and
                // #fd_ is not applied.
                if (key.startsWith("#t_")) {
                    key = key.substring(3);
                    String[] tokens = tokenize(key, "|");
                    String tableName = tokens[0];
                    String name = tokens[1];

                    added = panel.element(tableName);

                    // The grid is built once per table, on its first cell, from the entry
                    // "#orders" holding rows|columns. For example "3|2" gives Rows 0 to 2, each
                    // with Columns 0 and 1. Without that entry, or with an empty table name, the
                    // cell is dropped.
                    if (added == null) {
                        String rowCounterAsString = (String) resultMap.get("#" + tableName);
                        if (rowCounterAsString != null && !tableName.isEmpty()) {
                            String[] counts = tokenize(rowCounterAsString, "|");
                            int rowCounter = Integer.parseInt(counts[0]);
                            int columnCounter = Integer.parseInt(counts[1]);
                            added = panel.addElement(tableName);
                            for (int k = 0; k < rowCounter; k++) {
                                Element rowElement = added.addElement("Row");
                                rowElement.addAttribute("id", Integer.toString(k));
                                for (int j = 0; j < columnCounter; j++) {
                                    Element columnElement = rowElement.addElement("Column");
                                    columnElement.addAttribute("id", Integer.toString(j));
                                }
                            }
                        }
                    }
                    // The cell is found by its id attributes; indices outside the grid find
                    // nothing and the value is dropped.
                    Element columnElement = added == null ? null : (Element) added.selectSingleNode("Row[@id='" + tokens[2] + "']/Column[@id='" + tokens[3] + "']");
                    if (columnElement != null) {
                        if (!name.isEmpty()) {
                            columnElement.addAttribute("name", name);
                        }

                        columnElement.addText(value);
                    }
                } else if (key.startsWith("#rbh_")) {
                    // For a path key, the element path comes from the key suffix, and the value is
                    // "true" when some field's value equals "#p_#rbv_" plus that suffix. For a
                    // plain key, the element name is the hidden field's value, checked against
                    // "#rbv_" plus that value.
                    if (isPath) {
                        value = key.substring(5);
                        String rbValue = Boolean.toString(resultMap.containsValue("#p_#rbv_" + value));
                        added = addWithPath(dummySet, path, value, rbValue, formatDate, false);
                    } else {
                        String rbValue = Boolean.toString(resultMap.containsValue("#rbv_" + value));
                        added = add(panel, value, rbValue, formatDate, false);
                    }
                } else if (key.startsWith("#cbh_")) {
                    // Same scheme as radios, but checked means a key, not a value, exists. For
                    // example, hidden #cbh_ with value agree plus a field #cb_agree give
                    // <agree>true</agree>.
                    if (isPath) {
                        value = key.substring(5);
                        String cbValue = Boolean.toString(resultMap.containsKey("#p_#cb_" + value));
                        added = addWithPath(dummySet, path, value, cbValue, formatDate, false);
                    } else {
                        String cbValue = Boolean.toString(resultMap.containsKey("#cb_" + value));
                        added = add(panel, value, cbValue, formatDate, false);
                    }
                } else if (key.startsWith("#ht_")) {
                    // The value is URL-encoded XML that becomes a nested element; the path branch
                    // decodes it here, while add decodes it itself.
                    key = key.substring(4);
                    if (isPath) {
                        value = java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
                        added = addWithPath(dummySet, path, key, value, formatDate, true);
                    } else {
                        added = add(panel, key, value, formatDate, true);
                    }
                } else if (key.startsWith("#u_")) {
                    // Once #u_ is removed, the rest is treated as a plain text field name.
                    key = key.substring(3);
                    if (isPath) {
                        added = addWithPath(dummySet, path, key, value, formatDate, false);
                    } else {
                        added = add(panel, key, value, formatDate, false);
                    }
                } else if (key.equals("hiddenSubmitIS") && !"_nothing".equals(value)) {
                    // The value "_nothing" means no script submitter.
                    scriptSubmitter = value;
                } else if (key.startsWith("#sb_")) {
                    // The submitter is the key suffix, and the value is ignored; with several #sb_
                    // keys, the last one iterated wins.
                    submitter = key.substring(4);
                } else if (!key.startsWith("#") && !key.equals("result")) {
                    if (isPath) {
                        added = addWithPath(dummySet, path, key, value, formatDate, false);
                    } else {
                        added = add(panel, key, value, formatDate, false);
                    }
                }
                // Iterating downward keeps the remaining indices valid as each detach shrinks the
                // Binary element's attribute list.
                if ((binaryElement != null) && (added != null)) {
                    for (int i = binaryElement.attributeCount() - 1; i >= 0; i--) {
                        added.add(binaryElement.attribute(i).detach());
                    }
                }
            }
        }
        // scriptSubmitter takes precedence over a #sb_ submitter.
        response.addAttribute("submitter", (scriptSubmitter != null) ? scriptSubmitter : submitter);

        /* Remove dummy elements. */
        for (Element e : dummySet) {
            e.detach();
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlHelper.documentToOutputStream(result, outputStream);

        return outputStream.toByteArray();
    }

    /**
     * Adds a child called name to parent. With valueAsBranch, the value is URL-decoded and parsed
     * into an element nested inside the new child. Otherwise brackets in the name become
     * underscores, so item[0] becomes item_0_, and the value is added as text after an optional
     * date reformat.
     */
    private Element add(Element parent, String name, String value, String formatDate, boolean valueAsBranch) {
        Element e;

        if (valueAsBranch) {
            e = parent.addElement(name);
            value = java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
            e.add(XmlHelper.parseTextAsElement(value));
        } else {
            if (name.indexOf('[') != -1) {
                name = name.replace('[', '_').replace(']', '_');
            }
            e = parent.addElement(name);
            addText(e, value, formatDate);
        }

        return e;
    }

    /**
     * Splits string at occurrences of token. For example "orders|qty|2|1" with "|" gives orders,
     * qty, 2 and 1 at indices 0 to 3. Callers read only such fixed leading indices.
     */
    private String[] tokenize(String string, String token) {
        int counter = 1;
        int tokenLength = token.length();
        int index = 0;
        int fullIndex = 0;
        while (index >= 0) {
            index = string.indexOf(token, fullIndex);
            fullIndex += index + tokenLength;
            counter++;
        }
        String[] result = new String[counter];
        int begin = 0;
        for (int i = 0; i < counter; i++) {
            int end = string.substring(begin).indexOf(token);
            if (end >= 0) {
                result[i] = string.substring(begin, end + begin);
            } else {
                result[i] = string.substring(begin);
            }
            begin = begin + end + tokenLength;
        }
        return result;
    }

    /**
     * Walks path from toAdd one '/' step at a time and returns the element it ends on. A step
     * name|n picks the child at index n, and a step without '|' means index 0. Siblings are chosen
     * by index alone, and the step's name is written onto that child. A step starting with @ sets
     * that attribute to the raw value and ends the walk, ignoring later steps, formatDate and
     * valueAsBranch.
     */
    private Element addWithPath(HashSet<Element> dummySet, Element toAdd, String path, String value, String formatDate, boolean valueAsBranch) {
        Element e = toAdd;
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.startsWith("@")) {
                e.addAttribute(token.substring(1), value);
                return e;
            }

            int position = 0;
            int idx = token.indexOf('|');
            if (idx >= 0) {
                position = Integer.parseInt(token.substring(idx + 1));
                token = token.substring(0, idx);
            }

            // dom4j's elements() is the live child list, so adding to it adds children to e.
            List elements = e.elements();
            // For example, "Items/Item|2/Name" on an empty Path creates Items, then three
            // placeholders under it, the third of which becomes Item, then Name under Item. The
            // first two placeholders stay in dummySet unless a later path claims them.
            while (elements.size() <= position) {
                Element dummy = DocumentHelper.createElement("dummy");
                elements.add(dummy);
                dummySet.add(dummy);
            }

            e = (Element) elements.get(position);
            // A claimed placeholder leaves dummySet so that the final cleanup keeps it.
            dummySet.remove(e);
            e.setQName(new QName(token));
        }

        // Here the value must already be URL-decoded, unlike in add, which decodes it itself.
        if (valueAsBranch) {
            e.add(XmlHelper.parseTextAsElement(value));
        } else {
            addText(e, value, formatDate);
        }
        return e;
    }

    /**
     * Appends text, reformatting it first when a #fd_ pattern pair was given.
     */
    private void addText(Element element, String text, String formatDate) {
        if (formatDate != null) {
            text = changeDateFormat(text, formatDate);
        }
        element.addText(text);
    }

    /**
     * formatChange holds input and output SimpleDateFormat patterns joined by '|', e.g.
     * "dd.MM.yyyy|yyyy-MM-dd" rewrites day.month.year text as year-month-day. Any failure, such as
     * a missing '|' or text the input pattern cannot parse, is logged and the value is returned
     * unchanged.
     */
    private String changeDateFormat(String value, String formatChange) {
        try {
            int idx = formatChange.indexOf('|');
            String input = formatChange.substring(0, idx);
            String output = formatChange.substring(idx + 1);
            SimpleDateFormat inputDateFormat = new SimpleDateFormat(input);
            Date date = inputDateFormat.parse(value);
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(output);
            return outputDateFormat.format(date);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, e.getMessage());
            return value;
        }
    }


}
