/*
 * Record bundling one report's system info, customer info, status JSON and BOM maps keyed by name.
 */
package de.solnotor.bpc.status.reporter;

import de.solnotor.bpc.api.response.BpcCustomerInfo;

import java.util.Map;

public record StatusInformation(
    SystemInfo systemInformation, BpcCustomerInfo customerInfo, String statusJson, Map<String, Map<String, Object>> bomsMap) {
}
