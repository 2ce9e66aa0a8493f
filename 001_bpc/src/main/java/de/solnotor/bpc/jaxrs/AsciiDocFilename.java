package de.solnotor.bpc.jaxrs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An interface can be annotated with this annotation to describe that there is an asciidoc file with this filename
 * which documents this JAX-RS API.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface AsciiDocFilename {

    /**
     * Retention is SOURCE, so this filename cannot be read by reflection at runtime.
     */
    String value();
}
