package de.solnotor.bpc.jaxrs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An interface method can be annotated with this annotation to add some more information about a JAX-RS endpoint,
 * e.g. {@link #skipIpPinningCheck()} to mark that the IP pinning check is skipped for this endpoint.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface BpcEndpoint {

    // Defaults to false, so the IP pinning check runs unless an endpoint opts out.
    boolean skipIpPinningCheck() default false;

}
