/*
 * Lets an object release its resources through one no-argument destroy call.
 */
package de.solnotor.bpc;

public interface Destroyable {

    void destroy();

}
