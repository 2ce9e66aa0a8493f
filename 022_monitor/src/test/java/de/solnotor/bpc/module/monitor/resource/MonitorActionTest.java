package de.solnotor.bpc.module.monitor.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.flow.FlowModule;

import org.junit.jupiter.api.Test;

class MonitorActionTest {

	/**
	 * The monitor looks the ActionService up by the host of the action's bpc:// URL; the core
	 * registers its services under the ids of the modules that hold the targets.
	 */
	@Test
	void actionsGoToTheActionServiceTheCoreRegistersForTheHostOfTheBpcUrl() {
		Monitor monitor = new Monitor(null);
		assertEquals(BackendConnectionsModule.MODULE_ID, monitor.parseServiceKey("bpc://backendconnection/proxy1/orders/cancel"));
		assertEquals(FlowModule.MODULE_ID, monitor.parseServiceKey("bpc://flow/flow1"));
		assertThrows(IllegalArgumentException.class, () -> monitor.parseServiceKey("http://proxy1/orders"));
	}
}
