package de.solnotor.bpc.it;

import org.junit.jupiter.api.Test;

/**
 * 029_paxjdbcfeature: the Karaf of the test run is started with
 * KARAF_PAX_JDBC_FEATURES_TO_INSTALL="pax-jdbc-postgresql, pax-jdbc-mariadb".
 */
class PaxJdbcFeaturesInstallerTest {

    @Test
    void installsTheDriverFeaturesNamedByTheEnvironment() throws Exception {
        Bpc.await(120, () -> {
            String installed = Bpc.shell("feature:list -i");
            return installed.contains("pax-jdbc-postgresql") && installed.contains("pax-jdbc-mariadb");
        });
    }
}
