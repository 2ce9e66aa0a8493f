/*
 * Checks that sayLoud upper-cases an allowed word. It also checks that a word containing "demo"
 * raises InvalidSayLoudException, whose error map carries code, name and message.
 */
package de.solnotor.bpc.module.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HelloServiceImplTest {

    @Test
    void sayLoudRefusesWordsWithDemoUnderItsErrorCode() {
        HelloService helloService = new HelloServiceImpl();
        assertEquals("SOLNOTOR", helloService.sayLoud("solnotor"));

        InvalidSayLoudException ex = assertThrows(InvalidSayLoudException.class, () -> helloService.sayLoud("just_a_demo"));
        // the body of the error response that /demoRestPath/sayloud answers with (HTTP 400)
        Map<?, ?> error = (Map<?, ?>) ex.asErrorResponseMap().get("error");
        // The code must be an Integer here, since 300010 boxes to Integer for this comparison.
        assertEquals(300010, error.get("code"));
        assertEquals("SAY_LOUD_FAILED", error.get("name"));
        assertEquals("Say loud for 'just_a_demo' ist not possible.", error.get("message"));
    }
}
