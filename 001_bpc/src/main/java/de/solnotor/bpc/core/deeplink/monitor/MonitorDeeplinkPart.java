/*
 * Root object of the monitor part of a deeplink: it wraps a single StoreState under the JSON key
 * storeState and renders itself as a JSON string through JsonUtil. Filters are added by changing
 * the object returned from getStoreState, because the field is final and created with the
 * instance.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.util.JsonUtil;

import java.util.Objects;

public class MonitorDeeplinkPart {

  /**
   * Never null; callers add filters to this instance in place.
   */
  private final StoreState storeState = new StoreState();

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

  @JsonProperty("storeState")
  public StoreState getStoreState() {
    return storeState;
  }

  /**
   * Serializes the whole object, storeState included, with the shared JsonUtil instance;
   * JsonIgnore keeps this method out of the serialized properties.
   */
  @JsonIgnore
  public String asJsonString() throws JsonProcessingException {
    return JsonUtil.getInstance().convertPojoToJsonString(this);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null || getClass() != o.getClass())
      return false;
    final MonitorDeeplinkPart that = (MonitorDeeplinkPart) o;
    return Objects.equals(storeState, that.storeState);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(storeState);
  }

  @Override
  public String toString() {
    return "MonitorDeeplinkPart{" +
        "storeState=" + storeState +
        '}';
  }

}
