package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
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

/**
 * Websocket message to inform about a new created backup-snapshot.
 *
 */
public class BackupSnapshotCreatedInfoWebsocketMessage implements WebsocketMessage {


	/**
	 * The prefix of a 'BackupSnapshotCreatedInfoWebsocketMessage' message to send over websocket.
	 */
	private static final String PREFIX = "BackupSnapshotCreatedInfo:::";


	/**
	 * Optional ID for a message sent over websocket for which an response is expected to be received over websocket and therefore using this 'communicationId' for correlation.
	 */
	private final String communicationId;
	/**
	 * Information about the created backup-snapshot.
	 */
	private final BackupSnapshotInfoDTO backupSnapshotInfo;
	/**
	 * The sendedAt-timestamp in UTC.
	 */
	private final Instant sendedAtInUtc;


	/**
	 * Constructor with the {@link #sendedAtInUtc}-timestamp set to the current time.
	 *
	 * @param communicationId     Optional ID.
	 * @param backupSnapshotInfo {@link BackupSnapshotInfoDTO}-object to send.
	 */
	public BackupSnapshotCreatedInfoWebsocketMessage(String communicationId, BackupSnapshotInfoDTO backupSnapshotInfo) {
		// The timestamp is taken when the object is built, not when getMessageToSend is called.
		this(communicationId, backupSnapshotInfo, TimestampUtil.nowInUtc());
	}

	/**
	 * Constructor with all relevant values.
	 *
	 * @param communicationId     Optional ID.
	 * @param backupSnapshotInfo {@link BackupSnapshotInfoDTO}-object to send.
	 * @param sendedAtInUtc       The sendedAt-timestamp in UTC.
	 */
	public BackupSnapshotCreatedInfoWebsocketMessage(String communicationId, BackupSnapshotInfoDTO backupSnapshotInfo, Instant sendedAtInUtc) {
		this.communicationId = communicationId;
		this.backupSnapshotInfo = backupSnapshotInfo;
		this.sendedAtInUtc = sendedAtInUtc;
	}

	/**
	 * Constructor for the given message-map.
	 *
	 * @param msgMap Message data map to create the message-object from.
	 */
	public BackupSnapshotCreatedInfoWebsocketMessage(Map<String, Object> msgMap) {
		// This constructor assigns its fields directly instead of delegating. That lets the key
		// check run before any value is read, unlike in the other backup messages.
		this.checkForWellKnownKeys(msgMap);

		// null is the default, so a message without 'communicationId' is still built.
		this.communicationId = MapUtil.getValueAsString(msgMap, "communicationId", null);
		// The key here is 'backupSnapshotInfo', not 'action'. It has to match both asMap and the
		// key check.
		this.backupSnapshotInfo = new BackupSnapshotInfoDTO(MapUtil.getValueAsMap(msgMap, "backupSnapshotInfo", null));
		// The current time is given as the default for a missing 'sendedAt'.
		this.sendedAtInUtc = MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc());
	}

	/**
	 * Checks if the given message-map contains additional/unknown keys/values.
	 *
	 * @param msgMap Message data map to create the message-object from.
	 */
	private void checkForWellKnownKeys(Map<String, Object> msgMap) {
		// This set has to cover every key written by asMap, or a message built by this class would
		// fail its own check when read back.
		MapUtil.checkForWellKnownKeys(msgMap, Set.of(
				"communicationId",
				"backupSnapshotInfo",
				"sendedAt"
		));
	}

	/**
	 * Transforms this message-object to a map.
	 *
	 * @return Transformed data map.
	 * @throws IOException Failed to transform the message-object to a map.
	 */
	private Map<String, Object> asMap() throws IOException {
		// 'communicationId' is put in even when it is null.
		return MapUtil.mapOf(
				"communicationId", this.communicationId,
				"backupSnapshotInfo", JsonUtil.asMap(this.backupSnapshotInfo),
				"sendedAt", TimestampUtil.formatAsIsoInstantString(this.sendedAtInUtc)
		);
	}

	/**
	 * Transforms this message-object to a json-string.
	 *
	 * @return Transformed data map as json-string.
	 * @throws IOException Failed to transform the message-object to a json-string.
	 */
	private String asJsonString() throws IOException {
		return JsonUtil.asJsonString(this.asMap());
	}


	/**
	 * Checks whether this class can be transformed to a 'BackupSnapshotCreatedInfoWebsocketMessage'-object or not.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Whether this class can be created or not.
	 */
	public static boolean canBeCreatedFromMessage(String websocketMessage) {
		// Null or empty input gives false. The match is exact and case-sensitive on the prefix.
		return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
	}

	/**
	 * Transforms the given websocket message to a 'BackupSnapshotCreatedInfoWebsocketMessage'-object.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Transformed 'BackupSnapshotCreatedInfoWebsocketMessage'-object.
	 * @throws WebsocketMessageException Failed to transform the given websocket-message.
	 */
	public static BackupSnapshotCreatedInfoWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
		try {
			// Expects a string already accepted by canBeCreatedFromMessage. For example,
			// 'BackupSnapshotCreatedInfo:::{...}' leaves '{...}' for the JSON parser.
			String jsonMsgContent = websocketMessage.substring(PREFIX.length());
			Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
			return new BackupSnapshotCreatedInfoWebsocketMessage(jsonMap);
		} catch (Exception ex) {
			// Every failure is wrapped here, including null input, a string shorter than the
			// prefix, or invalid JSON. The full raw message is kept in the text.
			throw new WebsocketMessageException("Failed to create the '" + BackupSnapshotCreatedInfoWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
		}
	}


	@Override
	public String getMessageToSend() throws WebsocketMessageException {
		try {
			// The JSON follows the prefix directly with no separator, and this is exactly what
			// createFromMessage strips.
			return PREFIX + this.asJsonString();
		} catch (Exception ex) {
			throw new WebsocketMessageException("Failed to create the websocket message to be send.", ex);
		}
	}

	/**
	 * Gets the optional ID for a message sent over websocket for which an response is expected to be received over websocket and therefore using this 'communicationId' for correlation.
	 *
	 * @return Optional ID for a message sent over websocket for which an response is expected to be received over websocket and therefore using this 'communicationId' for correlation.
	 */
	public String getCommunicationId() {
		return this.communicationId;
	}

	/**
	 * Gets the {@link BackupSnapshotInfoDTO}-object to send.
	 *
	 * @return The {@link BackupSnapshotInfoDTO}-object to send.
	 */
	public BackupSnapshotInfoDTO getBackupSnapshotInfo() {
		return this.backupSnapshotInfo;
	}

	/**
	 * Gets the sendedAt-timestamp in UTC.
	 *
	 * @return The sendedAt-timestamp in UTC.
	 */
	public Instant getSendedAtInUtc() {
		return this.sendedAtInUtc;
	}

	/**
	 * Gets the sendedAt-timestamp as a {@link LocalDateTime}-object in the system-default-zone.
	 *
	 * @return The sendedAt-timestamp as a {@link LocalDateTime}-object in the system-default-zone.
	 */
	public LocalDateTime getSendedAtInLocalDateTime() {
		return TimestampUtil.asLocalDateTime(this.sendedAtInUtc);
	}


	@Override
	public String toString() {
		return "BackupSnapshotCreatedInfoWebsocketMessage{"
				+ "communicationId='" + this.communicationId + '\''
				+ ", backupSnapshotInfo=" + this.backupSnapshotInfo
				+ ", sendedAtInUtc=" + this.sendedAtInUtc
				+ '}';
	}


}
