/*
 * Checks LegacyClient.mapMessage, which maps a message to ID, taken from its MSG element, and
 * DATA, the message text; a MSG that is empty, self-closed or absent gets a non-empty generated
 * ID.
 */
package com.torravio.interfaces;

import com.torravio.interfaces.client.LegacyClient;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LegacyClientTest {

    @Test
    public void mapMessageReadsOrPutsTheId() {
        Map<?, ?> given = LegacyClient.mapMessage("<A><MSG>M1</MSG><TIP>CON</TIP></A>");
        assertEquals("M1", given.get("ID"));
        assertEquals("<A><MSG>M1</MSG><TIP>CON</TIP></A>", given.get("DATA"));
        // Each case pairs an input with its expected DATA, %s standing for the generated ID; an
        // absent MSG is expected to be inserted ahead of TIP.
        String[][] cases = {{"<A><MSG></MSG><TIP>CON</TIP></A>", "<A><MSG>%s</MSG><TIP>CON</TIP></A>"},
            {"<A><MSG/><TIP>CON</TIP></A>", "<A><MSG>%s</MSG><TIP>CON</TIP></A>"},
            {"<A><TIP>FIN</TIP></A>", "<A><MSG>%s</MSG><TIP>FIN</TIP></A>"}};
        for (String[] c : cases) {
            Map<?, ?> mapped = LegacyClient.mapMessage(c[0]);
            assertFalse(c[0], mapped.get("ID").toString().isEmpty());
            assertEquals(String.format(c[1], mapped.get("ID")), mapped.get("DATA"));
        }
    }
}
