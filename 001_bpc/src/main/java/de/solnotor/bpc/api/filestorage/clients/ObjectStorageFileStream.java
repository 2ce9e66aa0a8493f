/*
 * Carries a file's input stream together with its stated stream length.
 */
package de.solnotor.bpc.api.filestorage.clients;

import java.io.InputStream;

public record ObjectStorageFileStream(
        InputStream fileStream,
        long streamLength
) {
}
