/*
 * Checks the routing flags that LegacyHelper reads from a Detail; detail() builds each Detail from
 * a message whose CAB/TIP holds the type and whose single FIELD carries the flag under its name.
 */
package com.torravio.interfaces;

import com.torravio.dto.management.Detail;
import com.torravio.interfaces.common.LegacyHelper;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LegacyHelperTest {

    private static Detail detail(String type, String field, String value) throws Exception {
        return Detail.valueOf("<TORRAVIO><CAB><TIP>" + type + "</TIP></CAB><FIELD name=\"" + field + "\">" + value
                + "</FIELD></TORRAVIO>");
    }

    @Test
    public void routingFlags() throws Exception {
        // isLegacyProcess is expected true for MAN and SEG with 1, and false for FIN with 1, so
        // the type matters as well as the value.
        assertTrue(LegacyHelper.isLegacyProcess(detail("MAN", LegacyHelper.LEGACY_PROCESS, "1")));
        assertTrue(LegacyHelper.isLegacyProcess(detail("SEG", LegacyHelper.LEGACY_PROCESS, "1")));
        assertFalse(LegacyHelper.isLegacyProcess(detail("FIN", LegacyHelper.LEGACY_PROCESS, "1")));
        assertFalse(LegacyHelper.isLegacyProcess(detail("CON", LegacyHelper.LEGACY_PROCESS, "2")));
        assertTrue(LegacyHelper.isLegacyOnly(detail("CON", LegacyHelper.LEGACY_ONLY, "1")));
        assertFalse(LegacyHelper.isLegacyOnly(detail("CON", LegacyHelper.LEGACY_ONLY, "0")));
        assertTrue(LegacyHelper.isTestProcess(detail("CON", LegacyHelper.TEST, "1")));
        assertFalse(LegacyHelper.isTestProcess(detail("CON", LegacyHelper.TEST, "X")));
        // isCleanTemplates is expected true for X yet false for a single space, unlike the flags
        // above, which expect 1.
        assertTrue(LegacyHelper.isCleanTemplates(detail("CON", LegacyHelper.CLEAR_TEMPLATES, "X")));
        assertFalse(LegacyHelper.isCleanTemplates(detail("CON", LegacyHelper.CLEAR_TEMPLATES, " ")));
    }
}
