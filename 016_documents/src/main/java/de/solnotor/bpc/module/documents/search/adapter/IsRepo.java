/*
 * Lists the files of a WebDAV repository for one documents module instance by sending a single
 * PROPFIND request and turning the XML reply into a map. getDocuments builds the URL from the
 * instance's connection base URL and the fixed servlet path. It adds a Basic auth header built
 * from the instance's storage settings. It then hands the reply body to getMapFromPropfind, which
 * builds one map per response element through getFileMapFromElement. The instance id and session
 * must be set before getDocuments is called; the filter setters store nothing.
 */
package de.solnotor.bpc.module.documents.search.adapter;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.Util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IsRepo implements SearchAdapter {

    /**
     * Selects the module instance whose settings supply the base URL and credentials; getDocuments
     * and getAuthHeaderValue look it up on every call, so it must be set beforehand.
     */
    String instanceId;
    /**
     * Passed to getConnectionBaseUrl when the request URL is built.
     */
    UserSession session;
    /**
     * Servlet path appended to the base URL, and also the prefix stripped from each href to form
     * documentTitle.
     */
    static final String webdavRootPath = "ibis/servlet/RepositoryWebdav";

    public UserSession getSession() {
        return this.session;
    }

    public void setSession(UserSession session) {
        this.session = session;
    }

    /**
     * Like the other filter setters in this class, this does nothing: getDocuments always sends
     * the same unfiltered request.
     */
    @Override
    public void setShowDeleted(boolean showDeleted) {

    }

    @Override
    public void setHistory(boolean history) {

    }

    @Override
    public void setShowDeletedOnly(boolean showDeleted) {

    }

    @Override
    public void setFileType(String fileType) {

    }

    @Override
    public void setMetaFilterValue(String metaFilterValue) {

    }

    @Override
    public void setSourceInstanceId(String sourceInstanceId) {

    }

    @Override
    public void setReferenceValue(String referenceValue) {

    }

    @Override
    public void setJsonStringArray(String jsonStringArray) {

    }

    @Override
    public void setStart(int start) {

    }

    @Override
    public void setLimit(int limit) {

    }

    @Override
    public void setPath(String path) {

    }

    @Override
    public void setFilterJsonStringArray(String filterJsonStringArray) {

    }

    @Override
    public void setFieldFilter(String fieldFilter) {

    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    private HttpClient getClient() {
        return DocumentsModule.getInstance().getHttpClient();
    }

    private URI fromUrlString(String url) {
        return URI.create(url);
    }

    /**
     * Builds an HTTP Basic credential from the storageUsername and storagePassword settings: the
     * text 'username:password' is UTF-8 encoded, then Base64 encoded, then prefixed with 'Basic '.
     * For example, user 'user' with password 'pw' gives 'Basic dXNlcjpwdw=='.
     */
    private String getAuthHeaderValue() {

        DocumentsModuleInstance documentsModuleInstance = Util.getModuleInstanceById(instanceId);
        String username = documentsModuleInstance.getAsString(documentsModuleInstance.getSetting("storageUsername"));
        String password = documentsModuleInstance.getAsString(documentsModuleInstance.getSetting("storagePassword"));

        byte[] message = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.getEncoder().encodeToString(message);
        return "Basic " + encoded;
    }

    @Override
    public Map<String, Object> getDocuments() throws Exception {

        DocumentsModuleInstance documentsModuleInstance = Util.getModuleInstanceById(instanceId);

        // GET all the files //

        // Create the request //
        String connectionBaseUrl = documentsModuleInstance.getConnectionBaseUrl(session);
        // A slash is inserted only when the base URL lacks a trailing one, so both forms yield
        // exactly one slash before the servlet path.
        String url = connectionBaseUrl
                + ((connectionBaseUrl.endsWith("/")) ? "" : "/")
                + webdavRootPath;

        // PROPFIND has no builder shortcut, so it goes through method() with an empty string body;
        // no Depth header is set.
        HttpRequest request = HttpRequest.newBuilder()
                .method("PROPFIND", HttpRequest.BodyPublishers.ofString(""))
                .uri(fromUrlString(url))
                .setHeader("Authorization", getAuthHeaderValue())
                .build();

        // Send the request //
        HttpResponse<String> response = getClient().send(request, HttpResponse.BodyHandlers.ofString());

        // Handle the response //
        if (!String.valueOf(response.statusCode()).startsWith("2")) {
            // Reached when the status code's decimal text does not start with '2'. 207
            // Multi-Status passes, while 401 or 404 ends up here without the response body being
            // read.
            throw new Exception("SOMETHING WENT WRONG");
        }

        return getMapFromPropfind(response.body());
    }

    @Override
    public Map<String, Object> getDocumentTags() throws Exception {
        // Tag lookup is not supported here; callers receive null rather than an empty map.
        return null;
    }

    @Override
    public void setTags(String tags) {

    }

    @Override
    public void setDocumentIds(String documentIds) {

    }

    @Override
    public void setIncludeDocumentIds(boolean includeDocumentIds) {

    }

    @Override
    public void setQuery(String query) {

    }

    /**
     * Parses the PROPFIND reply into a map where 'data' holds the list of file maps and 'total'
     * holds that list's size. A reply with no response elements yields an empty list and a total
     * of 0.
     */
    private Map<String, Object> getMapFromPropfind(String xmlStr) throws ParserConfigurationException, IOException, SAXException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        InputSource is = new InputSource(new StringReader(xmlStr));

        // Parse the XML
        Document dd = builder.parse(is);
        // Matches elements by exact tag name anywhere in the document, in document order.
        NodeList elem = dd.getElementsByTagName("response");

        Map<String, Object> responseMap = new HashMap<>();

        int length = elem.getLength();

        ArrayList<Map<String, Object>> list = new ArrayList<>();

        // NodeList.item returns null for an index outside 0 to length-1, so the null check skips
        // such entries.
        for (int i = 0; i <= length; i++) {

            Node item = elem.item(i);

            if (item == null) {
                continue;
            }

            // The cast holds because getElementsByTagName returns only Element nodes.
            Map<String, Object> file = getFileMapFromElement((Element) item);

            list.add(file);
        }

        responseMap.put("data", list);
        responseMap.put("total", list.size());

        return responseMap;
    }

    /**
     * Flattens one response element into a file map. Each property is the text of the first
     * descendant with that tag name, or '-1' when it is absent; id and filename both hold the raw
     * href.
     */
    private Map<String, Object> getFileMapFromElement(Element element) {

        Map<String, Object> file = new HashMap<>();

        String href = getValueFromElem(element, "href");

        file.put("id",
                href);

        String documentTitle = href;
        // Example: href '/ibis/servlet/RepositoryWebdav/My%20File.txt' becomes '/My%20File.txt',
        // and then '/My File.txt' after decoding. replace removes every occurrence of the prefix,
        // not only the leading one.
        if (documentTitle.startsWith("/" + webdavRootPath)) {
            documentTitle = documentTitle.replace("/" + webdavRootPath, "");
        }
        documentTitle = URLDecoder.decode(documentTitle, StandardCharsets.UTF_8);

        file.put("displayname",
                getValueFromElem(element, "displayname"));

        file.put("ishidden",
                getValueFromElem(element, "ishidden"));

        file.put("status",
                getValueFromElem(element, "status"));

        file.put("getcontenttype",
                getValueFromElem(element, "getcontenttype"));

        file.put("getlastmodified",
                getValueFromElem(element, "getlastmodified"));

        file.put("getcontentlength",
                getValueFromElem(element, "getcontentlength"));

        file.put("documentTitle",
                documentTitle);

        // additionel info
        file.put("instanceId", instanceId);
        file.put("filename", href);

        // A missing iscollection yields '-1', so such entries count as plain files;
        // non-directories get a null mime.
        boolean isDirectory = getValueFromElem(element, "iscollection").equals("1");
        file.put("mime", isDirectory ? "inode/directory" : null);
        file.put("created", getValueFromElem(element, "creationdate"));
        file.put("isDirectory", isDirectory);
        file.put("creator", "(INUBIT)");

        return file;
    }


    /**
     * Searches all descendants, not only direct children, and returns the first match's text. It
     * returns '-1' for a null element or no match, so callers never see null.
     */
    private String getValueFromElem(Element element, String tagName) {
        if (element != null) {
            NodeList href = element.getElementsByTagName(tagName);

            if (href.getLength() > 0) {
                return href.item(0).getTextContent();
            }
        }
        return "-1";
    }
}
