/*
 * Serves documentation content for a module instance (process diagrams, diagram metadata and
 * search results) by forwarding each request to that instance's backend. Process requests for
 * shallow paths and metadata requests first look in a DocumentationCache keyed by name and
 * language. A cached entry is returned only if it belongs to the requested instance and the
 * session may use that instance's backend connection. Otherwise the backend is called, and the
 * answer is indexed when createCache is true. The cache endpoint removes every cached document of
 * one instance from the documentation index.
 */
package de.solnotor.bpc.module.documentation.resources;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.documentation.DocumentationCache;
import de.solnotor.bpc.module.documentation.DocumentationException;
import de.solnotor.bpc.module.documentation.DocumentationModule;
import de.solnotor.bpc.module.documentation.DocumentationModuleInstance;
import de.solnotor.bpc.module.documentation.Utils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.osgi.framework.BundleContext;

@Path("/")
public class DocumentationEndpoint {

    /**
     * Index searched by the cache endpoint's delete-by-query; cached entries are removed from here
     * by their instanceId field.
     */
    public static final String INDEX_NAME = "documentation-data";
    private static final Logger LOG = Logger.getLogger(DocumentationEndpoint.class.getName());
    /**
     * Response header telling the client whether the body came from the cache (true) or from a
     * fresh backend call (false).
     */
    private static final String X_CACHE_HEADER_NAME = "x-documentation-cache-hit";

    /**
     * Constructor of DocumentationEndpoint
     *
     * @param bc BundleContext
     */
    public DocumentationEndpoint(BundleContext bc) {
    }

    public void onStartup() {
    }

    public void onShutdown() {
    }

    /**
     * Process content is cached only for paths with at most one slash. Deeper paths always go to
     * the backend through callIsProcess, and the backend response is returned as it is.
     */
    @GET
    @Path("/{instanceId}{targetPath: (/.*)?}")
    @BpcUserSessionRequired
    public Response loadProcesses(@Context UserSession session,
                                  @PathParam("instanceId") @DefaultValue("") String instanceId,
                                  @PathParam("targetPath") @DefaultValue("") String targetPath,
                                  @QueryParam("diagramType") String diagramType,
                                  @QueryParam("userGroup") String userGroup,
                                  @QueryParam("lang") String lang,
                                  @QueryParam("zoomScaleValue") String zoomValue,
                                  @QueryParam("createCache") @DefaultValue("false") boolean createCache) {
        try {
            // the runtime hands in the path without the template's leading slash
            targetPath = targetPath.isEmpty() || targetPath.startsWith("/") ? targetPath : "/" + targetPath;
            // Counts slashes by comparing lengths with and without them: "" gives 0, "/orders"
            // gives 1 (cacheable), "/orders/sub" gives 2 (not cacheable).
            int count = targetPath.length() - targetPath.replace("/", "").length();
            boolean useCache = count <= 1;

            if (useCache) {
                // Slashes become double underscores, so "/orders" with lang "en" becomes the cache
                // key "__orders_en"; a missing lang is concatenated as "_null".
                String cacheId = targetPath.replace("/", "__");
                DocumentationCache dc = new DocumentationCache(cacheId + "_" + lang);
                Map<String, Object> data = dc.getDocumentSourceMap();

                // An empty map means no cached document. The instanceId check keeps one instance's
                // cached content from being served for another instance that shares the same path
                // and language.
                if (!data.isEmpty() && instanceId.equals(data.get("instanceId")) && mayUseBackendConnection(session, instanceId)) {
                    String s = (String) data.get("data");
                    if (s != null) {
                        // A hit whose data field is null falls through to the backend call
                        // instead.
                        return Response.ok().entity(s).type("application/xml").header(X_CACHE_HEADER_NAME, true).build();
                    }
                }
                // try-with-resources closes the backend response once its entity has been read
                // into a String.
                try (Response r = doRequest("processes/" + targetPath, getFilterParams(diagramType, userGroup, lang, zoomValue, null), instanceId, session)) {
                    // Any status up to 299 counts as success; a backend error status leaves the
                    // block and ends in the DocumentationException below.
                    if (r.getStatus() <= 299) {
                        String responseEntity = r.readEntity(String.class);

                        if (createCache) {
                            // The cache is written only on explicit request, with targetPath as
                            // the stored name, so later reads depend on a prior call that set
                            // createCache=true.
                            dc.getIndexResponse(cacheEntry(instanceId, targetPath, responseEntity, lang));
                        }

                        return Response
                                .ok()
                                .entity(responseEntity)
                                .type("application/xml")
                                .header(X_CACHE_HEADER_NAME, false)
                                .build();
                    }
                }
            } else {
                // Error statuses from this call, including the 417/500 from doRequestProcess,
                // reach the client unchanged rather than through Utils.getErrorResponse.
                return doRequestProcess("processes/" + targetPath, getFilterParams(diagramType, userGroup, lang, zoomValue, null), instanceId, session);
            }
            // Reached only when the backend answered with a status above 299 on the cacheable
            // branch.
            throw new DocumentationException("Request error");
        } catch (DocumentationException | ServiceNotFoundException | OpenSearchIndexNotFoundException | OpenSearchRelatedException e) {
            return Utils.getErrorResponse(e);
        }
    }

    /**
     * Follows the same cache-then-backend flow as loadProcesses but is keyed by diagramName. It
     * sets no explicit media type, so content negotiation between XML and JSON applies.
     */
    @GET
    @Path("/metadata/{instanceId}/{diagramName}")
    @BpcUserSessionRequired
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response fetchMetadata(@Context UserSession session,
                                  @PathParam("diagramName") String diagramName,
                                  @PathParam("instanceId") String instanceId,
                                  @QueryParam("zoomScaleValue") String zoomValue,
                                  @QueryParam("lang") String lang,
                                  @QueryParam("createCache") @DefaultValue("false") boolean createCache) {

        try {
            // Key is the diagram name plus language, for example "overview_de"; unlike process
            // paths, no slash replacement is applied.
            DocumentationCache dc = new DocumentationCache(diagramName + "_" + lang);
            Map<String, Object> data = dc.getDocumentSourceMap();

            if (!data.isEmpty() && instanceId.equals(data.get("instanceId")) && mayUseBackendConnection(session, instanceId)) {
                String s = (String) data.get("data");
                if (s != null) {
                    return Response.ok().entity(s).header(X_CACHE_HEADER_NAME, true).build();
                }
            }
            try (Response r = doRequest("metadata/" + diagramName, getFilterParams(null, null, lang, zoomValue, null), instanceId, session)) {
                if (r.getStatus() <= 299) {
                    String responseEntity = r.readEntity(String.class);

                    if (createCache) {
                        dc.getIndexResponse(cacheEntry(instanceId, diagramName, responseEntity, lang));
                    }

                    return Response.ok().entity(responseEntity).header(X_CACHE_HEADER_NAME, false).build();
                }
            }
            // Reached when the backend returned a status above 299; the try-with-resources block
            // has already closed that response.
            throw new DocumentationException("Request error");
        } catch (ServiceNotFoundException | OpenSearchIndexNotFoundException | OpenSearchRelatedException | DocumentationException e) {
            return Utils.getErrorResponse(e);
        }
    }

    @GET
    @Path("/search")
    @BpcUserSessionRequired
    public Response search(@Context UserSession session,
                           @QueryParam("instanceId") String instanceId,
                           @QueryParam("searchText") String searchText,
                           @QueryParam("userGroup") String userGroup,
                           @QueryParam("lang") String lang,
                           @QueryParam("diagramType") String diagramType) {

        // Search is never cached. Zoom is passed as null and searchText as the only extra filter,
        // and the backend response, including any failure status, is returned directly.
        return doRequest("search", getFilterParams(diagramType, userGroup, lang, null, searchText), instanceId, session);
    }

    /**
     * Builds the delete filter for cacheAction: documents whose instanceId field exists and
     * matches the given id.
     */
    public BoolQueryBuilder matchInstanceQuery(String instanceId) {
        BoolQueryBuilder q = QueryBuilders.boolQuery();
        BoolQueryBuilder existsMustFieldQuery = getExistsMustFieldQuery("instanceId", instanceId);
        q.must(existsMustFieldQuery);

        return q;
    }

    /**
     * Combines an exists check with a match query. A match query is full text, so the value goes
     * through the field's analysis instead of an exact term comparison.
     */
    public BoolQueryBuilder getExistsMustFieldQuery(String fieldName, String value) {
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.existsQuery(fieldName))
                .must(QueryBuilders.matchQuery(fieldName, value));
    }

    @GET
    @Path("/cache/{instanceId}")
    @BpcUserSessionRequired
    public Response cacheAction(@Context UserSession session,
                                @PathParam("instanceId") String instanceId,
                                @QueryParam("action") String action) {
        try {
            // Deletes all cached documents of the instance in the documentation index, regardless
            // of their name or language.
            DeleteByQueryRequest d = new DeleteByQueryRequest(new String[]{INDEX_NAME});
            d.setQuery(matchInstanceQuery(instanceId));
            DocumentationModule.getInstance().getOpenSearchService().deleteByQuery(d, RequestOptions.DEFAULT);

            return Response.ok().build();
        } catch (OpenSearchRelatedException | OpenSearchIndexNotFoundException | ServiceNotFoundException e) {
            // Every listed failure collapses to a bare 500 with no body or logged cause.
            return Response.serverError().build();
        }
    }

    /**
     * Any exception is caught here, including a NullPointerException when no module instance
     * exists for the id and a ClassCastException when the instance is of another type. URI syntax
     * and JAX-RS client processing failures map to 417, everything else to 500.
     */
    private Response doRequest(String url, Map<String, Object> params, String instanceId, UserSession session) {
        try {
            DocumentationModuleInstance dmi = (DocumentationModuleInstance) DocumentationModule.getInstance().getModuleInstance(instanceId);
            return dmi.callIs(url, params, session);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Request data error", ex);
            int statusCode = (ex instanceof URISyntaxException) || (ex instanceof ProcessingException) ? 417 : 500;
            return Response.status(statusCode).build();
        }
    }

    /**
     * Same lookup and error mapping as doRequest, but delegates to callIsProcess, which
     * loadProcesses uses only for paths deeper than one level.
     */
    private Response doRequestProcess(String url, Map<String, Object> params, String instanceId, UserSession session) {
        try {
            DocumentationModuleInstance dmi = (DocumentationModuleInstance) DocumentationModule.getInstance().getModuleInstance(instanceId);
            return dmi.callIsProcess(url, params, session);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Request data error", ex);
            int statusCode = (ex instanceof URISyntaxException) || (ex instanceof ProcessingException) ? 417 : 500;
            return Response.status(statusCode).build();
        }
    }

    /**
     * A cache hit is served only to a session that may use the instance's backend connection, the
     * right a request to the backend checks.
     */
    private static boolean mayUseBackendConnection(UserSession session, String instanceId) {
        DocumentationModuleInstance dmi = (DocumentationModuleInstance) DocumentationModule.getInstance().getModuleInstance(instanceId);
        InstantiableModule backendConnections = (InstantiableModule) DocumentationModule.getInstance().getModuleManager().getModule("backendconnection");
        // The instance's proxyId attribute names its backend connection instance. A missing
        // documentation instance, backendconnection module or connection instance leaves null, so
        // the check returns false and the cache is skipped.
        ModuleInstance backendConnection = dmi == null || backendConnections == null ? null : backendConnections.getModuleInstance(dmi.getAsString("proxyId"));
        return backendConnection != null && session.hasUseModuleInstanceRight(backendConnection);
    }

    /**
     * Document shape written to the cache. Its instanceId is what the read check and the delete
     * query later compare against, and data is the stored response body.
     */
    private static Map<String, Object> cacheEntry(String instanceId, String name, String data, String lang) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("instanceId", instanceId);
        entry.put("name", name);
        entry.put("data", data);
        entry.put("lang", lang);
        return entry;
    }

    /**
     * All five keys are always present, with null for filters the caller does not use; search
     * passes a null zoom, and the process and metadata calls pass a null searchText.
     */
    private Map<String, Object> getFilterParams(String diagramType, String userGroup, String lang, String zoomValue, String searchText) {
        Map<String, Object> filterParams = new HashMap<>();
        filterParams.put("diagramType", diagramType);
        filterParams.put("userGroup", userGroup);
        filterParams.put("lang", lang);
        filterParams.put("zoomValue", zoomValue);
        filterParams.put("searchText", searchText);

        return filterParams;
    }
}
