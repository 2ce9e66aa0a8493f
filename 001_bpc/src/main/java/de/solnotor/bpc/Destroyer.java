/*
 * Calls destroy on an object that implements Destroyable; any other object, including null, is
 * left alone because instanceof is false for it.
 */
package de.solnotor.bpc;

public class Destroyer {

    public static void destroy(Object object) {
        if (object instanceof Destroyable) {
            Destroyable destroyableObject = (Destroyable) object;
            destroyableObject.destroy();
        }
    }

}
