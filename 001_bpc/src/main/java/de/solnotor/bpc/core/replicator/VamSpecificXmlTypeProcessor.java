/*
 * Flattens an XML tree of nested "attribute" elements into fields of an OpenSearch JSON builder.
 * appendVAMAttributes starts at the document root and hands each top-level attribute to
 * appendVAMAttributeDescendants, which recurses through nested groups. For each attribute that
 * method builds a field name from the "key" text, then writes one of three things: a list of row
 * maps taken from value/rows, the plain value text together with lookup data, or nothing for the
 * attribute itself while it recurses into its "attributes" group. The MappingFields instance is
 * shared across all calls and remembers whether each field name holds JSON (object or nested)
 * data. It is seeded from the index mapping and updated as fields are written, so a name that has
 * already been written as plain text is not parsed for rows later.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.opensearch.core.xcontent.XContentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VamSpecificXmlTypeProcessor {

	/**
	 * Shared and mutated through keepFieldInfo, so the order in which attributes are processed
	 * affects how later attributes with the same field name are treated.
	 */
	private final MappingFields mappingFields;

	private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

	public VamSpecificXmlTypeProcessor(OpenSearchService oss, String indexName, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter) {
		// Seeds the field kinds from the index's current mapping, which this constructor reads
		// once.
		this(new MappingFields(oss, indexName), dbColumnNamesToOpenSearchFieldNamesConverter);
	}

	public VamSpecificXmlTypeProcessor(MappingFields mappingFields, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter) {
		this.mappingFields = mappingFields;
		this.dbColumnNamesToOpenSearchFieldNamesConverter = dbColumnNamesToOpenSearchFieldNamesConverter;
	}

	/**
	 * The node in columnValue is cast to Document, so it must be a whole parsed document and not
	 * an element or fragment. Only direct children of the root named "attribute" are handled. They
	 * are walked from last to first, so fields reach the builder in reverse document order.
	 */
	public void appendVAMAttributes(OpenSearchService oss, XContentBuilder jsonObject, LookupJoins lookupJoins, DOMSource columnValue) throws IOException, OpenSearchRelatedException {

	    Element root = ((Document) columnValue.getNode()).getDocumentElement();
	    NodeList l = root.getChildNodes();
	    for (int i = l.getLength() - 1; i >= 0; i--) {
	      Node n = l.item(i);
	      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("attribute")) {
	    	  appendVAMAttributeDescendants(oss, jsonObject, lookupJoins, "VA__", (Element) n);
	      }
	    }
	}

	private void appendVAMAttributeDescendants(OpenSearchService oss, XContentBuilder jsonObject, LookupJoins lookupJoins, String prefix, Element attribute) throws IOException, OpenSearchRelatedException {

		// A missing key, an empty key or more than one "key" child all yield null, and in each
		// case the attribute and its whole subtree are skipped.
		String columnName = childElementText(attribute, "key");
		if (columnName == null) {
			return;
		}
		// Every character that is not a letter, digit, underscore or hyphen becomes an underscore.
		// For example, top-level key "net weight" becomes "net_weight" and then "VA__net_weight".
		columnName = columnName.replaceAll("[^\\p{L}0-9_-]", "_");
		columnName = prefix + columnName;

		String openSearchFieldName = dbColumnNamesToOpenSearchFieldNamesConverter.convert(columnName);

		// A name that is absent from MappingFields counts as "could be JSON", so unknown fields
		// always get a rows parse attempt first.
		boolean columnIsOrCouldBeJsonField = mappingFields.isOrCouldBeJsonField(columnName);
		boolean columnIsJsonField = mappingFields.isJsonField(columnName);

		Element valueElement = childElement(attribute, "value");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> rows = columnIsOrCouldBeJsonField ? getRows(valueElement) : null;
		// An empty "rows" element gives an empty list, which is still non-null, so the field is
		// written as [] and recorded as JSON.
		if (rows != null) {
			jsonObject.field(openSearchFieldName, rows);
			mappingFields.keepFieldInfo(columnName, true);
		} else {
			// getTextContent concatenates all descendant text, so a value element holding markup
			// yields its joined text here.
			String value = elementText(valueElement);
			if (value != null) {
				// For a known JSON field the text is replaced by null, so a string is never
				// written into a field the mapping treats as an object. Lookup data is still
				// appended with that null value.
				if (columnIsJsonField) {
					value = null;
				}
				jsonObject.field(openSearchFieldName, value);
				DbResultSetToJsonConverter.appendLookupData(oss, jsonObject, lookupJoins, columnName, value, dbColumnNamesToOpenSearchFieldNamesConverter);
				// A field already known as JSON is not downgraded to plain by this branch.
				if (!columnIsJsonField) {
					mappingFields.keepFieldInfo(columnName, false);
				}
			} else {
				// Reached only when the value is missing, empty or duplicated. Nested keys get the
				// parent name plus "__" as prefix, for example "VA__dims" and "width" give
				// "VA__dims__width".
				Element group = childElement(attribute, "attributes");
				if (group != null) {
					NodeList l = group.getChildNodes();
					for (int i = l.getLength() - 1; i >= 0; i--) {
						Node n = l.item(i);
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("attribute")) {
							appendVAMAttributeDescendants(oss, jsonObject, lookupJoins, columnName + "__", (Element) n);
						}
					}
				}
			}
		}
	}

	private String childElementText(Element e, String name) {
		return elementText(childElement(e, name));
	}

	/**
	 * Empty text is treated as absent. Whitespace-only text is kept as is, unlike in getRows.
	 */
	private String elementText(Element result) {
		String s = result != null ? result.getTextContent() : null;
		return "".equals(s) ? null : s;
	}

	// returns null if there is no or more than one matching child element
	private Element childElement(Element e, String name) {
		// Only direct children are inspected. The whole child list is scanned so that a second
		// match can be detected.
		Element result = null;
		NodeList l = e.getChildNodes();
		for (int i = l.getLength() - 1; i >= 0; i--) {
			Node c = l.item(i);
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
				if (result != null) {
					return null;
				}
				result = (Element) c;
			}
		}
		return result;
	}

	/**
	 * Returns null unless the value element has a "rows" child element; when there are several,
	 * the first one is used. Each child of rows that has any child nodes becomes a map from its
	 * child element names to their text. A repeated name keeps the value met last.
	 */
	private List<Map<String, Object>> getRows(Element valueElement) {
		// 1 is the DOM constant for an element node, the same check as Node.ELEMENT_NODE.
		if (valueElement == null || valueElement.getNodeType() != 1) {
			return null;
		}
		NodeList valueChildNodes = valueElement.getChildNodes();
		if (valueChildNodes == null || valueChildNodes.getLength() <= 0) {
			return null;
		}
		Node rowsNode = null;
		for (int m = 0; m < valueChildNodes.getLength(); m++) {
			Node valueChildNode = valueChildNodes.item(m);
			if (valueChildNode.getNodeType() == Node.ELEMENT_NODE && "rows".equals(valueChildNode.getNodeName())) {
				rowsNode = valueChildNode;
				break;
			}
		}
		if(rowsNode == null) {
			return null;
		}
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		NodeList rowsChildNodes = rowsNode.getChildNodes();
		for(int l=0; l<rowsChildNodes.getLength(); l++){
			Node rowNode = rowsChildNodes.item(l);
			// Text nodes between rows have no children and are skipped. A row containing only
			// whitespace still has a text child, so it adds an empty map.
			if (rowNode.hasChildNodes()) {
				Map<String, Object> rowMap = new HashMap<String, Object>();
				NodeList rowEntries = rowNode.getChildNodes();
				for (int m = 0; m < rowEntries.getLength(); m++) {
					Node rowEntryNode = rowEntries.item(m);
					if (rowEntryNode.getNodeType() == Node.ELEMENT_NODE) {
						String rowAttributeName = rowEntryNode.getNodeName();
						String rowAttributeValue = rowEntryNode.getTextContent();
						// Whitespace-only cell text is stored as null.
						if (rowAttributeValue != null && rowAttributeValue.trim().length() == 0) {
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

	@SuppressWarnings("unchecked")
	public static class MappingFields {

		private Map<String, Boolean> knownJsonFields;

		/**
		 * Starts with no known fields, so every field counts as "could be JSON" until it is
		 * recorded.
		 */
		public MappingFields() {
			knownJsonFields = new HashMap<String, Boolean>();
		}

		public MappingFields(OpenSearchService oss, String indexName) {
			Map<String, Object> currentMapping = oss.getMapping(indexName);
			knownJsonFields = getJsonFieldsFromIndexMapping(currentMapping);
		}

		public boolean isOrCouldBeJsonField(String fieldName) {
			// Unlike isJsonField, this is true for unknown names.
			return !knownJsonFields.containsKey(fieldName) || knownJsonFields.get(fieldName).booleanValue();
		}

		public boolean isJsonField(String fieldName) {
			return knownJsonFields.containsKey(fieldName) && knownJsonFields.get(fieldName).booleanValue();
		}

		public void keepFieldInfo(String fieldName, boolean jsonField) {
			knownJsonFields.put(fieldName, jsonField);
		}

		/**
		 * Only top-level "properties" are examined. A field counts as JSON when it has no "type",
		 * has type "nested" in any letter case, or has its own "properties"; otherwise it is
		 * plain. For example, {"VA__size":{"type":"keyword"}} gives false. A null mapping, or one
		 * without properties, gives an empty map.
		 */
		private Map<String, Boolean> getJsonFieldsFromIndexMapping(Map<String, Object> mapping) {
			Map<String, Boolean> result = new HashMap<String, Boolean>();
			if (mapping != null && mapping.containsKey("properties")) {
				Map<String, Map> properties = (Map) mapping.get("properties");
				properties.forEach((fieldName, settings) -> {
					Object typeValueObject = settings.get("type");
					if (typeValueObject == null) {
						result.put(fieldName, true);
					} else if (typeValueObject instanceof String && "nested".equalsIgnoreCase((String) typeValueObject)) {
						result.put(fieldName, true);
					} else if (settings.containsKey("properties")) {
						result.put(fieldName, true);
					} else {
						result.put(fieldName, false);
					}
				});
				return result;
			}
			return result;
		}
	}
}
