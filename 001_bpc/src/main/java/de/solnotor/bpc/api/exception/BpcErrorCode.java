/*
 * Enumerates the API's error cases and gives each a numeric code and a JAX-RS response status,
 * which callers read through WebErrorCode's getNumber and getResponseStatus. Codes are grouped by
 * area in number ranges: module errors in the 20s, validation from 10000, search from 12000,
 * backup from 25000, storage from 26000 and file storage from 27000. Nothing in the enum checks
 * that numbers are unique; the listed constants all use distinct ones, so a new constant needs an
 * unused number.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import javax.ws.rs.core.Response;

/**
 * Numbers to distinguish between different errors.
 * There are many different possible errors, e.g. different kinds of deadlocks,
 * wrong user input, etc.
 * So most error situations must have a specific number!
 *
 * Additionally, each number is paired with a web response status.
 */
public enum BpcErrorCode implements WebErrorCode
{
  MAINTENANCE_MODE_ENABLED( 2, Response.Status.SERVICE_UNAVAILABLE ),
  JSON_GENERATION_FAILED( 5, Response.Status.INTERNAL_SERVER_ERROR ),
  SERVICE_NOT_FOUND( 6, Response.Status.NOT_FOUND ),
  /**
   * Paired with 202 Accepted, a success status, so a response carrying this code is not an HTTP
   * error.
   */
  FRONTEND_WARNING( 8, Response.Status.ACCEPTED ),
  JSON_BODY_DESERIALIZATION_FAILED( 9, Response.Status.BAD_REQUEST ),

  /* Module related: module, module instance, etc. */
  MODULE_NOT_FOUND( 20, Response.Status.NOT_FOUND ),
  MODULE_INSTANCE_NOT_FOUND( 21, Response.Status.NOT_FOUND ),
  MODULE_INSTANCE_EXISTS_ALREADY( 22, Response.Status.INTERNAL_SERVER_ERROR ),
  MODULE_INSTANCE_CREATE_FAILED( 23, Response.Status.INTERNAL_SERVER_ERROR ),
  MODULE_NOT_INSTANTIABLE( 24, Response.Status.NOT_ACCEPTABLE ),
  MODULE_CONFIGURATION_MISSING( 25, Response.Status.NOT_FOUND ),

  /* Authentication related */
  AUTHENTICATION_APIKEY_PROBLEM( 541, Response.Status.UNAUTHORIZED ),
  AUTHENTICATION_USER_SESSION_NOT_FOUND( 555, Response.Status.NOT_FOUND ),

  /* Input/Argument Validation related */
  VALIDATION_MISSING_INPUT( 10000, Response.Status.BAD_REQUEST ),
  VALIDATION_INVALID_INPUT( 10010, Response.Status.BAD_REQUEST ),

  /* DB related */
  DATABASE_DATASOURCE_NOT_FOUND( 11010, Response.Status.NOT_FOUND ),

  /* Search related */
  OPENSEARCH_FAILED( 7, Response.Status.INTERNAL_SERVER_ERROR ),
  /**
   * OPENSEARCH_FAILED above keeps the low number 7, although the other search codes start at
   * 12000.
   */
  OPENSEARCH_EXCEPTION( 12000, Response.Status.INTERNAL_SERVER_ERROR ),
  OPENSEARCH_MAPPING( 12010, Response.Status.INTERNAL_SERVER_ERROR ),
  OPENSEARCH_INDEX_NOT_FOUND( 12020, Response.Status.NOT_FOUND ),
  OPENSEARCH_INDEX_MAPPING_NOT_FOUND( 12030, Response.Status.NOT_FOUND ),


  /* Backup related */
  BACKUP_REPOSITORY_NOT_FOUND( 25000, Response.Status.NOT_FOUND ),
  BACKUP_NOT_FOUND( 25010, Response.Status.NOT_FOUND ),
  BACKUP_INDEX_NOT_FOUND( 25015, Response.Status.NOT_FOUND ),
  BACKUP_CREATION_FAILED( 25050, Response.Status.INTERNAL_SERVER_ERROR ),
  BACKUP_REPOSITORY_FAILURE( 25060, Response.Status.INTERNAL_SERVER_ERROR ),
  BACKUP_JOB_NOT_FOUND( 25080, Response.Status.NOT_FOUND ),

  /* Storage related */
  STORAGE_PREPARE_STORE_FAILED( 26020, Response.Status.INTERNAL_SERVER_ERROR ),
  /**
   * Existing storage items answer 403 Forbidden, while an existing key in the file storage
   * (FILE_STORAGE_FILE_KEY_EXISTS) answers 409 Conflict.
   */
  STORAGE_ITEM_EXISTS_ALREADY( 26015, Response.Status.FORBIDDEN ),
  STORAGE_JSON_PROCESSING_EXCEPTION( 26040, Response.Status.INTERNAL_SERVER_ERROR ),
  STORAGE_ITEM_NOT_FOUND( 26010, Response.Status.NOT_FOUND ),
  STORAGE_ACCESS_RIGHTS_NOT_SUFFICIENT( 26050, Response.Status.FORBIDDEN ),
  STORAGE_ITEM_VALIDATION_FAILED( 26016, Response.Status.NOT_ACCEPTABLE ),
  STORAGE_STORE_NOT_FOUND( 26000, Response.Status.NOT_FOUND ),
  STORAGE_JSON_PARSE_EXCEPTION( 26030, Response.Status.INTERNAL_SERVER_ERROR ),

  /* File Storage related */
  FILE_STORAGE_PREPARE_STORE_FAILED( 27001, Response.Status.INTERNAL_SERVER_ERROR ),
  FILE_STORAGE_ITEM_EXISTS_ALREADY( 27002, Response.Status.FORBIDDEN ),
  FILE_STORAGE_ITEM_NOT_FOUND( 27003, Response.Status.NOT_FOUND ),
  FILE_STORAGE_ACCESS_RIGHTS_NOT_SUFFICIENT( 27004, Response.Status.FORBIDDEN ),
  FILE_STORAGE_BAD_REQUEST( 27005, Response.Status.BAD_REQUEST ), // bad request related to a file, i.e. unknown file, etc.
  FILE_STORAGE_INTERNAL_ERROR( 27006, Response.Status.INTERNAL_SERVER_ERROR ),
  FILE_STORAGE_CONNECTION_ERROR( 27007, Response.Status.INTERNAL_SERVER_ERROR ),
  /**
   * Raised through FileStoreFileKeyExistsException, both when the key exists in the cloud and when
   * it exists in the index.
   */
  FILE_STORAGE_FILE_KEY_EXISTS( 27008, Response.Status.CONFLICT ),

  IM_UNSUPPORTED_OPERATION( 33001, Response.Status.SERVICE_UNAVAILABLE ),

  /* Connection test related */
  NO_SUITABLE_CONNECTION_TESTER_EXISTS( 35100, Response.Status.NOT_IMPLEMENTED ),
  CONNECTION_TEST_FAILED( 35101, Response.Status.INTERNAL_SERVER_ERROR ),

  FILE_STORAGE_CONNECTION_VALIDATION_FAILED( 36001, Response.Status.BAD_REQUEST );


  /**
   * Application-level code sent alongside the HTTP status; many constants share one status, so
   * only this number tells them apart.
   */
  private final int number;

  private final Response.Status responseStatus;

  /**
   * Enum constructors are implicitly private, and each constant fixes its pair once, when the
   * class loads.
   */
  BpcErrorCode( final int number, final Response.Status responseStatus )
  {

    this.number = number;
    this.responseStatus = responseStatus;
  }


  @Override
  public int getNumber()
  {

    return this.number;
  }


  @Override
  public Response.Status getResponseStatus()
  {

    return this.responseStatus;
  }
}
