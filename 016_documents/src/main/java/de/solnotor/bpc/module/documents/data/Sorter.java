/*
 * Holds one sort property and direction, printed as "property : direction".
 */
package de.solnotor.bpc.module.documents.data;

public class Sorter {

    public String property;
    public String direction;

    public Sorter() {

    }

    @Override
    public String toString() {
        return property + " : " + direction;
    }

}
