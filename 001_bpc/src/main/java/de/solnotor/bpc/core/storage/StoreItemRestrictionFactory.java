/*
 * Builds an ItemRestriction from an untyped map by reading a user string and sets of
 * organisations, roles and rights under fixed keys, then chaining them into the builder.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;
import java.util.logging.Logger;

public class StoreItemRestrictionFactory {

    private static final Logger LOG = Logger.getLogger(StoreItemRestrictionFactory.class.getName());

    /**
     * Key names read from the input map; renaming one changes which entry feeds the restriction.
     */
    static final class Field {
        static final String User = "user";
        static final String Organisations = "organisations";
        static final String Roles = "roles";
        static final String Rights = "rights";
    }
    
    /**
     * Passes null as the default value to each of the four MapUtil lookups.
     */
    public static ItemRestriction create(Map map) {
        return ItemRestriction
                .withUser(MapUtil.getValueAsString(map, Field.User, null))
                .withOrganisations(MapUtil.getValueAsSet(map, Field.Organisations, null))
                .withRoles(MapUtil.getValueAsSet(map, Field.Roles, null)).withRights(MapUtil.getValueAsSet(map, Field.Rights, null))
                .build();
    }
    
}
