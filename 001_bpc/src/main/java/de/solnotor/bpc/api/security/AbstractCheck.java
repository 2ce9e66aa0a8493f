/*
 * Base for checks that are not services: every check gets weight 1 and maximum score 1 unless it
 * overrides them. A subclass gathers InterimResult entries and passes them to
 * getCheckResultBuilderFromInterimResults. That method sums the points, builds a detail text, and
 * returns a partly filled CheckResultBuilder. The caller must still set a check result id, because
 * build() throws without one.
 */
package de.solnotor.bpc.api.security;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for all checks that are not services. Please use the {@link AbstractCheckBpcService}
 * to implement checks as services.
 */
public abstract class AbstractCheck implements Check {

    private static final Logger LOGGER = LogManager.getLogger(AbstractCheck.class);

    @Override
    public float getWeight() {
        return 1F;
    }

    @Override
    public int getMaximumScore() {
        return 1;
    }

    /**
     * Null or empty input throws, so every builder returned rests on at least one interim result.
     * Identifier and maximum come from the subclass's getIdentifier and getMaximumScore.
     */
    protected CheckResultBuilder getCheckResultBuilderFromInterimResults(List<InterimResult> interimResults) {
        Objects.requireNonNull(interimResults, "Interim results cannot be null");
        if(interimResults.isEmpty()) {
            throw new IllegalArgumentException("Interim results cannot be empty");
        }

        int points = calculatePoints(interimResults);
        String detailMessage = buildDetailMessage(interimResults);

        return new CheckResultBuilder()
                .withCheckId(getIdentifier())
                .withPoints(points)
                .withMaxPoints(getMaximumScore())
                .withDetailMessage(detailMessage);
    }

    /**
     * Negative totals are clamped to zero. For example, points -3, 1 and 0 sum to -2 and yield 0.
     */
    private int calculatePoints(List<InterimResult> interimResults) {
        int points = interimResults.stream()
                .mapToInt(InterimResult::points)
                .sum();
        return Math.max(0, points);
    }

    /**
     * One line per result with a non-empty message, such as "a (-3)\nb (+1)\n". Results with a
     * null or empty message add no text but still count in calculatePoints.
     */
    private String buildDetailMessage(List<InterimResult> interimResults) {
        StringBuilder message = new StringBuilder();
        for (InterimResult result : interimResults) {
            if (result.message() != null && !result.message().isEmpty()) {
                message.append(result.message())
                        .append(" (")
                        .append(formatPoints(result.points()))
                        .append(")\n");
            }
        }
        return message.toString();
    }

    private String formatPoints(int points) {
        // The %+d format always shows a sign, so 0 becomes "+0" and 2 becomes "+2".
        return String.format("%+d", points);
    }

    /**
     * One partial finding of a check: a signed point change plus an optional message.
     */
    public record InterimResult(int points, String message) {

    }

}
