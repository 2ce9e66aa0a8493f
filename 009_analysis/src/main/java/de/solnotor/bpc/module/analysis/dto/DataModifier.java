/*
 * Holds one mutable int index, read and written through a plain getter and setter pair.
 */
package de.solnotor.bpc.module.analysis.dto;

public class DataModifier {

    private int currentModifierIndex;

    public int getCurrentModifierIndex() {
        return currentModifierIndex;
    }

    public void setCurrentModifierIndex(int currentModifierIndex) {
        this.currentModifierIndex = currentModifierIndex;
    }
}
