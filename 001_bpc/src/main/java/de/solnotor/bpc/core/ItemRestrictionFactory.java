/*
 * Builds an ItemRestriction from a raw map under fixed keys. The user is read as a string, and
 * organisations, roles and rights as sets, with null passed to the builder for any absent entry.
 * The private constructor keeps the class static-only.
 */
package de.solnotor.bpc.core;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.util.MapUtil;

import java.util.Map;

public class ItemRestrictionFactory {

    static final class Field {
        static final String User = "user";
        static final String Organisations = "organisations";
        static final String Roles = "roles";
        static final String Rights = "rights";
    }


    public static ItemRestriction create(Map data) {
        return ItemRestriction.withUser( MapUtil.getValueAsString(data, Field.User, null) )
                .withOrganisations( MapUtil.getValueAsSet(data, Field.Organisations, null) )
                .withRoles( MapUtil.getValueAsSet(data, Field.Roles, null) )
                .withRights( MapUtil.getValueAsSet(data, Field.Rights, null) )
                .build();
    }


    private ItemRestrictionFactory() {}
}
