/*
 * Holds one version of a form as a mutable Form bean: id, version number, name, timestamp and a
 * JSON-style configuration map. The setters for id, version and name also write the value into the
 * config's nested metaData map. setConfig rewrites those three entries into a newly supplied map,
 * so the config carries the current identity. Equality ignores name, config and timestamp.
 */
package de.solnotor.bpc.module.forms;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleForm implements Form {

    private static final String FORM_METADATA = "metaData";

    private String id;
    private int version;
    private String name;
    /**
     * Starts as an empty insertion-ordered map, so setters called before setConfig have somewhere
     * to write metaData; setConfig may replace it later.
     */
    private Map<String, Object> config = new LinkedHashMap<>();
    private Date timestamp;

    /**
     * Leaves every field unset except the empty config; id must be set before equals or hashCode
     * is used.
     */
    public SimpleForm() {
    }

    public SimpleForm(String id, int version, String name, Map<String, Object> config) {
        // Stamps the form with the current time.
        this(id, version, name, config, new Date());
    }

    public SimpleForm(String id, int version, String name, Map<String, Object> config, Date timestamp) {
        // setId, setVersion and setName first write into the default map, then setConfig swaps in
        // the caller's map and copies all three again. For example, ("f1", 2, "A",
        // {components:[]}) ends with config {components:[], metaData:{id:f1, version:2, name:A}}.
        setId(id);
        setVersion(version);
        setName(name);
        setConfig(config);
        setTimestamp(timestamp);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    public void setId(String id) {
        this.id = id;
        updateConfigMetaData("id", id);
    }

    public void setVersion(int version) {
        this.version = version;
        // An int always boxes to a non-null value, so the version is mirrored even when it is
        // zero.
        updateConfigMetaData("version", version);
    }

    public void setName(String name) {
        this.name = name;
        updateConfigMetaData("name", name);
    }

    public void setConfig(Map<String, Object> config) {
        // A null config keeps the current map. A non-null one is stored without copying, so the
        // caller's own map gains the metaData entries.
        if (config != null) {
            this.config = config;
            updateConfigMetaData("id", id);
            updateConfigMetaData("version", version);
            updateConfigMetaData("name", name);
        }
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleForm that = (SimpleForm) o;
        // Identity is id plus version only. id is dereferenced directly, so it must be non-null
        // here and in hashCode.
        if (version != that.version) return false;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + version;
        return result;
    }


    @Override
    public String toString() {
        return "SimpleForm{" +
                "id='" + id + '\'' +
                ", version=" + version +
                ", name='" + name + '\'' +
                '}';
    }

    // Mirrors the given value into the config's metaData map, replacing a missing or non-map entry first.
    private void updateConfigMetaData(String key, Object value) {
        // Null values are skipped, so setting name to null leaves the previous name in metaData.
        if (config != null && key != null && value != null) {
            if (!config.containsKey(FORM_METADATA) || !(config.get(FORM_METADATA) instanceof Map)) {
                config.put(FORM_METADATA, new LinkedHashMap<>());
            }
            ((Map) config.get(FORM_METADATA)).put(key, value);
        }
    }
}
