/*
 * Holds a sort property and its direction; toString renders them as "property : direction".
 */
package de.solnotor.bpc.module.collaboration.application.data;

public class Sorter {

    public String property;
    public String direction;


    @Override
    public String toString() {
        return property + " : " + direction;
    }
}
