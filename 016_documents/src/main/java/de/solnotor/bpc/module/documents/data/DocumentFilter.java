package de.solnotor.bpc.module.documents.data;

/**
 * One entry of the search's filter JSON array; it matches documents with a "links" entry that has
 * every value given here. Read by Jackson from e.g. {"instanceId":"monitor1","referenceValue":"P-1"}.
 */
public class DocumentFilter {

    public String instanceId;
    public String moduleId;
    public String referenceType;
    public String referenceValue;

    public String getInstanceId() {
        return instanceId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public String getReferenceValue() {
        return referenceValue;
    }
}
