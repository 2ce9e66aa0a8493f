package de.solnotor.bpc.api.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.MediaType;

/**
 * Content is backed by a temporary file; call cleanUp once reading is done so the stream opened on
 * that file is closed.
 */
public interface UploadedFile {

    String getAttachmentName();

    String getFileName();

    String getFileExtension();

    MediaType getContentType();

    /**
     * Gets uploaded content as Stream
     *
     * @throws FileNotFoundException  Temporary content file not found
     *
     * @return InputStream for uploaded content
     */
    InputStream getInputStream() throws FileNotFoundException;

    /**
     * Calls {@link java.io.InputStream#close()} for stream of temporary content file.
     */
    void cleanUp();

    File getTemporaryContentFile() throws IOException;
}
