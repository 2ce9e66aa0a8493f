/*
 * Pairs a sort property with a direction.
 */
package de.solnotor.bpc.module.webtsm.application.data;

public class TsmSorter {

    public String property;
    public String direction;

    @Override
    public String toString() {
        // Null fields print as "null".
        return "" + property + " : " + direction;
    }

}
