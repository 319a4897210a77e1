/*
 * Registers the call UI's screens for the screen framework. Each constant binds an AbstractScreen
 * subclass and an optional parent constant, and exposes them through the IScreenEnum getters.
 * Constants built without a parent report null as parent, while sub-screens name the coordinator
 * or call screen they hang under. For example, BUDDY_PICKER's parent is COLLAB_PARTICIPANT_LIST,
 * whose parent is CALL_COORDINATOR_PHONE. Every constant reports DefaultScreenSet.NONE as its
 * screen set.
 */
package com.lanvino.voip.ui.call.helpers;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;
import com.lanvino.voip.ui.call.screens.CallPipCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.DtmfScreen;
import com.lanvino.voip.ui.call.screens.QuickResponseScreen;
import com.lanvino.voip.ui.call.screens.VideoPhoneScreen;
import com.lanvino.voip.ui.call.screens.VideoTabletScreen;
import com.lanvino.voip.ui.call.vccs.PinEntryScreen;
import com.lanvino.voip.ui.call.vccs.VccsParticipantListScreen;
import com.lanvino.voip.ui.call.vccs.VccsVideoSettingsScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallPhoneScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallTabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.shared.callstats.CallStatsScreen;
import com.lanvino.voip.ui.shared.pickers.CollabBuddyPickerScreen;

public enum ECallScreenList implements IScreenEnum {
    /**
     * Call coordinator screens
     */
    CALL_COORDINATOR_PHONE              (CallPhoneCoordinatorScreen.class),
    GENBAND_CALL_COORDINATOR_PHONE      (GenbandCallPhoneCoordinatorScreen.class),
    CALL_COORDINATOR_TABLET             (CallTabletCoordinatorScreen.class),
    CALL_COORDINATOR_PIP                (CallPipCoordinatorScreen.class),
    GENBAND_CALL_COORDINATOR_TABLET     (GenbandCallTabletCoordinatorScreen.class),

    /**
     * Call screens
     */

    CALL                                (CallPhoneScreen.class),
    GENBAND_CALL                        (GenbandCallPhoneScreen.class),
    VIDEO                               (VideoPhoneScreen.class),
    VIDEO_TABLET                        (VideoTabletScreen.class),
    /**
     * From here on, constants pass a parent. Java forbids an enum constant's arguments from naming
     * a constant declared later, so every parent must appear above its children.
     */
    CONVERSATION                        (ConvScreen.class, CALL_COORDINATOR_PHONE),

    // collab sub-screens
    COLLAB_PARTICIPANT_LIST             (VccsParticipantListScreen.class, CALL_COORDINATOR_PHONE),
    COLLAB_VIDEO_SETTINGS               (VccsVideoSettingsScreen.class, CALL_COORDINATOR_PHONE),
    PIN_ENTRY                           (PinEntryScreen.class, CALL_COORDINATOR_PHONE),
    /**
     * Its parent is itself a sub-screen, so the parent chain can be more than one level deep.
     */
    BUDDY_PICKER                        (CollabBuddyPickerScreen.class, COLLAB_PARTICIPANT_LIST),

    // shared call screens components
    ADD_CALL                            (DialerScreen.class, CALL),
    /**
     * ADD_CALL, TRANSFER_CALL and DIALER_DTMF have the same screen class and the same parent. Only
     * the constant itself tells them apart.
     */
    TRANSFER_CALL                       (DialerScreen.class, CALL),
    DIALER_DTMF                         (DialerScreen.class, CALL),
    CALL_STATS                          (CallStatsScreen.class, CALL),
    QUICK_RESPONSES                     (QuickResponseScreen.class, CALL),
    DTMF                                (DtmfScreen.class, CALL)
    ;

    /**
     * Set once in the constructor; getScreenClass and toString read it.
     */
    private Class<? extends AbstractScreen> mClass;
    private IScreenEnum mParent;
    /**
     * Always DefaultScreenSet.NONE, because the constructor assigns no other value.
     */
    private IScreenSetEnum mScreenSet;

    /**
     * Chains to the two-argument constructor with a null parent, which marks the screen as
     * top-level.
     */
    ECallScreenList(Class<? extends AbstractScreen> pClass){
        this(pClass, null);
    }

    ECallScreenList(Class<? extends AbstractScreen> pClass, ECallScreenList parent){
        mClass = pClass;
        mParent = parent;
        mScreenSet = DefaultScreenSet.NONE;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass(){
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public String toString() {
        // Example: CALL prints as "Screen name: CALL | Class: CallPhoneScreen".
        return "Screen name: " + this.name() + " | Class: " + mClass.getSimpleName();
    }

    @Override
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }
}
