/*
 * Immutable location of stored content as connection id, bucket and file key, with JSON keys
 * matching the component names.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ObjectStoreReference(
        @JsonProperty("backendConnectionId")
        String backendConnectionId,
        @JsonProperty("bucket")
        String bucket,
        @JsonProperty("fileKey")
        String fileKey
){
    /**
     * These explicit accessors restate the JSON names so serialization uses the same keys as the
     * annotated components.
     */
    @JsonProperty("backendConnectionId")
    public String backendConnectionId() {
        return backendConnectionId;
    }

    @JsonProperty("bucket")
    public String bucket() {
        return bucket;
    }

    @JsonProperty("fileKey")
    public String fileKey() {
        return fileKey;
    }
}
