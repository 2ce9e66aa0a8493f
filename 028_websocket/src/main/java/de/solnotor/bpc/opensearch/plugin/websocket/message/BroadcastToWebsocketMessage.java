package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * Represents a broadcast message over websocket to the given receivers.
 *
 */
public class BroadcastToWebsocketMessage implements WebsocketMessage, Writeable {


	/**
	 * The prefix of a 'BroadcastToWebsocketMessage' message to send over websocket.
	 */
	private static final String PREFIX = "[BROADCAST_TO]";


	/**
	 * The list of receivers (server UUIDs) to send the {@link #message} to.
	 */
	private final List<String> receivers;
	/**
	 * The actual message WHICH NEEDS TO BE A WELL KNOWN MESSAGE TO SEND OVER WEBSOCKET TO BE WORKING TO BE UNDERSTANDED OR USED BY THE RECEVIER!
	 */
	private final String message;


	/**
	 * Constructor with the given arguments.
	 *
	 * @param receivers List of receivers to send the given message to.
	 * @param message The actual message WHICH NEEDS TO BE A WELL KNOWN MESSAGE TO SEND OVER WEBSOCKET TO BE WORKING TO BE UNDERSTANDED OR USED BY THE RECEVIER!
	 */
	public BroadcastToWebsocketMessage(List<String> receivers, String message) {
		// The list is stored by reference, not copied, so later changes made by the caller show up
		// in this object.
		this.receivers = Objects.requireNonNull(receivers, "'receivers' must not be null");
		// null is rejected, but an empty string is accepted.
		this.message = Objects.requireNonNull(message, "'message' must not be null");
	}

	/**
	 * Constructor with the given arguments.
	 *
	 * @param receivers List of receivers to send the given message to.
	 * @param websocketMessage {@link WebsocketMessage}-object to be broadcasted.
	 * @throws WebsocketMessageException Failed to transform the given {@link WebsocketMessage}-object to a string.
	 */
	public BroadcastToWebsocketMessage(List<String> receivers, WebsocketMessage websocketMessage) throws WebsocketMessageException {
		this.receivers = Objects.requireNonNull(receivers, "'receivers' must not be null");
		this.message = Objects.requireNonNull(websocketMessage, "'websocketMessage' must not be null").getMessageToSend();
	}

	/**
	 * Constructor from a {@link StreamInput}-message.
	 *
	 * @param in Stream-input-data.
	 * @throws IOException Failed to parse/read the input-message.
	 */
	public BroadcastToWebsocketMessage(StreamInput in) throws IOException {
		// Receivers are read first and then the message, which is the same order as writeTo. The
		// list is copied into a new ArrayList.
		this.receivers = new ArrayList<>(in.readStringList());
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
		out.writeStringCollection(this.receivers);
		out.writeString(this.message);
	}


	/**
	 * Checks whether this class can be transformed to a 'BroadcastToWebsocketMessage'-object or not.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Whether this class can be created or not.
	 */
	public static boolean canBeCreatedFromMessage(String websocketMessage) {
		// Null or empty input gives false. The closing ']' keeps '[BROADCAST_TO_ALL]' and
		// '[BROADCAST_TO_ALL_EXCEPT_SENDER]' from matching this prefix.
		return !StringUtil.isNullOrEmpty(websocketMessage) && websocketMessage.startsWith(PREFIX);
	}

	/**
	 * Transforms the given websocket message to a 'BroadcastToWebsocketMessage'-object.
	 *
	 * @param websocketMessage The websocket-message as string.
	 * @return Transformed 'BroadcastToWebsocketMessage'-object.
	 */
	public static BroadcastToWebsocketMessage createFromMessage(String websocketMessage) {
		// For example, '[BROADCAST_TO]a@@@b:::Payload' leaves 'a@@@b:::Payload'.
		String broadcastMessage = websocketMessage.substring(PREFIX.length());
		// The first ':::' ends the receiver list, so in the example this gives 'a@@@b'. Without
		// any ':::', indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
		// because there is no exception handling here.
		String serverUUIDs = broadcastMessage.substring(0, broadcastMessage.indexOf(":::"));
		List<String> receivers = StringUtil.explode(serverUUIDs, "@@@");
		// Skips the list plus its 3-character separator. In the example that is 5 + 3 = 8
		// characters, leaving 'Payload'. The message itself may contain ':::', since only the
		// first one is used for splitting.
		String message = broadcastMessage.substring((serverUUIDs + ":::").length());

		return new BroadcastToWebsocketMessage(receivers, message);
	}


	@Override
	public String getMessageToSend() throws WebsocketMessageException {
		// Receiver IDs must not contain '@@@' or ':::', or createFromMessage would split them
		// differently when the message is read back.
		return PREFIX + StringUtil.implode("@@@", this.receivers) + ":::" + this.message;
	}

	/**
	 * Gets the list of receivers (server UUIDs) to send the {@link #message} to.
	 *
	 * @return The list of receivers (server UUIDs) to send the {@link #message} to.
	 */
	public List<String> getReceivers() {
		return this.receivers;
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
		BroadcastToWebsocketMessage that = (BroadcastToWebsocketMessage) o;
		// Receivers are compared as a list, so both order and duplicates affect equality.
		return Objects.equals(this.receivers, that.receivers)
				&& Objects.equals(this.message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.receivers, this.message);
	}

	@Override
	public String toString() {
		return "BroadcastToWebsocketMessage{"
				+ "receivers=" + this.receivers
				+ ", message='" + this.message + '\''
				+ '}';
	}


}
