/*
 * Immutable holder for one JAX-RS parameter's name, Javadoc description and default value, created
 * by the doclet for each annotated method parameter.
 */
package de.solnotor.bpc.doclet;

/**
 * Holds information about method parameter annotated with {@link PathParam}, {@link QueryParam} or {@link FormParam}.
 */
class ParamInfo {

    private final String name;
    private final String description;
    private final String defaultValue;

    public ParamInfo(String name, String description, String defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Treats null, empty and whitespace-only text alike, so a description of "  " counts as none;
     * hasDefaultValue applies the same test to the default value.
     */
    public boolean hasDescription() {
        return description != null && description.trim().length() > 0;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null && defaultValue.trim().length() > 0;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
