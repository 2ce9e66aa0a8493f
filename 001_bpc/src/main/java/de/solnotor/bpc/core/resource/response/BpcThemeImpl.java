package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.response.BpcTheme;

/**
 * A theme bundle, given by its "BPC-Bundle-Id" and "Bundle-Name" headers.
 */
public class BpcThemeImpl implements BpcTheme {

    private final String id;
    private final String name;

    public BpcThemeImpl(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
