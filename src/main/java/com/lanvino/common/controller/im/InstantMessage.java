/*
 * Holds the enum of message kinds, including both file-transfer directions.
 */
package com.lanvino.common.controller.im;

public class InstantMessage {
	
	public static enum EInstantMessageType {
		Incoming, 
		Outgoing,
		TimeStamp,
		Local,

		IncomingFileTransfer,
		OutgoingFileTransfer
	};	


}
