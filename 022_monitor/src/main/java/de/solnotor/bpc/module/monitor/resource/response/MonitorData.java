/*
 * Read-only view of a monitor search result: the total hit count and the rows as maps.
 */
package de.solnotor.bpc.module.monitor.resource.response;

import java.util.List;
import java.util.Map;

public interface MonitorData {

    public long getTotalCount();

    public List<Map<String, Object>> getData();

}
