/*
 * Checks two message paths between the client and the server. sendSMS must produce a SendSMS
 * action carrying URL-encoded text. A Push event's base64 payload must reach onPush decoded, while
 * an undecodable payload is dropped. Both tests connect first and then read the client's actions
 * back through next.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessagesTest extends TopTestBase {

    @Test
    void c12Sms() throws Exception {
        connect();
        String text = "Ring mig & svara, tack! \u00e5\u00e4\u00f6";
        assertTrue(client.sendSMS("0701112233", text, "sms-1", "Example"));
        Map<String, String> sms = next("SendSMS");
        assertEquals("0701112233", sms.get("Destination"));
        assertEquals("sms-1", sms.get("ActionID"));
        assertEquals("Example", sms.get("Sender"));
        // The text must arrive URL-encoded: no raw space may remain, and decoding it as UTF-8 must
        // give back the "&", the comma and the non-ASCII letters.
        assertFalse(sms.get("Message").contains(" "));
        assertEquals(text, URLDecoder.decode(sms.get("Message"), StandardCharsets.UTF_8));

        // A number starting with "+" must be refused before anything is sent; otherwise the next
        // SendSMS read would carry that destination instead of 1002.
        assertFalse(client.sendSMS("+46701112233", "hello"));
        assertTrue(client.sendSMS("1002", "hello"));
        Map<String, String> next = next("SendSMS");
        assertEquals("1002", next.get("Destination"));
        // The two-argument form sends no Sender header at all.
        assertFalse(next.containsKey("Sender"));
    }

    @Test
    void c13Push() throws Exception {
        connect();
        String payload = Base64.getEncoder().encodeToString("{\"msg\": \"v\u00e4lkommen\"}".getBytes(StandardCharsets.UTF_8));
        // The invalid payload goes first, and the final list must still hold exactly one push
        // entry, so it produced no callback.
        send("Event: Push", "Payload: not base64!");
        send("Event: Push", "Payload: " + payload);
        await(() -> client.events.stream().anyMatch(e -> e.startsWith("push")), "the push");
        // This makes sure nothing sent before the Ping is still unhandled when the push entries
        // are counted.
        roundTrip();
        assertEquals(List.of("push {\"msg\": \"v\u00e4lkommen\"}"),
                client.events.stream().filter(e -> e.startsWith("push")).toList());
    }
}
