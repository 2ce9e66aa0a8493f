package de.solnotor.bpc.module.analysis.datasource;

import de.solnotor.bpc.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;

public abstract class AbstractDataSource implements DataSource {
    // bpc://<host>/<id>/<path>
    private static final Pattern BPC_URL_PATTERN = Pattern.compile("^bpc://[^/]+/([^/]+)/(.*)$");

    /**
     * Picks the read path by entity type: a StreamingOutput is written into memory first, an
     * InputStream is read directly, a String is returned as is, and anything else falls back to
     * readEntity.
     */
    protected String extractResponseEntity(Response response) throws IOException {
        Object entity = response.getEntity();
        if (entity instanceof StreamingOutput) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ((StreamingOutput) entity).write(baos);

                // Decompression needs the complete buffered bytes, so the check comes only after
                // write has finished.
                if (isResponseCompressed(response)) {
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
                        return new String(StreamUtil.unzip(bais), StandardCharsets.UTF_8);
                    }
                }

                return baos.toString(StandardCharsets.UTF_8);
            }
        }

        if (entity instanceof InputStream) {
            if (isResponseCompressed(response)) {
                return new String(StreamUtil.unzip((InputStream) entity), StandardCharsets.UTF_8);
            }
            return response.readEntity(String.class);
        }

        if (entity instanceof String) {
            return (String) entity;
        }

        return response.readEntity(String.class);
    }

    /**
     * Only a gzip Content-Encoding, in any letter case, counts as compressed; other or missing
     * encodings are read as plain text.
     */
    protected boolean isResponseCompressed(Response response) {
        return "gzip".equalsIgnoreCase(response.getHeaderString(HttpHeaders.CONTENT_ENCODING));
    }

    /**
     * Null or empty variables return the url untouched; otherwise each non-empty list value
     * becomes repeated query parameters, e.g. a/b with {n=[1,2]} gives a/b?n=1&n=2, while non-list
     * values and empty lists are skipped.
     */
    protected String applyVariable(String url, Map<?, ?> variables) {
        if ((variables == null) || (variables.isEmpty())) {
            return url;
        }

        UriBuilder builder = UriBuilder.fromUri(url);
        variables.forEach((key, value) -> {
            if (value instanceof List<?> values) {
                if (!values.isEmpty()) {
                    builder.queryParam(String.valueOf(key), values.toArray());
                }
            }
        });

        return builder.build().toString();
    }

    /**
     * Throws IllegalArgumentException for a null or non-matching address rather than returning
     * null, so callers either get both parts or fail before any request.
     */
    protected static String[] parseBpcUrl(String bpcUrl) {
        if (bpcUrl == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }
        
        Matcher matcher = BPC_URL_PATTERN.matcher(bpcUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid BPC URL format");
        }
        
        return new String[] { matcher.group(1), matcher.group(2) };
    }
}
