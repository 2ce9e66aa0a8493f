/*
 * Defines one attribute of an asset as an immutable record, serialized as an attribute element in
 * XML, whose key ties it to the matching attribute in the asset's template. The record is
 * recursive: a group carries its children in attributes, each with the same shape, so a tree of
 * values is built by nesting instances. type, displayName, displayDescription, unit and
 * isTimeSeries are marked read-only only in the OpenAPI schema. Unlike the read-only fields of
 * Asset, they have no Jackson access restriction, so values a client sends for them are still read
 * into the record.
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

/**
 * value is typed as Object so it can hold a plain scalar for Basic types or a structured value for
 * list and table. With untyped binding from JSON it becomes a String, Number, Boolean, List or Map
 * depending on the input, so callers must check the runtime type before using it. Null components,
 * such as value on a group or attributes on a non-group, are left out of the output, and unknown
 * input properties are ignored. This record checks none of the key rules, allowed types or nesting
 * limits; the schema text only documents them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "attribute")
@Schema(description = """
    Attribute of an asset holding a value. Its structure, data type and constraints are defined
    by the attribute with the same key in the asset's template.
    """)
public record AssetAttribute(

    @JsonProperty("key") @JacksonXmlProperty(localName = "key")
    @Schema(description = """
        Key identifying the attribute, both in a template and in all assets based on it.
        Must be a valid XML local name (no dots) and unique on its level (among its siblings).
        """,
        requiredMode = Schema.RequiredMode.REQUIRED)
    String key,

    @JsonProperty("type") @JacksonXmlProperty(localName = "type")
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
        The type is defined in the template (read-only).""",
        allowableValues = {"boolean", "number", "string", "password", "link", "date", "time", "dateTime", "enum", "dynamicEnum", "staticEnum", "list", "table", "group"},
        defaultValue = "string",
        accessMode = Schema.AccessMode.READ_ONLY)
    String type,

    @JsonProperty("displayName") @JacksonXmlProperty(localName = "displayName")
    @Schema(description = "Display name of the attribute, computed from 'labels' in the current language (read-only)",
        accessMode = Schema.AccessMode.READ_ONLY)
    String displayName,

    @JsonProperty("displayDescription") @JacksonXmlProperty(localName = "displayDescription")
    @Schema(description = "Description of the attribute, computed from 'descriptions' in the current language (read-only)",
        accessMode = Schema.AccessMode.READ_ONLY)
    String displayDescription,

    @JsonProperty("unit") @JacksonXmlProperty(localName = "unit")
    @Schema(description = """
        Unit of the attribute's value, e.g. 'kW' or 'm'. Information only, it has no technical meaning. \
        The unit is defined in the template (read-only)""",
        accessMode = Schema.AccessMode.READ_ONLY)
    String unit,

    @JsonProperty("value") @JacksonXmlProperty(localName = "value")
    @Schema(description = """
        Value of the attribute, must match the attribute's type and the constraints defined in the template.
        For Basic types it is a plain text value (e.g. 'true', '42.5', '2014-05-30'; for 'enum' the key of the chosen option).
        For 'list' and 'table' it is a structured value containing the list items / table rows.
        Not used for 'group' (the values are held by the nested 'attributes').
        """)
    Object value,

    @JsonProperty("isTimeSeries") @JacksonXmlProperty(localName = "isTimeSeries")
    @Schema(description = "Whether this attribute represents a time series (see 'BPC 3.0 - Asset Time Series Integration')",
        accessMode = Schema.AccessMode.READ_ONLY)
    Boolean isTimeSeries,

    @JsonProperty("attributes") @JacksonXmlElementWrapper(localName = "attributes")
    @Schema(description = """
        Only for type 'group': the nested attributes of the group, each with its own value \
        and the same structure as this attribute""")
    List<AssetAttribute> attributes
) {}
