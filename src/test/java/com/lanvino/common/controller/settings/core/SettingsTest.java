/*
 * Exercises Settings on a Robolectric application. It covers typed reads that convert between
 * text, number, boolean, enum and list forms, and observers that are called once per direct change
 * and once per committed transaction, filtered by the settings they asked for. It also covers
 * owners, whose values lie over the default owner's, and storage, checked by destroying the
 * instance and getting a new one that reads the preferences again. Each test takes its Settings in
 * setUp, and the observers are held weakly, so the tests must keep them reachable.
 */
package com.lanvino.common.controller.settings.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The application's settings: typed reads, observers, owners and storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class SettingsTest {

    private Settings settings;

    @Before
    public void setUp() {
        // a new application per test gives new Settings and empty preferences
        settings = Settings.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsConvertToTheAskedTypeAndAValueOfAnotherTypeIsRefused() {
        // The values go in as mixed types: numeric text, "0" for a boolean, an int for an enum and
        // comma-separated text for a list.
        settings.set(ESetting.MaxAccounts, "7");
        settings.set(ESetting.ImPresence, "0");
        settings.set(ESetting.BriaXUserType, 2);
        settings.set(ESetting.BlfMonitoredLines, "a,b");
        // The text "7" reads as int 7 and long 7, and back as "7".
        assertEquals(7, settings.getInt(ESetting.MaxAccounts));
        assertEquals(7L, settings.getLong(ESetting.MaxAccounts));
        assertEquals("7", settings.getStr(ESetting.MaxAccounts));
        assertFalse(settings.getBool(ESetting.ImPresence));
        // "0" is read as false and comes back as the text "false", not as the "0" that was given.
        assertEquals("false", settings.getStr(ESetting.ImPresence));
        // The int 2 selects Managed, and below, the lower-case text "solo" selects Solo.
        assertEquals(EBriaXUserType.Managed, settings.getEnum(ESetting.BriaXUserType, EBriaXUserType.class));
        settings.set(ESetting.BriaXUserType, "solo");
        assertEquals(EBriaXUserType.Solo, settings.getEnum(ESetting.BriaXUserType, EBriaXUserType.class));
        // a value that names no constant of the enum reads as none
        assertNull(settings.getEnum(ESetting.ProvisioningState, EBriaXUserType.class));
        // The comma-separated "a,b" reads as a list of two strings.
        List<String> lines = settings.getList(ESetting.BlfMonitoredLines, String.class);
        assertEquals(Arrays.asList("a", "b"), lines);
        lines.add("c"); // a copy
        // Reading again still gives two entries, so the added "c" never reached the setting.
        assertEquals(2, settings.getList(ESetting.BlfMonitoredLines, String.class).size());

        // A boolean setting throws IllegalArgumentException for "maybe", and the earlier false is
        // kept.
        try {
            settings.set(ESetting.ImPresence, "maybe");
            fail("a value that is no boolean is refused");
        } catch (IllegalArgumentException expected) {
            assertFalse(settings.getBool(ESetting.ImPresence));
        }
    }

    @Test
    public void observersGetTheChangedSettingsTheyObserveOnceTransactionsWriteOnCommit() {
        List<Set<ESetting>> all = new ArrayList<>();
        List<Set<ESetting>> some = new ArrayList<>();
        // Each observer records a copy of every set it is called with; the first watches all
        // settings, the second only MaxAccounts.
        ISettingsObserver allObserver = changed -> all.add(EnumSet.copyOf(changed));
        ISettingsObserver someObserver = changed -> some.add(EnumSet.copyOf(changed));
        settings.attachWeakObserver(allObserver);
        settings.attachWeakObserver(someObserver, EnumSet.of(ESetting.MaxAccounts));

        settings.set(ESetting.MaxAccounts, 10); // the default: no change
        // Setting the value a setting already has calls no observer.
        assertTrue(all.isEmpty());
        settings.set(ESetting.MaxAccounts, 5);
        settings.set(ESetting.ImPresence, false);
        // Two direct sets give two calls of one setting each, and the filtered observer sees only
        // the MaxAccounts change.
        assertEquals(Arrays.asList(EnumSet.of(ESetting.MaxAccounts), EnumSet.of(ESetting.ImPresence)), all);
        assertEquals(Arrays.asList(EnumSet.of(ESetting.MaxAccounts)), some);

        // Writes in this transaction are marked with the Provisioning origin, which originOf
        // checks at the end.
        Settings.Transaction t = settings.startTransaction().useOrigin(ESettingDataOrigin.Provisioning);
        t.set(ESetting.MaxAccounts, 4);
        t.set(ESetting.ImPresence, true);
        // Inside the transaction the new value reads back, but the settings still show 5 and
        // neither observer has been called again.
        assertEquals(4, t.getInt(ESetting.MaxAccounts));
        assertEquals(5, settings.getInt(ESetting.MaxAccounts));
        assertEquals(2, all.size());
        t.commitUpdates();
        assertEquals(4, settings.getInt(ESetting.MaxAccounts));
        // The commit reports both changes in one set to the all-settings observer, and only
        // MaxAccounts to the filtered one.
        assertEquals(EnumSet.of(ESetting.MaxAccounts, ESetting.ImPresence), all.get(2));
        assertEquals(EnumSet.of(ESetting.MaxAccounts), some.get(1));

        settings.detachObserver(allObserver);
        settings.detachObserver(someObserver);
        settings.set(ESetting.MaxAccounts, 3);
        // After detaching, neither list grows when MaxAccounts changes.
        assertEquals(3, all.size());
        assertEquals(2, some.size());
        // MaxAccounts was last set directly, so its origin is User; ImPresence keeps the
        // Provisioning origin from the transaction.
        assertEquals("User", originOf(ESetting.MaxAccounts));
        assertEquals("Provisioning", originOf(ESetting.ImPresence));
    }

    /**
     * Scans the stored setting data for the entry whose name matches, and returns its origin as
     * text, or null when no entry matches.
     */
    private String originOf(ESetting setting) {
        for (SettingData d : settings.getSettingData()) {
            if (d.getSettingStr().equals(setting.name())) {
                return d.getOriginStr();
            }
        }
        return null;
    }

    @Test
    public void ownersHaveTheirOwnValuesOverTheDefaultOwnersAndAllAreStored() {
        List<Set<ESetting>> changes = new ArrayList<>();
        // A one-element array lets the owner observer's lambda count its calls.
        int[] ownerChanges = new int[1];
        ISettingsObserver observer = changed -> changes.add(EnumSet.copyOf(changed));
        ISettingsOwnerObserver ownerObserver = () -> ownerChanges[0]++;
        settings.attachWeakObserver(observer);
        settings.attachWeakOwnerObserver(ownerObserver);
        settings.set(ESetting.MaxAccounts, 5);
        // The record is cleared so that the list shows only the changes from the owner switches
        // and sets below.
        changes.clear();

        settings.setOwner(RuntimeEnvironment.getApplication(), "bob");
        assertEquals("bob", settings.getOwner());
        assertEquals(1, ownerChanges[0]);
        // Switching to bob calls the owner observer once, and since bob has no value of his own,
        // the read falls back to the default owner's 5.
        assertEquals(5, settings.getInt(ESetting.MaxAccounts)); // from the default owner
        settings.set(ESetting.MaxAccounts, 3);
        settings.setOwner(RuntimeEnvironment.getApplication(), null); // back to the default owner
        assertEquals(5, settings.getInt(ESetting.MaxAccounts));
        // Trace: the switch to bob leaves 5 visible and calls nothing; setting 3 for bob is one
        // change; going back to the default owner shows 5 again, a second change.
        assertEquals(Arrays.asList(EnumSet.of(ESetting.MaxAccounts), EnumSet.of(ESetting.MaxAccounts)), changes);
        settings.setOwner(RuntimeEnvironment.getApplication(), "");
        // Of the switches to null and to the empty name, only one calls the owner observer, so the
        // count is 2 and not 3.
        assertEquals(2, ownerChanges[0]);

        Settings.OwnerTransaction t = settings.startOwnerTransaction(RuntimeEnvironment.getApplication(), "carol");
        t.set(ESetting.ImPresence, false);
        t.set(ESetting.BriaXUserType, EBriaXUserType.Solo);
        t.set(ESetting.BlfMonitoredLines, Arrays.asList("a", "b"));
        // The commit writes carol's values and makes carol the owner in one step.
        t.commitUpdatesAndSetOwner();
        assertEquals("carol", settings.getOwner());
        assertFalse(settings.getBool(ESetting.ImPresence));

        // read afresh from the preferences
        settings.destroy();
        Settings reread = Settings.get(RuntimeEnvironment.getApplication());
        assertEquals("carol", reread.getOwner());
        assertFalse(reread.getBool(ESetting.ImPresence));
        assertEquals(EBriaXUserType.Solo, reread.getEnum(ESetting.BriaXUserType, EBriaXUserType.class));
        assertEquals(Arrays.asList("a", "b"), reread.getList(ESetting.BlfMonitoredLines, String.class));
        // Carol set no MaxAccounts, so the reread instance falls back to the default owner's
        // stored 5.
        assertEquals(5, reread.getInt(ESetting.MaxAccounts));
        reread.setOwner(RuntimeEnvironment.getApplication(), "bob");
        // Bob's own 3 survived storage, and bob reads ImPresence true, so carol's false stayed
        // hers.
        assertEquals(3, reread.getInt(ESetting.MaxAccounts));
        assertTrue(reread.getBool(ESetting.ImPresence));
        // the settings hold their observers weakly: keep them reachable to the end
        Reference.reachabilityFence(observer);
        Reference.reachabilityFence(ownerObserver);
    }
}
