/*
 * Turns an XML column value made of attribute elements into fields of an Elasticsearch document
 * under construction. Each attribute's key becomes a field named VA__ plus the cleaned key, and
 * nested groups extend the parent's name with a double underscore. A value is written as an array
 * of row objects, as a plain string with its lookup data, or descended into when it holds a group.
 * MappingFields remembers per field whether it is stored as JSON objects, seeded from the index
 * mapping and updated as fields are written.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The aim of this class is to process that VAM specific XML type data and
 * append it to the specified ElasticSearch JSON model.
 */
public class VamSpecificXmlTypeProcessor {

    /**
     * Shared across every document handled by this processor; its entries change as attributes are
     * appended.
     */
    private final MappingFields mappingFields;
    private final DbColumnNamesToEsFieldNamesConverter dbColumnNamesToEsFieldNamesConverter;


    /**
     * Seeds the field knowledge from the current mapping of indexName.
     */
    public VamSpecificXmlTypeProcessor(final ElasticsearchService es, final String indexName, final DbColumnNamesToEsFieldNamesConverter dbColumnNamesToEsFieldNamesConverter) {
        this(new MappingFields(es, indexName), dbColumnNamesToEsFieldNamesConverter);
    }

    public VamSpecificXmlTypeProcessor(final VamSpecificXmlTypeProcessor.MappingFields mappingFields, final DbColumnNamesToEsFieldNamesConverter dbColumnNamesToEsFieldNamesConverter) {
        this.mappingFields = mappingFields;
        this.dbColumnNamesToEsFieldNamesConverter = dbColumnNamesToEsFieldNamesConverter;
    }

    public void appendVAMAttributes(final ElasticsearchService es, final XContentBuilder jsonObject, final LookupJoins lookupJoins, final DOMSource columnValue) throws IOException, ElasticsearchRelatedException {
        // The DOMSource must wrap a whole Document; the cast fails for other node types.
        final Element root = ((Document) columnValue.getNode()).getDocumentElement();
        NodeList l = root.getChildNodes();
        // Only direct attribute children of the root are handled, walked from last to first, so
        // fields are written in reverse document order.
        for (int i = l.getLength() - 1; i >= 0; i--) {
            final Node n = l.item(i);
            if ( n.getNodeType() == Node.ELEMENT_NODE ) {
                if( n.getNodeName().equals( "attribute" ) ) {
                    appendVAMAttributeDescendants( es, jsonObject, lookupJoins, "VA__", (Element) n );
                }
            }
        }
    }

    private void appendVAMAttributeDescendants(final ElasticsearchService es, final XContentBuilder jsonObject, final LookupJoins lookupJoins, final String prefix, final Element attribute ) throws IOException, ElasticsearchRelatedException {
        // childElementText returns null when key is missing, empty or present more than once. The
        // attribute and everything under it are then skipped.
        String columnName = childElementText( attribute, "key" );
        if( columnName == null ) {
            return;
        }
        // Every character that is not a letter, digit, underscore or hyphen becomes an underscore:
        // key 'Order No.' under prefix VA__ yields VA__Order_No_.
        columnName = columnName.replaceAll( "[^\\p{L}0-9_-]", "_" );
        columnName = prefix + columnName;
        final String esFieldName = dbColumnNamesToEsFieldNamesConverter.convert(columnName);

        // Mapping knowledge is keyed by the column name, before conversion to the Elasticsearch
        // field name.
        final boolean columnIsOrCouldBeJsonField = mappingFields.isOrCouldBeJsonField(columnName);
        final boolean columnIsJsonField = mappingFields.isJsonField(columnName);

        final Element valueElement = childElement( attribute, "value" );
        // Rows are only looked for when the field is unknown or already known as JSON. A field
        // once recorded as plain is never parsed for rows again.
        final List<Map<String, Object>> rows = columnIsOrCouldBeJsonField ? getRows( valueElement ) : null;
        if( rows != null ) {
            // rows is a valid array now - so it's proven that this field
            // should be indexed as an array of JSON objects ...
            jsonObject.field(esFieldName, rows);
            // A rows element with no non-empty rows still yields an empty list, so the field is
            // written as an empty array and marked as JSON.
            mappingFields.keepFieldInfo(columnName, true);

        } else {
            String value = elementText( valueElement );
            if( value != null ) {
                // A known JSON field gets null instead of text, so a string is not written into an
                // object-typed field; the lookup below then also receives null.
                if(columnIsJsonField) {
                    value = null;
                }
                jsonObject.field(esFieldName, value);
                ReplicationJob.appendLookupData(es, jsonObject, lookupJoins, columnName, value, dbColumnNamesToEsFieldNamesConverter);
                if(!columnIsJsonField) {
                    // Only non-JSON fields are recorded here, so a text value never downgrades a
                    // known JSON entry.
                    mappingFields.keepFieldInfo(columnName, false);
                }
            } else {
                // Reached only when the value is missing, empty or duplicated. Sub-attributes are
                // named under this column, so VA__Address plus key City gives VA__Address__City.
                final Element group = childElement(attribute, "attributes");
                if( group != null ) {
                    final NodeList l = group.getChildNodes();
                    for (int i = l.getLength() - 1; i >= 0; i--) {
                        final Node n = l.item(i);
                        if( n.getNodeType() == Node.ELEMENT_NODE ) {
                            if( n.getNodeName().equals( "attribute" ) ) {
                                appendVAMAttributeDescendants( es, jsonObject, lookupJoins, columnName + "__", (Element) n );
                            }
                        }
                    }
                }
            }
        }
    }

    private String childElementText(final Element e, final String name) {
        return elementText( childElement( e, name) );
    }

    private String elementText(final Element result) {
        final String s = result != null ? result.getTextContent() : null;
        // Only the exact empty string maps to null; whitespace-only text is kept here, unlike in
        // getRows.
        return "".equals(s) ? null: s;
    }

    /**
     * Returns the one direct child element with that name, or null when there is none or more than
     * one, so duplicates are treated like absence.
     */
    private Element childElement(final Element e, final String name) {
        Element result = null;
        final NodeList l = e.getChildNodes();
        for (int i = l.getLength() - 1; i >= 0; i--) {
            final Node c = l.item(i);
            if( c.getNodeType() == Node.ELEMENT_NODE ) {
                if( c.getNodeName().equals(name) ) {
                    if( result != null ) {
                        return null;
                    }
                    result = (Element)c;
                };
            }
        }
        return result;
    }

    private List<Map<String, Object>> getRows(Element valueElement) {
        // Null for a missing value element or one without a rows child, which sends the caller to
        // the plain-text path.
        if(valueElement == null || valueElement.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        final NodeList valueChildNodes = valueElement.getChildNodes();
        if(valueChildNodes == null || valueChildNodes.getLength() <= 0) {
            return null;
        }
        Node rowsNode = null;
        // Only the first direct rows child is used; any later ones are ignored.
        for(int m=0;m<valueChildNodes.getLength();m++) {
            final Node valueChildNode = valueChildNodes.item(m);
            if(valueChildNode.getNodeType() == Node.ELEMENT_NODE && "rows".equals(valueChildNode.getNodeName())) {
                rowsNode = valueChildNode;
                break;
            }
        }
        if(rowsNode == null) {
            return null;
        }
        final List<Map<String, Object>> result = new ArrayList<>();
        final NodeList rowsChildNodes = rowsNode.getChildNodes();
        for(int l=0;l<rowsChildNodes.getLength();l++) {
            final Node rowNode = rowsChildNodes.item(l);
            // Any child of rows that has children becomes one row, whatever its element name.
            // Whitespace text nodes have no children and are skipped.
            if( rowNode.hasChildNodes() ) {
                final Map<String, Object> rowMap = new HashMap<>();
                final NodeList rowEntries = rowNode.getChildNodes();
                for(int m=0;m<rowEntries.getLength();m++) {
                    final Node rowEntryNode = rowEntries.item(m);
                    if(rowEntryNode.getNodeType() == Node.ELEMENT_NODE) {
                        final String rowAttributeName = rowEntryNode.getNodeName();
                        String rowAttributeValue = rowEntryNode.getTextContent();
                        // Blank or whitespace-only entries become null, and an entry name repeated
                        // within a row keeps its last value. A row with a holding 1 and b holding
                        // a space gives {a=1, b=null}.
                        if(rowAttributeValue != null && rowAttributeValue.trim().length() == 0) {
                            rowAttributeValue = null;
                        }
                        rowMap.put(rowAttributeName, rowAttributeValue);
                    }
                }
                result.add(rowMap);
            }
        }
        return result;
    }


    public static class MappingFields {

        /**
         * True for fields stored as JSON objects, false for plain ones; a missing key means
         * nothing is known yet.
         */
        private Map<String, Boolean> knownJsonFields;

        /**
         * Starts empty, so every field counts as possibly JSON until it is recorded.
         */
        public MappingFields() {
            this.knownJsonFields = new HashMap<>();
        }

        public MappingFields(final ElasticsearchService es, final String indexName) {
            final Map<String, Object> currentMapping = es.getMapping(indexName);
            knownJsonFields = getJsonFieldsFromIndexMapping(currentMapping);
        }

        public boolean isOrCouldBeJsonField(String fieldName) {
            // Unknown fields count as could-be JSON here, but as not JSON in isJsonField.
            return !knownJsonFields.containsKey(fieldName) || knownJsonFields.get(fieldName);
        }

        public boolean isJsonField(String fieldName) {
            return knownJsonFields.containsKey(fieldName) && knownJsonFields.get(fieldName);
        }

        /**
         * Overwrites any earlier entry, including one taken from the index mapping.
         */
        public void keepFieldInfo(String fieldName, boolean jsonField) {
            knownJsonFields.put(fieldName, jsonField);
        }

        private Map<String, Boolean> getJsonFieldsFromIndexMapping(final Map<String, Object> mapping) {
            final Map<String, Boolean> result = new HashMap<>();
            // Only top-level properties are read; a mapping without them leaves the map empty. A
            // field counts as JSON when it has no type, when its type is nested in any letter
            // case, or when it has properties of its own. Any other type, including a non-string
            // one, marks it plain.
            if(mapping != null && mapping.containsKey("properties")) {
                final Map<String, Map> properties = (Map<String, Map>) mapping.get("properties");
                for(Map.Entry<String, Map> mapEntry : properties.entrySet()) {
                    final String fieldName = mapEntry.getKey();
                    final Map settings = mapEntry.getValue();
                    final Object typeValueObject = settings.get("type");
                    if(typeValueObject == null) {
                        result.put(fieldName, true);
                        continue;
                    } else if(typeValueObject instanceof String && "nested".equalsIgnoreCase((String) typeValueObject)) {
                        result.put(fieldName, true);
                        continue;
                    } else if(settings.containsKey("properties")) {
                        result.put(fieldName, true);
                        continue;
                    }
                    result.put(fieldName, false);
                }
                return result;
            }
            return result;
        }
    }

}
