/*
 * Checks how PaxJdbcFeaturesToInstall splits a comma-separated list of features.
 */
package de.solnotor.bpc.paxjdbcfeature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PaxJdbcFeaturesToInstallTest {

	@Test
	void splitsTheEnvironmentValueIntoPlainFeaturesAndFeaturesWaitingForADriverBundle() {
		// Parts are trimmed. "(*)" puts a feature into the custom-driver set. "postgresql" and
		// "pax-jdbc-h2 x" appear in neither set, and the repeated pax-jdbc-postgresql appears
		// once.
		PaxJdbcFeaturesToInstall features = new PaxJdbcFeaturesToInstall(
				" pax-jdbc-postgresql, pax-jdbc-mariadb,pax-jdbc-oracle (*), postgresql, pax-jdbc-h2 x, pax-jdbc-postgresql");

		assertEquals(Set.of("pax-jdbc-postgresql", "pax-jdbc-mariadb"), features.getFeaturesToInstallWithoutCustomJdbcDriver());
		assertEquals(Set.of("pax-jdbc-oracle"), features.getFeaturesToInstallWithCustomJdbcDriver());
		// Neither entry ends up in a set, so there is nothing to install.
		assertFalse(new PaxJdbcFeaturesToInstall("mariadb, pax-jdbc-h2 x").hasFeaturesToInstall());
	}
}
