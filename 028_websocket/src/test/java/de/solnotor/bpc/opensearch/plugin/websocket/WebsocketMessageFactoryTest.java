/*
 * Checks that messages survive the text format of WebsocketMessageFactory. A message written with
 * getMessageToSend and read back with create must come back as the same type with equal content,
 * and text holding an unexpected key must give null. It also rebuilds a ConnectedServersDTO
 * through OpenSearchPluginDTOCreator from the JSON map of one written by JsonUtil, and checks the
 * state queries of ReplicationJobsDetailsDTO.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModuleDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOCreator;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The wire format shared by the core and the OpenSearch plugin: text to typed message and back,
 * and DTOs read from plugin REST bodies.
 */
class WebsocketMessageFactoryTest {

    @Test
    void messageWithNestedDTOAndInstantSurvivesTheWire() throws Exception {
        BackupJobScheduleActionDTO action = new BackupJobScheduleActionDTO("server-1", null);
        // The entry holds a nested map with an Integer and a list, and the whole action must
        // compare equal after the trip.
        action.setEntry(new BackupJobScheduleActionEntryDTO("logservice-a", Map.of("intervalInSeconds", 3600, "indicesToBackup", List.of("a"))));
        // The millisecond fraction checks that the send time is kept to the millisecond.
        Instant sendedAt = Instant.parse("2024-05-01T10:15:30.123Z");
        String text = new BackupJobScheduleWebsocketMessage(action, sendedAt).getMessageToSend();

        WebsocketMessage received = WebsocketMessageFactory.create(text);

        BackupJobScheduleWebsocketMessage message = assertInstanceOf(BackupJobScheduleWebsocketMessage.class, received);
        assertEquals(action, message.getScheduleAction());
        assertEquals(sendedAt, message.getSendedAtInUtc());
        // Writing the received message again must give exactly the same text, so the format is
        // stable as well as readable.
        assertEquals(text, message.getMessageToSend());
    }

    @Test
    void loadedModulesTravelAsJsonArray() throws Exception {
        LoadedModulesDTO modules = new LoadedModulesDTO();
        modules.addLoadedModule(new LoadedModuleDTO("core", "1.0.0"));
        String text = new ServerLoadedModulesWebsocketMessage(modules).getMessageToSend();

        // The type name and the ":::" separator are followed by a JSON array rather than an
        // object, which create must still read.
        assertTrue(text.startsWith("ServerLoadedModules:::[{"));
        ServerLoadedModulesWebsocketMessage message = assertInstanceOf(ServerLoadedModulesWebsocketMessage.class, WebsocketMessageFactory.create(text));
        assertEquals("1.0.0", message.getServerLoadedModules().getLoadedModule("core").getVersion());
    }

    @Test
    void messageWithUnknownKeyIsRejected() {
        // The "other" key is not one of this message's keys, so create returns null instead of a
        // message.
        assertNull(WebsocketMessageFactory.create("BackupJobScheduleMessage:::{\"action\":{},\"sendedAt\":null,\"other\":1}"));
    }

    @Test
    void restBodyBecomesTheRequestedDTO() throws Exception {
        LoadedModulesDTO modulesOfA = new LoadedModulesDTO();
        modulesOfA.addLoadedModule(new LoadedModuleDTO("vam", "2.1"));
        // Both entries share the node name "node-1". The second has neither state nor modules, so
        // these nulls must also survive the JSON trip.
        ConnectedServersDTO sent = new ConnectedServersDTO(List.of(
                new ConnectedServerDTO("node-1", new ServerStateInfoDTO("a", "host-a", "10.0.0.1", "8181", "1.0", "A", null, false, true, true), modulesOfA),
                new ConnectedServerDTO("node-1", null, null)));

        // The DTO is written to JSON, parsed into a map and built from that map, which is the path
        // a REST body takes.
        ConnectedServersDTO received = OpenSearchPluginDTOCreator.newInstance(ConnectedServersDTO.class, JsonUtil.asMap(JsonUtil.asJsonString(sent)));

        assertEquals(sent, received);
        assertEquals("10.0.0.1:8181", received.getConnectedServerByUUID("a").getServerAddress() + ":" + received.getConnectedServerByUUID("a").getServerHttpPort());
        assertFalse(received.isConnectedServerUUID("b"));
        // False here, with vam loaded on only one of the two entries.
        assertFalse(received.isSameModuleVersionUsedOnAllServers("vam"));
    }

    @Test
    void jobsAreInStateOnlyWhenEachIsKnownInThatState() {
        ReplicationJobsDetailsDTO details = new ReplicationJobsDetailsDTO(List.of(
                new ReplicationJobsDetailsDTO.Job("j1", true, "STOPPED", null),
                new ReplicationJobsDetailsDTO.Job("j2", true, "RUNNING", "a")), List.of(), true);

        // j1 alone is STOPPED, so the result is true. Adding j2, which is RUNNING, gives false.
        // The unknown j3 also gives false, so a job counts only when it is listed in that state.
        assertTrue(details.areAllOfThisReplicationJobsInState(Set.of("j1"), "STOPPED"));
        assertFalse(details.areAllOfThisReplicationJobsInState(Set.of("j1", "j2"), "STOPPED"));
        assertFalse(details.areAllOfThisReplicationJobsInState(Set.of("j3"), "STOPPED"));
    }
}
