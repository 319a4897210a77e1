package com.lanvino.common.controller.settings.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The visibility of GUI elements, as stored in the settings and applied to views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a plain Application: the program's own starts the controllers and the SIP stack
public class GuiVisibilityStoreTest {

    @Test
    public void storedVisibilityElseEnabledAndHowViewsShowIt() {
        Settings settings = Settings.get(RuntimeEnvironment.getApplication());
        GuiVisibilityStore store = new GuiVisibilityStore(settings);
        EGuiElement first = EGuiElement.values()[0];
        EGuiElement second = EGuiElement.values()[1];
        assertEquals(EGuiVisibility.Enabled, store.getGuiVisibility(first));

        settings.set(ESetting.GuiVisibilities, Collections.singletonMap(first.name(), "Hidden"));
        assertEquals(EGuiVisibility.Hidden, store.getGuiVisibility(first));
        assertEquals(EGuiVisibility.Enabled, store.getGuiVisibility(second));
        assertEquals(EGuiVisibility.Enabled, store.getGuiVisibility(null));

        assertEquals(EGuiVisibility.Hidden, EGuiVisibility.get(true, true));
        assertEquals(EGuiVisibility.ReadOnly, EGuiVisibility.get(false, true));
        assertEquals(EGuiVisibility.Enabled, EGuiVisibility.get(false, false));

        View view = new View(RuntimeEnvironment.getApplication());
        EGuiVisibility.assignVisibility(view, EGuiVisibility.Hidden);
        assertEquals(View.GONE, view.getVisibility());
        EGuiVisibility.assignVisibility(view, EGuiVisibility.ReadOnly);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(view.isEnabled());
        EGuiVisibility.assignVisibility(view, null);
        assertTrue(view.isEnabled());
    }
}
