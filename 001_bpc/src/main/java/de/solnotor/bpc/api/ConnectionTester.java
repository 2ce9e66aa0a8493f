/*
 * Tests a module instance's connection, with failure reported by throwing ConnectionTestException
 * and applicability checkable beforehand.
 */
package de.solnotor.bpc.api;

import java.util.Map;

public interface ConnectionTester {

    void destroy();

    boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance);

    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> props) throws ConnectionTestException;
}
