/*
 * Bundles an index name, its LookupJoins and a set of key fields as the input for one
 * LookupJoinsManager.refreshLookupJoins call, for example from LookupJoinsUpdater.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.Set;

public class LookupJoinUpdaterData {

	private String esIndex;
	private LookupJoins lookupJoins;
	private Set<String> keyFields;


	public LookupJoinUpdaterData(String esIndex, LookupJoins lookupJoins, Set<String> keyFields) {
		this.esIndex = esIndex;
		this.lookupJoins = lookupJoins;
		// The set is stored as given, not copied, so later changes by the caller are visible here.
		this.keyFields = keyFields;
	}


	public String getEsIndex() {
		return esIndex;
	}

	public LookupJoins getLookupJoins() {
		return lookupJoins;
	}

	public Set<String> getKeyFields() {
		return keyFields;
	}

	@Override
	public String toString() {
		return "LookupJoinUpdaterData{" +
		       "esIndex='" + esIndex + '\'' +
		       ", lookupJoins=" + lookupJoins +
		       ", keyFields=" + keyFields +
		       '}';
	}

}
