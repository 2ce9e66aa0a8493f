/*
 * Collects long description texts for attribute fields as compile-time string constants. Being
 * constants, they can be placed in annotation attributes such as schema descriptions. The class is
 * package-private and has only a private constructor, so only types in this package can use it and
 * no instance can be created.
 */
package de.solnotor.bpc.module.vam.dto;

/**
 * Schema descriptions shared by the attribute DTOs.
 */
final class AttributeSchemaDescriptions {

    /**
     * KEY and TYPE close their text blocks on a separate line, so each value ends with a newline.
     * The compiler strips the common leading indentation, so the stored lines start at the left
     * margin.
     */
    static final String KEY = """
            Key identifying the attribute, both in a template and in all assets based on it.
            Must be a valid XML local name (no dots) and unique on its level (among its siblings).
            """;

    static final String TYPE = """
            Data type of the attribute. Defaults to 'string'.
            Basic types (can also be used as list items and table columns):
            - 'boolean': true or false; an empty value is treated as false
            - 'number': numeric value
            - 'string': text value
            - 'password': text value, displayed as password in frontend; (not really secret, it is only hidden in the frontend)
            - 'link': text value interpreted as URL in Frontend
            - 'date': date without time zone, e.g. 2014-05-30
            - 'time': time without time zone, e.g. 23:59:59
            - 'dateTime': date and time without time zone, e.g. 2014-05-30T23:59:59
            - 'enum': choice between the options defined in 'enums'; the value is the key of the chosen option
            - 'dynamicEnum': choice between options loaded from a remote data source, or manual input
            - 'staticEnum': choice between options defined inline, or manual input
            Complex types (cannot be nested and cannot contain groups):
            - 'list': list of values; the item type is defined by the single nested 'attribute' (Basic types only)
            - 'table': table of rows; the columns are defined by the nested 'attributes' (Basic types only)
            Group type:
            - 'group': groups the nested 'attributes', which can be of any type (Basic, Complex and Group)
            """;

    /**
     * DISPLAY_NAME and DISPLAY_DESCRIPTION are ordinary one-line literals, so they carry no line
     * breaks at all.
     */
    static final String DISPLAY_NAME = "Display name of the attribute, computed from 'labels' in the current language (read-only)";
    static final String DISPLAY_DESCRIPTION = "Description of the attribute, computed from 'descriptions' in the current language (read-only)";

    /**
     * UNIT and IS_TIME_SERIES close the text block on their last content line, so unlike KEY and
     * TYPE their values carry no trailing newline.
     */
    static final String UNIT = """
            Unit of the attribute's value, e.g. 'kW' or 'm'. Information only, it has no technical meaning""";

    static final String IS_TIME_SERIES = """
            Whether this attribute represents a time series (see 'BPC 3.0 - Asset Time Series Integration')""";

    private AttributeSchemaDescriptions() {
    }
}
