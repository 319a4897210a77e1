/*
 * Creates screen objects from branded descriptors, registers them in an insertion-ordered map,
 * attaches their views to containers and steps each one through start, resume, pause, stop and
 * destroy so it follows the activity state recorded here. Showing goes through synchronousShow
 * (show only posts it to the main thread), which clears the container, creates the new screen and
 * brings it up to the activity's state; destroyScreen walks the same steps back down and detaches
 * the view. A dialog screen may take a live screen out of its pane and give it back when the
 * dialog's container is hidden. Saved state is keyed by screen name and used once, by the next
 * creation of a screen with that name.
 */
package com.lanvino.common.uiframework.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the screens of one activity, keeps them by descriptor (after branding), shows them in
 * containers and carries the activity's life cycle, results and state to them. A container's tag
 * holds the name of the screen shown in it.
 */
public class ScreenManager {

    private static final String TAG = "ScreenManager";
    /**
     * Extra put on an intent once the coordinator's handler accepted it; hasHandledIntentFlag
     * reads it back.
     */
    private static final String KEY_HANDLED_INTENT = "com.lanvino.common.uiframework.HANDLED_INTENT";
    /**
     * Each screen's state is saved under this prefix plus getName of its descriptor, so every
     * screen has its own bundle in the activity state.
     */
    private static final String KEY_SCREEN_STATE_PREFIX = "com.lanvino.common.uiframework.SCREEN_STATE.";
    /**
     * When args hold true under this key, bringToActivityState starts the screen but leaves it
     * unresumed.
     */
    private static final String KEY_SKIP_RESUME = "KEY_SKIP_RESUME";

    private final AbstractActivity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by branded descriptor, one screen per descriptor; insertion order is creation order,
     * which onActivityDestroyed walks backward so the earliest created screen is destroyed last.
     */
    private final Map<IScreenEnum, AbstractScreen<?>> mScreens = new LinkedHashMap<>();
    /** Screens paused on request (pages not shown); the activity resume leaves them paused. */
    private final Set<IScreenEnum> mHeldScreens = new HashSet<>();
    /** By a dialog's container: the pane whose screen the dialog took, and that screen's state. */
    private final Map<ViewGroup, Pair<ViewGroup, Bundle>> mLentPanes = new HashMap<>();
    /**
     * Intents waiting for the next onActivityResumed, which hands each to handleIntent and empties
     * the list.
     */
    private final List<Intent> mPendingIntents = new ArrayList<>();
    /**
     * Per-screen bundles copied from savedInstanceState in onActivityCreated; createScreen takes a
     * bundle out the first time a screen of that name is created.
     */
    private final Bundle mRestoredStates = new Bundle();
    private EActivityState mActivityState = EActivityState.NONE;
    private IScreenBranding mScreenBranding;
    /**
     * Set in synchronousShow to the first shown screen implementing ICoordinator; cleared by
     * destroyScreen when that screen goes.
     */
    private AbstractScreen<?> mCoordinatorScreen;

    public ScreenManager(AbstractActivity activity) {
        mActivity = activity;
    }

    public AbstractActivity getActivity() {
        return mActivity;
    }

    public EActivityState getActivityState() {
        return mActivityState;
    }

    public IScreenBranding getScreenBranding() {
        // Asked from the activity on first use only, then cached for every later brand call.
        if (mScreenBranding == null) {
            mScreenBranding = mActivity.getScreenBranding();
        }
        return mScreenBranding;
    }

    /**
     * The activity's coordinator, or null while none is shown.
     */
    public ICoordinator getCoordinator() {
        return mCoordinatorScreen instanceof ICoordinator ? (ICoordinator) mCoordinatorScreen : null;
    }

    //region screens

    public AbstractScreen getScreen(IScreenEnum screen) {
        if (screen == null) {
            return null;
        }
        // The branded descriptor is tried first, then the descriptor as given, so a screen
        // registered under either is found.
        AbstractScreen<?> s = mScreens.get(getScreenBranding().brand(screen));
        return s != null ? s : mScreens.get(screen);
    }

    public AbstractScreen findScreenByName(String name) {
        if (name == null) {
            return null;
        }
        // Linear search in creation order, comparing the names getName builds, which are the
        // values written to container tags.
        for (AbstractScreen<?> screen : mScreens.values()) {
            if (name.equals(getName(screen.getDescriptor()))) {
                return screen;
            }
        }
        return null;
    }

    static String getName(IScreenEnum screen) {
        // The descriptor's class name, a dot and its toString(); for example class a.b.Screens
        // with toString HOME gives "a.b.Screens.HOME".
        return screen.getClass().getName() + "." + screen;
    }

    /**
     * 1 for a root screen, one more for each parent above the screen.
     */
    public int getHierarchyLevel(IScreenEnum screen) {
        // Counts the screen itself and each parent up the chain: a root gives 1, its child 2, and
        // null gives 0.
        int level = 0;
        for (IScreenEnum s = screen; s != null; s = s.getParent()) {
            level++;
        }
        return level;
    }

    public boolean shouldStayUnderKeyboard(IScreenEnum screen) {
        // The annotation is read from the branded screen's class, so a branded replacement decides
        // for itself.
        return screen != null && AnnotationParser.getStayUnderKeyboard(getScreenBranding().brand(screen).getScreenClass());
    }

    /**
     * Returns the live screen, or creates it without a container.
     */
    public AbstractScreen getOrCreate(IScreenEnum screen, Bundle savedState, Bundle args) {
        // A live screen is returned as is, even if its arguments differ from args.
        AbstractScreen<?> existing = getScreen(screen);
        if (existing != null) {
            return existing;
        }
        // Created with no container, so its view is not attached anywhere; it is still registered
        // and brought to the activity's state.
        AbstractScreen<?> created = createScreen(getScreenBranding().brand(screen), null, savedState, args, null);
        if (created != null) {
            bringToActivityState(created, args);
        }
        return created;
    }

    /**
     * Shows the screen in the container right away, in place of what the container shows.
     */
    public void synchronousShow(IScreenEnum screen, ViewGroup container, Bundle savedState, Bundle args) {
        IScreenEnum branded = getScreenBranding().brand(screen);
        String name = getName(branded);
        AbstractScreen<?> existing = mScreens.get(branded);
        // Only when the screen is registered, the container's tag names it, and its view sits in
        // this very container is the show reduced to passing new arguments.
        if (existing != null && name.equals(container.getTag()) && existing.getView() != null
                && existing.getView().getParent() == container) {
            // Already shown here: it gets the new arguments only.
            if (args != null) {
                existing.onNewConfig(args);
            }
            return;
        }
        // Clears the container first, destroying what it shows, which may give a lent screen back
        // to its pane.
        hide(container);
        if (existing != null) {
            // The same screen shown in another container is destroyed, since the map holds just
            // one instance per descriptor.
            destroyScreen(existing, false);
        }
        AbstractScreen<?> created = createScreen(branded, container, savedState, args, null);
        if (created == null) {
            return;
        }
        container.addView(created.getView());
        // This tag is what hide and findScreenByName use later to find the screen shown here.
        container.setTag(name);
        // A later coordinator does not replace one that is still alive.
        if (mCoordinatorScreen == null && created instanceof ICoordinator) {
            mCoordinatorScreen = created;
        }
        bringToActivityState(created, args);
    }

    /**
     * Shows the screen in the container once the current work on the main thread is done.
     */
    public void show(IScreenEnum screen, ViewGroup container, Bundle args) {
        // Runs later on the main thread with no saved state; the check inside drops the show if
        // the activity was destroyed in the meantime.
        mHandler.post(() -> {
            if (mActivityState != EActivityState.DESTROYED) {
                synchronousShow(screen, container, null, args);
            }
        });
    }

    /**
     * Removes and destroys the screen shown in the container; a dialog's screen taken from a pane
     * goes back to that pane, if nothing took its place there.
     */
    public void hide(ViewGroup container) {
        // A container without a tag, or with a name no live screen has, yields null and only its
        // views are removed.
        AbstractScreen<?> screen = findScreenByName((String) container.getTag());
        // Taken out of the map so a lent pane is given back at most once.
        Pair<ViewGroup, Bundle> pane = mLentPanes.remove(container);
        container.setTag(null);
        if (screen != null) {
            destroyScreen(screen, false);
        }
        container.removeAllViews();
        // The screen goes back only when the pane's tag is still null, i.e. nothing was shown
        // there since; its saved bundle is passed both as saved state and as arguments.
        if (screen != null && pane != null && pane.first.getTag() == null) {
            synchronousShow(screen.getDescriptor(), pane.first, pane.second, pane.second);
            resumeScreen(screen.getDescriptor(), false);
        }
    }

    public void resumeScreen(IScreenEnum screen, boolean evenIfActivityPaused) {
        AbstractScreen<?> s = getScreen(screen);
        if (s == null) {
            return;
        }
        // Leaving the held set lets onActivityResumed resume the screen again later.
        mHeldScreens.remove(s.getDescriptor());
        if (mActivityState == EActivityState.RESUMED || evenIfActivityPaused) {
            // Started only from CREATED or STOPPED, then resumed unless already resumed; with
            // evenIfActivityPaused this also happens while the activity is paused or stopped.
            if (s.getState() == AbstractScreen.EScreenState.CREATED || s.getState() == AbstractScreen.EScreenState.STOPPED) {
                s.performStart();
            }
            if (s.getState() != AbstractScreen.EScreenState.RESUMED) {
                s.performResume();
            }
        }
    }

    public void pauseScreen(IScreenEnum screen, boolean finishing) {
        AbstractScreen<?> s = getScreen(screen);
        if (s == null) {
            return;
        }
        // Held even when it was not resumed, so the next onActivityResumed skips it until
        // resumeScreen is called.
        mHeldScreens.add(s.getDescriptor());
        if (s.getState() == AbstractScreen.EScreenState.RESUMED) {
            s.performPause(finishing);
        }
    }

    /**
     * Creates a screen inside a ScreenHolderDialog; the dialog's container shows its view.
     */
    public AbstractScreen createDialogScreen(IScreenEnum screen, ViewGroup container, Bundle args, ScreenHolderDialog dialog,
            AbstractScreen<?> resultReceiver) {
        IScreenEnum branded = getScreenBranding().brand(screen);
        AbstractScreen<?> existing = mScreens.get(branded);
        if (existing != null) {
            // When the existing screen sits in a parent, its state is saved and the parent
            // recorded under the dialog's container, so hide(container) can show it there again.
            if (existing.getView() != null && existing.getView().getParent() instanceof ViewGroup) {
                Bundle state = new Bundle();
                existing.performSaveState(state);
                mLentPanes.put(container, Pair.create((ViewGroup) existing.getView().getParent(), state));
            }
            // destroyScreen detaches the view and clears the pane's tag, which is what lets hide
            // later give the screen back.
            destroyScreen(existing, false);
        }
        AbstractScreen<?> created = createScreen(branded, container, null, args, dialog);
        if (created == null) {
            return null;
        }
        // Set after creation, so performCreate runs before the screen knows its result receiver.
        created.setResultReceiver(resultReceiver);
        container.addView(created.getView());
        container.setTag(getName(branded));
        bringToActivityState(created, args);
        return created;
    }

    private AbstractScreen<?> createScreen(IScreenEnum branded, ViewGroup container, Bundle savedState, Bundle args,
            ScreenHolderDialog dialog) {
        Log.d(TAG, "Creating " + branded);
        AbstractScreen<?> screen;
        try {
            // Needs a public no-argument constructor; any failure becomes a RuntimeException
            // naming the descriptor, so this never returns null.
            screen = branded.getScreenClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not create screen " + branded, e);
        }
        screen.init(this, branded, args);
        screen.setScreenHolderDialog(dialog);
        // Registered before createView and performCreate, so getScreen finds it during its own
        // creation; any earlier screen under the same descriptor is replaced in the map.
        mScreens.put(branded, screen);
        screen.createView(LayoutInflater.from(mActivity), container);

        // The create bundle is the first non-null of savedState, the restored state, and args;
        // after recreation with no savedState the restored bundle is used and removed, so a second
        // creation of that screen falls back to args.
        Bundle createBundle = savedState;
        String stateKey = KEY_SCREEN_STATE_PREFIX + getName(branded);
        if (createBundle == null && mRestoredStates.containsKey(stateKey)) {
            // State saved before the activity was recreated.
            createBundle = mRestoredStates.getBundle(stateKey);
            mRestoredStates.remove(stateKey);
        }
        if (createBundle == null) {
            createBundle = args;
        }
        screen.performCreate(createBundle);
        return screen;
    }

    private void bringToActivityState(AbstractScreen<?> screen, Bundle args) {
        // A screen that reached DESTROYED during creation is left as it is.
        if (screen.getState() == AbstractScreen.EScreenState.DESTROYED) {
            return;
        }
        // Started for an activity that is started, resumed or paused; while the activity is
        // CREATED or STOPPED the screen stays created.
        if (mActivityState == EActivityState.STARTED || mActivityState == EActivityState.RESUMED
                || mActivityState == EActivityState.PAUSED) {
            screen.performStart();
        }
        boolean skipResume = args != null && args.getBoolean(KEY_SKIP_RESUME, false);
        if (mActivityState == EActivityState.RESUMED && !skipResume) {
            screen.performResume();
        }
    }

    private void destroyScreen(AbstractScreen<?> screen, boolean finishing) {
        Log.d(TAG, "Destroying " + screen.getDescriptor());
        AbstractScreen.EScreenState state = screen.getState();
        // Steps down in order, each step only from a state that needs it; the local state is set
        // to PAUSED after the pause so the stop still runs.
        if (state == AbstractScreen.EScreenState.RESUMED) {
            screen.performPause(finishing);
            state = AbstractScreen.EScreenState.PAUSED;
        }
        if (state == AbstractScreen.EScreenState.STARTED || state == AbstractScreen.EScreenState.PAUSED) {
            screen.performStop(finishing);
        }
        if (screen.getState() != AbstractScreen.EScreenState.DESTROYED) {
            screen.performDestroy(finishing);
        }
        // Removed only if the map still holds this instance, so destroying a replaced instance
        // keeps its successor registered.
        if (mScreens.get(screen.getDescriptor()) == screen) {
            mScreens.remove(screen.getDescriptor());
        }
        mHeldScreens.remove(screen.getDescriptor());
        if (screen.getView() != null && screen.getView().getParent() instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) screen.getView().getParent();
            // The tag is cleared only if it still names this screen, so a tag set for another
            // screen survives.
            if (getName(screen.getDescriptor()).equals(container.getTag())) {
                container.setTag(null);
            }
            container.removeView(screen.getView());
        }
        if (screen == mCoordinatorScreen) {
            mCoordinatorScreen = null;
        }
    }

    private List<AbstractScreen<?>> screens() {
        // A copy, so callbacks may create or destroy screens while the caller loops.
        return new ArrayList<>(mScreens.values());
    }

    //endregion

    //region activity life cycle (called by AbstractActivity)

    public void onActivityCreated(Bundle savedInstanceState, ViewGroup root, IScreenEnum coordinator, Bundle args) {
        mActivityState = EActivityState.CREATED;
        if (savedInstanceState != null) {
            // Only the prefixed per-screen bundles are kept; they wait until createScreen asks for
            // them.
            for (String key : savedInstanceState.keySet()) {
                if (key.startsWith(KEY_SCREEN_STATE_PREFIX)) {
                    mRestoredStates.putBundle(key, savedInstanceState.getBundle(key));
                }
            }
        }
        // Shown in the root container; it becomes the coordinator if it implements ICoordinator.
        synchronousShow(coordinator, root, null, args);
    }

    public void onActivityStarted() {
        mActivityState = EActivityState.STARTED;
        for (AbstractScreen<?> screen : screens()) {
            if (screen.getState() == AbstractScreen.EScreenState.CREATED || screen.getState() == AbstractScreen.EScreenState.STOPPED) {
                screen.performStart();
            }
        }
    }

    public void onActivityResumed() {
        mActivityState = EActivityState.RESUMED;
        for (AbstractScreen<?> screen : screens()) {
            // Held screens stay paused here; only resumeScreen brings them back.
            boolean held = mHeldScreens.contains(screen.getDescriptor());
            if (!held && (screen.getState() == AbstractScreen.EScreenState.STARTED
                    || screen.getState() == AbstractScreen.EScreenState.PAUSED)) {
                screen.performResume();
            }
        }
        // Copied and cleared before handling, so an intent queued while handling waits for the
        // next resume instead of being lost or handled in this loop.
        List<Intent> pending = new ArrayList<>(mPendingIntents);
        mPendingIntents.clear();
        for (Intent intent : pending) {
            handleIntent(intent);
        }
    }

    public void onActivityPaused(boolean finishing) {
        mActivityState = EActivityState.PAUSED;
        for (AbstractScreen<?> screen : screens()) {
            if (screen.getState() == AbstractScreen.EScreenState.RESUMED) {
                screen.performPause(finishing);
            }
        }
    }

    public void onActivityStopped(boolean finishing) {
        mActivityState = EActivityState.STOPPED;
        // Each resumed screen is paused before it is stopped, so a stop always follows a pause.
        for (AbstractScreen<?> screen : screens()) {
            AbstractScreen.EScreenState state = screen.getState();
            if (state == AbstractScreen.EScreenState.STARTED || state == AbstractScreen.EScreenState.PAUSED
                    || state == AbstractScreen.EScreenState.RESUMED) {
                if (state == AbstractScreen.EScreenState.RESUMED) {
                    screen.performPause(finishing);
                }
                screen.performStop(finishing);
            }
        }
    }

    public void onActivityDestroyed(boolean finishing) {
        // Walked in reverse creation order; the state becomes DESTROYED only afterwards, which the
        // task posted by show checks.
        List<AbstractScreen<?>> all = screens();
        // Children first, the coordinator last.
        for (int i = all.size() - 1; i >= 0; i--) {
            destroyScreen(all.get(i), finishing);
        }
        mActivityState = EActivityState.DESTROYED;
    }

    public void onActivitySaveState(Bundle outState) {
        // Uses the same prefix-and-name keys that onActivityCreated and onActivityRestoringState
        // read back.
        for (AbstractScreen<?> screen : screens()) {
            Bundle state = new Bundle();
            screen.performSaveState(state);
            outState.putBundle(KEY_SCREEN_STATE_PREFIX + getName(screen.getDescriptor()), state);
        }
    }

    /**
     * Hands saved state to the live screens that have some in the bundle.
     */
    public void onActivityRestoringState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        for (AbstractScreen<?> screen : screens()) {
            // Screens with nothing stored under their name are skipped.
            Bundle state = savedInstanceState.getBundle(KEY_SCREEN_STATE_PREFIX + getName(screen.getDescriptor()));
            if (state != null) {
                screen.onRestoreState(state);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every live screen receives every result; picking out its own request code is left to the
        // screen.
        for (AbstractScreen<?> screen : screens()) {
            screen.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (AbstractScreen<?> screen : screens()) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * @return true when the coordinator handled back
     */
    public boolean onBackPressed() {
        // Only the coordinator sees back presses; with none shown the result is false.
        return mCoordinatorScreen != null && mCoordinatorScreen.onBackPressed(false);
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        for (AbstractScreen<?> screen : screens()) {
            // The first resumed screen in creation order that returns true consumes the key, and
            // the rest are not asked.
            if (screen.getState() == AbstractScreen.EScreenState.RESUMED && screen.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    public void onSoftKeyboardOpen(int height) {
        for (AbstractScreen<?> screen : screens()) {
            screen.onSoftKeyboardOpen(height);
        }
    }

    public void onSoftKeyboardClosed() {
        for (AbstractScreen<?> screen : screens()) {
            screen.onSoftKeyboardClosed();
        }
    }

    public void onUserLeaveHint() {
        for (AbstractScreen<?> screen : screens()) {
            screen.onUserLeaveHint();
        }
    }

    //endregion

    //region intents

    /**
     * Hands the intent to the coordinator's intent handler; a handled intent is marked so it is not
     * handled twice.
     */
    public void handleIntent(Intent intent) {
        ICoordinator coordinator = getCoordinator();
        // Without a coordinator there is no intent handler.
        if (coordinator == null) {
            return;
        }
        AbstractIntentHandler handler = coordinator.getIntentHandler();
        if (handler == null) {
            return;
        }
        try {
            // The flag is put on this same Intent object; an exception goes to CrashInDebug and is
            // not thrown on, and the intent stays unmarked.
            if (handler.handle(intent)) {
                intent.putExtra(KEY_HANDLED_INTENT, true);
            }
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Keeps the intent until the activity is resumed.
     */
    public void queuePendingIntent(Intent intent) {
        // An intent already in the list, as contains compares it, is queued once only.
        if (!mPendingIntents.contains(intent)) {
            mPendingIntents.add(intent);
        }
    }

    public static boolean hasHandledIntentFlag(Intent intent) {
        // False when the extra is missing.
        return intent.getBooleanExtra(KEY_HANDLED_INTENT, false);
    }

    //endregion
}
