/*
 * Hosts the main phone layout: a tab strip over a ViewPager that shows one root screen for each
 * tab. Tab clicks, pager swipes and calls through the Navigation flow all move the pager and the
 * tab selection together. A PagerBackStack that these paths share records the screens visited, so
 * back and up can return to them. Tabs are built before the adapter, because the screen list, the
 * stack size and the offscreen limit all come from the tab count. Chat availability decides
 * whether a chat tab exists, which shifts the indices of the tabs after it. Saved state restores
 * the stack and the last visible screen.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.tabs.OnTabClickedListener;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid;
import com.lanvino.common.uiframework.branding.ColorTabsLayout;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IDefaultMenuProvider;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.common.uiframework.screens.PagerBackStack;
import com.lanvino.common.uireusable.ScreenPagerAdapter;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * The screen registers itself as the tab, page-change and adapter-update listener at the end of
 * onCreate and removes those listeners in onDestroy. The data-corrupted listener is removed in
 * onDataCorrupted instead.
 */
@Menu(R.menu.menu_default)
@Layout(R.layout.phone_coordinator_screen_p)
public class PhoneCoordinatorScreen extends AbstractMainCoordinatorScreen<PhoneCoordinatorPresenter>
        implements OnTabClickedListener , ViewPager.OnPageChangeListener,
                    ScreenPagerAdapter.OnAdapterUpdateListener , ScreenPagerAdapter.OnDataCorruptedListener, IDefaultMenuProvider {


    public static final String TAG = "PhoneCoordinatorScreen";
    @InjectView(R.id.phone_coordinator_root)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private ViewGroup mContentRoot;
    @InjectView(R.id.main_navigation_tabs)
    @ColorTabsLayout
    private TabsLayout mTabsLayout;
    @InjectView(R.id.main_details_container)
    private ViewPager mPager;
    /**
     * Holds one screen for each pager position, and each position equals the tab index that
     * getTabIndex computes for the screen's set.
     */
    private ScreenPagerAdapter mSwipeAdapter;

    /**
     * History of shown screens: goTo and onPageSelected push to it, and back and up pop from it.
     * resolveState may replace it with a restored copy.
     */
    private PagerBackStack mStack;

    /**
     * Single instance, returned directly by flow2 and wrapped by flow.
     */
    private Navigation mNavigation;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // Must run first, because createScreenList, the PagerBackStack size and the offscreen
        // limit below all read the current tabs.
        updateTabs();

        mStack = new PagerBackStack(mTabsLayout.getTabCount());

        mSwipeAdapter = new ScreenPagerAdapter(mScreenManager, createScreenList(), state);
        mSwipeAdapter.setOnDataCorruptedListener(this);
        // With five tabs (chat allowed) the limit is 4, so every page other than the current one
        // stays attached.
        mPager.setOffscreenPageLimit(mTabsLayout.getTabCount() - 1); // So views will not get recreated when changing tabs.
        mPager.setAdapter(mSwipeAdapter);

        mNavigation = new Navigation(mPager, mSwipeAdapter);

        mSwipeAdapter.updateScreenStates(mPager.getCurrentItem());

        updateWindowInputMode(mPager.getCurrentItem());
        mTabsLayout.requestLayout();
        mTabsLayout.fixTabsSize();
        mTabsLayout.postInvalidate();

        // Listeners are attached only after the adapter, stack and Navigation exist, so callbacks
        // such as onPageSelected never see them unset.
        mSwipeAdapter.setOnAdapterUpdateListener(this);
        mPager.addOnPageChangeListener(this);
        mTabsLayout.setOnTabClickListener(this);

        // Runs last because it navigates through flow(), which needs mNavigation.
        resolveState(state);
    }

    @Override
    public void onStart(final Bundle state) {
        super.onStart(state);
        mTabsLayout.setVisibility(View.VISIBLE);

        // The dialer badge is applied on the main thread as each value arrives. Errors go to
        // CrashInDebug rather than ending in an unhandled error.
        mStartStopDisposables.add(getPresenter().getBadgeForDialerObservableWithInitialValue()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(badgeOptional -> mTabsLayout.setTabBadge(EScreenSet.DIALER, badgeOptional.asNullable()),
                    error -> CrashInDebug.with(TAG, error)));

        // Debounced by 100 ms, so if three chat badge values arrive within that window only the
        // last one reaches the tab.
        mStartStopDisposables.add(getPresenter().getBadgeForChatObservableWithInitialValue()
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badgeOptional -> mTabsLayout.setTabBadge(EScreenSet.CHAT, badgeOptional.asNullable()),
                        error -> CrashInDebug.with(TAG, error)));

        mStartStopDisposables.add(getPresenter().getBadgeForHistoryTabObservableWithInitialValue()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(badgeOptional -> mTabsLayout.setTabBadge(EScreenSet.HISTORY, badgeOptional.asNullable()),
                    error -> CrashInDebug.with(TAG, error)));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the adapter's screen states and the tab highlight with the page that is current
        // on return.
        mSwipeAdapter.updateScreenStates(mPager.getCurrentItem());
        mTabsLayout.setSelectedTab(mPager.getCurrentItem());
    }

//region STATE

    private void resolveState(final Bundle state) {

        // Restoring happens only when there is both a Bundle and saved values; otherwise the first
        // screen is chosen by component verification.
        if(state != null && hasSavedState()) {

            // Each saved value is read and then cleared with null, so a later restore cannot pick
            // it up again.
            PagerBackStack.PagerBackStackState backStackState = (PagerBackStack.PagerBackStackState) restore(mStack.getClass().getSimpleName());
            save(mStack.getClass().getSimpleName(), null);

            IScreenEnum lastScreen = (IScreenEnum) restore("KEY_LAST_SCREEN");
            save("KEY_LAST_SCREEN", null);

            // A separate stack is restored here and only replaces mStack once it proves to have
            // interactive screens.
            PagerBackStack stack = new PagerBackStack(mTabsLayout.getTabCount());
            stack.restoreState(backStackState);

            // Pages start as each tab's root screen; each interactive screen from the stack then
            // replaces the page of its own set, and the last visible screen is applied last so it
            // wins on its tab.
            IScreenEnum[] screens = createScreenList();

            IScreenEnum[] intrs = stack.peekAllInteractive();
            boolean isChatAllowed = getPresenter().isChatAllowed();

            // If peekAllInteractive returns null, the restored stack and screen list are dropped,
            // mStack stays the fresh one and the state is not marked as restored.
            if(intrs != null) {
                for (IScreenEnum scr :  intrs) {
                    if(scr != null) {
                        screens[getTabIndex(scr.getScreenSet(), isChatAllowed)] = scr;
                    }
                }
                screens[getTabIndex(lastScreen.getScreenSet(), isChatAllowed)] = lastScreen;

                mStack = stack;
                mSwipeAdapter.setScreens(screens, state);
                mPager.setCurrentItem( getTabIndex(lastScreen.getScreenSet(), isChatAllowed) );
                setStateRestored(true);
            }
        } else {

            IScreenEnum startScreen = getPresenter().verifyComponents(getActivity(),
                    new IScreenEnum[]{EMainScreenList.DIALER,
                    EMainScreenList.ACCOUNT_LIST,
                    EMainScreenList.SEND_LOG, EMainScreenList.PREMIUM_FEATURES});

            // Only ACCOUNT_LIST and PREMIUM_FEATURES are opened directly; any other result,
            // SEND_LOG included, opens the dialer, and SEND_LOG also shows a dialog.
            if (startScreen == EMainScreenList.ACCOUNT_LIST ||
                    startScreen == EMainScreenList.PREMIUM_FEATURES) {
                flow().goTo(startScreen);
            } else {
                Log.e(TAG, "Defaulting to dialer");
                flow().goTo(EMainScreenList.DIALER);

                if (startScreen == EMainScreenList.SEND_LOG) {
                    showDialog(13631494);
                }
                // Reset so the tab selected below is the dialer tab that was actually opened.
                startScreen = EMainScreenList.DIALER;
            }
            debug("Verification complete, first screen is: " + startScreen);

            mTabsLayout.setSelectedTab(getTabIndex(startScreen.getScreenSet(), getPresenter().isChatAllowed()));
        }
    }

    @Override
    public void onSaveState(final Bundle outState) {

        // Keyed by the stack's simple class name, the same key resolveState reads back.
        save(mStack.getClass().getSimpleName(), mStack.saveState());

        // The descriptor on the current page becomes KEY_LAST_SCREEN, which resolveState uses to
        // pick the page to show.
        save("KEY_LAST_SCREEN", mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem()));

        super.onSaveState(outState);
    }

    @Override
    public void onStop(final boolean finalizing) {
        super.onStop(finalizing);
        // Presenter subscriptions are dropped on every stop, not only on the final one.
        getPresenter().unsubscribe();

    }

    @Override
    public void onDestroy(final boolean finalState) {
        super.onDestroy(finalState);
        // Undoes the listener registrations from onCreate before the adapter is cleaned.
        mSwipeAdapter.setOnAdapterUpdateListener(null);
        mPager.removeOnPageChangeListener(this);
        mTabsLayout.setOnTabClickListener(null);
        mSwipeAdapter.clean();
    }

    //endregion

//region SCREEN FLOW

    @Override
    public INavigationFlow.NavigationProxy flow() {
        // Each call wraps the same Navigation in a new proxy, so every proxy shares mStack.
        return new INavigationFlow.NavigationProxy(mNavigation);
    }

    @Override
    public INavigationFlow flow2() {
        return mNavigation;
    }

    /**
     * Implements back, up and goTo over the shared mStack, mapping each screen to the pager page
     * of its screen set.
     */
    private class Navigation implements INavigationFlow {

        private ViewPager mPager;
        private ScreenPagerAdapter mAdapter;

        Navigation(ViewPager pager, ScreenPagerAdapter adapter) {
            mPager = pager;
            mAdapter = adapter;
        }

        /**
         * Pops the top entry. When chat is not allowed, it keeps popping while the new top is a
         * CHAT screen, and an empty stack counts as GENERAL so the loop stops. For example, with
         * [DIALER, chatScreen, contactsDetail] it pops contactsDetail, sees CHAT, pops chatScreen,
         * sees DIALER and stops. The popped entries are returned so the caller can push them back
         * in order.
         */
        private Stack<IScreenEnum> changeStackForBack() {
            Stack<IScreenEnum> stack = new Stack<>();
            if (getPresenter().isChatAllowed()) {
                stack.push(mStack.pop());
            } else {
                while (true) {
                    stack.push(mStack.pop());

                    EScreenSet scr = mStack.peek() == null?EScreenSet.GENERAL:(EScreenSet) mStack.peek().getScreenSet();

                    if(scr != EScreenSet.CHAT) {
                        break;
                    }
                }
            }
            return stack;
        }

        @Override
        public boolean goBack(final Bundle params) {

            IScreenEnum top = mStack.peek();

            // A null top or a level-1 screen is the root menu state. There, back is only offered
            // to that screen with false, and otherwise false is returned so the caller handles it.
            boolean isNavMenuState = top == null || mScreenManager.getHierarchyLevel(top) == 1;

            if (!isNavMenuState) {
                // bck is the hierarchical parent, and backTo is the previous history entry after
                // skipping hidden chat screens.
                IScreenEnum bck = top.getParent();
                Stack<IScreenEnum> screens = changeStackForBack();
                IScreenEnum backTo = mStack.peek();

                // With neither a history entry nor a parent there is nowhere to go back to.
                if (backTo == null && bck == null) {
                    return false;
                } else if (backTo == null) {
                    backTo = bck;
                }

                AbstractScreen s = mScreenManager.getScreen(top);

                // The popped entries are pushed back, so if the screen consumes back, the history
                // is left unchanged.
                while (screens.size() > 0) {
                    mStack.push(screens.pop());
                }

                if(s != null) {
                    // Tells the screen whether this back step lands on its own parent.
                    if(s.onBackPressed(backTo == bck)) {
                        return true;
                    }
                }

                // Pops again, this time for real; the returned entries are discarded.
                changeStackForBack();

                // Going to the parent pushes it as a new history entry. A different target is
                // already the stack top, so it is shown without being pushed again.
                if(bck == backTo) {
                    goTo(backTo, params != null ? params : new Bundle(), true);
                } else {
                    goTo(backTo, params != null ? params : new Bundle(), false);
                }
                return true;
            } else if (top != null) {
                AbstractScreen s = mScreenManager.getScreen(top);
                if (s != null && s.onBackPressed(false)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean goUp(final Bundle params) {
            // From a non-root screen, up pops it and goes to its parent, pushing the parent. At
            // root level it does nothing and returns false.
            IScreenEnum top = mStack.peek();
            boolean isNavMenuState = top == null || mScreenManager.getHierarchyLevel(top) == 1;

            if(!isNavMenuState) {
                    mStack.pop();
                    goTo(top.getParent(), params != null ? params : new Bundle(1), true);
                    return true;
            }
            return false;
        }

        @Override
        public void goTo(final IScreenEnum scr, final Bundle params) {
            goTo(scr, params, true);
        }

        @Override
        public void goToReplaceTop(final IScreenEnum scr, final Bundle params) {
            // Removing the top first lets the new screen take its history slot; on an empty stack
            // this is a plain push.
            if(!mStack.isEmpty()) {
                mStack.pop();
            }
            goTo(scr,params);
        }

        private void goTo(IScreenEnum scr, final Bundle params, boolean addToHistory) {
            // Navigation needs both this screen and the activity to be not destroyed; otherwise
            // the activity is finished.
            if(getState() != AbstractScreen.EScreenState.DESTROYED &&
                    mScreenManager.getActivityState() != EActivityState.DESTROYED) {

                // Chat screens are ignored silently while chat is not allowed, before branding or
                // history are touched.
                if(!getPresenter().isChatAllowed() && scr.getScreenSet() == EScreenSet.CHAT) {
                    return;
                }

                // Allow to override screen, by providing different branding
                scr = getScreenManager().getScreenBranding().brand(scr);

                // The branded screen, not the requested one, is what enters history and the
                // adapter.
                if(addToHistory) {
                    mStack.push(scr);
                }

                int idx = getTabIndex(scr.getScreenSet(), getPresenter().isChatAllowed());
                // The screen is placed in the adapter before the pager moves, so the selected page
                // already holds it. The tab is selected directly rather than waiting for the
                // scroll to settle.
                mAdapter.putScreen(scr, idx, params);
                mPager.setCurrentItem(idx);
                mTabsLayout.setSelectedTab(idx);
            } else {
                Log.w(TAG, "Coordinator navigation failed. Screen state: " + getState() + ", activity state: " + mScreenManager.getActivityState());
                getActivity().finish();
            }
        }
    }

    //endregion


//region CREATION_DESTRUCTION

    private IScreenEnum[] createScreenList() {
        // Builds one root screen for each tab, in tab order, by matching each tab's EScreenSet
        // against ROOT_SCREENS; a tab whose set has no root screen throws. The result length
        // equals the tab count.
        List<IScreenEnum> screens = new ArrayList<>();

        for (SimpleTab vo : mTabsLayout.getTabs()) {
            EScreenSet set = (EScreenSet) vo.getExternalObj();
            IScreenEnum screen = ListUtils.firstOrNull(ROOT_SCREENS, it -> it.getScreenSet() == set);
            if(screen == null) {
                throw new RuntimeException("Cannot iterate over invalid set index. Check your tabs constants.");
            }
            screens.add(screen);
        }

        return screens.toArray(new IScreenEnum[0]);
    }

    private void createTabs(final boolean chat) {
        // Tab order is dialer, contacts, history, optional chat, settings. Pages follow this order
        // while navigation uses getTabIndex, so the order must agree with EScreenSet ordinals.
        List<SimpleTab> tabs = new ArrayList<SimpleTab>();

        SimpleTab tab = createDialerTab();
        // blockingFirst reads each observable's initial value synchronously on the calling thread.
        tab.badge = getPresenter().getBadgeForDialerObservableWithInitialValue()
                .blockingFirst()
                .asNullable();
        tabs.add(tab);

        tab = createContactsTab();
        tab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS);
        tabs.add(tab);

        tab = createHistoryTab();
        tab.badge = getPresenter().getBadgeForHistoryTabObservableWithInitialValue()
                .blockingFirst()
                .asNullable();
        tabs.add(tab);

        tab = createChatTab();
        // The chat badge is read even when the chat tab is not added.
        tab.badge = getPresenter().getBadgeForChatObservableWithInitialValue()
                .blockingFirst()
                .asNullable();
        if(chat) {
            tabs.add(tab);
        }

        tab = createSettingsTab();
        tab.badge = getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS);
        tabs.add(tab);

        mTabsLayout.addAll(tabs);
    }

    private void updateTabs() {
        // The first call builds every tab; later calls only add or remove the chat tab to match
        // isChatAllowed.
        boolean chat = getPresenter().isChatAllowed();
        boolean exc = mTabsLayout.hasTab(EScreenSet.CHAT);
        if(mTabsLayout.getTabCount() == 0) {
            createTabs( chat);
        } else {
            if(chat && !exc) {
                SimpleTab tab = createChatTab();
                tab.badge = getPresenter().getBadgeForChatObservableWithInitialValue()
                        .blockingFirst()
                        .asNullable();
                // Chat goes right before settings, or is appended when there is no settings tab.
                int settingsIdx = mTabsLayout.indexOf(EScreenSet.SETTINGS);
                if(settingsIdx < 0) {
                    mTabsLayout.addTab(tab);
                } else {
                    mTabsLayout.addTab(tab, settingsIdx);
                }
            } else if(!chat && exc){
                mTabsLayout.removeTab(EScreenSet.CHAT);
            }
        }
    }

    private int getTabIndex(IScreenSetEnum setEnum, boolean chat) {
        // Without chat, sets after CHAT move down one place: with CHAT at ordinal 3, a set at
        // ordinal 4 maps to index 3. Sets up to and including CHAT keep their ordinal.
        if(!chat && setEnum.ordinal() > EScreenSet.CHAT.ordinal()) {
            return setEnum.ordinal() - 1;
        }
        return setEnum.ordinal();
    }

    @Override
    protected void updateBadge(BadgeId id) {
        // Any throwable, including one from reading the activity lifecycle for the log line, is
        // reported through CrashInDebug instead of propagating.
        try {
            Log.i(TAG, "Updating badge " + id + "; activity state is " + getActivity().getLifecycle().getCurrentState());
            // Only CONTACTS and SETTINGS are re-read here. The dialer, history and chat tabs get
            // their badges from the observables subscribed in onStart.
            switch (id) {
                case PHONE:
                    break;

                case CONTACTS:
                    mTabsLayout.setTabBadge(EScreenSet.CONTACTS, getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS));
                    break;

                case HISTORY:
                    break;

                case CHAT:
                    break;

                case SETTINGS:
                    mTabsLayout.setTabBadge(EScreenSet.SETTINGS, getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS));
                    break;

                default:
                    CrashInDebug.with(TAG, "Updating invalid badge " + id + ". How is that possible?");
            }
        } catch (Throwable e) {
            CrashInDebug.with(TAG, e);
        }
    }

    //endregion


//region EVENTS

    @Override
    public void onSoftKeyboardOpen(final int height) {
        super.onSoftKeyboardOpen(height);
        IScreenEnum descr = mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());
        // Tabs are hidden by default while the keyboard is open, unless the current page's screen
        // asks to stay under the keyboard.
        boolean hide = true;

        if(descr != null) {
            AbstractScreen scr = mScreenManager.getScreen(descr);
            if (scr != null && scr.shouldStayUnderKeyboard()) {
                hide = false;
            }
        }
        if(hide) {
            mTabsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed();
            // Tabs are always shown again, whatever the hiding decision was.
            mTabsLayout.setVisibility(View.VISIBLE);
    }

    //STATIC TABS
    @Override
    public void onTabClicked(final TabsLayout layout, int selectedTab) {
        // Scrolls smoothly to the tab's page, then tells the adapter its current item was clicked.
        mPager.setCurrentItem(selectedTab, true);
        mSwipeAdapter.currentItemWasClicked();
    }

    //PAGER EVENTS

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Lets the tab indicator follow the page while it is being dragged.
        mTabsLayout.onPagerMoved(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int newState) {
        // Tab selection is committed only once scrolling settles, so passing pages do not flicker
        // the selection.
        if(newState == ViewPager.SCROLL_STATE_IDLE) {
            mTabsLayout.setSelectedTab(mPager.getCurrentItem());
        }
    }

    @Override
    public void onPageSelected(int position) {
        updateWindowInputMode(position);
        // The selected page's screen descriptor is pushed to history, so back can also return
        // across tabs.
        IScreenEnum desc = mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());

        if(desc != null) {
            AbstractScreen scr = getScreenManager().getScreen(desc);
            if (scr != null) {
                mStack.push(scr.getDescriptor());
            }
        }

        // The history tab index is adjusted for chat visibility before being compared with the new
        // position.
        updateMissedCalls(position, getTabIndex(EScreenSet.HISTORY, getPresenter().isChatAllowed()));
    }

    @Override
    public void onUpdateStarted() {
        debug("Pager update started");
    }

    @Override
    public void onUpdateFinished() {
        // The input mode is updated only when neither this screen nor the activity is stopped or
        // destroyed and the activity is still living.
        boolean screenRedy = getState() != AbstractScreen.EScreenState.DESTROYED && getState() != AbstractScreen.EScreenState.STOPPED;
        boolean activityLive = mScreenManager.getActivityState() != EActivityState.DESTROYED && mScreenManager.getActivityState() != EActivityState.STOPPED;

        if(screenRedy && activityLive && AndroidUtils.isActivityLiving(getActivity())) {
            debug("Pager update finished");
            updateWindowInputMode(mPager.getCurrentItem());
        } else {
            Log.w(TAG, "Pager update finished, but user left the app");
        }
    }

    /**
     * Method called when pager data is corrupted, so screens could not be mapped to positions. Closes the activity.
     */
    @Override
    public void onDataCorrupted() {
        CrashInDebug.with(TAG, "Swipe adapter data corrupted. Closing Activity at " + getScreenManager().getActivityState() + " state");
        // The listener is removed before finishing, so a repeated corruption report does not
        // finish the activity twice.
        mSwipeAdapter.setOnDataCorruptedListener(null);
        getActivity().finish();
    }

    //endregion

    private void updateWindowInputMode(int position) {
        // Skipped when there is no activity or it is no longer living.
        if (getActivity() != null && AndroidUtils.isActivityLiving(getActivity())) {
            // 32 = adjust nothing (stay under keyboard), 16 = resize
            if (mScreenManager.shouldStayUnderKeyboard(mSwipeAdapter.getScreenDescriptor(position))) {
                getActivity().getWindow().setSoftInputMode(32);
            } else {
                getActivity().getWindow().setSoftInputMode(16);
            }
        } else {
            Log.w(TAG, "Update WindowInput mode - not updating, activity not alive..");
        }
    }

    @Override
    protected void onChatVisibilityChanged() {
        // Tabs are updated first, so createScreenList builds a list matching the new tab count.
        // The PAGES_INVALIDATED flag goes both to the adapter and to the preferences navigation.
        updateTabs();
        Bundle args = new Bundle(1);
        args.putBoolean("PAGES_INVALIDATED", true);
        mSwipeAdapter.setScreens(createScreenList(), args);
        flow(args).goTo(EMainScreenList.PREFERENCES);
    }

    @Override
    public TabsLayout getTabsLayout(){
        return mTabsLayout;
    }

    @Override
    public Class<? extends PhoneCoordinatorPresenter> getPresenterClass() {
        return PhoneCoordinatorPresenter.class;
    }

    @Override
    public Set<IScreenEnum> getVisibleScreens() {
        // A set of the coordinator's own descriptor plus the current page's descriptor when one
        // exists.
        HashSet<IScreenEnum> screens = new HashSet<>();
        screens.add(mDescriptor);
        IScreenEnum visiblePage = mSwipeAdapter.getScreenDescriptor(mPager.getCurrentItem());

        if(visiblePage != null) {
            screens.add(visiblePage);
        }

        return screens;
    }
}
