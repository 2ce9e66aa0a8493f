/*
 * Immutable value holding one deeplink filter condition: a property name, an operator string, a
 * value of any type and an invert flag, all fixed by the constructor. The getters carry the JSON
 * keys property, operator, value and invert, so Jackson writes an instance in the shape shown in
 * the example below; StoreState collects these in a list.
 */
package de.solnotor.bpc.core.deeplink.monitor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Filter {

  private final String propertyName;
  private final String operator;
  private final Object value;
  private final boolean invert;


  /*
    Example JSON part from the deeplink:

      {
        "property": "_primaryIDProperty",
        "operator": "eq",
        "value": "campaign.18",
        "invert": false
      }
  */

  public Filter(String propertyName, String operator, Object value, boolean invert) {
    this.propertyName = propertyName;
    this.operator = operator;
    this.value = value;
    this.invert = invert;
  }

  @JsonProperty("property")
  public String getPropertyName() {
    return propertyName;
  }

  @JsonProperty("operator")
  public String getOperator() {
    return operator;
  }

  @JsonProperty("value")
  public Object getValue() {
    return value;
  }

  @JsonProperty("invert")
  public boolean isInvert() {
    return invert;
  }

  /**
   * Two filters are equal only if they have the exact same class and all four fields match; value
   * is compared with its own equals, so a Long 18 and an Integer 18 differ.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == null || getClass() != o.getClass())
      return false;
    final Filter filter = (Filter) o;
    return invert == filter.invert && Objects.equals(propertyName, filter.propertyName) && Objects.equals(operator, filter.operator) && Objects.equals(value, filter.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(propertyName, operator, value, invert);
  }

  @Override
  public String toString() {
    return "Filter{" +
        "propertyName='" + propertyName + '\'' +
        ", operator='" + operator + '\'' +
        ", value=" + value +
        ", invert=" + invert +
        '}';
  }

}
