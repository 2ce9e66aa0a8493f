package de.solnotor.bpc.api.multipart;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface MimeMultipartData {

    String getBoundary();

    /**
     * Only getContentType is marked JsonIgnore, so the boundary and body bytes still take part in
     * JSON serialization.
     */
    byte[] getBodyBytes();

    /**
     * Multipart message header for setting the content type, including the boundary
     * @return Content type and boundary for this multipart body
     */
    @JsonIgnore
    String getContentType();
}
