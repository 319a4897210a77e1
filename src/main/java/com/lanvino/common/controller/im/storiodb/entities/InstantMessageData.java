/*
 * Holds one row of the Messages table and interprets its status int, which is either a small text
 * constant or a transfer word built from a MessageStatus prefix, a MessageFlag state and the read
 * bit. isIncoming, isOutgoing and isRead test one message's status. getUnreadInts and
 * getUnfinishedFTInts list every concrete status of a group as an int array, because a status word
 * with its state and read bits cannot be matched by one value. The builder fills the same fields,
 * without an id, and turns null text into empty strings.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A message of a one-on-one conversation (table Messages).
 * <p>
 * Status: text messages are 1 pending, 2 sent, 3 send failed, 4 delivered, 5 not delivered
 * (outgoing), 10 unread, 11 read (incoming), 20 local. File transfers carry a prefix
 * (256 outgoing file, 512 outgoing image, 768 incoming file, 1024 incoming image), a state in
 * bits 1..4 (see {@link MessageFlag}) and the file-read mark in bit 0.
 */
@Entity(tableName = "Messages", indices = {@Index(value = {"conversationId", "time"})})
public class InstantMessageData {
	// The outgoing text statuses run without a gap from 1 to 5, and isOutgoing tests that range,
	// so another outgoing status only counts if it falls inside it.
	public static final int STATUS_OUT_PENDING = 1;
	public static final int STATUS_OUT_SENT = 2;
	public static final int STATUS_OUT_SEND_FAILED = 3;
	public static final int STATUS_OUT_DELIVERED = 4;
	public static final int STATUS_OUT_NOT_DELIVERED = 5;
	public static final int STATUS_IN_UNREAD = 10;
	public static final int STATUS_IN_READ = 11;
	// A local message is neither incoming nor outgoing in these checks, and isRead counts it as
	// read.
	public static final int STATUS_LOCAL = 20;

	// Boxed id: a message made by the builder or the no-argument constructor has a null id until
	// one is set.
	@PrimaryKey
	@ColumnInfo(name = "_id")
	private Long id;
	private long conversationId;
	// Either a text constant above or a transfer word; a transfer word has a prefix of at least
	// 256, so it never falls into the text ranges.
	private int status;
	private long time;
	private long modTime;
	@NonNull
	private String message = "";
	@NonNull
	private String externalId = "";
	private boolean deleted;
	private int error;
	// The default of zero means the message has no server id; isAlreadySynced is true only for a
	// positive value.
	private long serverId;
	@Nullable
	private String xmppThreadId;
	private long syncRev;
	@NonNull
	private String remoteAddress = "";
	private int fileTransferState;
	@Nullable
	private String filePath;
	private long fileSize;
	private boolean swiped;
	private boolean isFileUpload;

	public InstantMessageData() {
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public long getConversationId() { return conversationId; }
	public void setConversationId(long conversationId) { this.conversationId = conversationId; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public long getModTime() { return modTime; }
	public void setModTime(long modTime) { this.modTime = modTime; }
	@NonNull public String getMessage() { return message; }
	// @NonNull is only an annotation, so a null passed here from Java is stored; the builder's
	// setter turns null into an empty string instead.
	public void setMessage(@NonNull String message) { this.message = message; }
	@NonNull public String getExternalId() { return externalId; }
	public void setExternalId(@NonNull String externalId) { this.externalId = externalId; }
	public boolean getDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public int getError() { return error; }
	public void setError(int error) { this.error = error; }
	public long getServerId() { return serverId; }
	public void setServerId(long serverId) { this.serverId = serverId; }
	@Nullable public String getXmppThreadId() { return xmppThreadId; }
	public void setXmppThreadId(@Nullable String xmppThreadId) { this.xmppThreadId = xmppThreadId; }
	public long getSyncRev() { return syncRev; }
	public void setSyncRev(long syncRev) { this.syncRev = syncRev; }
	@NonNull public String getRemoteAddress() { return remoteAddress; }
	public void setRemoteAddress(@NonNull String remoteAddress) { this.remoteAddress = remoteAddress; }
	public int getFileTransferState() { return fileTransferState; }
	public void setFileTransferState(int fileTransferState) { this.fileTransferState = fileTransferState; }
	public String getFilePath() { return filePath; }
	public void setFilePath(@Nullable String filePath) { this.filePath = filePath; }
	public long getFileSize() { return fileSize; }
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }
	public boolean getSwiped() { return swiped; }
	public void setSwiped(boolean swiped) { this.swiped = swiped; }
	public boolean isFileUpload() { return isFileUpload; }
	public void setFileUpload(boolean fileUpload) { isFileUpload = fileUpload; }

	/** Incoming text message, read or not. */
	public boolean isIncoming() {
		// Incoming file transfers have statuses of 768 and above, so they are not incoming here;
		// MessageStatus.isIncomingTransferStatus covers them.
		return status == STATUS_IN_UNREAD || status == STATUS_IN_READ;
	}

	/** Outgoing text message, in any state. */
	public boolean isOutgoing() {
		return status >= STATUS_OUT_PENDING && status <= STATUS_OUT_NOT_DELIVERED;
	}

	/** Text messages count as read unless incoming and unread; transfers by their read mark. */
	public boolean isRead() {
		// Example: 774 (incoming file 768, state COMPLETED 6, bit 0 clear) gives false and 775
		// gives true; an outgoing 258 gives true whatever its bit 0. For text, every status but 10
		// counts as read.
		if (MessageStatus.isTransferStatus(status)) {
			return !MessageStatus.isIncomingTransferStatus(status) || (status & MessageStatus.READ_BIT) != 0;
		}
		return status != STATUS_IN_UNREAD;
	}

	/** Whether the server's message archive already has it (it has a server id). */
	public boolean isAlreadySynced() {
		return serverId > 0;
	}

	/** The id under which remote sync knows the message: its external id and its XMPP thread id, joined by ':'. */
	public String getUniqueID() {
		// Example: external id m1 and no thread id give "m1:"; with thread t7 the result is
		// "m1:t7".
		return externalId + ":" + (xmppThreadId == null ? "" : xmppThreadId);
	}

	/** The statuses of messages not read yet: unread text and incoming transfers without the read mark. */
	public static int[] getUnreadInts() {
		// Every MessageFlag value is even and below 32, so OR-ing it with a prefix leaves bit 0
		// clear: each entry is an incoming transfer without the read mark.
		int[] states = MessageFlag.allStates();
		// One slot for the text status 10, plus a file and an image slot per state; with the ten
		// flags that makes 21 entries.
		int[] result = new int[1 + 2 * states.length];
		int i = 0;
		result[i++] = STATUS_IN_UNREAD;
		for (int state : states) {
			// Example: COMPLETED (6) adds 774 for a file and 1030 for an image.
			result[i++] = MessageStatus.PREFIX_INCOMING_FILE | state;
			result[i++] = MessageStatus.PREFIX_INCOMING_IMAGE | state;
		}
		return result;
	}

	/** The statuses of transfers still waiting or running, with and without the read mark. */
	public static int[] getUnfinishedFTInts() {
		int[] prefixes = {MessageStatus.PREFIX_OUTGOING_FILE, MessageStatus.PREFIX_OUTGOING_IMAGE,
				MessageStatus.PREFIX_INCOMING_FILE, MessageStatus.PREFIX_INCOMING_IMAGE};
		// The states counted as unfinished; FAILED, COMPLETED and the rejected, cancelled and
		// error states are left out.
		int[] states = {MessageFlag.WAITING.getValue(), MessageFlag.IN_PROGRESS.getValue(),
				MessageFlag.INCOMING_FT_RECEIVING.getValue(), MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO.getValue()};
		// Four prefixes times four states times the read mark clear or set gives 32 entries.
		int[] result = new int[prefixes.length * states.length * 2];
		int i = 0;
		for (int prefix : prefixes) {
			for (int state : states) {
				result[i++] = prefix | state;
				// Both read-mark variants are listed because the read bit does not decide whether
				// a transfer has finished. Example: 256 with IN_PROGRESS 2 adds 258 and 259.
				result[i++] = prefix | state | MessageStatus.READ_BIT;
			}
		}
		return result;
	}

	// It has no setter for the id or for swiped. The text setters turn null into an empty string,
	// while xmppThreadId and filePath keep null.
	public static class InstantMessageDataBuilder {
		private final InstantMessageData data = new InstantMessageData();

		public InstantMessageDataBuilder setConversationId(long conversationId) { data.conversationId = conversationId; return this; }
		public InstantMessageDataBuilder setStatus(int status) { data.status = status; return this; }
		public InstantMessageDataBuilder setTime(long time) { data.time = time; return this; }
		public InstantMessageDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
		public InstantMessageDataBuilder setMessage(String message) { data.message = message == null ? "" : message; return this; }
		public InstantMessageDataBuilder setExternalId(String externalId) { data.externalId = externalId == null ? "" : externalId; return this; }
		public InstantMessageDataBuilder setDeleted(boolean deleted) { data.deleted = deleted; return this; }
		public InstantMessageDataBuilder setError(int error) { data.error = error; return this; }
		public InstantMessageDataBuilder setServerId(long serverId) { data.serverId = serverId; return this; }
		public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) { data.xmppThreadId = xmppThreadId; return this; }
		public InstantMessageDataBuilder setSyncRev(long syncRev) { data.syncRev = syncRev; return this; }
		public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) { data.remoteAddress = remoteAddress == null ? "" : remoteAddress; return this; }
		public InstantMessageDataBuilder setFileTransferState(int fileTransferState) { data.fileTransferState = fileTransferState; return this; }
		public InstantMessageDataBuilder setFilePath(String filePath) { data.filePath = filePath; return this; }
		public InstantMessageDataBuilder setFileSize(long fileSize) { data.fileSize = fileSize; return this; }
		public InstantMessageDataBuilder setFileUpload(boolean fileUpload) { data.isFileUpload = fileUpload; return this; }

		/**
		 * Returns the builder's own instance, not a copy, so setters called on the builder
		 * afterwards change the message that was already returned.
		 */
		public InstantMessageData createInstantMessageData() {
			return data;
		}
	}
}
