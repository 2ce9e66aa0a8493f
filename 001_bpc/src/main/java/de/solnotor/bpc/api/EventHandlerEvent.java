package de.solnotor.bpc.api;

import java.util.Map;

/**
 * <br/><br/>
 * <br/>
 * If the event data is sent via the WebSocket, it can (must) be converted to JSON. Here, the following types are possible in case of non-primitive data types:
 * <ul>
 *     <li>Map</li>
 *     <li>List</li>
 *     <li>String (e.g. in ISO 8601 format)</li>
 *     <li>Byte (BigInteger)</li>
 *     <li>int</li>
 * </ul>
 * <br/>
 * Especially when there is a direct comparison of received event data with unit test data in unit tests, it is beneficial to strictly pass along only primitive data types or data types that are then also serialized in the format used, e.g. in JSON.
 * This excludes data like Date/Instant/... For this, it would have to be converted into a string before sending via an event, which would make the receiving side generic again.
 */
public interface EventHandlerEvent {
  /**
   * Converts the event into a map that consists of name and value pairs of the data points.
   * Only primitive or pre-serialized data types are allowed here.
   *
   * @return Map with the data.
   */
  Map<String, Object> asMap();
}
