/*
 * Wraps an in-memory byte array as an UploadedFile that exposes its name, extension and content
 * type. getInputStream opens a new stream over the same array on each call.
 * getTemporaryContentFile writes the bytes to a temp file on first use and caches it. cleanUp
 * deletes that file and clears the cache, so a later request writes a fresh copy.
 */
package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.util.FilenameUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.core.MediaType;

public class ByteArrayUploadedFileImpl implements UploadedFile {

    private final byte[] fileData;
    private final String fileName;
    private final MediaType contentType;
    private File temporaryContentFile;
    /**
     * Shared by all instances and only used to vary the temp file name prefix.
     */
    private static long uploadCounter = 0;

    public ByteArrayUploadedFileImpl(byte[] fileData, String fileName, MediaType contentType) {
        this.fileData = fileData;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    @Override
    public String getAttachmentName() {
        return fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFileExtension() {
        return FilenameUtil.extractFileExtension(fileName);
    }

    @Override
    public MediaType getContentType() {
        // A missing content type falls back to application/octet-stream rather than null.
        if (contentType == null) {
            return MediaType.APPLICATION_OCTET_STREAM_TYPE;
        }
        return contentType;
    }

    public File getTemporaryContentFile() throws IOException {
        // Created once and reused until cleanUp resets the field.
        if(temporaryContentFile == null){
            temporaryContentFile = writeContentFromAttachmentToTemporaryFile();
        }
        return temporaryContentFile;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(fileData);
    }

    @Override
    public void cleanUp() {
        if (temporaryContentFile != null) {
            temporaryContentFile.delete();
            // Clearing the field makes the next getTemporaryContentFile call write a new file
            // instead of returning a deleted one.
            temporaryContentFile = null;
        }
    }

    private File writeContentFromAttachmentToTemporaryFile() throws IOException {
        // For example, the third upload gets the prefix "byte-array-upload-file-bpc3-" plus the
        // current millis; createTempFile adds its own unique part and ".tmp".
        File tmpFile = File.createTempFile("byte-array-upload-file-bpc" + ++uploadCounter + "-" + System.currentTimeMillis(), ".tmp");
        // Backstop that removes the file at JVM exit if cleanUp is never called.
        tmpFile.deleteOnExit();

        try(InputStream inputStream = getInputStream()) {
            // createTempFile has already created an empty file, so without REPLACE_EXISTING
            // Files.copy would throw FileAlreadyExistsException.
            Files.copy(inputStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return tmpFile;
    }


    @Override
    public String toString() {
        return "ByteArrayUploadedFileImpl{" +
                ", fileName='" + fileName + '\'' +
                ", contentType=" + contentType +
                ", temporaryContentFile=" + temporaryContentFile +
                '}';
    }
}
