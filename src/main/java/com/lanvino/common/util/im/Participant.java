package com.lanvino.common.util.im;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.SipAddressUtils;

/**
 * One participant of a conversation, named by its buddy key "TYPE|account|address" (the
 * format of BuddyKeyUtils: TYPE is SIP, XMPP or SmsApi). Participants with the same key are equal.
 */
public class Participant {

	private static final String KEY_SEPARATOR_REGEX = "\\|";

	private final String mKey;

	public Participant(@NonNull String key) {
		mKey = key;
	}

	/** The buddy key. */
	@NonNull
	public String getKey() {
		return mKey;
	}

	/** The account type of the key, or null if the key has none. */
	public EAccountType getType() {
		String[] parts = mKey.split(KEY_SEPARATOR_REGEX);
		if (parts.length < 2) return null;
		switch (parts[0]) {
			case "SIP": return EAccountType.Sip;
			case "XMPP": return EAccountType.Xmpp;
			case "SmsApi": return EAccountType.SmsApi;
			default: return null;
		}
	}

	/** The own account ("user@domain") that the participant is reached through. */
	public String getAccount() {
		String[] parts = mKey.split(KEY_SEPARATOR_REGEX);
		return parts.length > 1 ? parts[1] : "";
	}

	/** The participant's address (number, SIP address or JID), or null if the key has none. */
	public String getRemoteAddress() {
		String[] parts = mKey.split(KEY_SEPARATOR_REGEX);
		return parts.length >= 3 ? parts[2] : null;
	}

	/** The name to show: the nick name of the address (see {@link #getNickName}). */
	public String getName() {
		return getNickName(getRemoteAddress());
	}

	/** Whether the participant is a buddy whose presence is offline; unknown presence is not offline. */
	public boolean isOffline() {
		Buddy buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(mKey);
		return buddy != null && buddy.getPresence() != null && buddy.getPresence().isStatusOffline();
	}

	/** The number to save in a contact: the address without its domain. */
	public String getNumberForContact() {
		return SipAddressUtils.removeDomain(getRemoteAddress());
	}

	/** The name shown for an address that matches no contact: its user part. */
	public static String getNickName(String address) {
		return SipAddressUtils.removeDomain(address);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Participant && mKey.equals(((Participant) o).mKey);
	}

	@Override
	public int hashCode() {
		return mKey.hashCode();
	}

	@NonNull
	@Override
	public String toString() {
		return mKey;
	}
}
