package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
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
 * Represents a websocket message to start/initiate a backup-job in a regarding backup-client.
 *
 */
public class BackupJobStartWebsocketMessage implements WebsocketMessage {


	/**
	 * The prefix of a 'BackupJobStartWebsocketMessage' message to send over websocket.
	 */
	private static final String PREFIX = "BackupJobStartMessage:::";

	/**
	 * Optional ID for a message sent over websocket for which an response is expected to be received over websocket and therefore using this 'communicationId' for correlation.
	 */
	private final String communicationId;

	/**
	 * Action to start the backup job for a given server.
	 */
	private final BackupJobStartActionDTO startAction;
	/**
	 * The sendedAt-timestamp in UTC.
	 */
	private final Instant sendedAtInUtc;


	/**
	 * Constructor with the {@link #sendedAtInUtc}-timestamp set to the current time.
	 *
	 * @param communicationId Optional ID.
	 * @param startAction     Action to start the backup job for a given server.
	 */
	public BackupJobStartWebsocketMessage(String communicationId, BackupJobStartActionDTO startAction) {
		// The timestamp is taken when the object is built, not when getMessageToSend is called.
		this(communicationId, startAction, TimestampUtil.nowInUtc());
	}

	/**
	 * Constructor with all relevant values.
	 *
	 * @param communicationId Optional ID.
	 * @param startAction     Action to start the backup job for a given server.
	 * @param sendedAtInUtc   The sendedAt-timestamp in UTC.
	 */
	public BackupJobStartWebsocketMessage(String communicationId, BackupJobStartActionDTO startAction, Instant sendedAtInUtc) {
		this.communicationId = communicationId;
		this.startAction = startAction;
		this.sendedAtInUtc = sendedAtInUtc;
	}

	/**
	 * Constructor from the given message-map.
	 *
	 * @param msgMap Message data map to create the message-object from.
	 */
	public BackupJobStartWebsocketMessage(Map<String, Object> msgMap) {
		// this(...) has to be the first statement, so the values are read before the key check.
		// 'communicationId' has null as its default, so a message without one is still built. The
		// current time is the default for 'sendedAt'.
		this(MapUtil.getValueAsString(msgMap, "communicationId", null),
				new BackupJobStartActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)),
				MapUtil.getValueAsInstant(msgMap, "sendedAt", TimestampUtil.nowInUtc()));

		// This runs only after delegation, so any reaction to unknown keys comes after every field
		// was already parsed.
		this.checkForWellKnownKeys(msgMap);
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
				"action",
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
		// 'communicationId' is put in even when it is null. The 'sendedAt' Instant goes to the
		// JSON writer unformatted, and its text form has to stay readable by getValueAsInstant.
		return MapUtil.mapOf(
				"communicationId", this.communicationId,
				"action", JsonUtil.asMap(this.startAction),
				"sendedAt", this.sendedAtInUtc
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
	 * Checks whether this class can be transformed to a 'BackupJobStartWebsocketMessage'-object or not.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Whether this class can be created or not.
	 */
	public static boolean canBeCreatedFromMessage(String websocketMessage) {
		// Null or empty input gives false. The match is exact and case-sensitive on the prefix.
		return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
	}

	/**
	 * Transforms the given websocket message to a 'BackupJobStartWebsocketMessage'-object.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Transformed 'BackupJobStartWebsocketMessage'-object.
	 * @throws WebsocketMessageException Failed to transform the given websocket-message.
	 */
	public static BackupJobStartWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
		try {
			// Expects a string already accepted by canBeCreatedFromMessage. For example,
			// 'BackupJobStartMessage:::{...}' leaves '{...}' for the JSON parser.
			String jsonMsgContent = websocketMessage.substring(PREFIX.length());
			Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
			return new BackupJobStartWebsocketMessage(jsonMap);
		} catch (Exception ex) {
			// Every failure is wrapped here, including null input, a string shorter than the
			// prefix, or invalid JSON. The full raw message is kept in the text.
			throw new WebsocketMessageException("Failed to create the '" + BackupJobStartWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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
	 * Gets the action to start the backup job for a given server.
	 *
	 * @return Action to start the backup job for a given server.
	 */
	public BackupJobStartActionDTO getStartAction() {
		return this.startAction;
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
		return "BackupJobStartWebsocketMessage{"
				+ "communicationId='" + this.communicationId + '\''
				+ ", startAction=" + this.startAction
				+ ", sendedAtInUtc=" + this.sendedAtInUtc
				+ '}';
	}


}
