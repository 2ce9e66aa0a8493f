/*
 * Holds in final fields what LookupJoinsUpdater passes to refreshLookupJoins: an index name, the
 * lookup joins that apply to it and a set of key field names. The joins and the set are kept by
 * reference, not copied.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.Set;

public class LookupJoinUpdaterData {
  private final String index;
  private final LookupJoins lookupJoins;
  private final Set<String> keyFields;

  public LookupJoinUpdaterData(String index, LookupJoins lookupJoins, Set<String> keyFields) {
    this.index = index;
    this.lookupJoins = lookupJoins;
    this.keyFields = keyFields;
  }

  public String getIndex() {
    return index;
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
        "index='" + index + '\'' +
        ", lookupJoins=" + lookupJoins +
        ", keyFields=" + keyFields +
        '}';
  }
}
