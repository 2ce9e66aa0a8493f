package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.Template;
import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

/**
 * Request parameters for updating an existing template.
 * 
 * @param template The template to update, identified by its id
 * @param returnTemplate If true, the updated template is returned
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TemplatePutRequest(
    @JsonPropertyDescription("The template to update, identified by its id")
    @JsonProperty("template") Template template,

    @JsonPropertyDescription("If true, the updated template is returned")
    @JsonProperty("return") Boolean returnTemplate
) implements ApiRequestParameters {

    /**
     * The method name "update" is what getMethod reports. Together with CONTEXT, it identifies
     * this request as a template update.
     */
    public static final String METHOD = "update";
    public static final String CONTEXT = "template";

    /**
     * This shorthand sets returnTemplate to true, so the updated template is asked back. Passing
     * null through the canonical constructor omits "return" from the JSON, because of NON_NULL.
     */
    public TemplatePutRequest(Template template) {
        this(template, true);
    }

    @Override
    public String getContext() {
        return CONTEXT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }
}
