/*
 * Checked exception, with an optional message, for documentation module failures.
 */
package de.solnotor.bpc.module.documentation;

public class DocumentationException extends Exception {

	public DocumentationException() {
		super();
	}

	public DocumentationException(String message) {
		super(message);
	}

}
