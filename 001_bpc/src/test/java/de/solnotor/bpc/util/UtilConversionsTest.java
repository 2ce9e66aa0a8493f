/*
 * Checks several conversion helpers of the util package: date writing in JsonUtil, query decoding
 * in UriQueryUtil, null handling in DictionaryUtil, AsciiDocToMarkdownUtil, failure on truncated
 * gzip in StreamUtil, and the default of MapUtil.
 */
package de.solnotor.bpc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.core.notification.NotificationData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class UtilConversionsTest {

    @Test
    void notificationDatesRoundTripAsIsoTextWithOffset() throws Exception {
        NotificationData data = new NotificationData();
        // A named zone is used so the test can show that only its offset, not the zone id, is
        // written.
        data.date = ZonedDateTime.of(2024, 5, 1, 12, 30, 0, 0, ZoneId.of("Europe/Berlin"));

        String json = JsonUtil.convertPojoToJsonString(data);
        // OpenSearch date fields do not accept a "[Europe/Berlin]" suffix
        assertTrue(json.contains("\"date\":\"2024-05-01T12:30:00+02:00\""), json);

        // instance-style callers reach the same (static) methods
        NotificationData read = JsonUtil.getInstance().convertJsonStringToPojo(json, NotificationData.class);
        // Instants are compared because the zone id does not survive the text and only the offset
        // comes back.
        assertEquals(data.date.toInstant(), read.date.toInstant());
    }

    @Test
    void queryParamsAreDecoded() {
        // The redirect_uri value is percent-decoded once, x has no equals sign, and a null query
        // answers an empty map.
        URI uri = URI.create("https://idp/auth?client_id=bpc&redirect_uri=https%3A%2F%2Fhost%2Fcb%3Fa%3D1&x");
        Map<String, String> params = UriQueryUtil.getQueryParams(uri);
        assertEquals("https://host/cb?a=1", params.get("redirect_uri"));
        assertEquals("", params.get("x"));
        assertTrue(UriQueryUtil.getQueryParams((String) null).isEmpty());
    }

    @Test
    void dictionaryLeavesOutNullValues() {
        // e.g. the server UUID event on first start, when there is no previous UUID
        Dictionary<String, Object> dictionary = DictionaryUtil.dictionaryOf("old", null, "new", "uuid");
        // Converting back shows only the key with a value; the key given null was never stored.
        assertEquals(Map.of("new", "uuid"), DictionaryUtil.convertToMap(dictionary));
    }

    @Test
    void asciiDocListingsAndLabeledListsBecomeMarkdown() {
        // The block title becomes bold text, the source block with its language becomes a fenced
        // block, and the :: labeled list item becomes a bullet with a colon.
        String asciiDoc = ".Example body\n[source,json]\n----\n{ \"a\": 1 }\n----\n`id` (optional) :: ID of the item.";
        assertEquals("**Example body**\n```json\n{ \"a\": 1 }\n```\n- `id` (optional): ID of the item.",
                AsciiDocToMarkdownUtil.convertToMarkdown(asciiDoc));
    }

    @Test
    void unzipOfTruncatedGzipFailsInsteadOfReturningPartialData() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            // Repeated text compresses well. Dropping the last 10 bytes removes the 8-byte gzip
            // trailer and some compressed data, so the stream ends early and unzip must throw.
            gzip.write("some log text".repeat(200).getBytes(StandardCharsets.UTF_8));
        }
        byte[] truncated = Arrays.copyOf(zipped.toByteArray(), zipped.size() - 10);
        assertThrows(IOException.class, () -> StreamUtil.unzip(new ByteArrayInputStream(truncated)));
    }

    @Test
    void valueAsObjectFallsBackToTheGivenDefault() {
        // A missing key answers the default, and a present key answers its value.
        assertEquals("fallback", MapUtil.getValueAsObject(Map.of("a", 1), "b", "fallback"));
        assertEquals(1, MapUtil.getValueAsObject(Map.of("a", 1), "a", "fallback"));
    }
}
