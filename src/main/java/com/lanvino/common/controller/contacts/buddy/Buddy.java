/*
 * Holds the shared state of a presence-enabled contact: an IM address, a display name and a
 * presence. All three start non-null, as empty strings and an Unknown presence with an empty
 * string, so getters return non-null until a setter stores null. Subclasses supply the chat
 * participant key.
 */
package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatParticipantKey;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.EPresenceStatus;

/**
 * Buddy represents a user's presence-enabled contact.
 */
public abstract class Buddy {

    private BuddyPresence mPresence;
    private String mAddress;
    private String mDisplayName;

    public Buddy() {
        mPresence = new BuddyPresence(EPresenceStatus.Unknown, "");
        mAddress = "";
        mDisplayName = "";
    }

    /**
     * IM address of the buddy
     */
    public final void setImAddress(String address) {
        mAddress = address;
    }

    /**
     * IM address of this buddy
     */
    public final String getImAddress() {
        return mAddress;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPresence(BuddyPresence p) {
        mPresence = p;
    }

    public final BuddyPresence getPresence() {
        return mPresence;
    }

    /**
     * Builds the key through BuddyKeyUtils on every call rather than caching it, so it reflects
     * whatever that helper reads from this buddy at call time.
     */
    public String getBuddyKey() {
        return BuddyKeyUtils.getNewBuddyKey(this);
    }

    public abstract ChatParticipantKey getChatParticipantKey();

    public boolean isOnline() {
        // setPresence accepts null, so a null presence is treated as offline here instead of
        // throwing.
        return getPresence() != null && getPresence().isStatusOnline();
    }
}
