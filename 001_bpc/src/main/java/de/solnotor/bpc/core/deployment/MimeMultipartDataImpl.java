package de.solnotor.bpc.core.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.multipart.MimeMultipartData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * A multipart/form-data body with one part per file, kept as bytes together with its boundary, so
 * that it can travel as JSON from one BPC server to another and be posted there as it is.
 */
public class MimeMultipartDataImpl implements MimeMultipartData {

    private final String boundary;
    private final byte[] bodyBytes;

    @JsonCreator
    public MimeMultipartDataImpl(@JsonProperty("boundary") String boundary, @JsonProperty("bodyBytes") byte[] bodyBytes) {
        this.boundary = boundary;
        this.bodyBytes = bodyBytes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getBoundary() {
        return boundary;
    }

    @Override
    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public static class Builder {

        private final String boundary = "bpc-boundary-" + UUID.randomUUID();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        private Builder() {
        }

        /**
         * Adds the file's content as a part of the form field "file".
         */
        public Builder addFile(String fileName, Path file, String contentType) throws IOException {
            write("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n");
            body.write(Files.readAllBytes(file));
            write("\r\n");
            return this;
        }

        public MimeMultipartData build() {
            write("--" + boundary + "--\r\n");
            return new MimeMultipartDataImpl(boundary, body.toByteArray());
        }

        private void write(String text) {
            body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
