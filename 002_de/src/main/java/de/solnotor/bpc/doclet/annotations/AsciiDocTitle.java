package de.solnotor.bpc.doclet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the title to use if a ascii doc file is generated for
 * the corresponding class
 */
@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.SOURCE)
@Documented
public @interface AsciiDocTitle {
	/**
	 * Title for the generated AsciiDoc file. Like the filename, it is dropped after compilation.
	 */
	String value();
}
