package de.solnotor.bpc.api.security;

/**
 * Represents a Security Check that is not registered, e.g. because it was removed or its module is not loaded.
 */
public class UnknownCheck extends AbstractCheck{

    private final String identifier;

    public UnknownCheck(String identifier) {
        this.identifier = identifier;
    }


    @Override
    public String getDescription() {
        return "This check is currently unknown. Maybe the check was removed or the owning module is not loaded.";
    }

    @Override
    public String getIdentifier() {
        // The suffix keeps this identifier distinct from that of a registered check with the same
        // id.
        return identifier + " (not registered)";
    }

}
