/*
 * Annotation giving a type an AsciiDoc title; source retention means the compiler discards it.
 */
package de.solnotor.bpc.jaxrs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface AsciiDocTitle {

    /**
     * Title text; it has no default, so each use must supply it.
     */
    String value();
    
}
