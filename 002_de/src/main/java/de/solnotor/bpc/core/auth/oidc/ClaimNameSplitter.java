/*
 * Splits a claim name into segments at its dots, but a part ending in a backslash is joined to the
 * next part with a dot restored. A null name yields an empty list, and a name without dots yields
 * a one-element list.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitter which splits names on dots.
 * Handle dot as allowed character in claim name with a backslash as prefix.
 */
public class ClaimNameSplitter {

    public static List<String> splitClaimNameWithDots(String claimName) {

        List<String> result = new ArrayList<>();

        if (claimName != null) {
            if (claimName.contains(".")) {

                List<String> parts = StringUtil.explode(claimName, ".");

                List<String> toConcat = new ArrayList<>();
                for (String part : parts) {
                    // A trailing backslash marks an escaped dot. The backslash is dropped and the
                    // part waits in toConcat until a part without one closes the segment. For
                    // example, the parts a\, b and c give the segments a.b and c.
                    if (part.endsWith("\\")) {

                        // remove ending backslash
                        String partWithoutQuote = part.substring(0, part.length() - 1);
                        toConcat.add(partWithoutQuote);
                    } else {
                        toConcat.add(part);
                        result.add(StringUtil.implode(".", toConcat));
                        toConcat.clear();
                    }
                }
                // A last part that ends in a backslash, as in a.b\, leaves its text in toConcat.
                // This flush still returns b instead of losing it.
                if (!toConcat.isEmpty()) {
                    result.add(StringUtil.implode(".", toConcat));
                }
            } else {
                result.add(claimName);
            }
        }
        return result;
    }
}
