/*
 * Read-only view of a theme, exposing its id and display name.
 */
package de.solnotor.bpc.api.response;

public interface BpcTheme {

    String getId();
    String getName();

}
