/*
 * Read-only view of server status, exposing the server's UUID.
 */
package de.solnotor.bpc.api.response;

public interface BpcStatus {
    String getServerUUID();
}
