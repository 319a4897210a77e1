/*
 * Holds one Genband contact as mutable fields set one by one through setters, with a display name
 * derived from first, last and nickname. Text fields start as empty strings, presence starts as
 * Unknown, and the phone list is created once and filled through the live list that `getPhones`
 * returns. Two flags track presence subscription separately: whether it is wanted and whether it
 * has been made.
 */
package com.lanvino.common.controller.contacts.genband;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.EPresenceStatus;

import java.util.ArrayList;

/**
 * A Genband friend or directory entry: a personal (ePab) or global (eGab) address book entry, or a
 * SIP or XMPP buddy shown among the friends. Phones carry their kind in the sub type (-999 the
 * softphone, 1 home, 2 mobile, 3 work, 5 fax, 6 pager).
 */
public class FriendDataObject {

    /**
     * Which of the four sources described above the entry came from.
     */
    public enum ContactType {
        ePab,
        eGab,
        eSip,
        eXmpp
    }

    /**
     * A new object counts as a personal address book entry until `setType` changes it.
     */
    private ContactType mType = ContactType.ePab;
    /**
     * Text fields start as "", so getters return empty rather than null unless a setter passes
     * null.
     */
    private String mUniqueIdentifier = "";
    private String mNickName = "";
    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";
    private String mAvatarUrl = "";
    /**
     * The avatar bitmap is null until it is set.
     */
    private Bitmap mAvatarBitmap;
    private String mGroup = "";
    /**
     * Starts with Unknown status and empty text until a presence is set.
     */
    private BuddyPresence mPresence = new BuddyPresence(EPresenceStatus.Unknown, "");
    /**
     * Records the wish to receive presence, while the next flag records that the subscription has
     * been made. The two can differ.
     */
    private boolean mSubscribeToListenPresenceChanges;
    private boolean mAlreadySubscribed;
    /**
     * The list is final and has no setter. Callers add phones to the list that `getPhones`
     * returns.
     */
    private final ArrayList<PhoneNumber> mPhones = new ArrayList<>();

    public ContactType getType() {
        return mType;
    }

    public void setType(ContactType type) {
        mType = type;
    }

    public String getUniqueIdentifier() {
        return mUniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        mUniqueIdentifier = uniqueIdentifier;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    /** First and last name; the nickname when there is neither. */
    public String getDisplayName() {
        // Null parts count as empty. For example, first "Ann" and last null give "Ann " trimmed to
        // "Ann". Both empty give " ", which trims to "" and falls through to the nickname.
        String name = ((mFirstName == null ? "" : mFirstName) + " " + (mLastName == null ? "" : mLastName)).trim();
        if (TextUtils.isEmpty(name)) {
            // A null nickname yields "", so this method never returns null.
            return mNickName == null ? "" : mNickName;
        }
        return name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public Bitmap getAvatarBitmap() {
        return mAvatarBitmap;
    }

    public void setAvatarBitmap(Bitmap avatarBitmap) {
        mAvatarBitmap = avatarBitmap;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
    }

    public BuddyPresence getPresence() {
        return mPresence;
    }

    public void setPresence(BuddyPresence presence) {
        mPresence = presence;
    }

    /** Whether the user wants this friend's presence. */
    public boolean isSubscribeToListenPresenceChanges() {
        return mSubscribeToListenPresenceChanges;
    }

    public void setSubscribeToListenPresenceChanges(boolean subscribe) {
        mSubscribeToListenPresenceChanges = subscribe;
    }

    /** Whether the presence subscription to this friend has been made. */
    public boolean isAlreadySubscribed() {
        return mAlreadySubscribed;
    }

    public void setAlreadySubscribed(boolean alreadySubscribed) {
        mAlreadySubscribed = alreadySubscribed;
    }

    public ArrayList<PhoneNumber> getPhones() {
        // Returns the live list, not a copy, so changes made by callers affect this object.
        return mPhones;
    }

    @Override
    public String toString() {
        // Uses `getDisplayName`, so an entry without names prints its nickname.
        return "FriendDataObject [type=" + mType + ", id=" + mUniqueIdentifier + ", name=" + getDisplayName() + "]";
    }
}
