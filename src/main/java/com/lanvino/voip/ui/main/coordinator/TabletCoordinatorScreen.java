/*
 * Drives the tablet main screen as two panes: a tab strip with a master container on one side and
 * a details container on the other, plus a primary toolbar menu and a secondary action menu placed
 * inside the toolbar. The inner Navigation object decides where each requested screen goes. Chat
 * screens are dropped when chat is off, and the dialer and presence screens open as anchored popup
 * dialogs. Root screens fill the master pane and select their tab, and any other screen fills the
 * details pane and brings the matching root into the master pane. Presenter events and Rx badge
 * streams update the toolbar items, tab badges, call controls and account texts. Pane descriptors
 * and a shared tab-state bundle are saved and replayed on the next onCreate.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.util.Pair;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.customelements.internal.views.tabs.OnTabClickedListener;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.branding.ColorTabsLayout;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.common.uireusable.PopupMenuExtensionsKt;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.main.dialer.AccountInfo;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * The layout and primary menu are bound through these annotations; tab strip clicks reach
 * onTabClicked because the class is the strip's OnTabClickedListener.
 */
@Layout(R.layout.tablet_coordinator_screen)
@Menu(R.menu.menu_primary_tablet)
public class TabletCoordinatorScreen extends AbstractMainCoordinatorScreen<TabletCoordinatorPresenter>
        implements OnTabClickedListener {

    private static final String TAG = "TabletCoordinatorScreen";

    /**
     * Marks mIndicesBundle as built by a tab click; showScreen restores a screen's saved state
     * only when its args carry this flag.
     */
    private static final String FLAG_TAB_CLICKED = "TAB_CLICKED_FLAG";
    /**
     * Keys in the saved-state bundle for the shared tab-state bundle and for the Navigation pane
     * descriptors.
     */
    private static final String KEY_INDICES_STATE_BUNDLE = "TAB_INDICES_STATE_BUNDLE";
    private static final String KEY_NAVIGATION_STATE = "TAB_NAV_STATE";
    /**
     * Reason passed to updateSecondaryMenu when invalidateSecondaryMenu rebuilds the secondary
     * menu, as opposed to a rebuild coming through updateMenuItems.
     */
    private static final String FLAG_SECONDARY_MENU_INVALIDATED_MANUALLY = "SECONDARY_MENU_INVALIDATED";
    /**
     * Dialog IDs are resolved in createDialog, where each one builds its own popup.
     */
    private static final int DIALER_POPUP_DIALOG = 10485761;
    private static final int PRESENCE_POPUP_DIALOG = 10485762;
    private static final int DIALOG_GOOD_HELP = 13631568;

    @InjectView(R.id.main_master_container)
    private FrameLayout mMasterContainer;
    @InjectView(R.id.main_tablet_details_container)
    private FrameLayout mDetailsContainer;
    @InjectView(R.id.tablet_coordinator_separator)
    private View mSeparator;
    @InjectView(R.id.main_navigation_tabs)
    @ColorTabsLayout
    private TabsLayout mTabsLayout;

    /**
     * Rebuilt from R.menu.menu_secondary_tablet by invalidateSecondaryMenu, then trimmed to the
     * current call, voice mail and presence state.
     */
    private ActionMenuView mSecondaryActionMenuView;
    private ToolbarViewsInjector mToolbarInjectorHelper;
    /**
     * One bundle serves every tab switch. The master screen being left writes its state into it,
     * and the screen being entered is restored from it. It stays null until the first tab click
     * unless it comes back from saved state.
     */
    private Bundle mIndicesBundle;
    /**
     * Built anew in restoreNavigation during onCreate; flow() and flow2() both hand it out, so it
     * is null until then.
     */
    private Navigation mNavigation;
    private Bundle mDialerBundle; // we need to keep track of this, because of number saving


    private TextView mAccountStatus;
    private TextView mAccountBalance;
    private TextView mAccountName;

    /**
     * mAccountBalanceDisposable is disposed and replaced on every refresh while the primary
     * account is registered.
     */
    private Disposable mAccountBalanceTimerDisposable;
    private Disposable mAccountBalanceDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar views and secondary menu are set up before super.onCreate, so
        // mSecondaryActionMenuView already exists when updateMenuItems reaches it through
        // updateSecondaryMenu.
        initToolbarViews();
        invalidateSecondaryMenu();
        super.onCreate(savedInstanceState);
        // Tabs must exist before navigation is restored, because showing a master screen selects
        // its tab through matchTabsIndex.
        createTabs(getPresenter().isChatAllowed());
        mTabsLayout.setOnTabClickListener(this);


        // Plain items in the secondary menu route here; items with action views are wired
        // separately by makeActionViewsClickable.
        mSecondaryActionMenuView.setOnMenuItemClickListener(this::onMenuItemClick);

        // With no saved state, the field keeps its current value.
        restoreIndicesBundle(savedInstanceState);
        // A fresh start, or a saved state without navigation, goes to the landing screen.
        restoreNavigation(savedInstanceState);
    }

    /**
     * Opens the dialer only when the saved state holds a non-empty typed number. The dialer passes
     * through handledSpecialScreen, so it appears as the popup dialog with mDialerBundle.
     */
    private void restoreSavedNumber(Bundle savedInstanceState) {
        String dialPadNumber = savedInstanceState.getString("SAVED_TYPED_NUMBER");
        if (savedInstanceState.containsKey("SAVED_TYPED_NUMBER") && !TextUtils.isEmpty(dialPadNumber))
            flow().goTo(EMainScreenList.DIALER);
    }

    private void initToolbarViews() {
        // ToolbarViewsInjector looks these views up inside the toolbar and colours them; the
        // fields only keep the references.
        mToolbarInjectorHelper = new ToolbarViewsInjector();
        mAccountStatus = mToolbarInjectorHelper.accountStatus;
        mAccountBalance = mToolbarInjectorHelper.accountBalance;
        mAccountName = mToolbarInjectorHelper.accountName;
        mSecondaryActionMenuView = mToolbarInjectorHelper.actionMenuView;
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Both menus are rebuilt on every start so the call, voice mail and presence items match
        // the current state.
        invalidateMenu();
        invalidateSecondaryMenu();
        getPresenter().updateAccountInfo();

        // The dialer badge sits on the voice mail toolbar item rather than on a tab, so it goes
        // through drawBadgeOnToolbarItem. Unlike the chat and history streams, it is not
        // debounced.
        mStartStopDisposables.add(getPresenter().getBadgeForDialerObservableWithInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badgeInfoOptional -> drawBadgeOnToolbarItem(EScreenSet.DIALER, R.id.secondary_tablet_menu_voice_mail, badgeInfoOptional.asNullable()),
                        throwable -> CrashInDebug.with(TAG, throwable)));

        // The 100 ms debounce on the computation scheduler collapses a burst of badge changes into
        // its last value before the tab is updated on the main thread.
        mStartStopDisposables.add(getPresenter().getBadgeForChatObservableWithInitialValue()
                .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badgeInfoOptional -> mTabsLayout.setTabBadge(EScreenSet.CHAT, badgeInfoOptional.asNullable()),
                        throwable -> CrashInDebug.with(TAG, throwable)));

        mStartStopDisposables.add(getPresenter().getBadgeForHistoryTabObservableWithInitialValue()
                .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badgeInfoOptional -> mTabsLayout.setTabBadge(EScreenSet.HISTORY, badgeInfoOptional.asNullable()),
                        throwable -> CrashInDebug.with(TAG, throwable)));

        if (savedInstanceState != null) {
            restoreSavedNumber(savedInstanceState);
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Only the two pane descriptors and the shared tab bundle are saved; onCreate rebuilds the
        // screens from them.
        outState.putBundle(KEY_NAVIGATION_STATE, mNavigation.onSaveState());
        outState.putBundle(KEY_INDICES_STATE_BUNDLE, mIndicesBundle);

        super.onSaveState(outState);
    }

    @Override
    public Class<? extends TabletCoordinatorPresenter> getPresenterClass() {return TabletCoordinatorPresenter.class;}

    @Override
    public INavigationFlow.NavigationProxy flow() {
        // Every call wraps the same Navigation in a new proxy.
        return new INavigationFlow.NavigationProxy(mNavigation);
    }

    @Override
    public INavigationFlow flow2() {
        return this.mNavigation;
    }

    @Override
    public Set<IScreenEnum> getVisibleScreens() {
        // Contains the coordinator's own descriptor plus the branded master and details screens; a
        // pane with no screen adds nothing.
        HashSet<IScreenEnum> result = new HashSet<>();
        result.add(this.mDescriptor);
        if (this.mNavigation.currentMasterScreen != null) {
            result.add(getScreenManager().getScreenBranding().brand(this.mNavigation.currentMasterScreen));
        }
        if (this.mNavigation.currentDetailsScreen != null) {
            result.add(getScreenManager().getScreenBranding().brand(this.mNavigation.currentDetailsScreen));
        }
        return result;
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        // Only AbstractMainCoordinatorPresenter.Events are expected; the enum cast throws for any
        // other event type.
        AbstractMainCoordinatorPresenter.Events type = (AbstractMainCoordinatorPresenter.Events) event.getType();
        switch (type) {
            case PRESENCE_UPDATED:
                updatePresenceIcon();
                break;
            case ACCOUNT_INFO_UPDATED:
                updateAccountInfo(event.getData());
                break;
            case MUTE_BUTTON_UPDATED: {
                // first tells whether the mute button is enabled, second whether it is active.
                // Outside a call updateSecondaryMenu has removed the item, so such an event ends
                // in the warning branch.
                Pair<Boolean, Boolean> data = (Pair<Boolean, Boolean>) event.getData();
                MenuItem item = mSecondaryActionMenuView.getMenu().findItem(R.id.secondary_tablet_menu_mute_calls);
                if (data != null && item != null && item.getActionView() instanceof TwoStateImageView) {
                    TwoStateImageView twoStateImageView = (TwoStateImageView) item.getActionView();
                    twoStateImageView.setEnabled(data.first);
                    twoStateImageView.setActive(data.second);
                } else {
                    Log.w(TAG, "onPresenterEvent(): Couldn't update the mute button.");
                }
                break;
            }
            case OUTPUT_BUTTON_UPDATED: {
                Pair<Boolean, Drawable> data = (Pair<Boolean, Drawable>) event.getData();
                MenuItem item = mSecondaryActionMenuView.getMenu().findItem(R.id.secondary_tablet_menu_output_chooser);
                if (data != null && item != null && item.getActionView() instanceof ImageView) {
                    ImageView imageView = (ImageView) item.getActionView();
                    imageView.setEnabled(data.first);
                    Drawable drawable = data.second;
                    // A disabled button shows its drawable tinted gray. mutate() gives this
                    // drawable its own state, so the tint does not spread to other drawables
                    // loaded from the same resource.
                    if (!data.first) {
                        drawable = data.second != null ? data.second.mutate() : null;
                        if (drawable != null) {
                            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.GRAY, BlendModeCompat.SRC_IN));
                        }
                    }
                    imageView.setImageDrawable(drawable);
                } else {
                    Log.w(TAG, "onPresenterEvent(): Couldn't update the speaker button.");
                }
                break;
            }
            case ACTIVE_CALL_CHANGED:
                // Rebuilding the secondary menu adds or drops the mute and output items for the
                // new call state. When no call is active, any open popup from those items is
                // closed.
                invalidateSecondaryMenu();
                if (getPresenter().isNotInCall()) {
                    mSecondaryActionMenuView.dismissPopupMenus();
                }
                break;
            default:
                super.onPresenterEvent(event);
                break;
        }
    }

    @Override
    protected void onChatVisibilityChanged() {
        // The selected tab is remembered by its external object, because indices shift when the
        // chat tab appears or goes away. If that object is gone, the last tab is chosen; with
        // contacts, history and settings, that is settings.
        Object externalObj = mTabsLayout.getSelectedTab().getExternalObj();
        mTabsLayout.removeAll();
        createTabs(getPresenter().isChatAllowed());
        int index = mTabsLayout.indexOf(externalObj);
        if (index == -1) {
            index = mTabsLayout.getTabCount() - 1;
        }
        mTabsLayout.setSelectedTab(index);
        updatePresenceIcon();
    }

    @Override
    public TabsLayout getTabsLayout() {
        return mTabsLayout;
    }

    @Override
    protected void updateBadge(BadgeId id) {
        try {
            switch (id) {
                case PHONE:
                case HISTORY:
                case CHAT:
                    // these badges are updated from the observables subscribed in onStart()
                    break;
                // The contacts and settings badges are read synchronously from the presenter
                // instead of from a stream.
                case CONTACTS:
                    mTabsLayout.setTabBadge(EScreenSet.CONTACTS, getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS));
                    break;
                case SETTINGS:
                    mTabsLayout.setTabBadge(EScreenSet.SETTINGS, getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS));
                    break;
                default:
                    CrashInDebug.with(TAG, "Updating invalid badge " + id + ". How is that possible?");
            }
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
    }

    @Override
    public void updateMenuItems(android.view.Menu menu, String reason) {
        super.updateMenuItems(menu, reason);
        // The account state item is removed when fewer than two SIP accounts exist. Otherwise
        // account info is refreshed so updateAccountSelector can set the item's icon.
        if (getPresenter().lessThanTwoSipAccounts()) {
            menu.removeItem(R.id.primary_tablet_menu_account_state);
        } else {
            getPresenter().updateAccountInfo();
        }
        menu.removeItem(R.id.primary_tablet_menu_settings); // there's a settings tab for this
        // On every primary menu rebuild, action views are wired for clicks and the secondary menu
        // is refreshed with the same reason.
        makeActionViewsClickable(menu);
        updateSecondaryMenu(reason);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.primary_tablet_menu_account_state:
                // Opens account selection for a result; the chosen account returns through
                // onNewMessageObject as an AccountSelectScreen.Result.
                showScreenForResult(EMainScreenList.ACCOUNT_SELECT, 8,
                        getPresenter().getAccountSelectData());
                return true;
            case R.id.secondary_tablet_menu_logo:
                handleLogoClick();
                return true;
            case R.id.secondary_tablet_menu_voice_mail:
                flow().goTo(EMainScreenList.VOICE_MAIL);
                return true;
            case R.id.primary_tablet_menu_dialer:
                flow().goTo(EMainScreenList.DIALER);
                return true;
            case R.id.secondary_tablet_menu_mute_calls:
                getPresenter().toggleMuteState();
                return true;
            case R.id.secondary_tablet_menu_output_chooser:
                // With two or fewer output devices, the button toggles between them, for example
                // earpiece and speaker. With three or more, such as when Bluetooth is added, a
                // chooser opens anchored to the button.
                if (getPresenter().countOutputDevices() > 2) {
                    MenuItem outputItem = mSecondaryActionMenuView.getMenu().findItem(R.id.secondary_tablet_menu_output_chooser);
                    if (outputItem != null) {
                        View actionView = outputItem.getActionView();
                        showAudioOutputPopup(actionView);
                    } else {
                        Log.e(TAG, "onMenuItemClick(): Output switcher button cannot be found. Cannot anchor output chooser menu to it.");
                    }
                } else {
                    getPresenter().toggleSpeaker();
                }
                return true;
            case R.id.secondary_tablet_menu_presence_switcher:
                // Presence changes open only when the presenter allows them, and they go through
                // handledSpecialScreen as a popup. The click is consumed either way.
                if (getPresenter().isPresenceChangingPossible()) {
                    flow().goTo(EMainScreenList.PRESENCE_CHANGE);
                }
                return true;
            case R.id.primary_tablet_menu_settings:
                flow().goTo(EMainScreenList.SETTINGS);
                return true;
            default:
                Log.d(TAG, "onMenuItemClick(): Menu item has not been handled. Unknown ID");
                return super.onMenuItemClick(item);
        }
    }

    private void showAudioOutputPopup(View anchorView) {
        // The menu starts with every output item in the resource. Items for devices outside the
        // supported set are removed, the active device is checked, and a pick is sent to the
        // presenter as the matching EPhoneAudioOutput.
        PopupMenu audioOutputMenu = new PopupMenu(getActivity(), anchorView);
        audioOutputMenu.inflate(R.menu.audio_output_picker);
        //hide menus to unavailable devices
        android.view.Menu menu = audioOutputMenu.getMenu();
        EnumSet<EAudioOutput> supportedOutputDevices = getPresenter().getSupportedOutputDevices();
        for (EAudioOutput output : EAudioOutput.values()) {
            if (!supportedOutputDevices.contains(output)) {
                menu.removeItem(output.getMenuId());
            }
        }
        //check current output
        menu.findItem(getPresenter().getActiveOutputDevice().getMenuId()).setChecked(true);
        //handle switching
        PopupMenuExtensionsKt.onMenuItemClickWithCatch(audioOutputMenu, item -> {
            switch (item.getItemId()) {
                case R.id.audio_output_bluetooth:
                    getPresenter().setOutputDevice(EPhoneAudioOutput.eBluetooth);
                    break;
                case R.id.audio_output_earpiece:
                    getPresenter().setOutputDevice(EPhoneAudioOutput.eHandsetEarpiece);
                    break;
                case R.id.audio_output_headset:
                    getPresenter().setOutputDevice(EPhoneAudioOutput.eWiredHeadset);
                    break;
                case R.id.audio_output_speaker:
                    getPresenter().setOutputDevice(EPhoneAudioOutput.eSpeakerPhone);
                    break;
            }
            // The click handler is a Kotlin function type, so it returns Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        showPopupMenu(audioOutputMenu);
    }

    @Override
    public void onNewMessageObject(Object object, IScreenEnum screenId) {
        // An account chosen in account selection is passed to the presenter by its ID; any other
        // message goes to the base class.
        if (object instanceof AccountSelectScreen.Result) {
            AccountSelectScreen.Result result = (AccountSelectScreen.Result) object;
            int id = result.getAccount().getId();
            getPresenter().finishAccountSelection(id);
        } else {
            super.onNewMessageObject(object, screenId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is refreshed for the primary account on every resume.
        updateAccountBalancePoints(getPresenter().getPrimaryAccount());
    }

    private void updateAccountBalancePoints(Account primaryAccount) {
        // The balance is handled only when the balance module exists, airtime sharing is fully
        // enabled for the primary account and this screen is not inside a dialog. Otherwise the
        // balance view is left as it is.
        if (primaryAccount != null
                && BriaGraph.INSTANCE.getAccountBalanceModule() != null
                && BriaGraph.INSTANCE.getAccountBalanceModule().isFullEnabledAirtimesharing(primaryAccount)
                && !isInsideDialog()) {
            // While the account is registered, the text is hidden and any earlier subscription is
            // disposed before a new one starts, so one stream at a time drives the view. Each
            // emission shows the formatted amount and stores it for the account.
            if (primaryAccount.getState() == ERegistrationState.Registered) {
                hideAccontBalanceStatus();
                dispose(mAccountBalanceDisposable);
                mAccountBalanceDisposable = BriaGraph.INSTANCE.getAccountBalanceModule().getAirTimeSharingObservable(primaryAccount)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(airTimeSharingData -> {
                            String amount = airTimeSharingData.getAmount();
                            String currency = airTimeSharingData.getCurrency();

                            mAccountBalance.setVisibility(View.VISIBLE);
                            mAccountBalance.setText(BriaGraph.INSTANCE.getAccountBalanceModule().getFormattedPoints(amount, currency));
                            BriaGraph.INSTANCE.getAccountBalanceModule().storeAccountPoints(primaryAccount, amount, currency);
                        }, throwable -> Log.e(TAG, "updateAccountBalancePoints(): " + throwable));
                // Also tracked with the start/stop disposables that hold the badge streams.
                mStartStopDisposables.add(mAccountBalanceDisposable);
            } else {
                // An unregistered account hides the balance and stops its updates.
                hideAccontBalanceStatus();
                dispose(mAccountBalanceDisposable);
            }
        }
    }

    private void hideAccontBalanceStatus() {
        mAccountBalance.setVisibility(View.GONE);
        mAccountBalance.setText("");
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle args) {
        switch (dialogId) {
            case DIALER_POPUP_DIALOG: {
                // Anchored to the primary dialer item. The arrow and the background share one
                // colour, decoded from the ColorPhoneNumberBackground setting.
                View anchorView = getToolbar().findViewById(R.id.primary_tablet_menu_dialer);
                IScreenEnum branded = getScreenManager().getScreenBranding().brand(EMainScreenList.DIALER);

                int backgroundColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorPhoneNumberBackground));
                return ScreenHolderDialog.builder(getActivity())
                        .screen(branded)
                        .anchorView(anchorView)
                        .arrowColor(backgroundColor)
                        .bundle(args)
                        .backgroundColor(backgroundColor)
                        .build();
            }
            case PRESENCE_POPUP_DIALOG: {
                // Anchored to the presence switcher in the secondary menu, using the builder's
                // default colours.
                View anchorView = getToolbar().findViewById(R.id.secondary_tablet_menu_presence_switcher);
                IScreenEnum branded = getScreenManager().getScreenBranding().brand(EMainScreenList.PRESENCE_CHANGE);
                return ScreenHolderDialog.builder(getActivity())
                        .screen(branded)
                        .anchorView(anchorView)
                        .bundle(args)
                        .build();
            }
            case DIALOG_GOOD_HELP: {
                // handleLogoClick stores the help URL under this dialog's persistence key; with no
                // args the handler receives a null URL. If no service app can open it, an error
                // dialog is returned instead.
                String url = (args != null) ? args.getString(getDialogPersistenceKey(dialogId)) : null;
                try {
                    return AppKineticsHandler.createDialogForBrowserHandler(getActivity(), url);
                } catch (NoGoodServiceAppFoundException e) {
                    return AppKineticsHandler.createNotFoundErrorDialog(getActivity());
                }
            }
            default:
                return super.createDialog(dialogId, args);
        }
    }

    @Override
    public void onTabClicked(TabsLayout tabBar, int index) {
        // The visual index is mapped to a screen for the current chat state. An unknown index is
        // logged and ignored, and clicking the tab already in the master pane does nothing.
        IScreenEnum screenEnum = EIndexedTab.getScreenForIndex(index, getPresenter().isChatAllowed());
        if (screenEnum == null) {
            Log.e(TAG, "onTabClicked(): Invalid index passed. Not switching tab. Index: " + index);
            return;
        } else if (screenEnum == mNavigation.currentMasterScreen) {
            return;
        }
        // The shared bundle is created once, flagged as tab-driven, and reused for every later
        // switch.
        if (mIndicesBundle == null) {
            mIndicesBundle = new Bundle();
            mIndicesBundle.putBoolean(FLAG_TAB_CLICKED, true);
        }
        // The master screen being left writes its state into the shared bundle. The bundle is then
        // passed as args, so showScreen restores the new screen from it.
        saveCurrentScreenState(mIndicesBundle);

        // goTo tab
        flow(mIndicesBundle).goTo(screenEnum);
        // The new screen is told the navigation was user-driven. Any details screen is then
        // cleared, so the new tab starts with an empty details pane.
        AbstractScreen screen = mScreenManager.getScreen(screenEnum);
        if (screen != null) {
            screen.handleExplicitUserNavigation();
        }
        mNavigation.removeDetailsScreen();
        // The call logs tab is at index 1 whether or not the chat tab is shown.
        updateMissedCalls(index, EIndexedTab.CALL_LOGS.getTabIndex(getPresenter().isChatAllowed()));
    }

    @Override
    public void onColorsChanged(Set<ESetting> changedSettings) {
        super.onColorsChanged(changedSettings);
        // Toolbar texts annotated with ColorText are recoloured from the changed settings.
        mToolbarInjectorHelper.recolor();
    }

    @Override
    public boolean onBackPressed(boolean clicked) {
        // Back is handled only through the details pane; with no details screen it returns false.
        return flow().goBack();
    }

    private void drawBadgeOnToolbarItem(EScreenSet tab, int id, BadgeInfo badge) {
        // dialer badge is on toolbar, can be main or secondary toolbar layout
        MenuItem item = this.getToolbar().getMenu().findItem(id);
        // The item is looked up in the primary toolbar menu first, then in the secondary action
        // menu.
        if (item == null) {
            item = mSecondaryActionMenuView.getMenu().findItem(id);
        }
        // The item's action view must be a FrameLayout holding a badgeable_item_badge TextView;
        // without an action view this throws.
        FrameLayout badgeView = (FrameLayout) item.getActionView();
        if (badgeView == null) {
            throw new RuntimeException("If you're gonna draw a badge on an icon in a Toolbar with this method, you need to use a specific layout.");
        }
        TextView badgeTextView = badgeView.findViewById(R.id.badgeable_item_badge);
        // A null badge just hides the badge text.
        if (badge == null) {
            badgeTextView.setVisibility(View.GONE);
            return;
        }

        // The icon is tinted with the contrast colour for red, the same colour used for the text
        // below.
        if (badge.icon == null) {
            badgeTextView.setCompoundDrawables(null, null, null, null);
            badgeTextView.setVisibility(View.GONE);
        } else {
            badgeTextView.setCompoundDrawablesWithIntrinsicBounds(
                    BriaGraph.INSTANCE.getColoring().colorDrawable(badge.icon, Coloring.getContrastColor(Color.RED)),
                    null,
                    null,
                    null
            );
            badgeTextView.setVisibility(View.VISIBLE);
        }
        // The text decides visibility last. Blank or whitespace-only text hides the badge even if
        // an icon was set, and any other text is trimmed and shown.
        if (badge.text == null || badge.text.trim().isEmpty()) {
            badgeTextView.setText("");
            badgeTextView.setVisibility(View.GONE);
        } else {
            badgeTextView.setText(badge.text.trim());
            badgeTextView.setTextColor(Coloring.getContrastColor(Color.RED));
            badgeTextView.setVisibility(View.VISIBLE);
        }
    }

    private void invalidateSecondaryMenu() {
        // Clearing before inflating keeps items from being duplicated. The fresh menu is then
        // trimmed by updateSecondaryMenu and recoloured.
        mSecondaryActionMenuView.getMenu().clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_secondary_tablet, mSecondaryActionMenuView.getMenu());
        updateSecondaryMenu(FLAG_SECONDARY_MENU_INVALIDATED_MANUALLY);
        recolorToolbar();
    }

    private void createTabs(boolean isChatAllowed) {
        // The tab order (contacts, history, chat when allowed, settings) must match the indices in
        // EIndexedTab. History and chat take the first value of their badge streams synchronously
        // with blockingFirst, so each tab has its initial badge right away.
        List<SimpleTab> tabs = new ArrayList<>();

        SimpleTab contactsTab = createContactsTab();
        contactsTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS);
        tabs.add(contactsTab);

        SimpleTab historyTab = createHistoryTab();
        historyTab.badge = getPresenter().getBadgeForHistoryTabObservableWithInitialValue().blockingFirst().asNullable();
        tabs.add(historyTab);

        if (isChatAllowed) {
            SimpleTab chatTab = createChatTab();
            chatTab.badge = getPresenter().getBadgeForChatObservableWithInitialValue().blockingFirst().asNullable();
            tabs.add(chatTab);
        }

        SimpleTab settingsTab = createSettingsTab();
        settingsTab.badge = getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS);
        tabs.add(settingsTab);

        mTabsLayout.addAll(tabs);
    }

    private void updateSecondaryMenu(String reason) {
        android.view.Menu menu = mSecondaryActionMenuView.getMenu();
        makeActionViewsClickable(menu);

        // Items are only removed here; a rebuild through invalidateSecondaryMenu is needed to
        // bring them back.
        if (!getPresenter().isVoiceMailVisible()) {
            menu.removeItem(R.id.secondary_tablet_menu_voice_mail);
        }
        if (getPresenter().isNotInCall()) {
            menu.removeItem(R.id.secondary_tablet_menu_mute_calls);
            menu.removeItem(R.id.secondary_tablet_menu_output_chooser);
        } else {
            // During a call, the presenter is asked to refresh the output and mute button states.
            getPresenter().updateOutputButton();
            getPresenter().updateMuteButton();
        }
        updatePresenceIcon();
    }

    private void updatePresenceIcon() {
        android.view.Menu menu = this.mSecondaryActionMenuView.getMenu();
        // An icon of 0 means no presence, and the switcher item is removed. A non-zero icon with
        // the item already removed rebuilds the whole secondary menu so the item comes back.
        int icon = getPresenter().getPresenceIcon();
        if (icon == 0) {
            menu.removeItem(R.id.secondary_tablet_menu_presence_switcher);
        } else {
            MenuItem presenceSwitcherMenuItem = menu.findItem(R.id.secondary_tablet_menu_presence_switcher);
            if (presenceSwitcherMenuItem != null) {
                presenceSwitcherMenuItem.setIcon(icon);
            } else {
                invalidateSecondaryMenu();
            }
        }
    }

    private void makeActionViewsClickable(android.view.Menu menu) {
        // Items with an action view do not pass clicks to the menu listener on their own. Each one
        // gets a listener that forwards clicks to onMenuItemClick and shows its title on long
        // press. The listener attaches itself in its constructor, so no reference to it is kept.
        for (int i = 0, size = menu.size(); i < size; i++) {
            try {
                final MenuItem menuItem = menu.getItem(i);
                final View actionView = menuItem.getActionView();
                if (actionView != null) {
                    new AbstractActionViewListener(actionView, menuItem.getTitle()) {
                        @Override
                        public void onClick(View v) {
                            onMenuItemClick(menuItem);
                        }
                    };
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    private void updateAccountInfo(Object data) {
        // Nothing changes when the event has no data; otherwise the data must be an AccountInfo.
        if (data == null) return;
        AccountInfo info = (AccountInfo) data;
        mAccountStatus.setText(info.accountStatus);
        mAccountName.setText(info.accountName);

        updateAccountSelector(info);

        updateAccountBalancePoints(getPresenter().getPrimaryAccount());
    }

    private void updateAccountSelector(AccountInfo info) {
        MenuItem activeAccountItem = getToolbar().getMenu().findItem(R.id.primary_tablet_menu_account_state);

        // If selection is possible but the item was removed earlier, the primary menu is rebuilt
        // instead of setting the icon.
        if (info.isAccountSelectionPossible) {
            if (activeAccountItem != null) {
                activeAccountItem.setIcon(info.accountStatusIconResId);
            } else {
                invalidateMenu();
            }
        } else {
            getToolbar().getMenu().removeItem(R.id.primary_tablet_menu_account_state);
        }
    }

    private void restoreIndicesBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIndicesBundle = savedInstanceState.getBundle(KEY_INDICES_STATE_BUNDLE);
        }
    }

    private void restoreNavigation(Bundle savedInstanceState) {
        // A failed restore, such as one without a master screen descriptor, falls back to the
        // landing screen.
        Bundle navigationState = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY_NAVIGATION_STATE);
        mNavigation = new Navigation();
        if (navigationState == null || !mNavigation.onRestoreState(navigationState, savedInstanceState)) {
            goToLandingScreen(savedInstanceState);
        }
    }

    private void goToLandingScreen(Bundle args) {
        // The presenter picks one of these candidates. ACCOUNT_LIST and PREMIUM_FEATURES land on
        // the settings tab without args. Any other result lands on the contacts tab with the given
        // args, and SEND_LOG also shows a dialog there.
        IScreenEnum landingScreen = getPresenter().verifyComponents(getActivity(),
                new IScreenEnum[]{EMainScreenList.DIALER, EMainScreenList.ACCOUNT_LIST, EMainScreenList.SEND_LOG,
                        EMainScreenList.PREMIUM_FEATURES});
        if (landingScreen != EMainScreenList.ACCOUNT_LIST && landingScreen != EMainScreenList.PREMIUM_FEATURES) {
            flow(args).goTo(EMainScreenList.CONTACT_ROOT_SCREEN);
            if (landingScreen == EMainScreenList.SEND_LOG) {
                showDialog(13631494, args);
            }
        } else {
            flow().goTo(EMainScreenList.SETTINGS);
        }
    }

    private void handleLogoClick() {
        // Nothing happens when no help URL is configured.
        String helpUrl = Utils.getHelpUrl(getActivity(), BriaGraph.INSTANCE.getSettings());
        if (!TextUtils.isEmpty(helpUrl)) {
            // When isGoodDynamicsBuild is true, the URL opens through the dialog built in
            // createDialog. Otherwise the web view screen gets the URL and help title. setParent
            // changes the WEBVIEW enum constant itself, so its parent stays SETTINGS for later
            // navigations too.
            if (Utils.Build.isGoodDynamicsBuild(getActivity())) {
                Bundle args = new Bundle(1);
                args.putString(getDialogPersistenceKey(DIALOG_GOOD_HELP), helpUrl);
                showDialog(DIALOG_GOOD_HELP, args);
            } else {
                Bundle args = new Bundle(1);
                args.putString("webview_url", helpUrl);
                args.putString("webview_title", getString(R.string.tHelp));
                EMainScreenList.WEBVIEW.setParent(EMainScreenList.SETTINGS);
                getCoordinator().flow(args).goTo(EMainScreenList.WEBVIEW);
            }
        }
    }

    private void matchTabsIndex(IScreenEnum screen) {
        // An index of -1 means the screen is not a tab root, and the current tab selection is
        // kept.
        int index = EIndexedTab.getIndexForScreen(screen, getPresenter().isChatAllowed());
        if (index == -1) {
            Log.e(TAG, "matchTabsIndex(): Null or invalid screen enum passed for tab matching. Enum: " + screen);
            return;
        }
        mTabsLayout.setSelectedTab(index);
        updateMissedCalls(index, EIndexedTab.CALL_LOGS.getTabIndex(getPresenter().isChatAllowed()));
    }

    private void saveCurrentScreenState(Bundle outState) {
        // The master container's tag holds the shown screen's name, which is how the current
        // master screen is found.
        AbstractScreen currentMasterScreen = mScreenManager.findScreenByName((String) mMasterContainer.getTag());
        if (currentMasterScreen != null) {
            currentMasterScreen.onSaveState(outState);
        }
        // Dialog IDs saved by the screen being left are dropped so they do not reach the next
        // screen through the shared bundle.
        outState.remove("KEY_DIALOG_IDS");
    }

    @Override
    protected void onDialogDismissed(int dialogId, DialogInterface dialog) {
        super.onDialogDismissed(dialogId, dialog);
        // When the dialer popup closes, its state goes into a fresh mDialerBundle. The next open
        // merges new args over it in handledSpecialScreen.
        if (dialogId == DIALER_POPUP_DIALOG) {
            AbstractScreen dialerScreen = getScreenManager().getScreen(EMainScreenList.DIALER);
            if (dialerScreen != null) {
                mDialerBundle = new Bundle();
                dialerScreen.onSaveState(mDialerBundle);
            }
        }
    }

    /**
     * Maps each tab root screen to its position when the chat tab is present. Without chat, tabs
     * after CHATS shift left by one: SETTINGS moves from 3 to 2, while CONTACTS 0 and CALL_LOGS 1
     * stay.
     */
    private enum EIndexedTab {
        CONTACTS(EMainScreenList.CONTACT_ROOT_SCREEN, 0),
        CALL_LOGS(EMainScreenList.CALL_LOG_LIST, 1),
        CHATS(EMainScreenList.CONVERSATION_LIST, 2),
        SETTINGS(EMainScreenList.SETTINGS, 3);

        private IScreenEnum screenEnum;
        private int tabIndex;

        EIndexedTab(IScreenEnum screenEnum, int tabIndex) {
            this.screenEnum = screenEnum;
            this.tabIndex = tabIndex;
        }

        public int getTabIndex(boolean isChatAllowed) {
            int tabIndex = this.tabIndex;
            if (!isChatAllowed && tabIndex > EIndexedTab.CHATS.tabIndex) {
                tabIndex--;
            }
            return tabIndex;
        }

        public IScreenEnum getScreenEnum() {
            return screenEnum;
        }

        /**
         * CHATS is skipped when chat is off, so index 2 resolves to SETTINGS. An index outside the
         * tabs gives null.
         */
        public static IScreenEnum getScreenForIndex(int index, boolean isChatAllowed) {
            for (EIndexedTab tab : EIndexedTab.values()) {
                if (!isChatAllowed && tab == CHATS) continue;
                if (tab.getTabIndex(isChatAllowed) == index) return tab.getScreenEnum();
            }
            return null;
        }

        /**
         * Returns -1 for any screen that is not one of the four tab roots.
         */
        public static int getIndexForScreen(IScreenEnum screen, boolean isChatAllowed) {
            for (EIndexedTab tab : EIndexedTab.values()) {
                if (tab.getScreenEnum() == screen) return tab.getTabIndex(isChatAllowed);
            }
            return -1;
        }
    }

    /**
     * Two-pane navigation without a back stack: it remembers only the screen in each pane and
     * picks the pane by membership in ROOT_SCREENS_SET.
     */
    private class Navigation implements INavigationFlow {

        private static final String KEY_CURRENT_MASTER_SCREEN = "TAB_CURRENT_MASTER_KEY";
        private static final String KEY_CURRENT_DETAILS_SCREEN = "TAB_CURRENT_DETAILS_SCREEN";

        private IScreenEnum currentDetailsScreen;
        private IScreenEnum currentMasterScreen;

        @Override
        public boolean goBack(Bundle args) {
            // The details screen gets the back press first. If it does not consume it and sits
            // deeper than hierarchy level 2, navigation moves to its parent. At level 2, or with
            // no details screen, back is not handled here.
            if (this.currentDetailsScreen != null) {
                AbstractScreen screen = mScreenManager.getScreen(this.currentDetailsScreen);
                if (screen != null && screen.onBackPressed(true)) {
                    debug("goBack(): Screen handling onBackPressed().");
                    return true;
                } else if (mScreenManager.getHierarchyLevel(this.currentDetailsScreen) > 2) {
                    debug("goBack(): Calling goUp() with no Bundle.");
                    return goUp(null);
                }
            }
            return false;
        }

        @Override
        public boolean goUp(Bundle args) {
            // With no details screen, or one at level 2, the details pane is cleared and false is
            // returned. A deeper screen goes to its parent with non-null args and returns true;
            // one without a parent returns false.
            boolean isUp = true;
            if (this.currentDetailsScreen != null) {
                isUp = mScreenManager.getHierarchyLevel(this.currentDetailsScreen) == 2;
            }
            if (isUp) {
                removeDetailsScreen();
            } else {
                IScreenEnum parent = this.currentDetailsScreen.getParent();
                if (parent == null) {
                    return false;
                }

                if (args == null) {
                    args = new Bundle(1);
                }

                goTo(parent, args);
                return true;
            }
            return false;
        }

        @Override
        public void goToReplaceTop(IScreenEnum screen, Bundle args) {
            // Since no stack is kept, replacing the top is the same as a plain goTo.
            goTo(screen, args);
        }

        @Override
        public void goTo(IScreenEnum screen, Bundle args) {
            goTo(screen, args, true);
        }

        /**
         * Chat screens are dropped silently when chat is not allowed. Null args become an empty
         * bundle so the later puts into args always have a target.
         */
        private void goTo(IScreenEnum screen, Bundle args, boolean checkParentsImplicitly) {
            if (!getPresenter().isChatAllowed() && screen.getScreenSet() == EScreenSet.CHAT) {
                return;
            }
            if (args == null) {
                args = new Bundle();
            }

            // handle certain special screens
            if (handledSpecialScreen(screen, args)) return;

            // Root screens fill the master pane and select their tab; every other screen fills the
            // details pane.
            if (isRootScreen(screen)) {
                showInMasterPane(screen, args);
            } else {
                showInDetailsPane(screen, args);
            }
        }

        private void showInMasterPane(IScreenEnum tabScreen, Bundle args) {
            // The unbranded descriptor is remembered and used for tab matching, while the branded
            // one is what gets shown.
            this.currentMasterScreen = tabScreen;

            IScreenEnum branded = getScreenManager().getScreenBranding().brand(tabScreen);
            showScreen(branded, args, mMasterContainer);
            matchTabsIndex(tabScreen);
        }

        private void showInDetailsPane(IScreenEnum dataScreen, Bundle args) {
            boolean isParentRootScreen = isParentRootScreen(dataScreen);

            if (isParentRootScreen) {
                // A details screen whose parent is a tab root gets IGNORE_UP_BUTTON in its args.
                args.putBoolean("IGNORE_UP_BUTTON", true);
            }
            this.currentDetailsScreen = dataScreen;

            IScreenEnum brandedScreen = getScreenManager().getScreenBranding().brand(dataScreen);
            showScreen(brandedScreen, args, mDetailsContainer);
            // When the details screen's screen set differs from the master's, the master pane
            // switches to that set's root. For example, a chat details screen shown beside the
            // contacts root brings up the chat root.
            matchMasterScreen(brandedScreen, args);
        }

        private void showScreen(IScreenEnum brandedScreen, Bundle args, ViewGroup container) {
            args.putBoolean("KEY_SKIP_RESUME", true); // the screen is resumed explicitly below

            boolean shouldRestore = args.getBoolean(FLAG_TAB_CLICKED, false) && mIndicesBundle != null; // restore saved state when switching via tab click
            if (shouldRestore) {
                args.putBoolean("KEY_SAVED_STATE", true);
            }

            // The screen is shown synchronously into the container, restored from the shared tab
            // bundle when flagged, and then resumed here. If it cannot be found after showing, it
            // is neither restored nor resumed.
            mScreenManager.synchronousShow(brandedScreen, container, null, args);
            AbstractScreen screen = mScreenManager.getScreen(brandedScreen);
            if (screen != null) {
                if (shouldRestore) {
                    screen.onRestoreState(mIndicesBundle);
                }
            } else {
                Log.w(TAG, "The screen that was synchronously shown cannot be found. It cannot be set visible nor resumed at this point.");
                return;
            }

            mScreenManager.resumeScreen(brandedScreen, false);
        }

        private boolean isRootScreen(IScreenEnum screen) {
            return AbstractMainCoordinatorScreen.ROOT_SCREENS_SET.contains(screen);
        }

        private boolean isParentRootScreen(IScreenEnum screen) {
            IScreenEnum rootScreen = screen.getParent();
            return isRootScreen(rootScreen);
        }


        private void removeDetailsScreen() {
            mScreenManager.hide(mDetailsContainer);
            this.currentDetailsScreen = null;
        }

        private boolean handledSpecialScreen(IScreenEnum screen, Bundle args) {
            if (screen == EMainScreenList.DIALER) {
                // The first dialer request keeps its args bundle as mDialerBundle. Later requests
                // merge their args into it, overwriting keys with the same name.
                if (mDialerBundle == null) {
                    mDialerBundle = args;
                } else {
                    mDialerBundle.putAll(args);
                }
                showDialog(DIALER_POPUP_DIALOG, mDialerBundle);
                return true;
            }

            if (screen == EMainScreenList.PRESENCE_CHANGE) {
                showDialog(PRESENCE_POPUP_DIALOG, args);
                return true;
            }
            return false;
        }

        private void matchMasterScreen(IScreenEnum dataScreen, Bundle args) {
            AbstractScreen currentMasterScreen = mScreenManager.findScreenByName((String) mMasterContainer.getTag());
            if (currentMasterScreen != null) {
                IScreenSetEnum dataScreenSet = dataScreen.getScreenSet();
                IScreenEnum currentMasterDescriptor = currentMasterScreen.getDescriptor();
                if (currentMasterDescriptor.getScreenSet() != dataScreenSet) {
                    for (IScreenEnum defaultScreen : AbstractMainCoordinatorScreen.ROOT_SCREENS) {
                        // The first entry of ROOT_SCREENS in the matching screen set is used; if
                        // none matches, the master pane stays as it is.
                        if (defaultScreen.getScreenSet() == dataScreenSet) {
                            showInMasterPane(defaultScreen, args);
                            break;
                        }
                    }
                }
            }
        }

        private Bundle onSaveState() {
            Bundle savedState = new Bundle();
            // The descriptors are stored as Serializable, and either one may be null.
            savedState.putSerializable(KEY_CURRENT_MASTER_SCREEN, currentMasterScreen);
            savedState.putSerializable(KEY_CURRENT_DETAILS_SCREEN, currentDetailsScreen);
            return savedState;
        }

        private boolean onRestoreState(Bundle savedState, Bundle args) {
            if (savedState == null) {
                Log.e(TAG, "onRestoreState() called, but no Navigation State bundle has been passed.");
                return false;
            }
            IScreenEnum savedCurrentMasterScreen = (IScreenEnum) savedState.getSerializable(KEY_CURRENT_MASTER_SCREEN);
            if (savedCurrentMasterScreen == null) {
                Log.w(TAG, "Not restoring state, because the master screen descriptor is missing.");
                return false;
            }
            IScreenEnum savedCurrentDetailsScreen = (IScreenEnum) savedState.getSerializable(KEY_CURRENT_DETAILS_SCREEN);
            if (savedCurrentDetailsScreen != null) {
                // The master is restored before the details screen so the details pane opens
                // beside its root, and both receive the whole saved instance state as args. The
                // method returns true once a master descriptor exists, even if goTo ends up
                // showing nothing.
                flow(args).goTo(savedCurrentMasterScreen);
                flow(args).goTo(savedCurrentDetailsScreen);
            } else {
                flow(args).goTo(savedCurrentMasterScreen);
            }
            return true;
        }
    }

    /**
     * Registers itself for clicks and long presses on the view when constructed. Subclasses supply
     * onClick; a long press shows the hint as a toast.
     */
    private abstract static class AbstractActionViewListener implements View.OnClickListener, View.OnLongClickListener {

        private View view;
        private CharSequence hint;

        AbstractActionViewListener(View view, CharSequence hint) {
            this.view = view;
            this.hint = hint;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            final int[] screenPos = new int[2];
            final Rect displayFrame = new Rect();
            this.view.getLocationOnScreen(screenPos);
            this.view.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = this.view.getContext();
            final int width = this.view.getWidth();
            final int height = this.view.getHeight();
            // midy is the view's vertical centre on screen. If it lies above the visible display
            // frame's height, the toast goes at the top, offset from the right edge to sit under
            // the view's centre. For a 1280 px screen and a 48 px view at x 1200, that offset is
            // 1280 - 1200 - 24 = 56. Other views get a toast centred at the bottom.
            final int midy = screenPos[1] + height / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            Toast cheatSheet = Toast.makeText(context, this.hint, Toast.LENGTH_SHORT);
            if (midy < displayFrame.height()) {
                // Show along the top; follow action buttons
                cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
                        screenWidth - screenPos[0] - width / 2, height);
            } else {
                // Show along the bottom center
                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
            }
            cheatSheet.show();
            return true;
        }

        @Override
        public abstract void onClick(View v);
    }

    /**
     * Collects toolbar views by their InjectView IDs when built and colours the ColorText ones
     * from the ColorSegControl setting; onColorsChanged calls recolor again.
     */
    private final class ToolbarViewsInjector {
        @InjectView(R.id.coordinator_toolbar_account_status)
        @ColorText(ESetting.ColorSegControl)
        TextView accountStatus;

        @InjectView(R.id.coordinator_toolbar_account_balance)
        @ColorText(ESetting.ColorSegControl)
        TextView accountBalance;

        @InjectView(R.id.coordinator_toolbar_account_name)
        @ColorText(ESetting.ColorSegControl)
        TextView accountName;

        @InjectView(R.id.coordinator_toolbar_secondary_action_menu)
        ActionMenuView actionMenuView;

        private ToolbarViewsInjector() {
            // The toolbar must already exist here, because the views are looked up inside it.
            AnnotationParser.injectViews(this, getToolbar());
            recolor();
        }

        private void recolor() {
            AnnotationParser.recolorViews(this);
        }
    }
}
