package com.lanvino.common.controller.collaboration.utils;

/**
 * The conference the collaboration controller monitors, as the call screens read it: whether the
 * local user hosts it or joined as a guest, and the details the conference server sent (null until
 * they arrive).
 */
public class SimpleVccsConference {

	/** What the conference server says about a conference. */
	public static class Details {
		private final String mTitle;
		private final boolean mHosted;
		private final boolean mMuteLocked;
		private final int mNoModeratorOverrunMinutes;
		private final int mSocketParticipantNumber;

		public Details(String title, boolean hosted, boolean muteLocked, int noModeratorOverrunMinutes,
		               int socketParticipantNumber) {
			mTitle = title;
			mHosted = hosted;
			mMuteLocked = muteLocked;
			mNoModeratorOverrunMinutes = noModeratorOverrunMinutes;
			mSocketParticipantNumber = socketParticipantNumber;
		}

		public String getTitle() {
			return mTitle;
		}

		/** Whether the conference has a host (moderator) who must be present. */
		public boolean getHosted() {
			return mHosted;
		}

		/** Whether participants' network mute is locked by the moderator. */
		public boolean getMuteLocked() {
			return mMuteLocked;
		}

		/** Minutes the conference may run without a moderator; 0 or less: none. */
		public int getNoModeratorOverrunMinutes() {
			return mNoModeratorOverrunMinutes;
		}

		/** The participant number of the local user in the conference. */
		public int getSocketParticipantNumber() {
			return mSocketParticipantNumber;
		}
	}

	private final boolean mHost;
	private final boolean mGuestAccess;
	private final boolean mModerated;
	private final boolean mPinRequired;
	private final boolean mDropBox;
	private volatile boolean mNetworkRecording;
	private volatile Details mDetails;

	public SimpleVccsConference(boolean host, boolean guestAccess, boolean moderated, boolean pinRequired,
	                            boolean dropBox) {
		mHost = host;
		mGuestAccess = guestAccess;
		mModerated = moderated;
		mPinRequired = pinRequired;
		mDropBox = dropBox;
	}

	/** The details sent by the server, or null while none have arrived. */
	public Details getDetails() {
		return mDetails;
	}

	public void setDetails(Details details) {
		mDetails = details;
	}

	/** Whether the local user hosts the conference. */
	public boolean isHost() {
		return mHost;
	}

	/** Whether the local user joined through a guest link (without an account on the server). */
	public boolean isGuestAccess() {
		return mGuestAccess;
	}

	public boolean getIsModerated() {
		return mModerated;
	}

	public boolean getPinRequired() {
		return mPinRequired;
	}

	/** Whether the conference has a drop box, where network recordings go. */
	public boolean hasDropBox() {
		return mDropBox;
	}

	public boolean isNetworkRecording() {
		return mNetworkRecording;
	}

	public void setNetworkRecording(boolean networkRecording) {
		mNetworkRecording = networkRecording;
	}
}
