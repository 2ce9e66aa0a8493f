/*
 * Collects the names of data sources that were added, updated or deleted. Each category is kept as
 * its own set.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class PaxJdbcConfigurationUpdatedInfoImpl implements PaxJdbcConfigurationUpdatedInfo {

	/**
	 * HashSets merge duplicate names and keep no insertion order.
	 */
	private final Set<String> newDataSources = new HashSet<>();
	private final Set<String> updatedDataSources = new HashSet<>();
	private final Set<String> deletedDataSources = new HashSet<>();

	/**
	 * Skips names that StringUtil.isNullOrEmpty rejects; the other two add methods use the same
	 * check.
	 */
	public void addNewDataSource(String dataSourceName) {
		if (!StringUtil.isNullOrEmpty(dataSourceName)) {
			newDataSources.add(dataSourceName);
		}
	}

	@Override
	public Set<String> getNewDataSources() {
		// Returns the live set, so changes made through it affect this object; the other getters
		// behave the same way.
		return newDataSources;
	}

	public void addUpdatedDataSource(String dataSourceName) {
		if (!StringUtil.isNullOrEmpty(dataSourceName)) {
			updatedDataSources.add(dataSourceName);
		}
	}

	@Override
	public Set<String> getUpdatedDataSources() {
		return updatedDataSources;
	}

	public void addDeletedDataSource(String dataSourceName) {
		if (!StringUtil.isNullOrEmpty(dataSourceName)) {
			deletedDataSources.add(dataSourceName);
		}
	}

	@Override
	public Set<String> getDeletedDataSources() {
		return deletedDataSources;
	}

	@Override
	public String toString() {
		return "PaxJdbcConfigurationUpdatedInfoImpl{" +
				"newDataSources=" + newDataSources +
				", updatedDataSources=" + updatedDataSources +
				", deletedDataSources=" + deletedDataSources +
				'}';
	}
}
