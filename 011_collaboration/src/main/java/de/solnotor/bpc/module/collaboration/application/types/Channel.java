/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package de.solnotor.bpc.module.collaboration.application.types;

public class Channel {
}
