package com.lanvino.common.controller.contacts.genband;

/**
 * A {@link GenbandContactModule.IObserver} whose callbacks do nothing, so that an observer
 * overrides only the events it cares about.
 */
public class GenbandObserverAdapter implements GenbandContactModule.IObserver {

    @Override
    public void onFriendListUpdated() {
    }

    @Override
    public void onDirectoryContactListUpdated() {
    }

    @Override
    public void onFriendPresenceChanged(FriendDataObject gContactDo) {
    }
}
