package de.solnotor.bpc.module.forms;

import java.util.Date;
import java.util.Map;

/**
 * A single stored version of a form. One form id can have several records that differ in version
 * and timestamp.
 */
public interface Form {

    /**
     * the id that identifies the form
     */
    public String getId();

    /**
     * human readable name of the form
     */
    public String getName();

    /**
     * the version of the form record
     */
    public int getVersion();

    /**
     * the form config
     */
    public Map<String, Object> getConfig();

    /**
     * the timestamp of the form record
     */
    public Date getTimestamp();

}
