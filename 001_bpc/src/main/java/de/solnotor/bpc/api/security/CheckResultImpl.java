/*
 * Holds one check result in final fields that are set once, through a constructor that serves both
 * the builder and Jackson when a stored result is read back. Every JSON property matches its
 * field's name except the identifier. That one is read through the creator parameter and written
 * through the annotated getter, both under the name checkResultId.
 */
package de.solnotor.bpc.api.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

/**
 * Immutable {@link CheckResult}, built by the {@link CheckResultBuilder}. It is stored as JSON in
 * the check results index and read back from there; the identifier is stored as "checkResultId".
 */
public class CheckResultImpl implements CheckResult {

    private final String checkId;
    private final int score;
    private final Date timestamp;
    private final String detailMessage;
    /**
     * Travels in JSON as checkResultId. The creator parameter and the getter annotation must keep
     * the same name, or a stored result reads back with a null identifier.
     */
    private final String identifier;
    private final List<String> tags;
    /**
     * The score is measured against this bound; toString prints the pair as score/maxScore, e.g.
     * 3/5.
     */
    private final int maxScore;
    private final String moduleId;
    private final String instanceId;
    private final String documentationPath;

    @JsonCreator
    public CheckResultImpl(@JsonProperty("checkId") String checkId,
                           @JsonProperty("score") int score,
                           @JsonProperty("timestamp") Date timestamp,
                           @JsonProperty("detailMessage") String detailMessage,
                           @JsonProperty("checkResultId") String identifier,
                           @JsonProperty("tags") List<String> tags,
                           @JsonProperty("maxScore") int maxScore,
                           @JsonProperty("moduleId") String moduleId,
                           @JsonProperty("instanceId") String instanceId,
                           @JsonProperty("documentationPath") String documentationPath) {
        this.checkId = checkId;
        this.score = score;
        this.timestamp = timestamp;
        this.detailMessage = detailMessage;
        this.identifier = identifier;
        this.tags = tags;
        this.maxScore = maxScore;
        this.moduleId = moduleId;
        this.instanceId = instanceId;
        this.documentationPath = documentationPath;
    }

    @Override
    public String getCheckId() {
        return checkId;
    }

    @Override
    public int getScore() {
        return score;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String getDetailMessage() {
        return detailMessage;
    }

    /**
     * Without this annotation Jackson would write the property as identifier, which the creator
     * does not read.
     */
    @Override
    @JsonProperty("checkResultId")
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public int getMaxScore() {
        return maxScore;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Not an override of CheckResult, but Jackson still writes it as documentationPath because it
     * is a public getter, and the creator reads it back.
     */
    public String getDocumentationPath() {
        return documentationPath;
    }

    @Override
    public String toString() {
        // Leaves out the timestamp, detail message, tags and documentation path.
        return "CheckResultImpl{" +
                "checkId='" + checkId + '\'' +
                ", identifier='" + identifier + '\'' +
                ", score=" + score + "/" + maxScore +
                ", moduleId='" + moduleId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                '}';
    }
}
