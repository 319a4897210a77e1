/*
 * Checks the static call-log classification on CallData objects. Each object is built with no
 * account, a fixed remote address and a chosen direction, and its states are then applied in
 * order. An incoming call is classified by whether it reached the connected state and by its
 * rejected, redirected and voicemail flags. A placed call is checked once.
 */
package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;

import org.junit.Test;

/** The call log type of an ended call: what makes a call missed rather than answered. */
public class PhoneControllerCallLogTest {

    /**
     * The states are applied in the given order, so the call ends in the last one; with no states,
     * the call keeps whatever state its constructor sets.
     */
    private static CallData call(boolean incoming, ECallStates... states) {
        CallData call = new CallData(null, 0, incoming, "sip:bob@example.org", "Bob", CallData.ECallType.Generic);
        for (ECallStates state : states) call.setCallState(state);
        return call;
    }

    @Test
    public void anIncomingCallThatNeverConnectedIsMissedUnlessItWasSentOn() {
        assertEquals(CallType.INCOMING, PhoneController.callLogType(call(true, ECallStates.STATE_CONNECTED, ECallStates.STATE_DISCONNECTED)));
        // An incoming call that never connected, with no flag set, is MISSED; the next case shows
        // that a rejected call is still classified as MISSED.
        assertEquals(CallType.MISSED, PhoneController.callLogType(call(true, ECallStates.STATE_DISCONNECTED)));
        CallData declined = call(true, ECallStates.STATE_DISCONNECTED);
        declined.setCallRejected(true);
        assertEquals(CallType.MISSED, PhoneController.callLogType(declined));
        CallData forwarded = call(true, ECallStates.STATE_DISCONNECTED);
        forwarded.setCallRedirected(true);
        assertEquals(CallType.FORWARDED, PhoneController.callLogType(forwarded));
        CallData toVoiceMail = call(true, ECallStates.STATE_DISCONNECTED);
        toVoiceMail.setCallDispositionVM(true);
        assertEquals(CallType.VOICE_MAIL, PhoneController.callLogType(toVoiceMail));
        // a placed call is outgoing, answered or not
        assertEquals(CallType.OUTGOING, PhoneController.callLogType(call(false, ECallStates.STATE_RINGING, ECallStates.STATE_DISCONNECTED)));
    }
}
