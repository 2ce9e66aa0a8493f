/*
 * Wraps one multipart upload. The constructor reads the attachment's filename and content type,
 * then copies its body into a temporary file. Callers can reopen that copy through getInputStream
 * until cleanUp deletes it. isXmlFile parses the copy to test whether it is well-formed XML.
 */
package de.solnotor.bpc.core.deployment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

public class UploadedFile {
    protected final String fileName;
    protected final MediaType contentType;
    private final File temporaryContentFile;

    /**
     * Shared by all instances and incremented before use, so the first upload's temp file prefix
     * carries 1.
     */
    private static long uploadCounter = 0;

    public UploadedFile(Attachment attachment) throws IOException {
        this.fileName = getFilenameFromAttachment(attachment);
        this.contentType = getContentTypeFromAttachment(attachment);
        // Runs last; if copying throws IOException, construction fails.
        this.temporaryContentFile = writeContentFromAttachmentToTemporaryFile(attachment);
    }

    private String getFilenameFromAttachment(Attachment attachment) {
        // Takes the filename parameter of the Content-Disposition header.
        return attachment == null ? null : attachment.getContentDisposition().getParameter("filename");
    }

    private MediaType getContentTypeFromAttachment(Attachment attachment) {
        return attachment.getContentType();
    }

    private File writeContentFromAttachmentToTemporaryFile(Attachment attachment) throws IOException {
        File tmpFile = File.createTempFile("uploaded-bpc-file-" + ++uploadCounter + "-" + System.currentTimeMillis(), ".tmp");
        tmpFile.deleteOnExit();
        try (InputStream inputStream = attachment.getDataHandler().getInputStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, which Files.copy would otherwise refuse to overwrite.
            Files.copy(inputStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return tmpFile;
    }

    public void cleanUp() {
        if (temporaryContentFile != null) {
            // The delete result is ignored; afterwards getInputStream throws
            // FileNotFoundException.
            temporaryContentFile.delete();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public MediaType getContentType() {
        return contentType;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        // Each call opens a fresh stream at the file's start, which the caller must close.
        return new FileInputStream(temporaryContentFile);
    }

    public boolean isXmlFile() {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations to block external entity processing
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setXIncludeAware(false);

            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            try (InputStream inputStream = getInputStream()) {
                builder.parse(inputStream);
            }
        } catch (Exception e) {
            // Any failure, including malformed content, a DOCTYPE declaration or a read error, is
            // reported as false rather than thrown.
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "UploadedFile{" +
                "fileName='" + fileName + '\'' +
                ", contentType=" + contentType +
                ", temporaryContentFile=" + temporaryContentFile +
                '}';
    }
}
