/*
 * Exposes a multipart body's boundary and raw bytes; @JsonIgnore keeps the content type out of
 * Jackson JSON.
 */
package de.solnotor.bpc.api.deployment;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface MimeMultipartData {

    String getBoundary();

    byte[] getBodyBytes();

    @JsonIgnore
    String getContentType();
}
