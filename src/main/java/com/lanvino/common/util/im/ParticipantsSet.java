package com.lanvino.common.util.im;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The participants of a conversation or chat room, in the order they were added. It is stored
 * as its buddy keys, sorted and joined by "$" (as BuddyKeyUtils joins buddy keys; see
 * {@link #getSerializedParticipantKeys()}).
 */
public class ParticipantsSet extends LinkedHashSet<Participant> {

	private static final String KEYS_SEPARATOR = "$";

	private static final String NAME_SEPARATOR = ", ";

	public ParticipantsSet() {
	}

	/** The participants of a stored string of buddy keys; null or empty gives an empty set. */
	public ParticipantsSet(String participantKeys) {
		if (TextUtils.isEmpty(participantKeys)) return;
		for (String key : participantKeys.split("\\$")) {
			if (!key.isEmpty()) add(new Participant(key));
		}
	}

	public ParticipantsSet(Collection<? extends Participant> participants) {
		super(participants);
	}

	/** The participants, in order. */
	public List<Participant> getList() {
		return new ArrayList<>(this);
	}

	/** The first participant, or null if there is none. */
	public Participant getFirst() {
		return isEmpty() ? null : iterator().next();
	}

	/** The first participant, or null if there is none (as {@link #getFirst()}). */
	public Participant getFirstParticipant() {
		return getFirst();
	}

	/** The first participant's buddy key, or null if there is none. */
	public String getFirstParticipantKey() {
		Participant first = getFirst();
		return first == null ? null : first.getKey();
	}

	/** The buddy keys of the participants. */
	public Set<String> getSetOfBuddyKeys() {
		Set<String> keys = new LinkedHashSet<>();
		for (Participant participant : this) keys.add(participant.getKey());
		return keys;
	}

	/** The string to store the set as: the buddy keys, sorted, joined by "$". */
	public String getSerializedParticipantKeys() {
		List<String> keys = new ArrayList<>(getSetOfBuddyKeys());
		Collections.sort(keys);
		return TextUtils.join(KEYS_SEPARATOR, keys);
	}

	public boolean containtsBuddyKey(String buddyKey) {
		return buddyKey != null && contains(new Participant(buddyKey));
	}

	public boolean containsRemoteAddress(String remoteAddress) {
		if (remoteAddress == null) return false;
		for (Participant participant : this) {
			if (remoteAddress.equalsIgnoreCase(participant.getRemoteAddress())) return true;
		}
		return false;
	}

	/** Removes the participants that are the own account (address equal to the account) and returns this set. */
	public ParticipantsSet removeSelf() {
		List<Participant> self = new ArrayList<>();
		for (Participant participant : this) {
			String address = participant.getRemoteAddress();
			if (address != null && address.equalsIgnoreCase(participant.getAccount())) self.add(participant);
		}
		removeAll(self);
		return this;
	}

	/** The participants' names, joined by ", " (e.g. as a conversation's title). */
	public String getParticipantsString() {
		List<String> names = new ArrayList<>();
		for (Participant participant : this) names.add(participant.getName());
		return joinNames(names);
	}

	/** The participants' names, joined by ", ". */
	public String getShortParticipantList(Context context) {
		return getParticipantsString();
	}

	/** The names, without missing ones, joined by ", ". */
	public static String getShortParticipantList(Context context, List<String> names) {
		return joinNames(names);
	}

	private static String joinNames(List<String> names) {
		List<String> present = new ArrayList<>();
		for (String name : names) {
			if (!TextUtils.isEmpty(name)) present.add(name);
		}
		return TextUtils.join(NAME_SEPARATOR, present);
	}
}
