/*
 * Exposes a REST resource under the "file-storage" path that lets a user with a session read,
 * list, download, upload, replace, re-describe and delete stored files by delegating each call to
 * a FileStorageService looked up through a service tracker. Every handler follows the same path:
 * check the input cheaply, fetch the service from the tracker, call one service method with the
 * caller's UserSession, and turn any caught exception into a localized error response through
 * ErrorResponse and the error-response tracker. Both tracker fields are only created in onStartup,
 * so that method has to run before any request is handled, and onShutdown passes this endpoint to
 * BpcServicesTracker.stopAll. The multipart helpers at the bottom pick named form parts out of the
 * attachment list and read them as UTF-8 text or as JSON restriction objects.
 */
package de.solnotor.bpc.core.filestorage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.FileUploadedResponseDto;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.ItemRestrictionFactory;
import de.solnotor.bpc.core.multipart.UploadedFileImpl;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

@Path("file-storage")
@Tag(
        name = "File Storage API",
        description = """
                File storage endpoints provide functionality to store files and binary data through configured file storage backend connections.
                """)
public class FileStorageEndpoint {
    private static final Logger LOGGER = LogManager.getLogger(FileStorageEndpoint.class);

    /**
     * JSON body of getDownloadURL, serialized as an object with a single "url" field holding the
     * presigned link as text; it also serves as the response schema in the API annotations.
     */
    public record DownloadUrlDto(String url) {}

    /**
     * Kept only so that onStartup can build the service trackers; the constructor itself creates
     * no trackers.
     */
    private final BundleContext bundleContext;

    /**
     * Used by every error path, including createValidationErrorResponse, so it must be set even
     * for requests that fail validation before any service call.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    /**
     * Null until onStartup runs; each handler calls getService() on it again per request instead
     * of caching the service.
     */
    private BpcServicesTracker<FileStorageService> fileStorageServiceTracker;

    public FileStorageEndpoint(BundleContext bundleContext) {
        LOGGER.info("StatusEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }

    /**
     * Creates both trackers from the stored bundle context. Calling it again replaces the tracker
     * fields without stopping the earlier instances here.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        fileStorageServiceTracker = new BpcServicesTracker<>(bundleContext, FileStorageService.class);
    }

    /**
     * Stops trackers by passing this endpoint to stopAll; after this call the tracker fields are
     * not reset to null.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");

        BpcServicesTracker.stopAll(this);
    }

    /**
     * Returns the stored metadata of one file as indented JSON. Anything the service throws, such
     * as for an unknown id or missing permission, is caught as Exception and rendered by
     * ErrorResponse, so no exception escapes to the JAX-RS runtime.
     */
    @GET
    @Path("file/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK", content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = FileStoreItem.class)),
            }),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no read permission for the file."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(summary = "Retrieves metadata of a file in the file storage.",
            description = "Retrieves metadata of a file in the file storage.")
    @ReturnDescription("Returns the metadata of the requested file in JSON format.")
    public Response getFileInformation(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                       @Context UserSession userSession,
                                       @Context HttpHeaders hh) {
        LOGGER.debug("getFileInformation fileId={}", fileId);

        // A null or empty id is rejected before the service is touched, giving the
        // FILE_STORAGE_BAD_REQUEST error instead of a service failure.
        if (StringUtil.isNullOrEmpty(fileId)) {
            return createValidationErrorResponse("Missing Parameter: fileId", hh);
        }

        try {
            FileStoreItem fileItem = fileStorageServiceTracker.getService().getItem(fileId, userSession);
            return Response.ok(fileItem, MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("get file store item failed", e);
            // The response language is taken from the request headers, and the error-response
            // tracker supplies the service that builds the final body.
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Lists file metadata page by page. Absent query parameters arrive as the defaults shown:
     * empty strings for connection id, bucket and sort, 0 for start and 1000 for limit. No range
     * check is done in this method, so for example start=-5 or limit=50000 are handed to getItems
     * unchanged.
     */
    @GET
    @Path("files")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK", content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = FileStoreItems.class)),
            }),
    })
    @OperationDescription(summary = "Retrieves a list of file metadata in the file storage.",
            description = "Retrieves a list of file metadata in the file storage.")
    @ReturnDescription("Returns a JSON array containing metadata for files stored in the object store bucket.")
    public Response getFileList(@Parameter(description = "The file storage backend connection ID (optional)") @QueryParam("backendConnectionId") @DefaultValue("") String backendConnectionId,
                                @Parameter(description = "The object stores bucket name (optional)") @QueryParam("bucket") @DefaultValue("") String bucket,
                                @Parameter(description = "first record to be read (optional, default = 0)") @QueryParam("start") @DefaultValue("0") Integer start,
                                @Parameter(description = "number of records to read (optional, default = 1000, max. 10.000)") @QueryParam("limit") @DefaultValue("1000") Integer limit,
                                @Parameter(description = "sort instruction (ExtJS-JSON) (optional)") @QueryParam("sort") @DefaultValue("") String sort,
                                @Context UserSession userSession,
                                @Context HttpHeaders hh) {
        LOGGER.debug("getFileInformation backendConnectionId={}, bucket={}, start={}, limit={}", backendConnectionId, bucket, start, limit);

        try {
            // Argument order matters here: paging values come first, then connection id, bucket
            // and the sort string, which is passed through as raw text.
            FileStoreItems fileItems = fileStorageServiceTracker.getService()
                    .getItems(start, limit, backendConnectionId, bucket, sort, userSession);
            return Response.ok(fileItems, MediaType.APPLICATION_JSON).build();

        } catch (Exception e) {
            LOGGER.error("get file store items failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Sends the client to the file itself with a 307 redirect to a presigned URL rather than
     * streaming the bytes through this server. The JSON content type only matters for error
     * bodies, because a successful response has no body.
     */
    @GET
    @Path("download/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "307", description = "Redirect to download"),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no read permission to request a download."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(summary = "Downloads the requested file from the file storage.",
            description = """
                    Downloads the requested file from the file storage.

                    This is done by redirecting to a presigned download URL.
                    """)
    @ReturnDescription("The requested file as a download.")
    public Response downloadFile(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                 @Context UserSession userSession,
                                 @Context HttpHeaders hh) {
        LOGGER.debug("downloadFile fileId={}", fileId);

        if (StringUtil.isNullOrEmpty(fileId)) {
            return createValidationErrorResponse("Missing Parameter: fileId", hh);
        }

        try {
            URL presignedUrl = fileStorageServiceTracker.getService().getPresignedDownloadUrl(fileId, userSession);
            // toURI() can throw URISyntaxException when the URL text is not a valid URI, which is
            // why that type is caught next to SystemException. Only these two types are caught;
            // any other runtime exception goes to the JAX-RS runtime instead of ErrorResponse.
            return Response.temporaryRedirect(presignedUrl.toURI()).build(); // 307 temporary redirect

        } catch (SystemException | URISyntaxException ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Produces the same presigned URL as downloadFile but returns it inside a DownloadUrlDto with
     * status 200, so a client can follow the link itself. No URI conversion happens here, so only
     * SystemException is caught.
     */
    @GET
    @Path("download-url/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Download URL", content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = DownloadUrlDto.class)),
            }),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no read permission to request a download."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(summary = "Get a download URL for the requested file from the file storage.",
            description = """
                    Get a download URL for the requested file from the file storage.

                    The return body is a presigned download URL to the file.
                    """)
    @ReturnDescription("A temporary valid download url for the requested file.")
    public Response getDownloadURL(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                   @Context UserSession userSession,
                                   @Context HttpHeaders hh) {
        LOGGER.debug("getDownloadURL fileId={}", fileId);

        if (StringUtil.isNullOrEmpty(fileId)) {
            return createValidationErrorResponse("Missing Parameter: fileId", hh);
        }

        try {
            URL presignedUrl = fileStorageServiceTracker.getService().getPresignedDownloadUrl(fileId, userSession);
            DownloadUrlDto result = new DownloadUrlDto(presignedUrl.toString());
            return Response.ok(result).build();

        } catch (SystemException ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Creates a new stored file from a multipart request. The order is: reject an empty request,
     * read and check every form part, wrap the file part, call createItem, then answer with a
     * success DTO; the finally block cleans up the wrapped upload on every path, successful or
     * not.
     */
    @POST
    @Path("upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "File has been stored", content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = FileUploadedResponseDto.class)),
            }),
            @ApiResponse(responseCode = "400", description = "Missing form data content"),
            @ApiResponse(responseCode = "403", description = "The user does not fulfill the read or write restrictions."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @RequestBody(description = "The multipart request containing the file and metadata.", required = true,
            content = @Content(
                    mediaType = MediaType.MULTIPART_FORM_DATA,
                    schema = @Schema(implementation = FileUploadForm.class)))
    @OperationDescription(summary = "Create a file in the file storage.",
            description = """
                    Create a file in the file storage.

                    The file and necessary metadata is passed via multipart form data.
                    Required are the following form fields:

                    * `file`: the uploaded file
                    * `bucket`: the name of the bucket to upload to
                    * `backendConnectionId`: the ID of the configured file storage backend connection
                    * `readRestriction`: the read restriction
                    * `writeRestriction`: the write restriction

                    Additionally, a form field `creatorServiceId` can be specified, referring to the service instance that triggers the upload.

                    The read and write restrictions use the following format:
                    [source,json]
                    ----
                    {
                         "user": "example_user",
                         "organisations": [ "DEFAULT" ],
                         "roles": [ "expert", "advanced", "beginner" ],
                         "rights": [ "loadModule_monitor" ]
                    }
                    ----

                    If a user is specified in a restriction, all other fields are ignored, and only this user fulfils the restriction.

                    Note, the uploader needs to fulfill both read and write restrictions.
                    """)
    @ReturnDescription("The created file metadata, including a success flag.")
    public Response uploadFile(@Parameter(hidden = true) List<Attachment> attachments,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.debug("uploadFile attachments=..");

        // Declared outside the try so the finally block can reach it; it stays null if a form part
        // fails validation before the wrapper is built, and cleanupUploadedFile skips null.
        UploadedFileImpl uploadedFile = null;

        // A null or empty attachment list gets an early validation error, so the helpers below can
        // assume a list to stream over.
        if (attachments == null || attachments.isEmpty()) {
            return createValidationErrorResponse("Missing Multipart Form-Data with file and metadata", hh);
        }

        try {
            // Each required part must appear exactly once, or the helper throws a SystemException
            // that the catch below turns into an error response. Parts are checked in this order
            // and the first failure wins: a request with two "file" parts and no "bucket" part
            // reports the duplicate file, not the missing bucket.
            Attachment fileAttachment = getSingleAttachmentsOfName(attachments, "file");
            String bucketName = extractStringValueFromAttachment(attachments, "bucket");
            String backendConnectionId = extractStringValueFromAttachment(attachments, "backendConnectionId");
            // Both restrictions are sent as JSON text in their form parts and parsed into
            // ItemRestriction objects before the service is called.
            ItemRestriction readRestriction = extractItemRestrictionFromAttachment(attachments, "readRestriction");
            ItemRestriction writeRestriction = extractItemRestrictionFromAttachment(attachments, "writeRestriction");
            // Optional part: a missing, duplicated or unreadable "creatorServiceId" yields null
            // instead of an error.
            String creatorServiceId = extractOptionalStringValueFromAttachment(attachments, "creatorServiceId");

            // The file part is wrapped only after all metadata has been read and checked, so a
            // metadata failure never leaves an UploadedFileImpl to clean up.
            uploadedFile = new UploadedFileImpl(fileAttachment);

            FileStoreItem createdItem = fileStorageServiceTracker.getService()
                    .createItem(uploadedFile, bucketName, backendConnectionId, readRestriction, writeRestriction, creatorServiceId, userSession, true);

            // The success flag is always true here; a failed upload never builds this DTO and goes
            // through ErrorResponse instead.
            FileUploadedResponseDto responseDto = new FileUploadedResponseDto(true, createdItem);
            return Response.ok(responseDto).build();

        } catch (Exception e) {
            LOGGER.error("Create file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();

        } finally {
            // Runs after the return value or error response has been computed; cleanupUploadedFile
            // swallows its own failures, so the computed response is still returned.
            cleanupUploadedFile(uploadedFile);
        }
    }

    /**
     * Replaces the content of an existing file. The form must contain exactly one part, and its
     * name is not checked, so a single part named anything at all is used as the new file.
     */
    @PUT
    @Path("upload/{fileId}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "File has been updated", content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = FileStoreItem.class)),
            }),
            @ApiResponse(responseCode = "400", description = "Missing file ID parameter or file upload."),
            @ApiResponse(responseCode = "403", description = "The user does not fulfill the write restrictions."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @RequestBody(description = "The multipart request containing the new file.", required = true,
            content = @Content(
                    mediaType = MediaType.MULTIPART_FORM_DATA,
                    schema = @Schema(implementation = FileUploadReplaceForm.class)))
    @OperationDescription(summary = "Replaces an existing file in the file storage.",
            description = """
                    Replaces an existing file in the file storage.

                    The file is passed via multipart form data.
                    """)
    @ReturnDescription("The updated file metadata.")
    public Response replaceFile(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                                @Parameter(hidden = true) List<Attachment> attachments,
                                @Context UserSession userSession,
                                @Context HttpHeaders hh) {
        LOGGER.debug("replaceFile attachments=..");

        if (StringUtil.isNullOrEmpty(fileId)) {
            return createValidationErrorResponse("Missing Parameter: fileId", hh);
        }

        // Both zero parts and more than one part are rejected here; for example, sending "file"
        // together with "bucket" fails with this message even though the "file" part is present.
        if (attachments == null || attachments.size() != 1) {
            return createValidationErrorResponse("The multipart form data should contain only the file.", hh);
        }

        UploadedFileImpl uploadedFile = null;

        try {
            // The only attachment is wrapped as the upload; the finally block below cleans it up
            // however updateFile ends.
            uploadedFile = new UploadedFileImpl(attachments.get(0));
            FileStoreItem updatedFileItem = fileStorageServiceTracker.getService()
                    .updateFile(fileId, uploadedFile, userSession);
            return Response.ok(updatedFileItem).build();

        } catch (Exception e) {
            LOGGER.error("Update file failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();

        } finally {
            cleanupUploadedFile(uploadedFile);
        }
    }

    /**
     * Applies a partial metadata change from a JSON body deserialized into FileStoreItemPutDto.
     * Only fileId is checked here; the DTO, including a missing body, is handed to
     * updateItemMetadata as received.
     */
    @PUT
    @Path("file/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns the updated file store item", content = {
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = FileStoreItem.class)),
            }),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no write permission to perform deletion."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(summary = "Updates the metadata of a file in the file storage.",
            description = """
                    Updates the metadata of a file in the file storage.

                    Updates can be applied to 'File Name', 'Read Restrictions' and 'Write Restrictions'.
                    Fields in the PUT-DTO that are left out will not be updated.
                    """)
    public Response changeFileMetadata(
            @Parameter(description = "The File ID") @PathParam("fileId") String fileId,
            FileStoreItemPutDto fileStoreItemPutDto,
            @Context UserSession userSession,
            @Context HttpHeaders hh) {
        LOGGER.debug("changeFileMetadata fileStoreItemPutDto=..");

        if (StringUtil.isNullOrEmpty(fileId)) {
            return createValidationErrorResponse("Missing Parameter: fileId", hh);
        }

        try {
            FileStoreItem updatedItem = fileStorageServiceTracker.getService().updateItemMetadata(fileId, fileStoreItemPutDto, userSession);
            return Response.ok(updatedItem).build();

        } catch (Exception e) {
            LOGGER.error("delete file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Deletes a file and answers 204 with no body on success; all exceptions from the service go
     * through ErrorResponse like the other handlers.
     */
    @DELETE
    @Path("file/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable = SerializationFeature.INDENT_OUTPUT)
    @BpcUserSessionRequired
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Deletion was successful."),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no write permission to perform deletion."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(summary = "Deletes a file in the file storage.",
            description = "Deletes a file in the file storage.")
    public Response deleteFile(@Parameter(description = "The File ID") @PathParam("fileId") String fileId,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.debug("deleteFile fileId={}", fileId);

        if (StringUtil.isNullOrEmpty(fileId)) {
            return createValidationErrorResponse("Missing Parameter: fileId", hh);
        }

        try {
            fileStorageServiceTracker.getService().deleteItem(fileId, userSession, true);
            return Response.noContent().build();

        } catch (Exception e) {
            LOGGER.error("delete file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Multipart form corresponding to a file upload, containing both the file itself as well as additional
     * metadata (bucket name, necessary restrictions, etc.).
     */
    public static class FileUploadForm {

        /**
         * Fields of this form class describe the multipart schema for the API documentation only;
         * uploadFile never binds to it but reads parts by these same names, so a renamed field
         * must match the strings used in uploadFile.
         */
        @Schema(type = "string", format = "binary", description = "The file to upload.")
        public InputStream file;

        @Schema(type = "string", description = "Name of the bucket", example = "my-storage-bucket")
        public String bucket;
        @Schema(type = "string", description = "ID of the configured file storage backend connection to use", example = "1111222233334")
        public String backendConnectionId;

        public ItemRestriction readRestriction;
        public ItemRestriction writeRestriction;

        @Schema(type = "string", description = "Optional ID of the service that uses this endpoint (e.g. a Log-Service instance)")
        public String creatorServiceId;
    }

    /**
     * API schema for replaceFile's multipart body; the part name "file" shown here is not enforced
     * by replaceFile, which accepts any single part.
     */
    public static class FileUploadReplaceForm {

        @Schema(type = "string", format = "binary", description = "The new file to replace the current file with.")
        public InputStream file;
    }

    /**
     * Finds form parts by the "name" parameter of each part's Content-Disposition header and
     * requires exactly one match. Zero matches and two or more matches each throw
     * FILE_STORAGE_BAD_REQUEST with the part name in the message. A part without a name parameter
     * never matches, because the lookup yields null and name.equals(null) is false.
     */
    private Attachment getSingleAttachmentsOfName(List<Attachment> attachments, @NotNull String name) throws SystemException {

        List<Attachment> attachmentsOfName = attachments.stream()
                .filter(a -> name.equals(a.getContentDisposition().getParameters().get("name")))
                .toList();

        if (attachmentsOfName.isEmpty()) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Missing Multipart Form-Data element '%s'", name));
        }
        if (attachmentsOfName.size() > 1) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Duplicate Multipart Form-Data element '%s' is not permitted", name));
        }

        return attachmentsOfName.get(0);
    }

    /**
     * Reads the single named part as UTF-8 text. Missing or duplicate parts fail through
     * getSingleAttachmentsOfName before any reading starts.
     */
    private String extractStringValueFromAttachment(List<Attachment> attachments, @NotNull String name) throws SystemException {

        Attachment attachment = getSingleAttachmentsOfName(attachments, name);

        try (InputStream input = attachment.getDataHandler().getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {

            // Line splitting normalizes line breaks and drops a trailing one: a part holding
            // "abc\r\n" comes back as "abc", and "a\r\nb" as "a\nb". An empty part gives the empty
            // string.
            return reader.lines().collect(Collectors.joining("\n"));

        } catch (IOException e) {
            // Read failures are reported as a bad request carrying the part name and the I/O
            // message.
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Failed to extract Multipart Form-Data element '%s': %s", name, e.getMessage()));
        }
    }

    /**
     * Every failure of the required-part reader, including a missing, duplicated or unreadable
     * part, is turned into null, so callers cannot tell these cases apart.
     */
    private String extractOptionalStringValueFromAttachment(List<Attachment> attachments, @NotNull String name) {
        try {
            return extractStringValueFromAttachment(attachments, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the named part as text, parses it as a JSON object into a map, and builds the
     * restriction from that map with ItemRestrictionFactory.
     */
    private ItemRestriction extractItemRestrictionFromAttachment(List<Attachment> attachments, @NotNull String name) throws SystemException {

        String restrictionJsonString = extractStringValueFromAttachment(attachments, name);

        try {
            Map<String, Object> restrictionMap = JsonUtil.getInstance().jsonStringAsMap(restrictionJsonString);
            return ItemRestrictionFactory.create(restrictionMap);
        } catch (IOException e) {
            // Only IOException is turned into a bad-request error here; any other exception from
            // parsing or from ItemRestrictionFactory passes up to the handler's own catch block.
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, String.format("Failed to extract Multipart Form-Data element '%s': %s", name, e.getMessage()));
        }
    }

    /**
     * Wraps a validation message in a FILE_STORAGE_BAD_REQUEST SystemException and sends it
     * through the same ErrorResponse path as service failures, so both share one localized error
     * format.
     */
    private Response createValidationErrorResponse(String message, HttpHeaders hh) {
        SystemException sex = new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, message);
        return ErrorResponse.forException(sex)
                .languageFrom(hh)
                .usingTracker(errorResponseServiceTracker)
                .build();
    }

    /**
     * Releases the temporary data held by the upload wrapper. Any failure is logged as a warning
     * and swallowed, because this method runs inside finally blocks, where a thrown exception
     * would replace the response already computed by the try or catch.
     */
    private void cleanupUploadedFile(UploadedFileImpl uploadedFile) {
        if (uploadedFile != null) {
            try {
                uploadedFile.cleanUp();
            } catch (Exception ex) {
                LOGGER.warn("Clean up of uploaded file failed", ex);
            }
        }
    }
}
