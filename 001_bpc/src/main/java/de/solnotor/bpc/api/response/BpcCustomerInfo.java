/*
 * Immutable record pairing a company name with a contact person.
 */
package de.solnotor.bpc.api.response;

public record BpcCustomerInfo(String company, String contactPerson) {
}
