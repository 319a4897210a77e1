/*
 * Decides whether a contact counts as online and which presence text to show, from a status and an
 * optional free-text note. Both checks read the status set at construction; the status itself
 * provides the localized fallback text.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;

public class BuddyPresence {
	private EPresenceStatus	mStatus;
	private String			mPresenceNote;

	public BuddyPresence(EPresenceStatus status, String presenceNote) {
		mStatus = status;
		mPresenceNote = presenceNote;
	}

	/**
	 * Statuses outside these five, including any added to the enum later, count as online.
	 */
	public boolean isStatusOffline() {
		return (mStatus == EPresenceStatus.Offline
				|| mStatus == EPresenceStatus.AppearOffline
				|| mStatus == EPresenceStatus.Unknown
				|| mStatus == EPresenceStatus.PendingAuthorization
				|| mStatus == EPresenceStatus.Blocked);
	}

	public boolean isStatusOnline() {
		return !isStatusOffline();
	}

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	/**
	 * Returns the status's own text for Unknown, Offline and AppearOffline, and whenever the note
	 * is null or only whitespace. Otherwise the custom note wins, even for PendingAuthorization or
	 * Blocked.
	 */
	public String getPresenceNote(Context context) {
		if (mStatus == EPresenceStatus.Unknown
				|| mStatus == EPresenceStatus.Offline
				|| mStatus == EPresenceStatus.AppearOffline
				|| (mPresenceNote == null || mPresenceNote.trim().isEmpty()))
			return mStatus.getString(context);

		return mPresenceNote;
	}
}
