package de.solnotor.bpc.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * BpcOpenApiCustomizer reads this only from the matched resource method. A type-level use has no
 * effect on the generated document.
 */
@Target({ ElementType.METHOD, ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface OperationDescription {
    /**
     * The short summary of the resource method.
     */
    String summary() default "";

    /**
     * The complete description of the resource method.
     * The {@code description} String is converted from AsciiDoc to Markdown for the documentation.
     */
    String description() default "";
}
