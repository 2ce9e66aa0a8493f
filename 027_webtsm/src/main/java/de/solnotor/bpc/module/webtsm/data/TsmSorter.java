/*
 * Holds a sort property and direction in public mutable fields.
 */
package de.solnotor.bpc.module.webtsm.data;

public class TsmSorter {

    public String property, direction;

    @Override
    public String toString() {
        // Concatenation prints unset fields as "null", for example "null : null".
        return property+" : "+direction;
    }
}
