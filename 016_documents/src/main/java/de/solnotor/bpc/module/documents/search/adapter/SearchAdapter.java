/*
 * Contract for document search back ends: a caller sets an instance id, a session and filter
 * options through the setters, then calls getDocuments or getDocumentTags for a result map. An
 * implementation may ignore any setter; IsRepo uses only the instance id and the session.
 */
package de.solnotor.bpc.module.documents.search.adapter;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.Map;

public interface SearchAdapter {

    /**
     * Throws when the back-end call fails; IsRepo's result holds the keys 'data' and 'total'.
     */
    Map<String, Object> getDocuments() throws Exception;

    Map<String, Object> getDocumentTags() throws Exception;

    void setTags(String tags);

    void setDocumentIds(String documentIds);

    void setIncludeDocumentIds(boolean includeDocumentIds);

    void setQuery(String query); // Fulltext Search

    void setInstanceId(String instanceId);

    public void setSession(UserSession session);

    public void setShowDeleted(boolean showDeleted);

    public void setHistory(boolean history);

    public void setShowDeletedOnly(boolean showDeleted);

    public void setFileType(String fileType);

    public void setMetaFilterValue(String metaFilterValue);

    public void setSourceInstanceId(String sourceInstanceId);

    public void setReferenceValue(String referenceValue);

    public void setJsonStringArray(String jsonStringArray);

    public void setStart(int start);

    public void setLimit(int limit);

    public void setPath(String path);

    public void setFilterJsonStringArray(String filterJsonStringArray);

    public void setFieldFilter(String fieldFilter);

}
