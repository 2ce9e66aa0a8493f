package de.solnotor.bpc.core.security.check.tls;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Root of Mozilla's TLS guidelines JSON: its version and the {@link ConfigurationProfile}s by
 * name ("modern", "intermediate", "old").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MozillaGuideline {

    @JsonProperty("version")
    private String version;

    @JsonProperty("configurations")
    private Map<String, ConfigurationProfile> configurations;

    public String getVersion() {
        return version;
    }

    public Map<String, ConfigurationProfile> getConfigurations() {
        return configurations;
    }
}
