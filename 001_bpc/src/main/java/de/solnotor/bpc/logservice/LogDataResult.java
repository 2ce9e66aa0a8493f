/*
 * Declares an empty public result class with no fields, constructors or methods.
 */
package de.solnotor.bpc.logservice;

public class LogDataResult {
}
