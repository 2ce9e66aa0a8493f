/*
 * Jackson JAX-RS JSON provider built on the ObjectMapper customized by ObjectMapperPool.
 */
package de.solnotor.bpc.core.utils;

public class JacksonJsonProvider extends com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider {

	public JacksonJsonProvider() {
		super(ObjectMapperPool.createCustomizedObjectMapper());
	}
}
