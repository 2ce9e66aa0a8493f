/*
 * Implements DataSourceAdapter without any storage: read, test, setup and getStatusInfo return
 * null, and create, restore, update, delete and the setters do nothing. A caller that receives
 * this adapter must expect null results, including a null status list.
 */
package de.solnotor.bpc.module.documents.data.adapter;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.Map;

public class InubitRepo implements DataSourceAdapter {
    @Override
    public Blob read() throws Exception {
        return null;
    }

    @Override
    public void create() throws Exception {

    }

    @Override
    public void restore() throws Exception {

    }

    @Override
    public void update() throws Exception {

    }

    @Override
    public void delete() throws Exception {

    }

    @Override
    public Map<String, Object> test() throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> setup(String action) throws Exception {
        return null;
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public ArrayList<Map<String, Object>> getStatusInfo() {
        return null;
    }

    @Override
    public void setInstanceId(String instanceId) {

    }

    @Override
    public void setDocumentId(String documentId) {

    }

    @Override
    public void setBytesRaw(byte[] bytesRaw) {

    }

    @Override
    public void setMetaString(String metaString) {

    }
}
