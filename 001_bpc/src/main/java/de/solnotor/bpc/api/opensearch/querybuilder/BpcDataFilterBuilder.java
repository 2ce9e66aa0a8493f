/*
 * Fluent builder that collects a filter's property, single value, value array, operator, source
 * and invert flag, then passes them unchanged to the BpcDataFilter constructor in build. Setters
 * may be called in any order and repeatedly; the last call for a field wins.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

public class BpcDataFilterBuilder {
    private String property;
    private String value;
    private String [] values;
    private String operator;
    private String source;
    /**
     * Defaults to false, so a filter is only inverted when withInvert(true) is called.
     */
    private boolean invert = false;

    public static BpcDataFilterBuilder newInstance() {
        return new BpcDataFilterBuilder();
    }

    public BpcDataFilterBuilder withProperty(String property) {
        this.property = property;
        return this;
    }

    public BpcDataFilterBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Stores the int as its decimal string, so 42 becomes "42", replacing any earlier value.
     */
    public BpcDataFilterBuilder withValue(int i) {
        this.value = String.valueOf(i);
        return this;
    }

    public BpcDataFilterBuilder withValues(String [] values) {
        this.values = values;
        return this;
    }

    public BpcDataFilterBuilder withOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public BpcDataFilterBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public BpcDataFilterBuilder withInvert(boolean invert) {
        this.invert = invert;
        return this;
    }

    public BpcDataFilter build() {
        return new BpcDataFilter(property, value, values, operator, source, invert);
    }


}
