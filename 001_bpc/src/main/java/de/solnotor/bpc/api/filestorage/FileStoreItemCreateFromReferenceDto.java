/*
 * Holds the request data for creating a file store item from an already stored file, bound to JSON
 * by Jackson under matching property names.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.ItemRestriction;

public record FileStoreItemCreateFromReferenceDto(
        @JsonProperty("backendConnectionId") String backendConnectionId,
        @JsonProperty("bucket") String bucket,
        @JsonProperty("fileKey") String fileKey,
        @JsonProperty("filename") String filename,
        @JsonProperty("contentType") String contentType,
        @JsonProperty("creatorServiceId") String creatorServiceId,
        @JsonProperty("readRestriction") ItemRestriction readRestriction,
        @JsonProperty("writeRestriction") ItemRestriction writeRestriction
) {
    /**
     * Builds a new record that copies every field of dto except bucket, which takes the given
     * value; the passed record itself is not changed.
     */
    public static FileStoreItemCreateFromReferenceDto getCreateFromReferenceDtoWithBucket(FileStoreItemCreateFromReferenceDto dto, String bucket) {
        return new FileStoreItemCreateFromReferenceDto(dto.backendConnectionId(), bucket, dto.fileKey(), dto.filename(), dto.contentType(), dto.creatorServiceId(), dto.readRestriction(), dto.writeRestriction());
    }
}
