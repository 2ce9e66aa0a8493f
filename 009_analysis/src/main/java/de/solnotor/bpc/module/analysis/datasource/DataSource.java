/*
 * Defines one way of fetching a data set's content as a string from its configuration map.
 */
package de.solnotor.bpc.module.analysis.datasource;

import java.util.Map;

public interface DataSource {

    String getData(Map dataSetConfig, Map variables) throws Exception;

}
