package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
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
 * Represents a websocket message to schedule a backup-job to run in a regarding backup-client.
 *
 */
public class BackupJobScheduleWebsocketMessage implements WebsocketMessage {


	/**
	 * The prefix of a 'BackupJobScheduleWebsocketMessage' message to send over websocket.
	 */
	private static final String PREFIX = "BackupJobScheduleMessage:::";


	/**
	 * Action to define when and how often the backup job should run again.
	 */
	private final BackupJobScheduleActionDTO scheduleAction;
	/**
	 * The sendedAt-timestamp in UTC.
	 */
	private final Instant sendedAtInUtc;


	/**
	 * Constructor with the {@link #sendedAtInUtc}-timestamp set to the current time.
	 *
	 * @param scheduleAction Action to define when and how often the backup job should run again.
	 */
	public BackupJobScheduleWebsocketMessage(BackupJobScheduleActionDTO scheduleAction) {
		// The timestamp is taken when the object is built, not when getMessageToSend is called.
		this(scheduleAction, TimestampUtil.nowInUtc());
	}

	/**
	 * Constructor with all relevant values.
	 *
	 * @param scheduleAction Action to define when and how often the backup job should run again.
	 * @param sendedAtInUtc  The sendedAt-timestamp in UTC.
	 */
	public BackupJobScheduleWebsocketMessage(BackupJobScheduleActionDTO scheduleAction, Instant sendedAtInUtc) {
		this.scheduleAction = scheduleAction;
		this.sendedAtInUtc = sendedAtInUtc;
	}

	/**
	 * Constructor from the given message-map.
	 *
	 * @param msgMap Message data map to create the message-object from.
	 */
	public BackupJobScheduleWebsocketMessage(Map<String, Object> msgMap) {
		// this(...) has to be the first statement, so the values are read before the key check.
		// The current time is given as the default for 'sendedAt', and the 'action' lookup has
		// null as its default.
		this(new BackupJobScheduleActionDTO(MapUtil.getValueAsMap(msgMap, "action", null)),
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
		// The Instant goes to the JSON writer as it is. Whatever text form it produces has to stay
		// readable by getValueAsInstant on the receiving side.
		return MapUtil.mapOf(
				"action", JsonUtil.asMap(this.scheduleAction),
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
	 * Checks whether this class can be transformed to a 'BackupJobScheduleWebsocketMessage'-object or not.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Whether this class can be created or not.
	 */
	public static boolean canBeCreatedFromMessage(String websocketMessage) {
		// Null or empty input gives false. The match is exact and case-sensitive on the
		// 27-character prefix.
		return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
	}

	/**
	 * Transforms the given websocket message to a 'BackupJobScheduleWebsocketMessage'-object.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Transformed 'BackupJobScheduleWebsocketMessage'-object.
	 * @throws WebsocketMessageException Failed to transform the given websocket-message.
	 */
	public static BackupJobScheduleWebsocketMessage createFromMessage(String websocketMessage) throws WebsocketMessageException {
		try {
			// Expects a string already accepted by canBeCreatedFromMessage. For example,
			// 'BackupJobScheduleMessage:::{...}' leaves '{...}' for the JSON parser.
			String jsonMsgContent = websocketMessage.substring(PREFIX.length());
			Map<String, Object> jsonMap = JsonUtil.asMap(jsonMsgContent);
			return new BackupJobScheduleWebsocketMessage(jsonMap);
		} catch (Exception ex) {
			// Every failure is wrapped here, including null input, a string shorter than the
			// prefix, or invalid JSON. The full raw message is kept in the text.
			throw new WebsocketMessageException("Failed to create the '" + BackupJobScheduleWebsocketMessage.class.getName() + "' instance for the given websocket message: " + websocketMessage, ex);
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
	 * Gets the action to define when and how often the backup job should run again.
	 *
	 * @return Action to define when and how often the backup job should run again.
	 */
	public BackupJobScheduleActionDTO getScheduleAction() {
		return this.scheduleAction;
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
		return "BackupJobScheduleWebsocketMessage{"
				+ ", scheduleAction=" + this.scheduleAction
				+ ", sendedAtInUtc=" + this.sendedAtInUtc
				+ '}';
	}


}
