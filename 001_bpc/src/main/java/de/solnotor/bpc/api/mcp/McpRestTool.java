package de.solnotor.bpc.api.mcp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Publishes a REST method as an MCP tool of the group named by the class's {@link McpToolGroup}.
 * A critical tool changes or deletes data.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Documented
public @interface McpRestTool {
    String name();
    boolean isCriticalTool() default false;
}
