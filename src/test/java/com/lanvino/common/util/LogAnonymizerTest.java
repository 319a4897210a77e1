package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The send-log job masks personal data in the log lines it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class LogAnonymizerTest {

    @Test
    public void sendLogMasksUsersAndKeepsLineShape() {
        String line = "INVITE sip:alice@example.com from 10.1.2.3;";
        List<String> out = LogAnonymizer.anonymizeLines(Arrays.asList(line));

        assertEquals(2, out.size());
        assertTrue(out.get(0).contains("ANONYMIZED"));
        String masked = out.get(1);
        assertEquals(line.length(), masked.length());
        assertFalse(masked.contains("alice"));
        assertFalse(masked.contains("1.2.3"));
        assertTrue(masked.startsWith("INVITE sip:a"));
    }

    @Test
    public void addressesAtTheLineStartOrSideBySideAreMasked() {
        assertEquals("10.1.*.* x", LogAnonymizer.anonymizeString("10.1.2.3 x"));
        String two = LogAnonymizer.anonymizeString("a 10.1.2.3,10.4.5.6 b");
        assertFalse(two.contains("2.3") || two.contains("5.6"));
        // a compressed IPv6 address: the "::" stands for the groups it leaves out, so what follows it is masked
        assertEquals("to 2001:db8::**** x", LogAnonymizer.anonymizeString("to 2001:db8::abcd x"));
    }

    @Test
    public void shortSpansAreMaskedWhole() {
        assertEquals(" **@x", LogAnonymizer.anonymizeString(" ab@x"));
    }
}
