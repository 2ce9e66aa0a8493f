package de.solnotor.bpc.module.demo;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Even a service or a service function which is independent from the web layer
 * may throw an exception which is derived from SystemException.
 * So this exception may be thrown, caught in a rest endpoint and the constructor
 * parameters may be logged or included in an error response.
 *
 * To demonstrate this behaviour, this exception can be thrown from the demo module rest endpoint
 * sayloud, when the query parameter 'what' contains the word demo.
 *
 * @see DemoRestClass#demoSayLoud(String, javax.ws.rs.core.HttpHeaders)
 */
public class InvalidSayLoudException extends SystemException
{
	public InvalidSayLoudException( String what )
	{
		// ${what} is replaced from the map entry "what"; for "just_a_demo" the message reads "Say
		// loud for 'just_a_demo' ist not possible." The timestamp entry has no placeholder in the
		// message.
		super(
				DemoModuleErrorCode.SAY_LOUD_FAILED,
				"Say loud for '${what}' ist not possible.",
                MapUtil.mapOf(
                        // key/value pairs for the placeholders of the message
                        "timestamp", System.currentTimeMillis(), // this is just to demonstrate

                        "what", what
                )
        );
	}
}
