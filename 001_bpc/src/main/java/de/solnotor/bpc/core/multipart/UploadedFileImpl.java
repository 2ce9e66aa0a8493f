package de.solnotor.bpc.core.multipart;

import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.util.FilenameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;

/**
 * Wrapper for a REST API Attachment.
 */
public class UploadedFileImpl implements UploadedFile
{
    /**
     * Name of the Attachment
     */
    protected final String attachmentName;

    /**
     * Name of the uploaded file
     */
    protected final String fileName;

    /**
     * Content type of the file
     */
    protected final MediaType contentType;

    /**
     * Temporary file storing the content of the file while running the bpc instance
     */
    protected File temporaryContentFile;

    /**
     * Static counter of all uploaded files, used to make the temporary file names unique.
     */
    private static long uploadCounter = 0;

    // region [Constructors]

    /**
     * Creates an instance of an uploaded file based upon the given {@code otherUploadedFile}.
     *
     * @param otherUploadedFile
     *         the other uploaded file
     *
     * @throws IOException
     *         thrown if the file could not be created or written
     */
    public UploadedFileImpl(UploadedFile otherUploadedFile)
            throws IOException
    {
        // The copy points at the same temporary file as the original, so cleanUp() on either one
        // deletes the content for both.
        attachmentName = otherUploadedFile.getAttachmentName();
        fileName = otherUploadedFile.getFileName();
        contentType = otherUploadedFile.getContentType();
        temporaryContentFile = otherUploadedFile.getTemporaryContentFile();
    }

    /**
     * Creates an instance of an uploaded file based upon the given {@code attachment}.
     *
     * @param attachment
     *         the attachment
     *
     * @throws IOException
     *         thrown if the file could not be created or written
     */
    public UploadedFileImpl(Attachment attachment)
            throws IOException
    {
        // The three extractors return null for a null attachment, but writing the content
        // dereferences it, so a null attachment still ends in an exception.
        this.attachmentName = extractAttachmentNameFromAttachment(attachment);
        this.fileName = extractFilenameFromAttachment(attachment);
        this.contentType = extractContentTypeFromAttachment(attachment);
        this.temporaryContentFile = writeContentFromAttachmentToTemporaryFile(attachment);
    }

    // endregion

    // region [From Attachment]

    /**
     * Extracts the attachment name from the attachment (see {@code Content-Disposition} header of the part).
     * <p>
     *     Example: For a HTTP header of Content-Disposition: form-data; name="myFile"; filename="file1.txt"
     *     the attachment name should be 'myFile'
     * </p>
     *
     * @param attachment
     *         the attachment
     *
     * @return name of the attachment
     */
    private String extractAttachmentNameFromAttachment(Attachment attachment)
    {
        if (attachment == null)
            return null;

        return attachment.getContentDisposition().getParameter("name");
    }

    /**
     * Extracts the filename from the attachment (see {@code Content-Disposition} header of the part).
     * <p>
     * Example: For a HTTP header of Content-Disposition: form-data; name="myFile"; filename="file1.txt"
     * the filename should be 'file1.txt'
     * </p>
     *
     * @param attachment
     *         the attachment
     *
     * @return extracted filename
     */
    private String extractFilenameFromAttachment(Attachment attachment)
    {
        if (attachment == null)
            return null;

        // Only the sanitized name is kept; getFileName() and getFileExtension() both work on it,
        // and the temporary file name never uses it.
        return FilenameUtil.sanitizeFilename(attachment.getContentDisposition().getParameter("filename"));
    }

    /**
     * Extracts the content type from the attachment (see {@code Content-Type} header of the part).
     * <p>
     * Example: For a HTTP header of Content-Type: application/json;charset=UTF-8;
     * the MediaType should be 'application/json' and charset=UTF-8
     * </p>
     *
     * @param attachment
     *         the attachment
     *
     * @return extracted MediaType (with possible parameters like charset=UTF-8)
     */
    private MediaType extractContentTypeFromAttachment(Attachment attachment)
    {
        if (attachment == null)
            return null;

        return attachment.getContentType();
    }

    /**
     * Writes the content (see data of the attachment) to a temporary file on the drive.
     *
     * @param attachment
     *         the attachment
     *
     * @return created temporary file
     *
     * @throws IOException
     *         thrown if the file could not be created or written
     */
    private File writeContentFromAttachmentToTemporaryFile(Attachment attachment)
            throws IOException
    {
        // Generate unique temporary file as counter might be reset but timestamp not
        File tmpFile = File.createTempFile("uploaded-bpc-file-" + ++uploadCounter + "-" + System.currentTimeMillis(), ".tmp");
        // This removes the file only when the JVM exits normally; cleanUp() deletes it earlier.
        // File.createTempFile also adds its own random part between prefix and suffix.
        tmpFile.deleteOnExit(); // delete as soon as the vm stops

        // Write to the file (replace any existing as the names should be unique)
        try (InputStream in = attachment.getDataHandler().getInputStream())
        {
            Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return tmpFile;
    }

    // endregion

    // region [From UploadFile interface]

    @Override
    public String getAttachmentName()
    {
        return attachmentName;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public String getFileExtension()
    {
        // The extension comes from the sanitized upload name, not from the content type or the
        // stored bytes.
        return FilenameUtil.extractFileExtension(fileName);
    }

    @Override
    public MediaType getContentType()
    {
        return contentType;
    }

    @Override
    public File getTemporaryContentFile()
    {
        return temporaryContentFile;
    }

    @Override
    public InputStream getInputStream()
            throws FileNotFoundException
    {
        // Every call opens a new stream that the caller must close. After cleanUp() the file field
        // is null and this call throws.
        return new FileInputStream(temporaryContentFile);
    }

    @Override
    public void cleanUp()
    {
        // If possible clean up temporary files
        if (temporaryContentFile != null)
        {
            // The result of delete() is ignored and the field is cleared anyway, so a second
            // cleanUp() does nothing.
            temporaryContentFile.delete();
            temporaryContentFile = null;
        }
    }

    // endregion

    // region [Object Functions]

    @Override
    public String toString()
    {
        return "UploadedFileImpl{" +
               "attachmentName='" + attachmentName + '\'' +
               ", fileName='" + fileName + '\'' +
               ", contentType=" + contentType +
               ", temporaryContentFile=" + temporaryContentFile +
               '}';
    }

    // endregion
}
