/*
 * Collects the fields of a check result through chained with-methods, each returning this. build()
 * then creates a CheckResultImpl. The check id and the check result id are mandatory. A missing
 * timestamp is filled in at build time. All other fields may stay null, or 0 for the numbers.
 */
package de.solnotor.bpc.api.security;

import de.solnotor.bpc.util.StringUtil;

import java.util.Date;
import java.util.List;

/**
 * Builder class for creating a {@link CheckResult} with all the fields you need.
 */
public class CheckResultBuilder {

    private String checkId; // Identifier of the check (Service)
    private int points;
    private Date timestamp;
    private String detailMessage;
    private String checkResultId;
    private List<String> tags;
    /**
     * Stays 0 unless set. AbstractCheck's helper sets it from getMaximumScore.
     */
    private int maxPoints;
    private String moduleId;
    private String instanceId;
    private String documentationPath;

    public CheckResultBuilder withCheckId(String checkId) {
        this.checkId = checkId;
        return this;
    }

    public CheckResultBuilder withPoints(int points) {
        this.points = points;
        return this;
    }

    public CheckResultBuilder withTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public CheckResultBuilder withDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
        return this;
    }

    public CheckResultBuilder withCheckResultId(String checkResultId) {
        this.checkResultId = checkResultId;
        return this;
    }

    public CheckResultBuilder withTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public CheckResultBuilder withMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
        return this;
    }

    public CheckResultBuilder withModuleId(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public CheckResultBuilder withInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public CheckResultBuilder withDocumentationPath(String documentationPath) {
        this.documentationPath = documentationPath;
        return this;
    }

    /**
     * Validation runs only here, not in the setters, so fields may be set in any order.
     */
    public CheckResult build() {
        // The default timestamp is written back into the builder. Calling build() again on the
        // same builder therefore reuses the first timestamp rather than taking a new one.
        if (this.timestamp == null) {
            this.timestamp = new Date();
        }

        // The result id is checked before the check id. When both are missing, the error names the
        // result id.
        if (StringUtil.isNullOrEmpty(this.checkResultId)) {
            throw new IllegalStateException("CheckResultBuilder requires a check result identifier.");
        }

        if (StringUtil.isNullOrEmpty(this.checkId)) {
            throw new IllegalStateException("CheckResultBuilder requires a check identifier.");
        }

        return new CheckResultImpl(
                this.checkId,
                this.points,
                this.timestamp,
                this.detailMessage,
                this.checkResultId,
                this.tags,
                this.maxPoints,
                this.moduleId,
                this.instanceId,
                this.documentationPath
        );
    }

}
