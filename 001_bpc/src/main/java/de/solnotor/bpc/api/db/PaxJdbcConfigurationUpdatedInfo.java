/*
 * Holds the sets of data source names that were new, updated or deleted.
 */
package de.solnotor.bpc.api.db;

import java.util.Set;

public interface PaxJdbcConfigurationUpdatedInfo {

	Set<String> getNewDataSources();
	Set<String> getUpdatedDataSources();
	Set<String> getDeletedDataSources();

}
