package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the {@link Report} interface.
 * <p>
 * This class represents a security check report, including a total score and a collection of {@link CheckResult}
 * items. It ensures immutability of the provided data by storing defensive copies.
 * </p>
 */
public class ReportImpl implements Report {

    private static final Logger LOGGER = LogManager.getLogger(ReportImpl.class);

    private final List<CheckResult> checkResults;
    private final double            score;

    /**
     * Constructs a new {@link ReportImpl} with the specified check results and total score.
     *
     * @param checkResults A {@link List} containing each {@link CheckResult} which composes the {@link Report};
     *                     must not be {@code null}
     * @param score        A {@link double} with the overall score of the checks in the {@link Report}; must be a valid number
     *
     * @throws IllegalArgumentException If the {@code checkResults} are {@code null} or the {@code score} is invalid
     */
    public ReportImpl(final List<CheckResult> checkResults, final double score) {
        // Validation runs before copying, so a null list fails with IllegalArgumentException
        // rather than a NullPointerException from the ArrayList constructor.
        validateParameters(checkResults, score);

        // defensives Kopieren für Unveränderlichkeit
        this.checkResults = new ArrayList<>(checkResults);
        this.score = score;
    }

    /**
     * Validates the constructor parameters.
     *
     * @param checkResults A {@link List} containing each {@link CheckResult} which composes the {@link Report};
     *                     must not be null
     * @param score        A {@link double} with the overall score of the checks in the {@link Report}; must be a valid number
     *
     * @throws IllegalArgumentException If the {@code checkResults} are {@code null} or the {@code score} is invalid
     */
    private void validateParameters(final List<CheckResult> checkResults, final double score) {
        if (checkResults == null) {
            throw new IllegalArgumentException("Check results cannot be null");
        }

        // NaN and infinities are rejected so that the score is always a finite number that can be
        // compared and serialized.
        if (Double.isNaN(score) || Double.isInfinite(score)) {
            throw new IllegalArgumentException("Score must be a valid number");
        }

        // A negative score is only logged, not rejected, so a report is still built.
        if (score < 0) {
            LOGGER.warn("Score is negative: {}. This might indicate a calculation error.", score);
        }

        // The same applies here: a score above 1.0 is accepted and only logged.
        if (score > 1.0) {
            LOGGER.warn("Score exceeds 1.0: {}. This might indicate a calculation error.", score);
        }
    }

    /**
     * Returns the total score of the security checks.
     *
     * @return The {@link double} total score as value between 0 and 1, 1 being the highest possible score
     */
    @Override
    public double getTotalScore() {
        return score;
    }

    /**
     * Returns an unmodifiable {@link List} containing all associated {@link CheckResult} objects.
     *
     * @return An unmodifiable {@link List} of {@link CheckResult} objects
     */
    @Override
    public List<CheckResult> getCheckResults() {
        // Callers get a read-only view of the internal copy, so neither they nor the original list
        // can change the report. The CheckResult elements themselves are shared, not copied.
        return Collections.unmodifiableList(checkResults);
    }

    /**
     * Compares this {@link ReportImpl} to the specified object.
     * The result is {@code true} if the other object is a {@link ReportImpl}
     * with the same check results and score.
     *
     * @param o The object to compare this {@link ReportImpl} against
     * @return {@code true} if the given object represents an equivalent {@link ReportImpl}, {@code false} otherwise
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ReportImpl report = (ReportImpl) o;
        // Double.compare treats 0.0 and -0.0 as different, which matches the boxed Double used by
        // hashCode.
        return Double.compare(report.score, score) == 0 && Objects.equals(checkResults, report.checkResults);
    }

    /**
     * Returns the hash code value for this {@link ReportImpl}.
     *
     * @return A {@link int} representing the hash code for the {@link ReportImpl}
     */
    @Override
    public int hashCode() {
        return Objects.hash(checkResults, score);
    }

    /**
     * Returns a string representation of the {@link ReportImpl}.
     *
     * @return The {@link String} representation of the {@link ReportImpl}
     */
    @Override
    public String toString() {
        // Only the number of results is printed, so the text stays short for large reports.
        return "ReportImpl{" +
                "score=" + score +
                ", checkResultsCount=" + checkResults.size() +
                '}';
    }
}
