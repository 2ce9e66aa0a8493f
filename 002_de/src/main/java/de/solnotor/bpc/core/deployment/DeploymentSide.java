package de.solnotor.bpc.core.deployment;

/**
 * Used for identifying the side of the deployment.
 */
public enum DeploymentSide {
  /**
   * The side is the source.
   */
  Source,

  /**
   * The side is the target.
   */
  Target,

  /**
   * The side is unknown. It is used if no side could be identified or the side is not important.
   */
  Unknown
}
