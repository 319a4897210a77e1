package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/**
 * A one-on-one conversation (table Conversations): SIP or XMPP chat, or SMS over SIP or the SMS
 * API. The remote key and participants are buddy keys ("XMPP|account|address").
 */
@Entity(tableName = "Conversations")
public class ImConversationData {

	/** The four kinds of one-on-one conversation. */
	public enum Kind { Sip, Sms, SmsApi, Xmpp }

	@PrimaryKey
	@ColumnInfo(name = "_id")
	private Long id;
	/** A {@link ChatType} id. */
	private int type;
	@NonNull
	private String participants = "";
	@NonNull
	private String displayName = "";
	private int contactId;
	@NonNull
	private String accountId = "";
	private long modTime;
	@NonNull
	private String remoteKey = "";
	private boolean deleted;

	public ImConversationData() {
	}

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	@NonNull public String getParticipants() { return participants; }
	public void setParticipants(@NonNull String participants) { this.participants = participants; }
	@NonNull public String getDisplayName() { return displayName; }
	public void setDisplayName(@NonNull String displayName) { this.displayName = displayName; }
	public int getContactId() { return contactId; }
	public void setContactId(int contactId) { this.contactId = contactId; }
	@NonNull public String getAccountId() { return accountId; }
	public void setAccountId(@NonNull String accountId) { this.accountId = accountId; }
	public long getModTime() { return modTime; }
	public void setModTime(long modTime) { this.modTime = modTime; }
	@NonNull public String getRemoteKey() { return remoteKey; }
	public void setRemoteKey(@NonNull String remoteKey) { this.remoteKey = remoteKey; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }

	/** user@domain of the conversation's account, as {@link #getAccountId()}. */
	@NonNull
	public String getAccount() { return accountId; }

	@NonNull
	public Kind getKind() { return kindFromType(ChatType.typeFromInt(type)); }

	public boolean isSMSType() { return ChatType.typeFromInt(type).isSMS(); }

	/** SIP or XMPP instant messages (see {@link #isIMInts()}). */
	public boolean isImType() { return ChatType.typeFromInt(type).isIm(); }

	public boolean isXmpp() { return type == ChatType.XMPP.getTypeId(); }

	/** SIP, SMS and SMS API by their type; anything else is an XMPP chat. */
	@NonNull
	public static Kind kindFromType(@Nullable ChatType type) {
		if (type == ChatType.SIP) return Kind.Sip;
		if (type == ChatType.SMS) return Kind.Sms;
		if (type == ChatType.SMS_API) return Kind.SmsApi;
		return Kind.Xmpp;
	}

	/** The types of the instant-message conversations, SIP and XMPP. */
	public static int[] isIMInts() {
		return new int[]{ChatType.SIP.getTypeId(), ChatType.XMPP.getTypeId()};
	}

	/** The types of the SMS conversations, over SIP and over the SMS API. */
	public static int[] isSMSInts() {
		return new int[]{ChatType.SMS.getTypeId(), ChatType.SMS_API.getTypeId()};
	}

	public static class ImConversationDataBuilder {
		private final ImConversationData data = new ImConversationData();

		public ImConversationDataBuilder setType(int type) { data.type = type; return this; }
		public ImConversationDataBuilder setParticipants(String participants) { data.participants = participants == null ? "" : participants; return this; }
		public ImConversationDataBuilder setDisplayName(String displayName) { data.displayName = displayName == null ? "" : displayName; return this; }
		public ImConversationDataBuilder setContactId(int contactId) { data.contactId = contactId; return this; }
		public ImConversationDataBuilder setAccountId(String accountId) { data.accountId = accountId == null ? "" : accountId; return this; }
		public ImConversationDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
		public ImConversationDataBuilder setRemoteKey(String remoteKey) { data.remoteKey = remoteKey == null ? "" : remoteKey; return this; }
		public ImConversationDataBuilder setDeleted(boolean deleted) { data.deleted = deleted; return this; }

		public ImConversationData createImConversationData() {
			return data;
		}
	}
}
