/*
 * Carries backup job infos, tagged with a communicationId, over a websocket as a prefixed JSON
 * frame. getMessageToSend maps the id, the infos DTO and the send time, writes them as JSON and
 * prepends PREFIX. On receipt, canBeCreatedFromMessage matches the frame, and createFromMessage
 * strips the prefix, parses the JSON and passes the map to the map constructor, which rebuilds the
 * DTO from its nested map. The fields are final, and failures on either path are raised as
 * WebsocketMessageException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

public class BackupJobInfosResponseWebsocketMessage implements WebsocketMessage {

    /**
     * Tags frames of this type. Its 25 characters are dropped before the rest is parsed as JSON.
     */
    private static final String PREFIX = "BackupJobInfosResponse:::";

    /**
     * Written out unchanged and read back as a string. It is null when the received map lacks
     * communicationId.
     */
    private final String communicationId;
    private final BackupJobInfosDTO backupJobInfos;
    private final Instant sendedAtInUtc;


    public BackupJobInfosResponseWebsocketMessage(final String communicationId, final BackupJobInfosDTO backupJobInfos) {
        // Stamps the current UTC time when no send time is given.
        this(communicationId, backupJobInfos, TimestampUtil.nowInUtc());
    }

    public BackupJobInfosResponseWebsocketMessage(final String communicationId, final BackupJobInfosDTO backupJobInfos, final Instant sendedAtInUtc) {
        this.communicationId = communicationId;
        this.backupJobInfos = backupJobInfos;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    @SuppressWarnings("unchecked")
    public BackupJobInfosResponseWebsocketMessage(final Map<String, Object> msgMap) {
        // The delegating call must come first, so the fields are set before the key check. The
        // payload sits under backupJobInfos rather than action, and a missing map there reaches
        // the DTO constructor as null. The fallback timestamp is computed even when sendedAt is
        // present.
        this(
                MapUtil.getValueAsString(msgMap, "communicationId", null),
                new BackupJobInfosDTO(MapUtil.getValueAsMap(msgMap, "backupJobInfos", null)),
                MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc())
        );

        // Gives MapUtil the three keys this message uses, so it can judge any others the map
        // carries.
        checkForWellKnownKeys(msgMap);
    }

    private void checkForWellKnownKeys(final Map<String, Object> msgMap) {
        MapUtil.checkForWellKnownKeys(
                msgMap,
                Set.of(
                        "communicationId",
                        "backupJobInfos",
                        "sendedAt"
                )
        );
    }

    /**
     * The DTO is nested as a map. sendedAt is written as an ISO instant string by TimestampUtil,
     * the form getValueAsInstant reads back.
     */
    private Map<String, Object> asMap() throws IOException {
        return MapUtil.mapOf(
                "communicationId", communicationId,
                "backupJobInfos", JsonUtil.asMap(backupJobInfos),
                "sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc)
        );
    }

    private String asJsonString() throws IOException {
        return JsonUtil.asJsonString(asMap());
    }

    /**
     * Checks the prefix only, so a matching frame can still fail to parse or to rebuild the DTO.
     */
    public static boolean canBeCreatedFromMessage(final String websocketMessage) {
        return !StringUtil.isNullOrEmpty(websocketMessage)
                && websocketMessage.startsWith(PREFIX);
    }

    public static BackupJobInfosResponseWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
        try {
            // Cuts a fixed 25 characters without checking them, so callers test with
            // canBeCreatedFromMessage first. A null or short input throws here and is wrapped
            // below.
            final String jsonMsgContent = websocketMessage.substring(PREFIX.length());
            final Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
            return new BackupJobInfosResponseWebsocketMessage(jsonMap);
        } catch (Exception ex) {
            throw new WebsocketMessageException(
                    "Failed to create the '" + BackupJobInfosResponseWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage,
                    ex
            );
        }
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // Wraps any DTO, map or JSON failure into the one checked exception type.
            return PREFIX + asJsonString();
        } catch (Exception ex) {
            throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
        }
    }

    public String getCommunicationId() {
        return communicationId;
    }

    public BackupJobInfosDTO getBackupJobInfos() {
        return backupJobInfos;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    public LocalDateTime getSendedAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(sendedAtInUtc);
    }

    @Override
    public String toString() {
        return "BackupJobInfosResponseWebsocketMessage{" +
                "communicationId='" + communicationId + '\'' +
                ", backupJobInfos=" + backupJobInfos +
                ", sendedAtInUtc=" + sendedAtInUtc +
                '}';
    }
}
