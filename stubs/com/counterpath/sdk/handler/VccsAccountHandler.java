// Stand-in for the native SIP/XMPP SDK interface of collaboration (VCCS) conference account
// events, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.VccsAccount;
import com.counterpath.sdk.pb.VccsConference;

import java.util.List;

public interface VccsAccountHandler {
    /** The connection to the conference server came up, or went down (reason says why, or ""). */
    default void onAccountStateChanged(VccsAccount account, boolean connected, String reason) {}

    /** The conferences that the account's user owns, after queryConferenceList or a change. */
    default void onConferenceListUpdated(VccsAccount account, List<VccsConference.ConferenceDetails> conferences) {}

    /** A subscription to the conference with the code was refused. */
    default void onSubscribeFailed(VccsAccount account, String code, VccsConference.SubscribeError error) {}

    /**
     * The subscribed conference (after subscribe, and on each change); selfParticipant is the
     * participant number of the account in it.
     */
    default void onConferenceUpdated(VccsAccount account, VccsConference.ConferenceDetails conference, int selfParticipant) {}

    /** Participants of the subscribed conference joined, left or changed. */
    default void onParticipantListChanged(VccsAccount account, int conferenceId,
                                          List<VccsConference.ParticipantStatus> added,
                                          List<VccsConference.ParticipantStatus> removed,
                                          List<VccsConference.ParticipantStatus> updated) {}
}
