/*
 * Contract that an object storage backend implements so callers can list buckets and files, get
 * presigned download URLs, streams and file information, upload and delete files, and learn its
 * FileStorageTypes. Every method except deleteFiles declares FileStoreConnectionException. The
 * static helper builds the Content-Disposition header value for downloads.
 */
package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreFileKeyExistsException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.filestorage.exception.enums.FileStorageTypes;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ObjectStorageClient
{
  FileStorageTypes getStorageType();

  List<String> listBuckets() throws FileStoreConnectionException;

  List<String> listBucketFiles(String bucketName, String virtualPath, int limit) throws FileStoreConnectionException;

  List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucketName, String virtualPath, int limit) throws FileStoreConnectionException;

  URL getPresignedDownloadURL(FileStoreItem fileStoreItem, boolean inline, int urlValidInMinutes) throws FileStoreConnectionException;

  ObjectStorageFileStream getFileAsStream( FileStoreItem fileStoreItem)
      throws FileStoreConnectionException, FileStoreItemNotFoundException;

  ObjectStorageFileInformation getFileInformation(String bucket, String key) throws FileStoreConnectionException;

  void uploadFile(UploadedFile file, String bucketName, String fileKey, String description) throws FileStoreConnectionException;
  /**
   * Unlike uploadFile, this variant declares FileStoreFileKeyExistsException, which the error enum
   * answers with 409 Conflict.
   */
  void uploadNewFile(UploadedFile file, String bucketName, String fileKey, String description) throws FileStoreFileKeyExistsException, FileStoreConnectionException;

  void deleteFile(String bucket, String fileKey) throws FileStoreConnectionException;

  /**
   * Declares no checked exception, so connection problems are not signalled through
   * FileStoreConnectionException here.
   */
  Set<String> deleteFiles(String bucket, Collection<String> fileKeys);


  /**
   * Example: filename my "a".pdf with isInline false gives attachment; filename="my 'a'.pdf". The
   * quotes are swapped so they cannot end the quoted value early, and a null filename throws
   * NullPointerException.
   */
  static String getContentDispositionHeader(String filename, boolean isInline)
  {
    // replace the " quotes with '
    filename = filename.replace( "\"", "'" );
    return String.format( "%s; filename=\"%s\"",
                          isInline ? "inline" : "attachment",
                          filename );
  }
}
