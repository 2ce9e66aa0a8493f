/*
 * Checks how StringUtil.explode and glue handle the inputs that other classes pass to them.
 */
package de.solnotor.bpc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.solnotor.bpc.core.auth.oidc.ClaimNameSplitter;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void explodeSplitsAtTheWholeDelimiterAndKeepsPartsAsTheyAre() {
        // SearchTaskId relies on "@@@" as one delimiter, BpcNewCookieHeaderProvider on untrimmed parts
        assertEquals(List.of("a@b", "", "1"), StringUtil.explode("a@b@@@@@@1", "@@@"));
        // The part after the semicolon keeps its leading space.
        assertEquals(List.of("a=b", " Version=1"), StringUtil.explode("a=b; Version=1", ";"));
        assertNull(StringUtil.explode(null, ","));
        // explode and implode together: an escaped dot does not split a claim name
        assertEquals(List.of("a.b", "c"), ClaimNameSplitter.splitClaimNameWithDots("a\\.b.c"));
    }

    @Test
    void glueJoinsWithExactlyOneSeparator() {
        // Glue leaves exactly one slash at the join whether the two sides bring two, one or none.
        assertEquals("http://host/api/x/", StringUtil.glue("http://host/", "/api/x/", '/'));
        assertEquals("/users", StringUtil.glue("/", "users", '/'));
        assertEquals("/users", StringUtil.glue("/users", "/", '/'));
        // A null first part answers the second part unchanged.
        assertEquals("api", StringUtil.glue(null, "api", '/'));
        assertEquals("bpc://backendconnection/proxy/", StringUtil.glue("bpc://backendconnection", "proxy/", '/'));
    }
}
