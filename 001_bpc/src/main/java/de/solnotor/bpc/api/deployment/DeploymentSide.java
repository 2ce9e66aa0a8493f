/*
 * Three deployment sides, with Unknown as a third value beside Source and Target.
 */
package de.solnotor.bpc.api.deployment;

public enum DeploymentSide {
    Source,
    Target,
    Unknown
}
