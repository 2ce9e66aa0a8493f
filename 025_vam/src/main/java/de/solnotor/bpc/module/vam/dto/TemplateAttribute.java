/*
 * Describes one attribute of an asset template as an immutable record that Jackson binds to and
 * from both JSON and XML, with OpenAPI schema text for the generated API docs. Attributes form a
 * tree: a list attribute keeps its item definition in attribute, while table and group attributes
 * keep their children in attributes, and each child is again a TemplateAttribute. Every flag and
 * limit is a boxed type, so a property left out of the input stays null rather than becoming false
 * or zero. The defaults named in the schema text only document the API and are not filled in when
 * a record is read.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

/**
 * NON_NULL drops every null component on output, so an attribute read with only a few properties
 * is written back with the same few, and ignoreUnknown lets input carry properties this record
 * does not declare without failing. As an XML root the element is named attribute, the same name
 * as the nested item element, and enums and attributes are each written inside a wrapper element
 * of that name. The record checks none of the rules in its schema text, such as unique keys or
 * Basic-only list items, and it still accepts displayName and displayDescription on input even
 * though they are documented as read-only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "attribute")
@Schema(description = """
        Definition of an attribute in a template. It defines structure, data type, input validation and display options
        of the attribute; the assets based on the template hold the values for it.
        """)
public record TemplateAttribute(
        // common attributes
        @JsonProperty("key")
        @JacksonXmlProperty(localName = "key")
        @Schema(description = """
                Key identifying the attribute, both in a template and in all assets based on it.
                Must be a valid XML local name (no dots) and unique on its level (among its siblings).
                """, requiredMode = Schema.RequiredMode.REQUIRED)
        String key,

        @JsonProperty("type")
        @JacksonXmlProperty(localName = "type")
        @Schema(description = """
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
                """,
                allowableValues = {"boolean", "number", "string", "password", "link", "date", "time", "dateTime", "enum", "dynamicEnum", "staticEnum", "list", "table", "group"},
                defaultValue = "string")
        String type,

        @JsonProperty("variant")
        @JacksonXmlProperty(localName = "variant")
        @Schema(description = "Only for type 'string': variant of the text value, only relevant for the UI (e.g. link jump or special editor)",
                allowableValues = {"plain", "link", "xml", "json"})
        String variant,

        @JsonProperty("displayName")
        @JacksonXmlProperty(localName = "displayName")
        @Schema(description = "Display name of the attribute, computed from 'labels' in the current language (read-only)",
                accessMode = Schema.AccessMode.READ_ONLY)
        String displayName,

        @JsonProperty("labels")
        @JacksonXmlProperty(localName = "labels")
        @Schema(description = "Localized labels (title / name) of the attribute, maps language key (e.g. 'de', 'en') to label")
        Map<String, String> labels,

        @JsonProperty("displayDescription")
        @JacksonXmlProperty(localName = "displayDescription")
        @Schema(description = "Description of the attribute, computed from 'descriptions' in the current language (read-only)",
                accessMode = Schema.AccessMode.READ_ONLY)
        String displayDescription,

        @JsonProperty("descriptions")
        @JacksonXmlProperty(localName = "descriptions")
        @Schema(description = "Localized descriptions of the attribute, maps language key (e.g. 'de', 'en') to description")
        Map<String, String> descriptions,

        @JsonProperty("unit")
        @JacksonXmlProperty(localName = "unit")
        @Schema(description = "Unit of the attribute's value, e.g. 'kW' or 'm'. Information only, it has no technical meaning")
        String unit,

        @JsonProperty("defaultValue")
        @JacksonXmlProperty(localName = "defaultValue")
        @Schema(description = """
                Value used if the asset has no value for this attribute (e.g. on creation).
                It is not used if the asset has an empty value.
                """)
        Object defaultValue,


        // validation attributes
        @JsonProperty("readOnly")
        @JacksonXmlProperty(localName = "readOnly")
        @Schema(description = """
                If true, the value cannot be edited manually; only users with administrator role can write it.
                Ignored for type 'group' (set it on the nested attributes instead) and for attributes inside a list or table,
                since the whole list / table is written at once.
                """, defaultValue = "false")
        Boolean readOnly,

        @JsonProperty("required")
        @JacksonXmlProperty(localName = "required")
        @Schema(description = """
                Whether the attribute's value must be filled (the attribute itself is always present).
                For 'list' and 'table': at least one item / row must exist.
                For 'string': an empty string is still allowed, use 'minLength' to enforce a non-empty value.
                Has no effect on 'boolean' (always true or false) and 'group'.
                """, defaultValue = "false")
        Boolean required,

        @JsonProperty("unique")
        @JacksonXmlProperty(localName = "unique")
        @Schema(description = """
                For the item attribute of a 'list': all list items must be unique.
                For a column attribute of a 'table': all values in this column must be unique (only one column per table).
                For the customIdAttribute: the customId must be unique.
                """, defaultValue = "false")
        Boolean unique,

        @JsonProperty("decimalPlaces")
        @JacksonXmlProperty(localName = "decimalPlaces")
        @Schema(description = "For type 'number' (and time series groups): number of digits after the decimal separator",
                defaultValue = "0", minimum = "0")
        Integer decimalPlaces,

        @JsonProperty("minValue")
        @JacksonXmlProperty(localName = "minValue")
        @Schema(description = "Only for types 'number', 'date', 'dateTime' and 'time': minimum allowed value (inclusive). Unbounded if not set")
        String minValue,

        @JsonProperty("maxValue")
        @JacksonXmlProperty(localName = "maxValue")
        @Schema(description = "Only for types 'number', 'date', 'dateTime' and 'time': maximum allowed value (inclusive). Unbounded if not set")
        String maxValue,

        @JsonProperty("resolution")
        @JacksonXmlProperty(localName = "resolution")
        @Schema(description = "Only for types 'date', 'dateTime' and 'time': resolution of the value (minutes, quarter hours or hours)",
                allowableValues = {"MIN", "15MIN", "HOUR"})
        String resolution,

        @JsonProperty("minLength")
        @JacksonXmlProperty(localName = "minLength")
        @Schema(description = "Only for type 'string': minimum length of the value",
                defaultValue = "0", minimum = "0")
        Integer minLength,

        @JsonProperty("maxLength")
        @JacksonXmlProperty(localName = "maxLength")
        @Schema(description = "Only for type 'string': maximum length of the value. Unbounded if not set",
                minimum = "0")
        Integer maxLength,

        @JsonProperty("whitespace")
        @JacksonXmlProperty(localName = "whitespace")
        @Schema(description = """
                Only for type 'string' (not multiline): where leading / trailing whitespace is allowed in the value.
                'none' = nowhere, 'start' = only at the start, 'end' = only at the end, 'both' = at start and end.
                """,
                allowableValues = {"none", "start", "end", "both"},
                defaultValue = "both")
        String whitespace,

        @JsonProperty("minQuantity")
        @JacksonXmlProperty(localName = "minQuantity")
        @Schema(description = "Only for types 'list' and 'table': minimum number of list items / table rows",
                defaultValue = "0", minimum = "0")
        Integer minQuantity,

        @JsonProperty("maxQuantity")
        @JacksonXmlProperty(localName = "maxQuantity")
        @Schema(description = "Only for types 'list' and 'table': maximum number of list items / table rows. Unbounded if not set",
                minimum = "0")
        Integer maxQuantity,


        // other attributes
        @JsonProperty("multiline")
        @JacksonXmlProperty(localName = "multiline")
        @Schema(description = "Only for type 'string': allows multi-line input (edited in a popup window in the frontend)",
                defaultValue = "false")
        Boolean multiline,

        @JsonProperty("collapsed")
        @JacksonXmlProperty(localName = "collapsed")
        @Schema(description = "Only for type 'group': if true, the nested attributes are initially collapsed (hidden) in the frontend",
                defaultValue = "false")
        Boolean collapsed,

        @JsonProperty("hidden")
        @JacksonXmlProperty(localName = "hidden")
        @Schema(description = """
                If true, the attribute is left out of asset results when requested with 'withoutHiddenAttributes'
                (which the default frontend does, so it is not displayed there). Deprecated, prefer 'hiddenInUI'.
                """, defaultValue = "false")
        Boolean hidden,

        @JsonProperty("hiddenInUI")
        @JacksonXmlProperty(localName = "hiddenInUI")
        @Schema(description = "If true, the attribute is not shown in the default frontend, but still included in asset results",
                defaultValue = "false")
        Boolean hiddenInUI,

        @JsonProperty("isTimeSeries")
        @JacksonXmlProperty(localName = "isTimeSeries")
        @Schema(description = "Whether this attribute represents a time series (see 'BPC 3.0 - Asset Time Series Integration')")
        Boolean isTimeSeries,

        @JsonProperty("timeSeriesOptions")
        @JacksonXmlProperty(localName = "timeSeriesOptions")
        @Schema(description = "Time series options, only for time series attributes (see 'isTimeSeries')")
        TemplateTimeSeriesOptions timeSeriesOptions,

        @JsonProperty("enums")
        @JacksonXmlElementWrapper(localName = "enums")
        @Schema(description = "Only for type 'enum': the selectable options. The value of the attribute in an asset is the key of one of these options")
        List<TemplateEnumOption> enums,

        @JsonProperty("attribute")
        @JacksonXmlProperty(localName = "attribute")
        @Schema(description = "Only for type 'list': definition of the list items (must be of a Basic type), with the same structure as this attribute")
        TemplateAttribute attribute,

        @JsonProperty("attributes")
        @JacksonXmlElementWrapper(localName = "attributes")
        @Schema(description = """
                Nested attributes. For type 'table': the table columns (Basic types only).
                For type 'group': the grouped attributes (any type).
                Each nested attribute has the same structure as this attribute.
                """)
        List<TemplateAttribute> attributes
) {}
