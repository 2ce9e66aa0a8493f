/*
 * Mutable request body with a new filename and read/write restrictions, bound by Jackson through
 * its public annotated fields.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.ItemRestriction;

public class FileStoreItemPutDto {

    @JsonProperty("filename")
    public String filename;

    @JsonProperty("readRestriction")
    public ItemRestriction readRestriction;

    @JsonProperty("writeRestriction")
    public ItemRestriction writeRestriction;
}
