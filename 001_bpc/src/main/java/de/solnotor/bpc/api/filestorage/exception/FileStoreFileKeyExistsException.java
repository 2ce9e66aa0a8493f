/*
 * Signals a file key that is already taken, carrying error code FILE_STORAGE_FILE_KEY_EXISTS and
 * the bucket and key as message parameters. The two factories differ only in the i18n key, which
 * names whether the clash was found in the cloud storage or in the index.
 */
package de.solnotor.bpc.api.filestorage.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class FileStoreFileKeyExistsException extends SystemException
{

  /**
   * Private, so instances come only from the factories below.
   */
  private FileStoreFileKeyExistsException( String bucketName, String fileKey, String i18nKey )
  {

    super(BpcErrorCode.FILE_STORAGE_FILE_KEY_EXISTS, i18nKey, MapUtil.mapOf( "bucket", (Object) bucketName,
                                                                        "fileKey", fileKey ) );
  }


  public static FileStoreFileKeyExistsException forCloudFile( String bucketName, String fileKey )
  {

    return new FileStoreFileKeyExistsException( bucketName, fileKey, "CORE_ERROR_FILE_STORAGE_FILE_KEY_EXISTS_IN_CLOUD" );
  }


  public static FileStoreFileKeyExistsException forFileStoreItem( String bucketName, String fileKey )
  {

    return new FileStoreFileKeyExistsException( bucketName, fileKey, "CORE_ERROR_FILE_STORAGE_FILE_KEY_EXISTS_IN_INDEX" );
  }
}
