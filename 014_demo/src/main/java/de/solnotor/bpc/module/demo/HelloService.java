package de.solnotor.bpc.module.demo;

/**
 * A service registered in the bundle activator.
 * As an example here, this service is used from the demo module rest class.
 *
 * @see DemoRestClass#demoSay(javax.ws.rs.core.HttpHeaders)
 */
public interface HelloService
{
	String say();

	/**
	 * Throws InvalidSayLoudException when the implementation rejects the given words.
	 */
	String sayLoud( String what ) throws InvalidSayLoudException;
}
