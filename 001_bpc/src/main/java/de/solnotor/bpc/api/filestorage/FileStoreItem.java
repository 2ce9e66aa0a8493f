/*
 * Immutable description of a stored file: identity, name, content metadata, timestamps, creator,
 * the object store location and the read and write restrictions. Instances come only from
 * FileStoreItemBuilder.build, reached through the static withX entry points, which checks the
 * required fields before calling the private constructor. The Jackson-annotated getters define the
 * JSON form used by asJsonString and asJsonMap. Access checks delegate to the stored
 * ItemRestriction objects.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ZonedDateTimeDeserializer;
import de.solnotor.bpc.util.ZonedDateTimeSerializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

/**
 * Value semantics cover all twelve fields, so two items with the same id but a different
 * modification date are not equal.
 */
public class FileStoreItem {

    private final String id;
    private final String filename;
    private final String contentType;
    /**
     * Kept as a string; nothing here computes or verifies it.
     */
    private final String checksumCrc32;
    /**
     * Primitive, so an item built without withFilesize reports 0.
     */
    private final long filesize;
    private final ZonedDateTime creationDate;
    private final ZonedDateTime modificationDate;
    private final String creator;
    private final String creatorServiceId;
    /**
     * Locates the content in an object store (connection, bucket, key); required by build.
     */
    private final ObjectStoreReference objectStoreReference;
    /**
     * Required by build, like writeRestriction, so built items always carry both restrictions.
     */
    private final ItemRestriction readRestriction;
    private final ItemRestriction writeRestriction;

    /**
     * Private, so build() is the only way in and its required-field checks cannot be bypassed.
     */
    private FileStoreItem(FileStoreItemBuilder builder) {
        this.id = builder.id;
        this.filename = builder.filename;
        this.contentType = builder.contentType;
        this.checksumCrc32 = builder.checksumCrc32;
        this.filesize = builder.filesize;
        this.creationDate = builder.creationDate;
        this.modificationDate = builder.modificationDate;
        this.creator = builder.creator;
        this.creatorServiceId = builder.creatorServiceId;
        this.objectStoreReference = builder.objectStoreReference;
        this.readRestriction = builder.readRestriction;
        this.writeRestriction = builder.writeRestriction;
    }

    /**
     * Each of these static methods starts a fresh builder with one field set, letting a chain
     * begin from any field, for example
     * FileStoreItem.withId("a").withFilename("f.txt")....build().
     */
    public static FileStoreItemBuilder withId(String id) {
        return FileStoreItemBuilder.newInstance().withId(id);
    }

    public static FileStoreItemBuilder withFilename(String filename) {
        return FileStoreItemBuilder.newInstance().withFilename(filename);
    }

    public static FileStoreItemBuilder withContentType(String contentType) {
        return FileStoreItemBuilder.newInstance().withContentType(contentType);
    }

    public static FileStoreItemBuilder withChecksumCrc32(String checksumCrc32) {
        return FileStoreItemBuilder.newInstance().withChecksumCrc32(checksumCrc32);
    }

    public static FileStoreItemBuilder withFilesize(long filesize) {
        return FileStoreItemBuilder.newInstance().withFilesize(filesize);
    }

    public static FileStoreItemBuilder withCreationDate(ZonedDateTime creationDate) {
        return FileStoreItemBuilder.newInstance().withCreationDate(creationDate);
    }

    public static FileStoreItemBuilder withModificationDate(ZonedDateTime modificationDate) {
        return FileStoreItemBuilder.newInstance().withModificationDate(modificationDate);
    }

    public static FileStoreItemBuilder withCreator(String creator) {
        return FileStoreItemBuilder.newInstance().withCreator(creator);
    }

    public static FileStoreItemBuilder withCreatorServiceId(String creatorServiceId) {
        return FileStoreItemBuilder.newInstance().withCreatorServiceId(creatorServiceId);
    }

    public static FileStoreItemBuilder withObjectStoreReference(ObjectStoreReference objectStoreReference) {
        return FileStoreItemBuilder.newInstance().withObjectStoreReference(objectStoreReference);
    }

    public static FileStoreItemBuilder withReadRestriction(ItemRestriction readRestriction) {
        return FileStoreItemBuilder.newInstance().withReadRestriction(readRestriction);
    }

    public static FileStoreItemBuilder withWriteRestriction(ItemRestriction writeRestriction) {
        return FileStoreItemBuilder.newInstance().withWriteRestriction(writeRestriction);
    }
    
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("filename")
    public String getFilename() {
        return filename;
    }

    @JsonProperty("contentType")
    public String getContentType() {
        return contentType;
    }

    @JsonProperty("checksumCrc32")
    public String getChecksumCrc32() {
        return checksumCrc32;
    }

    @JsonProperty("filesize")
    public long getFilesize() {
        return filesize;
    }

    /**
     * Dates go through the project's own serializer and deserializer rather than Jackson's
     * defaults, so their JSON format is set there.
     */
    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonProperty("creationDate")
    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonProperty("modificationDate")
    public ZonedDateTime getModificationDate() {
        return modificationDate;
    }

    @JsonProperty("creator")
    public String getCreator() {
        return creator;
    }

    @JsonProperty("creatorServiceId")
    public String getCreatorServiceId() {
        return creatorServiceId;
    }

    @JsonProperty("objectStoreReference")
    public ObjectStoreReference getObjectStoreReference() {
        return objectStoreReference;
    }

    @JsonProperty("readRestriction")
    public ItemRestriction getReadRestriction() {
        return readRestriction;
    }

    @JsonProperty("writeRestriction")
    public ItemRestriction getWriteRestriction() {
        return writeRestriction;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison rather than instanceof, so a subclass instance never equals a
        // FileStoreItem.
        if (o == null || getClass() != o.getClass()) return false;
        FileStoreItem that = (FileStoreItem) o;
        return filesize == that.filesize && Objects.equals(id, that.id) && Objects.equals(filename, that.filename) && Objects.equals(contentType, that.contentType) && Objects.equals(checksumCrc32, that.checksumCrc32) && Objects.equals(creationDate, that.creationDate) && Objects.equals(modificationDate, that.modificationDate) && Objects.equals(creator, that.creator) && Objects.equals(creatorServiceId, that.creatorServiceId) && Objects.equals(objectStoreReference, that.objectStoreReference) && Objects.equals(readRestriction, that.readRestriction) && Objects.equals(writeRestriction, that.writeRestriction);
    }

    /**
     * Hashes the same fields equals compares, keeping the two consistent for use in sets and map
     * keys.
     */
    public int hashCode() {
        return Objects.hash(id, filename, contentType, checksumCrc32, filesize, creationDate, modificationDate, creator, creatorServiceId, objectStoreReference, readRestriction, writeRestriction);
    }

    @Override
    public String toString() {
        return "FileStoreItem{" +
                "id='" + id + '\'' +
                ", filename='" + filename + '\'' +
                ", contentType='" + contentType + '\'' +
                ", checksumCrc32='" + checksumCrc32 + '\'' +
                ", filesize=" + filesize +
                ", creationDate='" + creationDate + '\'' +
                ", modificationDate='" + modificationDate + '\'' +
                ", creator='" + creator + '\'' +
                ", creatorServiceId='" + creatorServiceId + '\'' +
                ", objectStoreReference=" + objectStoreReference +
                ", readRestriction=" + readRestriction +
                ", writeRestriction=" + writeRestriction +
                '}';
    }

    public boolean isReadableBy(UserSession userSession){
        // A null restriction denies access. build never lets one through, so this is a guard for
        // the field itself.
        return readRestriction != null && readRestriction.hasAccess(userSession);
    }

    public boolean isWriteableBy(UserSession userSession){
        return writeRestriction != null && writeRestriction.hasAccess(userSession);
    }

    public boolean isDeletableBy(UserSession userSession){
        // Deletion is governed by the write restriction, so anyone who may write may also delete.
        return writeRestriction != null && writeRestriction.hasAccess(userSession);
    }

    /**
     * JSON failures become a StoreItemJsonException whose message template is filled from the map
     * with the item id and the underlying error text.
     */
    public String asJsonString() throws StoreItemJsonException {
        try {
            return JsonUtil.getInstance().convertPojoToJsonString(this);
        } catch (JsonProcessingException ex) {
            throw new StoreItemJsonException(
                    "Failed to convert the store item with the ID '${itemId}' to JSON: ${error}",
                    MapUtil.mapOf(
                            "itemId", this.getId(),
                            "error", ex.getMessage()
                    ),
                    ex
            );
        }
    }

    /**
     * Round-trips through a JSON string, so the map holds JSON shapes: nested records and
     * restrictions become maps and dates take their serialized form. The raw Map type leaves value
     * types unchecked. IOException is caught because the string-to-map step declares it, and it
     * also covers JsonProcessingException.
     */
    public Map asJsonMap() throws StoreItemJsonException {
        try {
            return JsonUtil.getInstance().jsonStringAsMap(
                    JsonUtil.getInstance().convertPojoToJsonString(this)
            );
        } catch (IOException ex) {
            throw new StoreItemJsonException(
                    "Failed to convert the store item with the ID '${itemId}' to JSON: ${error}",
                    MapUtil.mapOf(
                            "itemId", this.getId(),
                            "error", ex.getMessage()
                    ),
                    ex
            );
        }
    }

    /**
     * Mutable, chainable collector of field values. build copies the current values, so one
     * builder can produce several items, and later changes do not touch items already built.
     */
    public static class FileStoreItemBuilder {
        private String id;
        private String filename;
        private String contentType;
        private String checksumCrc32;
        private long filesize;
        private ZonedDateTime creationDate;
        private ZonedDateTime modificationDate;
        private String creator;
        private String creatorServiceId;
        private ObjectStoreReference objectStoreReference;
        private ItemRestriction readRestriction;
        private ItemRestriction writeRestriction;

        /**
         * Private constructor and factory, so builders start only from FileStoreItem's static
         * withX methods.
         */
        private FileStoreItemBuilder() {
        }

        private static FileStoreItemBuilder newInstance() {
            return new FileStoreItemBuilder();
        }

        public FileStoreItemBuilder withId(String id) {
            this.id = id;
            return this;
        }

        public FileStoreItemBuilder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public FileStoreItemBuilder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public FileStoreItemBuilder withChecksumCrc32(String checksumCrc32) {
            this.checksumCrc32 = checksumCrc32;
            return this;
        }

        public FileStoreItemBuilder withFilesize(long filesize) {
            this.filesize = filesize;
            return this;
        }

        public FileStoreItemBuilder withCreationDate(ZonedDateTime creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public FileStoreItemBuilder withModificationDate(ZonedDateTime modificationDate) {
            this.modificationDate = modificationDate;
            return this;
        }

        public FileStoreItemBuilder withCreator(String creator) {
            this.creator = creator;
            return this;
        }

        public FileStoreItemBuilder withCreatorServiceId(String creatorServiceId) {
            this.creatorServiceId = creatorServiceId;
            return this;
        }

        public FileStoreItemBuilder withObjectStoreReference(ObjectStoreReference objectStoreReference) {
            this.objectStoreReference = objectStoreReference;
            return this;
        }

        public FileStoreItemBuilder withReadRestriction(ItemRestriction readRestriction) {
            this.readRestriction = readRestriction;
            return this;
        }

        public FileStoreItemBuilder withWriteRestriction(ItemRestriction writeRestriction) {
            this.writeRestriction = writeRestriction;
            return this;
        }

        /**
         * Checks run in a fixed order and the first failure throws IllegalStateException. For
         * example, withId("a").withFilename("") fails with "filename required" before the
         * reference is examined. Content type, checksum, dates and creator fields may stay null.
         */
        public FileStoreItem build() {
            if (StringUtil.isNullOrEmpty(id)) {
                throw new IllegalStateException("id required");
            }

            if (StringUtil.isNullOrEmpty(filename)) {
                throw new IllegalStateException("filename required");
            }

            if (objectStoreReference == null) {
                throw new IllegalStateException("objectStoreReference required");
            }

            if (readRestriction == null) {
                throw new IllegalStateException("readRestriction required");
            }

            if (writeRestriction == null) {
                throw new IllegalStateException("writeRestriction required");
            }

            return new FileStoreItem(this);
        }

    }
}
