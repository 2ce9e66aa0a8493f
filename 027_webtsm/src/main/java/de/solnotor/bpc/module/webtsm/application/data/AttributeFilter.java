package de.solnotor.bpc.module.webtsm.application.data;

/**
 * One entry of the "attributes" JSON array of a cache search: the attribute id and the value it
 * must have ("webtsmEmpty" / "webtsmNotEmpty" match empty / non-empty values).
 */
public class AttributeFilter {

    private String attributeId;
    private String value;

    public String getAttributeId() {
        return attributeId;
    }

    public String getValue() {
        return value;
    }
}
