package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/// Interface for creating AWS S3 storage clients.
///
/// This service can be used to create AWS S3 storage clients. The service is registered as an OSGi service.
public interface AwsS3StorageClientCreationService {

  /// Get AWS S3 storage client
  ///
  /// This method will return an AWS S3 storage client.
  ///
  /// @param connectionId     Id of the connection for that the client is created.
  ///                         If the connection is known a cached client can be returned.
  ///                         Internal connections can be signaled by null.
  /// @param endpointUrl      URL of the endpoint.
  /// @param region           Region of the endpoint.
  /// @param automaticAuth    Use the SDK's default credentials lookup instead of the given key and secret.
  /// @param credentialsKey   Key of the credentials.
  /// @param credentialsValue Secret of the credentials.
  /// @return The AWS S3 storage client.
  ClosableObjectStorageClient getAwsS3StorageClient(String connectionId, String endpointUrl, String region,
      boolean automaticAuth, String credentialsKey, String credentialsValue) throws FileStoreConnectionException;

  /// Close an AWS S3 storage client from connection id.
  ///
  /// This method closes the given AWS S3 storage client from the pool identified by the id.
  ///
  /// @param connectionId Id of the connection.
  void closePooledClient(String connectionId);

}
