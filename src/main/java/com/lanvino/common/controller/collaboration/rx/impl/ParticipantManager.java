package com.lanvino.common.controller.collaboration.rx.impl;

import com.counterpath.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The participants of the monitored conference: the local user (self), the others, and the
 * designated presenter, as the collaboration controller last received them.
 */
public final class ParticipantManager {
	private static volatile VccsConference.ParticipantStatus sSelf;
	private static volatile VccsConference.ParticipantStatus sPresenter;
	private static volatile boolean sAnyRecording;
	private static volatile List<VccsConference.ParticipantStatus> sParticipants = Collections.emptyList();

	private ParticipantManager() {
	}

	/**
	 * Takes the participants of the monitored conference (none: an empty list), the local user's
	 * participant number and the designated presenter's (-1: none).
	 */
	public static void set(List<VccsConference.ParticipantStatus> participants, int selfNumber, int presenterNumber) {
		VccsConference.ParticipantStatus self = null;
		VccsConference.ParticipantStatus presenter = null;
		for (VccsConference.ParticipantStatus p : participants) {
			if (p.getParticipantNumber() == selfNumber) self = p;
			if (p.getParticipantNumber() == presenterNumber) presenter = p;
		}
		sParticipants = Collections.unmodifiableList(new ArrayList<>(participants));
		sSelf = self;
		sPresenter = presenter;
	}

	/** The local user's entry, or null when not in a conference. */
	public static VccsConference.ParticipantStatus getSelf() {
		return sSelf;
	}

	/** The designated presenter, or null. */
	public static VccsConference.ParticipantStatus getPresenter() {
		return sPresenter;
	}

	/** The participants (a copy), without the local user when excludeSelf is set. */
	public static List<VccsConference.ParticipantStatus> getParticipants(boolean excludeSelf) {
		List<VccsConference.ParticipantStatus> result = new ArrayList<>(sParticipants);
		VccsConference.ParticipantStatus self = sSelf;
		if (excludeSelf && self != null) {
			removeParticipant(self, result);
		}
		return result;
	}

	/**
	 * Removes the entries of participant (same participant number) from list; tells whether any
	 * was removed.
	 */
	public static boolean removeParticipant(VccsConference.ParticipantStatus participant,
	                                        List<VccsConference.ParticipantStatus> list) {
		boolean removed = false;
		Iterator<VccsConference.ParticipantStatus> it = list.iterator();
		while (it.hasNext()) {
			if (it.next().getParticipantNumber() == participant.getParticipantNumber()) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	public static boolean isCurrentUserModerator() {
		VccsConference.ParticipantStatus self = sSelf;
		return self != null && self.isModerator();
	}

	/** Whether any participant is a moderator. */
	public static boolean getHasModerators() {
		for (VccsConference.ParticipantStatus p : sParticipants) {
			if (p.isModerator()) return true;
		}
		return false;
	}

	/** Whether a participant records the conference locally (the server reports it). */
	public static boolean isAnyRecording() {
		return sAnyRecording;
	}
}
