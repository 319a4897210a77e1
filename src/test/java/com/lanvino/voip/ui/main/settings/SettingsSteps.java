package com.lanvino.voip.ui.main.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.StartProgram;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the settings pages: clicks on the text of a tab, row or button, on a
 * preference by its key, and reads the open dialog. Each step lets the main looper run for a
 * while, so that lists lay out their rows and animations end.
 */
public final class SettingsSteps {
    private SettingsSteps() {
    }

    /** Runs the main looper for a second, so that the lists lay out their rows. */
    public static void settle() {
        settle(null);
    }

    /**
     * As {@link #settle()}, drawing the window of the view after each tenth of a second as the
     * system draws its frames: scrolling views (the tabs' pager) move on when they are drawn.
     */
    public static void settle(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (root != null) {
                root.getRootView().draw(canvas);
            }
        }
    }

    /** The shown view (not gone, nor under a gone parent) whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the text shows under the root, scrolling its lists down as a user looks for it,
     * then clicks it (or its clickable parent).
     */
    public static void click(View root, String text) {
        settle();
        StartProgram.runUntil(() -> {
            if (findText(root, text) == null) {
                scrollDown(root);
                settle(root);
            }
            return findText(root, text) != null;
        });
        View view = findText(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(root);
    }

    private static void scrollDown(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            ((RecyclerView) root).scrollToPosition(((RecyclerView) root).getAdapter().getItemCount() - 1);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                scrollDown(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** Clicks the item with the text in a list (a menu's list, say). */
    public static void clickItem(View root, String text) {
        settle(root);
        StartProgram.runUntil(() -> findText(root, text) != null);
        View view = findText(root, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        settle(root);
    }

    /** Taps the main screen's Settings tab (the Settings list's title reads the same word). */
    public static void openSettingsTab(AbstractActivity activity) {
        TabsLayout tabs = activity.findViewById(com.lanvino.voip.R.id.main_navigation_tabs);
        tabs.getChildAt(tabs.indexOf(EScreenSet.SETTINGS)).performClick();
        settle(tabs);
    }

    /** Opens the settings tab, then the settings row with the given title. */
    public static void openSettingsRow(AbstractActivity activity, String title) {
        openSettingsTab(activity);
        click(activity.getWindow().getDecorView(), title);
    }

    /** Whether the screen's toolbar shows its title, readable, and the up arrow (or none). */
    public static boolean titled(AbstractActivity activity, IScreenEnum screen, int title, boolean up) {
        StartProgram.frames(activity);
        Toolbar bar = activity.getNewScreenManager().getScreen(screen).getToolbar();
        return bar != null && (bar.getNavigationIcon() != null) == up
                && StartProgram.readable(findText(bar, activity.getString(title)));
    }

    /** The view of the dialog shown last, once one is shown. */
    public static View dialog() {
        settle();
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the preference with the key on the preference page shown in the activity. */
    public static void clickPreference(AbstractActivity activity, String key) {
        settle();
        Supplier<ListView> list = () -> findList(activity.getWindow().getDecorView());
        StartProgram.runUntil(() -> list.get() != null);
        ListView listView = list.get();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                listView.performItemClick(adapter.getView(i, null, listView), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** The preference list shown (the page's list view). */
    private static ListView findList(View root) {
        if (root instanceof ListView && root.isShown()) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last. */
    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
