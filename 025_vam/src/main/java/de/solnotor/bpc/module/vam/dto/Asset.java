/*
 * Defines the asset record that Jackson maps to and from JSON and XML, with asset as the XML root,
 * and that the OpenAPI annotations describe. Components marked read-only in JsonProperty are
 * written out in responses but dropped when a request body is read, so a client can set only id,
 * templateId, version and unversionedAttributes. The record is immutable, so the three copy
 * methods rebuild it through the canonical constructor, pass each component through and replace
 * just one. The stripping copies hand the work on the nested version to AssetVersion's own copy
 * methods.
 */
package de.solnotor.bpc.module.vam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import de.solnotor.bpc.module.vam.util.XmlIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Null components are left out of the output, so a copy that sets a field to null makes that field
 * vanish from the serialized asset. Unknown input properties are skipped rather than failing
 * deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "asset")
public record Asset(

    @JsonPropertyDescription("The asset ID")
    @JsonProperty("id") @JacksonXmlProperty(localName = "id")
    String id,

    @JsonPropertyDescription("The id of the template the asset is based on, required when creating an asset")
    @JsonProperty("templateId") @XmlIgnore
    String templateId,

    @JsonPropertyDescription("Color code of the asset")
    @JsonProperty(value = "colorCode", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "colorCode")
    AssetColorCode colorCode,

    @JsonPropertyDescription("Display name of the asset")
    @JsonProperty(value = "displayName", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "displayName")
    String displayName,

    @JsonPropertyDescription("Current/active version details of the asset")
    @JsonProperty("version") @JacksonXmlProperty(localName = "version")
    AssetVersion version,

    @JsonPropertyDescription("Timestamp or identifier of the active version")
    @JsonProperty(value = "activeVersion", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "activeVersion")
    String activeVersion,

    @JsonPropertyDescription("List of all versions of the asset")
    @JsonProperty(value = "allVersions", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlElementWrapper(localName = "allVersions")
    List<AssetVersion> allVersions,

    @JsonPropertyDescription("Unversioned attributes of the asset. It is recommended to use the 'versionedAttributes' instead")
    @JsonProperty("unversionedAttributes") @JacksonXmlElementWrapper(localName = "unversionedAttributes")
    List<AssetAttribute> unversionedAttributes,

    @JsonPropertyDescription("""
        Parent templates of the asset, along with the parent assets. Cannot be set directly: to add a parent,
        add this asset to the 'childTemplates' of the parent asset's version instead.
        Not included in query results, get the single asset for it.
        """)
    @JsonProperty(value = "parentTemplates", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlElementWrapper(localName = "parentTemplates")
    List<AssetRelatedTemplate> parentTemplates,

    @JsonPropertyDescription("Timestamp when the asset was created")
    @JsonProperty(value = "createdOn", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "createdOn")
    String createdOn,

    @JsonPropertyDescription("User who created the asset")
    @JsonProperty(value = "createdByUser", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "createdByUser")
    UserInfo createdByUser,

    @JsonPropertyDescription("Timestamp when the asset was last updated")
    @JsonProperty(value = "lastUpdatedOn", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "lastUpdatedOn")
    String lastUpdatedOn,

    @JsonPropertyDescription("User who last updated the asset")
    @JsonProperty(value = "lastUpdatedByUser", access = JsonProperty.Access.READ_ONLY)
    @Schema(accessMode = Schema.AccessMode.READ_ONLY) @JacksonXmlProperty(localName = "lastUpdatedByUser")
    UserInfo lastUpdatedByUser
) {

  // Immutable "wither" methods returning modified copies

  public Asset withId(String id) {
    // Replaces only the identifier. The argument order must match the record's component order,
    // which all three copy methods repeat, so adding a component means updating each of them.
    return new Asset(id, templateId, colorCode, displayName, version,
        activeVersion, allVersions, unversionedAttributes, parentTemplates,
        createdOn, createdByUser, lastUpdatedOn, lastUpdatedByUser);
  }

  /**
   * Returns a copy whose version has no version comment
   */
  public Asset withoutVersionComment() {
    // A null version stays null because there is nothing to strip. Otherwise the nested version is
    // replaced by its copy with a null version comment, and the original asset is left unchanged.
    AssetVersion versionWithoutComment = version != null
        ? version.withVersionComment(null)
        : null;
    // Every other component, including allVersions, is passed through as it is, so only the
    // current version loses its comment.
    return new Asset(id, templateId, colorCode, displayName, versionWithoutComment,
        activeVersion, allVersions, unversionedAttributes, parentTemplates,
        createdOn, createdByUser, lastUpdatedOn, lastUpdatedByUser);
  }

  /**
   * Returns a copy without parent templates and without the version's child templates
   */
  public Asset withoutRelations() {
    // Child templates are dropped from the current version behind the same null guard as above.
    // allVersions is passed through untouched, so its entries are not stripped here.
    AssetVersion versionWithoutChildren = version != null
        ? version.withoutChildTemplates()
        : null;
    // Passing null for parentTemplates removes the parent links, and the NON_NULL rule then leaves
    // the property out of the output entirely. AssetListBody applies this copy to each listed
    // asset, which matches the description that parents are not part of query results.
    return new Asset(id, templateId, colorCode, displayName, versionWithoutChildren,
        activeVersion, allVersions, unversionedAttributes, null,
        createdOn, createdByUser, lastUpdatedOn, lastUpdatedByUser);
  }

}
