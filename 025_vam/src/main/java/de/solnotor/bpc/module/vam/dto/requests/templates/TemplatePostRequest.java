package de.solnotor.bpc.module.vam.dto.requests.templates;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import de.solnotor.bpc.module.vam.dto.Template;
import de.solnotor.bpc.module.vam.dto.requests.ApiRequestParameters;

/**
 * Request parameters for creating a new template.
 * 
 * @param template The template to create
 * @param returnTemplate If true, the created template is returned
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TemplatePostRequest(
    @JsonPropertyDescription("The template to create")
    @JsonProperty("template") Template template,

    @JsonPropertyDescription("If true, the created template is returned")
    @JsonProperty("return") Boolean returnTemplate
) implements ApiRequestParameters {

    /**
     * The method name "create" is what getMethod reports. Together with CONTEXT, it identifies
     * this request as a template creation.
     */
    public static final String METHOD = "create";
    public static final String CONTEXT = "template";

    /**
     * This shorthand sets returnTemplate to true, so the created template is asked back. The
     * canonical constructor with null leaves "return" out of the JSON, because of NON_NULL.
     */
    public TemplatePostRequest(Template template) {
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
