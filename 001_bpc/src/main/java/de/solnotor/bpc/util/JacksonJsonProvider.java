package de.solnotor.bpc.util;

public class JacksonJsonProvider extends com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider {
	
	/**
	 * Creates and initializes a new instance with customized {@link com.fasterxml.jackson.databind.ObjectMapper}
	 */
	public JacksonJsonProvider() {
		super(ObjectMapperPool.createCustomizedObjectMapper());
	}
}
