/*
 * Collects the parts of a filter through chained with-methods, each returning this same builder;
 * build passes them unchanged to the MonitorDataFilter constructor.
 */
package de.solnotor.bpc.module.monitor;

public class MonitorDataFilterBuilder {
    private String property;
    private String value;
    private String[] values;
    private String operator;
    private String source;
    /**
     * Every field except invert starts as null, so any part that is never set reaches the filter
     * as null.
     */
    private boolean invert = false;

    public MonitorDataFilterBuilder withProperty(String property) {
        this.property = property;
        return this;
    }

    public MonitorDataFilterBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    public MonitorDataFilterBuilder withValues(String[] values) {
        this.values = values;
        return this;
    }

    public MonitorDataFilterBuilder withOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public MonitorDataFilterBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public MonitorDataFilterBuilder withInvert(boolean invert) {
        this.invert = invert;
        return this;
    }

    /**
     * No checks run here: setting both value and values keeps both, and build can be called more
     * than once on the same builder.
     */
    public MonitorDataFilter build() {
        return new MonitorDataFilter(property, value, values, operator, source, invert);
    }
}
