/*
 * Lists the parsers a named-content registry needs to read machine-learning evaluation objects
 * from XContent, grouped into three categories: evaluations, evaluation metrics and metric
 * results. Each entry pairs a category class and a name with the static fromXContent method that
 * builds that object. Names repeat across categories: each metric name appears once as an
 * EvaluationMetric and once as an EvaluationMetric.Result, so a lookup needs both the category
 * class and the name to pick the right parser.
 */
package org.elasticsearch.client.ml.dataframe.evaluation;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.client.ml.dataframe.evaluation.classification.Classification;
import org.elasticsearch.client.ml.dataframe.evaluation.classification.MulticlassConfusionMatrixMetric;
import org.elasticsearch.client.ml.dataframe.evaluation.regression.MeanSquaredErrorMetric;
import org.elasticsearch.client.ml.dataframe.evaluation.regression.RSquaredMetric;
import org.elasticsearch.client.ml.dataframe.evaluation.regression.Regression;
import org.elasticsearch.client.ml.dataframe.evaluation.softclassification.AucRocMetric;
import org.elasticsearch.client.ml.dataframe.evaluation.softclassification.BinarySoftClassification;
import org.elasticsearch.client.ml.dataframe.evaluation.softclassification.ConfusionMatrixMetric;
import org.elasticsearch.client.ml.dataframe.evaluation.softclassification.PrecisionMetric;
import org.elasticsearch.client.ml.dataframe.evaluation.softclassification.RecallMetric;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.plugins.spi.NamedXContentProvider;

public class MlEvaluationNamedXContentProvider implements NamedXContentProvider {

    /**
     * Returns 17 entries: 3 evaluations, 7 metrics and 7 results. A new metric needs both a metric
     * entry and a result entry under the same name, or results of that metric cannot be parsed.
     */
    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContentParsers() {
        // Arrays.asList gives a fixed-size list, built anew on every call, so callers cannot add
        // or remove entries in it.
        return Arrays.asList(
            // Evaluations
            new NamedXContentRegistry.Entry(Evaluation.class, new ParseField("binary_soft_classification"),
                BinarySoftClassification::fromXContent),
            new NamedXContentRegistry.Entry(Evaluation.class, new ParseField("classification"), Classification::fromXContent),
            new NamedXContentRegistry.Entry(Evaluation.class, new ParseField("regression"), Regression::fromXContent),

            // Evaluation metrics
            // - Soft classification
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("auc_roc"), AucRocMetric::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("precision"), PrecisionMetric::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("recall"), RecallMetric::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("confusion_matrix"),
                ConfusionMatrixMetric::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("multiclass_confusion_matrix"),
                MulticlassConfusionMatrixMetric::fromXContent),
            // - Regression
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("mean_squared_error"),
                MeanSquaredErrorMetric::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.class, new ParseField("r_squared"),
                RSquaredMetric::fromXContent),

            // Evaluation metric results
            // - Soft classification
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("auc_roc"),
                AucRocMetric.Result::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("precision"),
                PrecisionMetric.Result::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("recall"),
                RecallMetric.Result::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("confusion_matrix"),
                ConfusionMatrixMetric.Result::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("multiclass_confusion_matrix"),
                MulticlassConfusionMatrixMetric.Result::fromXContent),
            // - Regression
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("mean_squared_error"),
                MeanSquaredErrorMetric.Result::fromXContent),
            new NamedXContentRegistry.Entry(EvaluationMetric.Result.class, new ParseField("r_squared"),
                RSquaredMetric.Result::fromXContent)
        );
    }
}
