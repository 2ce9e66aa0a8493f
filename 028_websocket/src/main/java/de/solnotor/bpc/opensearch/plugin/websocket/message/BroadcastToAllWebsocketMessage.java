package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.Objects;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * Represents a broadcast message over websocket to all.
 *
 */
public class BroadcastToAllWebsocketMessage implements WebsocketMessage, Writeable {


	/**
	 * The prefix of a 'BroadcastToAllWebsocketMessage' message to send over websocket.
	 */
	private static final String PREFIX = "[BROADCAST_TO_ALL]";


	/**
	 * The actual message WHICH NEEDS TO BE A WELL KNOWN MESSAGE TO SEND OVER WEBSOCKET TO BE WORKING TO BE UNDERSTANDED OR USED BY THE RECEVIER!
	 */
	private final String message;


	/**
	 * Constructor with the given arguments.
	 *
	 * @param message The actual message WHICH NEEDS TO BE A WELL KNOWN MESSAGE TO SEND OVER WEBSOCKET TO BE WORKING TO BE UNDERSTANDED OR USED BY THE RECEVIER!
	 */
	public BroadcastToAllWebsocketMessage(String message) {
		// null is rejected, but an empty string is accepted.
		this.message = Objects.requireNonNull(message, "'message' must not be null");
	}

	/**
	 * Constructor with the given arguments.
	 *
	 * @param websocketMessage {@link WebsocketMessage}-object to be broadcasted.
	 * @throws WebsocketMessageException Failed to transform the given {@link WebsocketMessage}-object to a string.
	 */
	public BroadcastToAllWebsocketMessage(WebsocketMessage websocketMessage) throws WebsocketMessageException {
		// Stores the complete output of getMessageToSend, inner prefix included. After the
		// broadcast prefix is stripped, the remainder still carries the inner message's own
		// prefix.
		this.message = Objects.requireNonNull(websocketMessage, "'websocketMessage' must not be null").getMessageToSend();
	}

	/**
	 * Constructor from a {@link StreamInput}-message.
	 *
	 * @param in Stream-input-data.
	 * @throws IOException Failed to parse/read the input-message.
	 */
	public BroadcastToAllWebsocketMessage(StreamInput in) throws IOException {
		// Reads a single string, which matches what writeTo writes. Both sides have to change
		// together.
		this.message = in.readString();
	}


	/**
	 * Writes this message-object to a {@link StreamOutput}.
	 *
	 * @param out Stream-output-data.
	 * @throws IOException Failed to write the message-object to the stream.
	 */
	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeString(this.message);
	}


	/**
	 * Checks whether this class can be transformed to a 'BroadcastToAllWebsocketMessage'-object or not.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Whether this class can be created or not.
	 */
	public static boolean canBeCreatedFromMessage(String websocketMessage) {
		// Null or empty input gives false. A string starting with
		// '[BROADCAST_TO_ALL_EXCEPT_SENDER]' does not match, because the character after 'ALL'
		// there is '_' and not ']'.
		return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
	}

	/**
	 * Transforms the given websocket message to a 'BroadcastToAllWebsocketMessage'-object.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Transformed 'BroadcastToAllWebsocketMessage'-object.
	 */
	public static BroadcastToAllWebsocketMessage createFromMessage(String websocketMessage) {
		// There is no exception handling here. Null input throws NullPointerException, and input
		// shorter than the prefix throws StringIndexOutOfBoundsException, so callers check
		// canBeCreatedFromMessage first. A bare prefix gives an empty message.
		String message = websocketMessage.substring(PREFIX.length());

		return new BroadcastToAllWebsocketMessage(message);
	}


	@Override
	public String getMessageToSend() throws WebsocketMessageException {
		return PREFIX + this.message;
	}

	/**
	 * Gets the actual message to send.
	 *
	 * @return The actual message to send.
	 */
	public String getMessage() {
		return this.message;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		BroadcastToAllWebsocketMessage that = (BroadcastToAllWebsocketMessage) o;
		// Equality and hashCode depend only on the message text.
		return Objects.equals(this.message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.message);
	}

	@Override
	public String toString() {
		return "BroadcastToAllWebsocketMessage{"
				+ "message='" + this.message + '\''
				+ '}';
	}


}
