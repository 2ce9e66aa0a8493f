/*
 * Exposes the documents module as JAX-RS routes and as static helpers that other classes of the
 * module call. Every route resolves the target instance through getUsableInstance and answers 403
 * when it gives null. getDocument must first load the document to find the instance that stores
 * it; the other routes take the instance from a query parameter or from the request body. All
 * routes except getDocument wrap their work in a try block and turn any exception into the
 * response built by ResponseUtils.getErrorResponse. The static helpers hand their work to the
 * module singleton, the instance settings, the session or Util.
 */
package de.solnotor.bpc.module.documents.resources;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.module.documents.DocumentsModule;
import de.solnotor.bpc.module.documents.DocumentsModuleInstance;
import de.solnotor.bpc.module.documents.Util;
import de.solnotor.bpc.module.documents.data.Activity;
import de.solnotor.bpc.module.documents.data.Document;
import de.solnotor.bpc.module.documents.data.Tag;
import de.solnotor.bpc.module.documents.search.adapter.SearchAdapter;
import de.solnotor.bpc.module.documents.utils.ResponseUtils;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.opensearch.index.query.BoolQueryBuilder;

/**
 * The documents module's REST resource under /cxf/bpc-documents, with the routes that Deployer calls on a
 * remote system: /documents (list, deploy), /document (pull, deployDoc, emptyInstance) and /tags
 * (deployTag). Its static members serve the module's other classes.
 */
@Path("/")
public class Documents {
    /**
     * Used only to log activities that could not be saved in createAndStoreActivity.
     */
    private static final Logger LOG = Logger.getLogger(Documents.class.getName());

    /**
     * Documents of the instance, found with the search adapter of its storage; the parameters carry the
     * names of the adapter's setters.
     */
    @GET
    @Path("documents")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response getDocuments(@QueryParam("instanceId") String instanceId,
                                 @QueryParam("query") @DefaultValue("") String query,
                                 @QueryParam("tags") String tags,
                                 @QueryParam("documentIds") @DefaultValue("") String documentIds,
                                 @QueryParam("includeDocumentIds") boolean includeDocumentIds,
                                 @QueryParam("filterJsonStringArray") String filterJsonStringArray,
                                 @QueryParam("fieldFilter") String fieldFilter,
                                 @QueryParam("jsonStringArray") String jsonStringArray,
                                 @QueryParam("path") @DefaultValue("/") String path,
                                 @QueryParam("fileType") @DefaultValue("") String fileType,
                                 @QueryParam("metaFilterValue") String metaFilterValue,
                                 @QueryParam("sourceInstanceId") @DefaultValue("") String sourceInstanceId,
                                 @QueryParam("referenceValue") @DefaultValue("") String referenceValue,
                                 @QueryParam("showDeleted") boolean showDeleted,
                                 @QueryParam("showDeletedOnly") boolean showDeletedOnly,
                                 @QueryParam("history") boolean history,
                                 @QueryParam("start") @DefaultValue("0") int start,
                                 @QueryParam("limit") @DefaultValue("1000") int limit,
                                 @Context UserSession session) {
        // The access check comes before the try block. A missing or unknown instanceId, or a
        // session without the use right, gives 403, not an error response.
        DocumentsModuleInstance dmi = getUsableInstance(session, instanceId);
        if (dmi == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Every setter runs before getDocuments, so the search sees only this request's
            // values. The defaults from the annotations are empty query, path "/", start 0 and
            // limit 1000; they apply only when the method is called through JAX-RS.
            SearchAdapter searchAdapter = dmi.getSearchAdapter();
            searchAdapter.setInstanceId(instanceId);
            searchAdapter.setSession(session);
            searchAdapter.setQuery(query);
            searchAdapter.setTags(tags);
            searchAdapter.setDocumentIds(documentIds);
            searchAdapter.setIncludeDocumentIds(includeDocumentIds);
            searchAdapter.setFilterJsonStringArray(filterJsonStringArray);
            searchAdapter.setFieldFilter(fieldFilter);
            searchAdapter.setJsonStringArray(jsonStringArray);
            searchAdapter.setPath(path);
            searchAdapter.setFileType(fileType);
            searchAdapter.setMetaFilterValue(metaFilterValue);
            searchAdapter.setSourceInstanceId(sourceInstanceId);
            searchAdapter.setReferenceValue(referenceValue);
            searchAdapter.setShowDeleted(showDeleted);
            searchAdapter.setShowDeletedOnly(showDeletedOnly);
            searchAdapter.setHistory(history);
            searchAdapter.setStart(start);
            searchAdapter.setLimit(limit);
            // The adapter's result is returned unchanged as the entity; callers such as the tests
            // read its "data" entry.
            return Response.ok(searchAdapter.getDocuments()).build();
        } catch (Exception e) {
            // Exceptions thrown by the setters are caught here too, not only those thrown by the
            // search itself.
            return ResponseUtils.getErrorResponse(e);
        }
    }

    /**
     * Stores a new document of the session's user from the body (base64string, mime, filename,
     * documentTitle, description, tags, organizations).
     */
    @POST
    @Path("documents")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response createDocument(@QueryParam("instanceId") String instanceId, Map<String, Object> documentMap, @Context UserSession session) {
        // Only the instance is checked here. The Document built from the session and instance id
        // reads the body's fields itself in createDocumentFromMap.
        if (getUsableInstance(session, instanceId) == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            Document document = new Document(session, instanceId);
            document.createDocumentFromMap(documentMap);
            // The response holds only the id of the new document.
            return Response.ok(Map.of("id", document.getDocumentId())).build();
        } catch (Exception e) {
            return ResponseUtils.getErrorResponse(e);
        }
    }

    /**
     * A document as another system deploys it: the map is stored as given, under its id.
     */
    @POST
    @Path("document")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response deployDocument(Map<String, Object> documentMap, @Context UserSession session) {
        // For a deploy, the instance comes from the body, because the deploy map a remote system
        // sends carries it.
        String instanceId = (String) documentMap.get("instanceId");
        if (getUsableInstance(session, instanceId) == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Session and instance are set before createDocumentFromMapRaw, which stores the map
            // as given, including its id. createDocument instead builds a new document from the
            // upload fields.
            Document document = new Document();
            document.setSession(session);
            document.setInstanceId(instanceId);
            document.createDocumentFromMapRaw(documentMap);
            return Response.ok(Map.of("id", document.getDocumentId())).build();
        } catch (Exception e) {
            return ResponseUtils.getErrorResponse(e);
        }
    }

    /**
     * One document with its content, as Deployer pulls it.
     */
    @GET
    @Path("document")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response getDocument(@QueryParam("documentId") String documentId, @Context UserSession session) {
        // The document must be loaded first, because its stored instance id is needed for the
        // access check. When it is not loaded, the document's own error code is returned; for
        // example, 404 after the document was deleted.
        Document document = new Document(documentId, session);
        if (!document.isDocumentLoaded()) {
            return Response.status(document.getErrorResponseCode()).build();
        }
        // The check uses the instance the document is stored in, so no instanceId parameter is
        // needed.
        if (getUsableInstance(session, document.getDocumentStoredInstanceId()) == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // This is the same map that Deployer sends on to a remote system's deployDocument.
        return Response.ok(document.getAsDeployMap()).build();
    }

    /**
     * Deletes the instance's documents, history and tags; with emptyBin only its documents flagged deleted.
     */
    @DELETE
    @Path("document")
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response emptyInstance(@QueryParam("instanceId") String instanceId, @QueryParam("emptyBin") boolean emptyBin, @Context UserSession session) {
        if (getUsableInstance(session, instanceId) == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // emptyBin is passed through unchanged and chooses between emptying the whole instance
            // and emptying only its deleted documents.
            DocumentsModule.getInstance().getInternalOsService().deleteInstanceData(instanceId, emptyBin);
            // The response echoes the parameters; no counts are returned.
            return Response.ok(Map.of("instanceId", instanceId, "emptyBin", emptyBin)).build();
        } catch (Exception e) {
            return ResponseUtils.getErrorResponse(e);
        }
    }

    /**
     * A tag as another system deploys it, stored under its id when the body has one.
     */
    @POST
    @Path("tags")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    public Response deployTag(Map<String, Object> tagMap, @Context UserSession session) {
        // As in deployDocument, the instance comes from the body. A tag map without an instanceId
        // is refused with 403.
        if (getUsableInstance(session, (String) tagMap.get("instanceId")) == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            Tag tag = new Tag();
            tag.setSession(session);
            tag.create(tagMap);
            // When the body has an id, the same id comes back, as the tests check with
            // "tag-finance".
            return Response.ok(Map.of("id", tag.getTagId())).build();
        } catch (Exception e) {
            return ResponseUtils.getErrorResponse(e);
        }
    }

    /**
     * The documents instance, or null when it does not exist or the session may not use it.
     */
    private static DocumentsModuleInstance getUsableInstance(UserSession session, String instanceId) {
        // A null id skips the lookup. The result is non-null only when the instance exists and the
        // session has the use right for it.
        DocumentsModuleInstance dmi = instanceId != null ? DocumentsModuleInstance.getDocumentsInstance(instanceId) : null;
        return dmi != null && session.hasUseModuleInstanceRight(dmi) ? dmi : null;
    }

    public static boolean advancedSecurityEnabled(String instanceId) {
        DocumentsModuleInstance dmi = DocumentsModuleInstance.getDocumentsInstance(instanceId);
        // The setting permissions_advancedEnabled is read as a boolean, and false is the fallback
        // passed to getAsBoolean.
        return dmi.getAsBoolean(dmi.getSetting("permissions_advancedEnabled"), false);
    }

    /**
     * Admins see deleted documents and the documents of every organisation and user.
     */
    public static boolean isDocumentsAdmin(UserSession session) {
        // Only the role name bpcadmin is checked; rights and organisations play no part.
        return session.hasRole("bpcadmin");
    }

    /**
     * Writes a history entry of the document. A failure is logged and does not stop the action.
     */
    public static void createAndStoreActivity(UserSession session, String instanceId, String documentId, String activityType, Map<String, Object> beforeMap) {
        try {
            // Only an IOException from save is caught and logged; any other exception reaches the
            // caller.
            new Activity(session, documentId, activityType, instanceId, beforeMap).save();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "ACTIVITY NOT STORED", e);
        }
    }

    public static BoolQueryBuilder getExistsMustFieldQuery(String fieldName, String value) {
        // Builds the query through the module's internal OpenSearch service, so callers need no
        // reference to the module.
        return DocumentsModule.getInstance().getInternalOsService().getExistsMustFieldQuery(fieldName, value);
    }

    /**
     * The backend connection (e.g. a deployment system) with the id, when the session may use it; else null.
     */
    public static ModuleInstance getModuleInstance(UserSession session, String instanceId) {
        try {
            // A ModuleNotFoundException becomes null, so callers must check for null rather than
            // catch.
            return Util.getBackendConnectionInstance(session, instanceId);
        } catch (ModuleNotFoundException e) {
            return null;
        }
    }
}
