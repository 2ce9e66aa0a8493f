/*
 * Models an organisation tree where each node has a name and child organisations.
 */
package de.solnotor.bpc.api.identityManagement;

import java.util.List;

public record DetailedOrganisation(String name, List<DetailedOrganisation> children) {
}
