package com.lanvino.common.controller.collaboration.rx.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings of the user's own conference on the collaboration server: the PIN participants
 * must give (empty: none), whether it is moderated, and how many minutes it may run on without
 * its moderator; accId is the account (at the conference server) the settings were read with.
 */
public class ConferenceConfig implements Parcelable {
	private final int mAccId;
	private String mParticipantPin;
	private boolean mModerated;
	private int mOverrunMinutes;

	public ConferenceConfig(int accId, String participantPin, boolean moderated, int overrunMinutes) {
		mAccId = accId;
		mParticipantPin = participantPin;
		mModerated = moderated;
		mOverrunMinutes = overrunMinutes;
	}

	protected ConferenceConfig(Parcel in) {
		mAccId = in.readInt();
		mParticipantPin = in.readString();
		mModerated = in.readByte() != 0;
		mOverrunMinutes = in.readInt();
	}

	public int getAccId() {
		return mAccId;
	}

	public String getParticipantPin() {
		return mParticipantPin;
	}

	public void setParticipantPin(String participantPin) {
		mParticipantPin = participantPin;
	}

	public boolean isModerated() {
		return mModerated;
	}

	public void setModerated(boolean moderated) {
		mModerated = moderated;
	}

	public int getOverrunMinutes() {
		return mOverrunMinutes;
	}

	public void setOverrunMinutes(int overrunMinutes) {
		mOverrunMinutes = overrunMinutes;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mAccId);
		dest.writeString(mParticipantPin);
		dest.writeByte((byte) (mModerated ? 1 : 0));
		dest.writeInt(mOverrunMinutes);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ConferenceConfig> CREATOR = new Creator<ConferenceConfig>() {
		@Override
		public ConferenceConfig createFromParcel(Parcel in) {
			return new ConferenceConfig(in);
		}

		@Override
		public ConferenceConfig[] newArray(int size) {
			return new ConferenceConfig[size];
		}
	};
}
