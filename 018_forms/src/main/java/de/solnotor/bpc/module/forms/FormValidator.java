package de.solnotor.bpc.module.forms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.dialect.Dialects;

import de.solnotor.bpc.module.JsonDefaultsUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Checks a form's config against a JSON Schema of draft 2020-12. By default the schema is
 * formConfig-1.json from the module bundle.
 */
public class FormValidator {

	private static final Logger LOGGER = LogManager.getLogger(FormValidator.class);

	private final Schema jsonSchema;
	private final ObjectMapper mapper = new ObjectMapper();

	public FormValidator() {
		// Needs Module.getInstance() to be set, so it only works after the module has been
		// constructed.
		this(Module.getInstance().getModuleBundle());
	}

	public FormValidator(Bundle bundle) {
		this(bundle, "formConfig-1.json");
	}

	public FormValidator(Bundle bundle, String fileName) {
		this(JsonDefaultsUtil.loadJsonFileAsString(bundle, fileName));
	}

	public FormValidator(String jsonSchemaAsString) {
		// Save the ContextClassLoader of the current thread.
    	ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();

		    try {
		    	// Set the ContextClassLoader of the current thread to the same
				// ClassLoader on which the SPI implementation classes can be
				// loaded.
		        Thread.currentThread().setContextClassLoader(SchemaRegistry.class.getClassLoader());

	        SchemaRegistry schemaRegistry = SchemaRegistry.withDefaultDialect(Dialects.getDraft202012());
	        jsonSchema = schemaRegistry.getSchema(jsonSchemaAsString);

		    } 
		    finally {
				// Set the ContextClassLoader of the current thread to its original
				// value.
				Thread.currentThread().setContextClassLoader(currentContextClassLoader);
			}
	}

	public List<com.networknt.schema.Error> validate(Form form) {
		LOGGER.debug("validate");

		// The config map becomes a JSON tree first. An empty list means the config is valid.
		var validationErrors = jsonSchema.validate(mapper.valueToTree(form.getConfig()));

		if (!validationErrors.isEmpty()) {
			LOGGER.warn("found {} validation errors", validationErrors.size());
		}

		return validationErrors;
	}

}
