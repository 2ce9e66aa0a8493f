/*
 * Mutable holder for the list of Filter objects in a monitor deeplink, serialized under the JSON
 * key filters. Filters are appended with the chainable addFilter and kept in insertion order, and
 * that order also decides equality.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StoreState {

  private final List<Filter> filters = new ArrayList<>();

  /*
    Example JSON part from the deeplink:

    {
      "storeState": {
        "filters": [
          {
            "property": "_primaryIDProperty",
            "operator": "eq",
            "value": "campaign.18",
            "invert": false
          }
        ]
      }
    }
  */

  public StoreState addFilter(Filter filter) {
    // Returns this so calls can be chained, e.g. new StoreState().addFilter(a).addFilter(b);
    // duplicates and null are added as given.
    filters.add(filter);
    return this;
  }

  @JsonProperty("filters")
  public List<Filter> getFilters() {
    return filters;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null || getClass() != o.getClass())
      return false;
    final StoreState that = (StoreState) o;
    return Objects.equals(filters, that.filters);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(filters);
  }

  @Override
  public String toString() {
    return "StoreState{" +
        "filters=" + filters +
        '}';
  }

}
