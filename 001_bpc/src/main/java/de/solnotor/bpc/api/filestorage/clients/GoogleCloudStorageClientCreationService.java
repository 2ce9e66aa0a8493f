package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;

/// Interface for creating a Google Cloud Storage client.
///
/// If the filestorage in the BPC is type of google cloud storage this service is invoked in order to create a
/// google cloud client.
public interface GoogleCloudStorageClientCreationService {

  /// Create a client to the Google Cloud Storage
  ///
  /// @param connectionId         Id of the connection for that the client is created.
  ///                             If the connection is known a cached client can be returned.
  ///                             Internal connections can be signaled by null.
  /// @param projectId            Project ID of the Google Cloud Storage account.
  /// @param credentialsJsonValue GCP credentials in JSON format.
  /// @param host                 Storage endpoint URL; empty for the default one.
  /// @return The Google Cloud Storage client.
  ClosableObjectStorageClient getGoogleCloudStorageClient(String connectionId,
      String projectId, String credentialsJsonValue, String host) throws FileStoreConnectionException;

  /// Close a Google Cloud Storage client from pool.
  ///
  /// This method closes the given Google Cloud Storage client from the pool identified by the id.
  ///
  /// @param connectionId Id of the connection.
  void closePooledClient(String connectionId);

}
