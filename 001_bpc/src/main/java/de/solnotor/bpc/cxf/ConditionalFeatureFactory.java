package de.solnotor.bpc.cxf;

import org.apache.cxf.feature.Feature;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to conditionally provide a CXF feature.
 *
 * It holds a specific CXF feature that is returned if the feature is enabled or a no-op feature if it is disabled.
 */
public class ConditionalFeatureFactory {

    private static final Logger LOGGER = LogManager.getLogger(ConditionalFeatureFactory.class);

    /**
     * Defaults to false, so an unset factory yields the no-op feature.
     */
    private boolean enabled;
    private Feature feature;

    /**
     * This method is used to set the enabled property of the factory.
     * This property is used to determine if the feature should be added to the server or not.
     *
     * @param enabled True if the feature should be added to the server, false otherwise
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This method is used to set the feature of the factory.
     *
     * @param feature The feature to be added to the server
     */
    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    /**
     * This method is used to create the feature for the server.
     *
     * If the feature is enabled, the feature is returned.
     * If the feature is disabled, a no-op feature is returned.
     *
     * @return The feature to be added to the server
     */
    public Feature createFeaturesList() {
        // The feature must be set even when disabled, because its class name is read before the
        // enabled check. A null feature throws a NullPointerException here.
        final var featureName = this.feature.getClass().getName();

        if (enabled) {
            LOGGER.info("ConditionalFeatureFactory: Feature ({}) is enabled. Adding OpenApiFeature to the server.", featureName);
            return this.feature;
        } else {
            LOGGER.info("ConditionalFeatureFactory: Feature ({}) is disabled.", featureName);
            // A fresh no-op is returned instead of null, so callers can add the result
            // unconditionally.
            return new NoOpFeature();
        }
    }
}
