/*
 * Empty class with no fields or methods; it carries no data.
 */
package de.solnotor.bpc.logservice;

public class LogDataResult {
}
