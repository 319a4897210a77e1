/*
 * Buddy reached over SIP, identified by the SipChatParticipantKey given at construction, which
 * getKey and getChatParticipantKey both return. It also carries a contact id that starts empty and
 * a public Contact field that starts as an empty LOCAL contact.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.ChatParticipantKey;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.SipChatParticipantKey;

public class SipBuddy extends Buddy {

    public Contact contact = new Contact(Contact.Type.LOCAL, "");
    private String mContactId = "";
    private final SipChatParticipantKey mKey;

    public SipBuddy(SipChatParticipantKey key) {
        mKey = key;
    }

    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();
        // isEmpty is true for null and for an empty string, so an unset or cleared name falls back
        // to the IM address with its domain removed.
        if (TextUtils.isEmpty(displayName)) {
            displayName = ImpsUtils.removeDomainFromAddress(super.getImAddress());
        }
        return displayName;
    }

    public void setContactId(String contactId) {
        mContactId = contactId;
    }

    public String getContactId() {
        return mContactId;
    }

    public SipChatParticipantKey getKey() {
        return mKey;
    }

    @Override
    public ChatParticipantKey getChatParticipantKey() {
        return mKey;
    }

}
