/*
 * Buddy reached over XMPP, holding the XmppChatParticipantKey given at construction, a vCard, a
 * subscription state and an avatar bitmap. getDisplayName picks the first non-empty choice from
 * four in order: the explicit name, the vCard formatted name, the vCard given and family names
 * joined, and finally the IM address without its domain.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.im.ChatParticipantKey;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.xmpp.XmppSubscriptionState;

public class XmppBuddy extends Buddy {

    /**
     * Starts as the empty vCard so the name fallback can read it before any vCard arrives, though
     * setVCard can still store null.
     */
    private VCard mVCard = VCard.Companion.getEmpty();
    private final XmppChatParticipantKey mKey;
    private XmppSubscriptionState mSubscriptionState;
    private Bitmap mImage;

    public XmppBuddy(XmppChatParticipantKey key) {
        mKey = key;
    }

    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();
        // The vCard is consulted only when no explicit name is set, and the null check covers a
        // vCard cleared through setVCard.
        if (TextUtils.isEmpty(displayName) && mVCard != null) {
            displayName = mVCard.getFormattedName();
            if (TextUtils.isEmpty(displayName)) {
                // Joins given and family names with one space, adding the space only when both
                // exist; e.g. given Ann, family Lee gives "Ann Lee", while a family name alone
                // gives "Lee".
                displayName = "";
                if (!TextUtils.isEmpty(mVCard.getGivenName())) {
                    displayName = mVCard.getGivenName();
                }
                if (!TextUtils.isEmpty(mVCard.getFamilyName())) {
                    if (!TextUtils.isEmpty(displayName)) {
                        displayName += " ";
                    }
                    displayName += mVCard.getFamilyName();
                }
            }
        }
        // The last fallback, reached when the explicit name and every vCard name are empty or the
        // vCard is null.
        if (TextUtils.isEmpty(displayName)) {
            displayName = ImpsUtils.removeDomainFromAddress(getImAddress());
        }
        return displayName;
    }

    public void setVCard(VCard vCard) {
        mVCard = vCard;
    }

    public VCard getVCard() {
        return mVCard;
    }

    public XmppChatParticipantKey getKey() {
        return mKey;
    }

    /**
     * True only for InOut, Out and Out_InPending; a state never set through setSubscription is
     * null and yields false.
     */
    public boolean userIsSubscribedToThisBuddy() {
        return mSubscriptionState == XmppSubscriptionState.InOut || mSubscriptionState == XmppSubscriptionState.Out
                || mSubscriptionState == XmppSubscriptionState.Out_InPending;
    }

    public void setSubscription(XmppSubscriptionState state) {
        mSubscriptionState = state;
    }

    public XmppSubscriptionState getSubscription() {
        return mSubscriptionState;
    }

    @Override
    public ChatParticipantKey getChatParticipantKey() {
        return mKey;
    }

    public Bitmap getAvatarIcon() {
        return mImage;
    }

    public void setAvatar(Bitmap image) {
        mImage = image;
    }
}
