/*
 * Collects filter fields through chained setters, each returning this builder, and build passes
 * them to the EsDataFilter constructor. Fields that are never set stay null, and invert stays
 * false.
 */
package de.solnotor.bpc.core.es.querybuilder;

public class EsDataFilterBuilder {

    private String property;

    private String value;
    private String[] values;

    private String operator;
    private String source;

    private boolean invert = false;

    public EsDataFilterBuilder withProperty(String property) {
        this.property = property;
        return this;
    }

    public EsDataFilterBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    public EsDataFilterBuilder withValues(String[] values) {
        this.values = values;
        return this;
    }

    public EsDataFilterBuilder withOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public EsDataFilterBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public EsDataFilterBuilder withInvert(boolean invert) {
        this.invert = invert;
        return this;
    }

    /**
     * Each call creates a new filter from the current fields, so the builder can be reused after
     * one setter is changed.
     */
    public EsDataFilter build(){
        return new EsDataFilter(property, value, values, operator, source, invert);
    }

}
