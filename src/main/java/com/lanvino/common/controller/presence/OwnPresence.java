package com.lanvino.common.controller.presence;

/**
 * The user's own presence: a status and the note the user typed (kept as typed, see
 * {@link #getRealPresenceNote()}).
 */
public class OwnPresence extends BuddyPresence {

    private final String mNote;

    public OwnPresence(EPresenceStatus status, String note) {
        super(status, note);
        mNote = note == null ? "" : note;
    }

    /** The note as the user typed it, empty when there is none. */
    public String getRealPresenceNote() {
        return mNote;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OwnPresence)) return false;
        OwnPresence other = (OwnPresence) o;
        return getStatus() == other.getStatus() && mNote.equals(other.mNote);
    }

    @Override
    public int hashCode() {
        return getStatus().hashCode() * 31 + mNote.hashCode();
    }

    @Override
    public String toString() {
        return "OwnPresence[" + getStatus() + ", " + mNote + "]";
    }
}
