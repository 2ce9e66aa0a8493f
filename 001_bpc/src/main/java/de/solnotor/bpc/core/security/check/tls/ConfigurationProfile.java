/*
 * Holds one TLS configuration profile as Jackson reads it from the guidelines JSON, mapping each
 * snake_case key onto a field through its JsonProperty name. Keys the class does not declare are
 * skipped rather than failing the read, so extra entries in a profile do not break parsing. The
 * getters and setters pass the stored references in and out directly, without copies or checks, so
 * callers share the same lists and map.
 */
package de.solnotor.bpc.core.security.check.tls;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * One configuration profile of Mozilla's TLS guidelines. The JSON structure is as follows:
 *
 * <pre>
 *
 * "configurations":{
 *   	"modern":{
 *   		"description": "...",
 *   		"ciphersuites": [...],
 *   		"ciphers": {
 *   			"iana": [...]
 *   		},
 *   		"tls_versions": [...],
 *   		"certificate_curves": [...],
 *   		"certificate_signatures": [...],
 *   		"hsts_min_age": ...,
 *   		"ocsp_stapling": ...
 *   	},
 *   	...
 *   }
 *
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationProfile {

    @JsonProperty("description")
    private String description;

    @JsonProperty("ciphersuites")
    private List<String> cipherSuites;

    /**
     * Keyed by the naming scheme of the cipher names, as with the "iana" key in the structure
     * above; each value lists the cipher names under that scheme.
     */
    @JsonProperty("ciphers")
    private Map<String, List<String>> ciphers;

    @JsonProperty("tls_versions")
    private List<String> tlsVersions;

    @JsonProperty("certificate_curves")
    private List<String> certificateCurves;

    @JsonProperty("certificate_signatures")
    private List<String> certificateSignatures;

    /**
     * Boxed, so a profile without this key keeps null here rather than zero.
     */
    @JsonProperty("hsts_min_age")
    private Integer hstsMinAge;

    /**
     * A primitive, so a profile without this key leaves it false.
     */
    @JsonProperty("ocsp_stapling")
    private boolean ocspStapling;


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getCipherSuites() {
        return cipherSuites;
    }

    public void setCipherSuites(List<String> cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    /**
     * Returns the map itself, so a lookup such as get("iana") yields null for a scheme the profile
     * does not list.
     */
    public Map<String, List<String>> getCiphers() {
        return ciphers;
    }

    public void setCiphers(Map<String, List<String>> ciphers) {
        this.ciphers = ciphers;
    }

    public List<String> getTlsVersions() {
        return tlsVersions;
    }

    public void setTlsVersions(List<String> tlsVersions) {
        this.tlsVersions = tlsVersions;
    }

    public List<String> getCertificateCurves() {
        return certificateCurves;
    }

    public void setCertificateCurves(List<String> certificateCurves) {
        this.certificateCurves = certificateCurves;
    }

    public List<String> getCertificateSignatures() {
        return certificateSignatures;
    }

    public void setCertificateSignatures(List<String> certificateSignatures) {
        this.certificateSignatures = certificateSignatures;
    }

    public Integer getHstsMinAge() {
        return hstsMinAge;
    }

    public void setHstsMinAge(Integer hstsMinAge) {
        this.hstsMinAge = hstsMinAge;
    }

    public boolean isOcspStapling() {
        return ocspStapling;
    }

    public void setOcspStapling(boolean ocspStapling) {
        this.ocspStapling = ocspStapling;
    }
}
