package com.lanvino.common.controller.im;

import com.lanvino.common.sip.EStandardSipStatus;

/**
 * Receives failures of SIP message delivery in one-on-one conversations.
 */
public interface IChatApiObserver {

	/**
	 * Called when there was an error during SIP message delivery
	 * @param eStatus		top error code
	 * @param reasonPhrase	error description
	 * @param conversationID	SIP/IM conversation id
	 */
	void onMessageDeliveryFailed( EStandardSipStatus eStatus, String reasonPhrase, ConversationId.OneOnOneId conversationID);

}
