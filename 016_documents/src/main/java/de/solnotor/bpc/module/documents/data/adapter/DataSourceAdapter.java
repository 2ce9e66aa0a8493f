package de.solnotor.bpc.module.documents.data.adapter;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.Map;

/**
 * Interface for all DataSourceAdapters.
 */
public interface DataSourceAdapter {

    //return binary of file
    public Blob read() throws Exception;

    //create / store binary
    public void create() throws Exception;

    /**
     * Like create, update and delete, this takes no arguments. It works on the ids, bytes and meta
     * given through the setters beforehand.
     */
    public void restore() throws Exception;

    //update / override binary
    public void update() throws Exception;

    //delete binary
    public void delete() throws Exception;

    //test data source connection
    public Map<String, Object> test() throws Exception;

    public Map<String, Object> setup(String setupData) throws Exception;

    //returns status info
    public ArrayList<Map<String, Object>> getStatusInfo();

    //set documentInstance Id
    public void setInstanceId(String instanceId);

    //set documentId
    public void setDocumentId(String documentId);

    //set blob as byte array
    public void setBytesRaw(byte[] bytesRaw);

    //set meta data
    public void setMetaString(String meta);

}
