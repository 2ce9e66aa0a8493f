package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ClaimNameSplitter {

    public static List<String> splitClaimNameWithDots(String claimName) {
        List<String> result = new ArrayList<>();
        if (claimName != null) {
            if (claimName.contains(".")) {
                // the claim name may split by dots (e.g. a.b.c), but: if there is an \. in the string, then it should not be split
                List<String> parts = StringUtil.explode(claimName, ".");
                List<String> toConcat = new ArrayList<>();
                for (String part : parts) {
                    // A part ending in a backslash had an escaped dot, so it is kept without the
                    // backslash and joined with the next part. Example: a\.b.c gives [a.b, c].
                    if (part.endsWith("\\")) { // delete the \
                        String partWithoutQuote = part.substring(0, part.length() - 1);
                        toConcat.add(partWithoutQuote);
                    } else {
                        toConcat.add(part);
                        result.add(StringUtil.implode(".", toConcat));
                        toConcat.clear();
                    }
                }
                // Flushes parts still waiting to be joined when the last part also ended in a
                // backslash.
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
