/*
 * Joins the object storage client operations with AutoCloseable, so a client can be released in
 * try-with-resources.
 */
package de.solnotor.bpc.api.filestorage.clients;

public interface ClosableObjectStorageClient extends ObjectStorageClient, AutoCloseable {
}
