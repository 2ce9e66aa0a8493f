/*
 * Turns stored OpenSearch source maps into FileStoreItem values and builds modified copies of
 * existing items. The read path parses timestamps and nested maps through the helper factories.
 * The two update paths rebuild an item through its builder, carrying the identity and origin
 * fields over from the existing item. Both update paths stamp the modification date with the
 * current time.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.ObjectStoreReference;
import de.solnotor.bpc.core.ItemRestrictionFactory;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZonedDateTime;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FileStoreItemFactory {

  /**
   * Keys under which the item's properties appear in the source map; create reads them and the
   * builder fills the matching properties.
   */
  static final class Field {

    static final String Filename = "filename";
    static final String ContentType = "contentType";
    static final String ChecksumCrc32 = "checksumCrc32";
    static final String Filesize = "filesize";
    static final String CreationDate = "creationDate";
    static final String ModificationDate = "modificationDate";
    static final String Creator = "creator";
    static final String CreatorServiceId = "creatorServiceId";
    static final String ObjectStoreReference = "objectStoreReference";
    static final String ReadRestriction = "readRestriction";
    static final String WriteRestriction = "writeRestriction";
  }

  /**
   * Only static factory methods are offered, so instances are not needed.
   */
  private FileStoreItemFactory() {}

  /**
   * Properties whose keys are absent fall back to the default arguments shown: null for text and
   * maps, 0 for the file size.
   */
  public static FileStoreItem create(String id, Map<String, Object> openSearchSource) {

    // Only String entries are parsed, so a missing or non-string value leaves the date null; a
    // malformed string makes ZonedDateTime.parse throw DateTimeParseException, which escapes this
    // method.
    ZonedDateTime creationDate = null;
    Object creationDateEntry = openSearchSource.get(Field.CreationDate);
    if (creationDateEntry instanceof String strCreationDate) {
      creationDate = ZonedDateTime.parse(strCreationDate);
    }

    ZonedDateTime modificationDate = null;
    Object modificationDateEntry = openSearchSource.get((Field.ModificationDate));
    if (modificationDateEntry instanceof String strModificationDate) {
      modificationDate = ZonedDateTime.parse(strModificationDate);
    }

    return FileStoreItem.withId(id)
        .withFilename(MapUtil.getValueAsString(openSearchSource, Field.Filename, null))
        .withContentType(MapUtil.getValueAsString(openSearchSource, Field.ContentType, null))
        .withChecksumCrc32(MapUtil.getValueAsString(openSearchSource, Field.ChecksumCrc32, null))
        .withFilesize(MapUtil.getValueAsLong(openSearchSource, Field.Filesize, 0L))
        .withCreationDate(creationDate)
        .withModificationDate(modificationDate)
        .withCreator(MapUtil.getValueAsString(openSearchSource, Field.Creator, null))
        .withCreatorServiceId(
            MapUtil.getValueAsString(openSearchSource, Field.CreatorServiceId, null))
        .withObjectStoreReference(
            ObjectStoreReferenceFactory.create(
                MapUtil.getValueAsMap(openSearchSource, Field.ObjectStoreReference, null)))
        .withReadRestriction(
            ItemRestrictionFactory.create(
                MapUtil.getValueAsMap(openSearchSource, Field.ReadRestriction, null)))
        .withWriteRestriction(
            ItemRestrictionFactory.create(
                MapUtil.getValueAsMap(openSearchSource, Field.WriteRestriction, null)))
        .build();
  }

  /**
   * Applies a metadata change from the put DTO; with a null DTO the given instance itself is
   * returned, and its modification date is not touched.
   */
  public static FileStoreItem createUpdatedFileItem(
      @NotNull FileStoreItem fileStoreItem, FileStoreItemPutDto putDto) {
    if (putDto == null) {
      return fileStoreItem;
    }

    // Content-describing fields and origin data are copied unchanged, so a put can only alter the
    // filename and restrictions.
    FileStoreItem.FileStoreItemBuilder builder =
        FileStoreItem.withId(fileStoreItem.getId())
            .withFilesize(fileStoreItem.getFilesize())
            .withContentType(fileStoreItem.getContentType())
            .withChecksumCrc32(fileStoreItem.getChecksumCrc32())
            .withCreationDate(fileStoreItem.getCreationDate())
            .withModificationDate(ZonedDateTime.now())
            .withCreator(fileStoreItem.getCreator())
            .withCreatorServiceId(fileStoreItem.getCreatorServiceId())
            .withObjectStoreReference(fileStoreItem.getObjectStoreReference());

    // A null or empty filename in the DTO keeps the old name, so sending "" does not clear it.
    builder =
        StringUtil.isNullOrEmpty(putDto.filename)
            ? builder.withFilename(fileStoreItem.getFilename())
            : builder.withFilename(putDto.filename);

    // A null restriction means "keep the existing one"; this path therefore cannot remove a
    // restriction.
    builder =
        putDto.readRestriction == null
            ? builder.withReadRestriction(fileStoreItem.getReadRestriction())
            : builder.withReadRestriction(putDto.readRestriction);

    builder =
        putDto.writeRestriction == null
            ? builder.withWriteRestriction(fileStoreItem.getWriteRestriction())
            : builder.withWriteRestriction(putDto.writeRestriction);

    return builder.build();
  }

  /**
   * Replaces the content properties, for example after new file content was stored, while id,
   * creator, storage reference and restrictions stay as before. Unlike the DTO path, the filename
   * is taken as passed, with no null or empty check.
   */
  public static FileStoreItem createUpdatedFileItem(
      @NotNull FileStoreItem fileStoreItem,
      String filename,
      String contentType,
      long fileSize,
      String crc32) {

    FileStoreItem.FileStoreItemBuilder builder =
        FileStoreItem.withId(fileStoreItem.getId())
            .withCreationDate(fileStoreItem.getCreationDate())
            .withCreator(fileStoreItem.getCreator())
            .withCreatorServiceId(fileStoreItem.getCreatorServiceId())
            .withObjectStoreReference(fileStoreItem.getObjectStoreReference())
            .withReadRestriction(fileStoreItem.getReadRestriction())
            .withWriteRestriction(fileStoreItem.getWriteRestriction())
            .withFilename(filename)
            .withContentType(contentType)
            .withModificationDate(ZonedDateTime.now())
            .withFilesize(fileSize)
            .withChecksumCrc32(crc32);

    return builder.build();
  }

  /**
   * Builds the storage location reference from the nested objectStoreReference map of a source
   * document.
   */
  private static class ObjectStoreReferenceFactory {

    static final class Field {

      static final String FileStorageBackendConnectionId = "backendConnectionId";

      static final String Bucket = "bucket";

      static final String FileKey = "fileKey";
    }

    /**
     * Each missing key leaves its constructor argument null; only a null map as a whole yields no
     * reference at all.
     */
    public static ObjectStoreReference create(final Map<String, Object> source) {
      if (source == null) {
        return null;
      }

      String connectionId =
          MapUtil.getValueAsString(source, Field.FileStorageBackendConnectionId, null);
      String bucket = MapUtil.getValueAsString(source, Field.Bucket, null);
      String fileKey = MapUtil.getValueAsString(source, Field.FileKey, null);

      return new ObjectStoreReference(connectionId, bucket, fileKey);
    }
  }
}
