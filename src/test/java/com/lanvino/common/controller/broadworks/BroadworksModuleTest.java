/*
 * Converts a call-log object with placed, received and missed lists into call log rows through
 * BroadworksModule.toCallLogEntities, with no Android runtime. Rows come out placed first, then
 * received, then missed, each keeping its number, name, server id and time.
 */
package com.lanvino.common.controller.broadworks;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The BroadWorks call logs become call log rows: each section its type, the server's id and time kept. */
public class BroadworksModuleTest {

    /**
     * Every entry shares one fixed time with a -05:00 offset, so the expected date is a single
     * known epoch value.
     */
    private static CallLogsEntry entry(String number, String name, String id) {
        CallLogsEntry entry = new CallLogsEntry();
        entry.setPhoneNumber(number);
        entry.setName(name);
        entry.setTime("2024-01-05T10:00:00.000-05:00");
        entry.setCallLogId(id);
        return entry;
    }

    @Test
    public void placedReceivedAndMissedCallLogsBecomeRowsOfTheirType() {
        CallLogs logs = new CallLogs();
        logs.setPlaced(Collections.singletonList(entry("2001", "Dave", "p1")));
        logs.setReceived(Collections.singletonList(entry("2002", "Erin", "r1")));
        logs.setMissed(Arrays.asList(entry("2003", "Fay", "m1"), entry("2004", "", "m2")));
        List<CallLogEntity> rows = BroadworksModule.toCallLogEntities(logs, null);
        // One placed, one received and two missed entries make four rows.
        assertEquals(4, rows.size());
        assertEquals(CallType.OUTGOING, rows.get(0).getCallType());
        assertEquals("2001", rows.get(0).getNumber());
        assertEquals("Dave", rows.get(0).getRemoteName());
        // The timestamp string, offset included, converted to epoch milliseconds.
        assertEquals(1704466800000L, rows.get(0).getDate());
        assertEquals(CallType.INCOMING, rows.get(1).getCallType());
        assertEquals(CallType.MISSED, rows.get(3).getCallType());
        // A missed entry with an empty name still becomes a row, with its server id kept.
        assertEquals("m2", rows.get(3).getExternalId());
    }
}
