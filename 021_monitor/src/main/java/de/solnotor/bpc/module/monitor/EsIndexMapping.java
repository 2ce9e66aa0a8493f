package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.core.exception.ElasticsearchRelatedException;
import de.solnotor.bpc.module.monitor.exception.IndexMappingNotFoundException;
import de.solnotor.bpc.module.monitor.exception.IndexNotFoundException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.rest.RestStatus;

/**
 * Eine Helferklasse fuer Abfragen von Informationen zu den Eigenschaften und
 * Strukturen eines Index im Elasticsearch-System.
 */
public class EsIndexMapping {

	private final static Logger LOG = Logger.getLogger(EsIndexMapping.class.getName());

	private MappingMetaData mmd;

	
	/**
	 * Erzeugt ein Objekt, welches Informationen über die Struktur des Indexes aggregiert.
	 * @param es Die Elasticsearch-Verbindungsinfos fuer den Zugriff.
	 * @param esIndex Der Name bzw. die Indexgruppe, die verwendet werden soll.
	 * @throws IndexMappingNotFoundException
	 * @throws IndexNotFoundException
	 * @throws ElasticsearchRelatedException
	 */
	public EsIndexMapping(Elasticsearch es, String esIndex) throws IndexMappingNotFoundException, IndexNotFoundException, ElasticsearchRelatedException {
		try {
			// esIndex may name a single index or a group of them, and each matching index adds one
			// entry to the response map.
			GetMappingsResponse response = es.getClient().indices().getMapping(new GetMappingsRequest().indices(esIndex), RequestOptions.DEFAULT);

			Map<String, MappingMetaData> mappings = response.mappings();
			// Throwing here means every constructed instance has mmd set. An index that exists but
			// yields no mapping entry ends here.
			if( ( mappings == null ) || ( mappings.isEmpty() ) ) {
				throw new IndexMappingNotFoundException(esIndex);
			}
			
			// Es wird das erste gefundene Mapping verwendet
			mmd = mappings.values().iterator().next();
		}
		catch(ElasticsearchStatusException ex) {
			// Hier haben wir die Ausnahme die sich auf eine nicht vorhandene Indexinformationen bezieht.
			if( ( RestStatus.NOT_FOUND.getStatus() == ex.status().getStatus() ) && ( ex.getMessage().contains("index_not_found_exception") ) ) {
				throw new IndexNotFoundException(esIndex);
			}
			
			throw new ElasticsearchRelatedException(ex);
		} catch (ElasticsearchException ex) {
			throw new ElasticsearchRelatedException(ex);
		} catch (IOException ex) {
			throw new ElasticsearchRelatedException(ex);
		}
	}

	public MappingMetaData getMappingInformation() {
		return mmd;
	}

	/**
	 * Prueft, ob ein Feld ein Multi-Field mit dem angegebenen Unterfeld besitzt (z.B. "raw" oder "lowercase").
	 *
	 * @param field Das Feld, welches dieses multiField voran stehen soll. (z.B. "processName")
	 * @param subFieldName Das "raw" oder "lowercase" mit dem das Mehrfachfeld generell abgespeichert wird
	 * @return true, wenn es ein Multi-Field dieser Art ist
	 */
	@SuppressWarnings("unchecked")
	public boolean hasMultiField(String field, String subFieldName) {
		// Only top-level properties are inspected, so a dotted field name is never found. Any
		// failure while walking the mapping is logged and yields false.
		boolean hasMultiField = false;
		try {
			Map<String, Object> fieldMap = (Map<String, Object>) this.mmd.getSourceAsMap().get("properties");

			if (fieldMap != null && fieldMap.containsKey(field)) {
				Map<String, Object> fieldPropertyMap = (Map<String, Object>) fieldMap.get(field);

				if (fieldPropertyMap.containsKey("fields")) {
					if (((Map<String, Object>) fieldPropertyMap.get("fields")).containsKey(subFieldName)) {
						hasMultiField = true;
					}
				}
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}

		return hasMultiField;
	}


	/**
	 * Prüft nach dem Datentyp des Feldes im Index (text,keyword,long,date..)
	 *
	 * @param field - String
	 * @return type - String, "unknown" wenn nicht ermittelbar
	 */
	@SuppressWarnings("unchecked")
	public String getFieldType(String field) {

		// For example, "processName.raw" is looked up as "processName" and returns that field's
		// type. A field without a type entry, an absent field or a failed lookup all give
		// "unknown".
		String fieldType = "unknown";

		String targetField = field;
		// Felder mit Subfeldern "xxx.raw" etc. werden auf das Hauptfeld aufgeloest
		int pointPos = field.indexOf(".");
		if( pointPos > -1 ) {
			targetField = field.substring(0, pointPos);
		}
		
		try {
			Map<String, Object> fieldMap = (Map<String, Object>) this.mmd.getSourceAsMap().get("properties");

			if (fieldMap != null && fieldMap.containsKey(targetField)) {
				Map<String, Object> fieldPropertyMap = (Map<String, Object>) fieldMap.get(targetField);

				if (fieldPropertyMap.containsKey("type")) {
					fieldType = (String) fieldPropertyMap.get("type");
				}
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}

		LOG.info("getFieldType field=" + field + " => " + fieldType);

		return fieldType;
	}

	/**
	 * Damit wir Felder finden oder nutzen können, welche "non_analyzed" sind,
	 * also idR ".raw" Felder als Multifield.
	 *
	 * @return idField das Feld in dem auf ID dann auch gefiltert werden soll (z.B. "processId.raw" oder "processRef.raw")
	 */
	public String getPreferredQueryFieldForIDs(String idField) {
		String rawId = idField;

		// For example, "processId" with a raw subfield becomes "processId.raw". Names that already
		// contain a dot are returned unchanged.
		if (!rawId.contains(".") && hasMultiField(idField, "raw")) {
			rawId += ".raw";
		}

		return rawId;
	}

}
