package de.solnotor.bpc.core.resource.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for an authority group to be added.
 *
 * @param authorityGroupId The organisation in which authority is to be given.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AuthorityGroupAddDto(

        @JsonProperty("id")
        String authorityGroupId

) {

    /**
     * @return The id of the organisation in which authority is to be given.
     */
    @JsonProperty("id")
    public String authorityGroupId() {
        // Serialised and read under the JSON key "id", not the component name. Unknown request
        // keys are ignored.
        return authorityGroupId;
    }

}
