/*
 * Module configuration that also reports which instance type it describes.
 */
package de.solnotor.bpc.api.response;

public interface ModuleInstanceConfig extends ModuleConfig {
    String getInstanceType();

}
