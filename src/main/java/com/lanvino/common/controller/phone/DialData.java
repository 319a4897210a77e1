package com.lanvino.common.controller.phone;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.genband.ssd.GenbandCallMode;

/** What the user asked to call, and how (PhoneController.callWithDialData). */
public class DialData {
	/** The number or address as dialed. */
	public String contact;
	/** The nickname of the account to call on; the primary account when none has it. */
	public String nickname;
	public String contactDisplayName;
	public boolean offerVideo;
	/** The call grabs a call of the user's other device. */
	public boolean forGrab;
	/** The custom prefix number goes in front of the number. */
	public boolean isPrefixCall;
	/** How a Genband account places the call; null: as the account's settings say. */
	public GenbandCallMode callingMode;
	public CallData.ECallType callType = CallData.ECallType.Generic;

	public DialData(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean forGrab,
					boolean isPrefixCall, GenbandCallMode callingMode) {
		this.contact = contact;
		this.nickname = nickname;
		this.contactDisplayName = contactDisplayName;
		this.offerVideo = offerVideo;
		this.forGrab = forGrab;
		this.isPrefixCall = isPrefixCall;
		this.callingMode = callingMode;
	}
}
