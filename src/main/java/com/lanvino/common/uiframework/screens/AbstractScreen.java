package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestManager;
import com.google.android.material.snackbar.Snackbar;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.ui.AvatarExtensionsKt;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.InjectByName;
import com.lanvino.common.uiframework.branding.ColorToolbar;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IColorChangedObserver;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A screen: a view inflated from its {@code @Layout}, with views injected and clicks wired by
 * {@link AnnotationParser}, branded by its color annotations, and a presenter taken from the
 * PresenterManager under the screen's descriptor. The {@link ScreenManager} of the hosting activity
 * creates screens and drives their life cycle.
 */
public abstract class AbstractScreen<Presenter extends AbstractPresenter> implements View.OnClickListener,
        View.OnLongClickListener, Toolbar.OnMenuItemClickListener, IPresenterObserver, IColorChangedObserver,
        AbstractPresenter.IPermissionsRequestObserver {

    public enum EScreenState {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    private static final String KEY_DIALOG_IDS = "KEY_DIALOG_IDS";
    /** Screens whose state was saved for recreation, by descriptor. */
    private static final Set<String> sSavedScreens = new java.util.HashSet<>();
    /** Objects kept by {@link #save(String, Object)} across recreation, by descriptor and key. */
    private static final Map<String, Object> sObjectStore = new HashMap<>();

    private final String mTag = getClass().getSimpleName();

    protected ScreenManager mScreenManager;
    protected IScreenEnum mDescriptor;
    private UndoActionView mUndoAction;
    /** Subscriptions made in onStart; cleared in onStop. */
    protected final CompositeDisposable mStartStopDisposables = new CompositeDisposable();
    /** A handler of the main thread, for the screen's delayed work. */
    protected final android.os.Handler mHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    @InjectByName("toolbar")
    @ColorToolbar(ESetting.ColorNavBar)
    protected Toolbar mToolbar;

    private Presenter mPresenter;
    private View mView;
    /** The screen's inflated layout (the same view as getView()), for subclasses. */
    protected View mLayout;
    private final BehaviorProcessor<Object> mMenuUpdates = BehaviorProcessor.create();
    private SparseArray<View> mInjectedViews = new SparseArray<>();
    private EScreenState mState;
    private Bundle mArguments;
    private ScreenHolderDialog mScreenHolderDialog;
    private AbstractScreen<?> mResultReceiver;
    private int mResultDialogStyle = -1;
    private boolean mAborted;
    private final Map<Integer, Dialog> mDialogs = new HashMap<>();
    private final Map<Integer, Bundle> mDialogArgs = new HashMap<>();

    //region creation (called by ScreenManager)

    final void init(ScreenManager screenManager, IScreenEnum descriptor, Bundle arguments) {
        mScreenManager = screenManager;
        mDescriptor = descriptor;
        mArguments = arguments;
        mPresenter = BriaGraph.INSTANCE.getPresenterManager().getPresenter(getPresenterClass(), descriptor);
    }

    final View createView(LayoutInflater inflater, ViewGroup container) {
        // A subclass without its own @Layout uses the nearest superclass's.
        Optional<Integer> layoutId = Optional.missing();
        for (Class<?> c = getClass(); c != AbstractScreen.class && !layoutId.getHasValue(); c = c.getSuperclass()) {
            layoutId = AnnotationParser.getLayoutId(c, getActivity());
        }
        if (!layoutId.getHasValue()) {
            throw new IllegalStateException("No @Layout on " + getClass().getName());
        }
        mView = inflater.inflate(layoutId.getValue(), container, false);
        mLayout = mView;
        mInjectedViews = AnnotationParser.injectViews(this, mView);
        AnnotationParser.recolorViews(this);
        setupToolbar();
        return mView;
    }

    final void setScreenHolderDialog(ScreenHolderDialog dialog) {
        mScreenHolderDialog = dialog;
    }

    final void setResultReceiver(AbstractScreen<?> receiver) {
        mResultReceiver = receiver;
    }

    final void performCreate(Bundle bundle) {
        mState = EScreenState.CREATED;
        getPresenter().subscribeColorObserver(this);
        getPresenter().subscribePermissionsRequestObserver(this);
        // what the presenter fires while the screen is made reaches the screen when it subscribes
        getPresenter().holdEvents(true);
        onCreate(bundle);
        // The menu is adjusted once the screen has made what its menu items depend on.
        if (mToolbar != null) {
            updateMenuItems(mToolbar.getMenu(), "created");
            mMenuUpdates.onNext(mToolbar.getMenu());
        }
        if (bundle != null && bundle.containsKey(KEY_DIALOG_IDS)) {
            // Dialogs that were open when the state was saved are shown again with their args.
            for (int id : bundle.getIntArray(KEY_DIALOG_IDS)) {
                showDialog(id, bundle.getBundle(getDialogPersistenceKey(id)));
            }
        }
    }

    final void performStart() {
        mState = EScreenState.STARTED;
        onStart(mArguments);
    }

    final void performResume() {
        mState = EScreenState.RESUMED;
        // A resumed screen is live again, so its saved mark is no longer needed.
        sSavedScreens.remove(getStoreKey());
        onResume();
        getPresenter().holdEvents(false);
    }

    final void performPause(boolean finishing) {
        mState = EScreenState.PAUSED;
        onPause(finishing);
    }

    final void performStop(boolean finishing) {
        mState = EScreenState.STOPPED;
        onStop(finishing);
        mStartStopDisposables.clear();
    }

    final void performDestroy(boolean finishing) {
        mState = EScreenState.DESTROYED;
        for (Dialog dialog : new ArrayList<>(mDialogs.values())) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        mDialogs.clear();
        onDestroy(finishing);
        mStartStopDisposables.dispose();
        if (mPresenter != null) {
            mPresenter.unsubscribeColorObserver();
            mPresenter.unsubscribePermissionsRequestObserver();
        }
    }

    final void performSaveState(Bundle outState) {
        if (mArguments != null) {
            outState.putAll(mArguments);
        }
        if (!mDialogs.isEmpty()) {
            int[] ids = new int[mDialogs.size()];
            int i = 0;
            for (Integer id : mDialogs.keySet()) {
                ids[i++] = id;
                outState.putBundle(getDialogPersistenceKey(id), mDialogArgs.get(id));
            }
            outState.putIntArray(KEY_DIALOG_IDS, ids);
        }
        onSaveState(outState);
        sSavedScreens.add(getStoreKey());
    }

    private String getStoreKey() {
        return mDescriptor.getClass().getName() + "." + mDescriptor;
    }

    //endregion

    //region life cycle, overridden by screens

    public void onCreate(Bundle bundle) {
        debug("onCreate");
    }

    public void onStart(Bundle bundle) {
        debug("onStart");
    }

    public void onResume() {
        debug("onResume");
    }

    public void onPause(boolean finishing) {
        debug("onPause");
    }

    public void onStop(boolean finishing) {
        debug("onStop");
    }

    public void onDestroy(boolean finishing) {
        debug("onDestroy");
    }

    public void onSaveState(Bundle outState) {
    }

    public void onRestoreState(Bundle savedState) {
    }

    /**
     * New arguments for a screen that is already shown.
     */
    public void onNewConfig(Bundle bundle) {
        mArguments = bundle;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * @return true when the screen consumed the back press
     */
    public boolean onBackPressed(boolean willGoToParent) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onUserLeaveHint() {
    }

    public void onSoftKeyboardOpen(int height) {
    }

    public void onSoftKeyboardClosed() {
    }

    /**
     * Called when the toolbar's up button is clicked; goes up in the coordinator by default.
     */
    public void onUpNavigationClicked(View upButton) {
        flow().goUp();
    }

    /**
     * Called when the user explicitly picks this screen, for example with its tab.
     */
    public void handleExplicitUserNavigation() {
    }

    //endregion

    //region presenter

    public abstract Class<? extends Presenter> getPresenterClass();

    @NonNull
    public Presenter getPresenter() {
        return mPresenter;
    }

    /**
     * Destroys this screen's presenter; the next screen with this descriptor gets a new one.
     */
    public void destroyPresenter() {
        BriaGraph.INSTANCE.getPresenterManager().destroyPresenter(mDescriptor);
    }

    @Override
    public final void onPresenterEvent2(PresenterEvent event) {
        if (mState == EScreenState.DESTROYED) {
            return;
        }
        onPresenterEvent(event);
    }

    public void onPresenterEvent(PresenterEvent event) {
    }

    @Override
    public void onColorsChanged(Set<ESetting> changedSettings) {
        AnnotationParser.recolorViews(this);
        onRecolorComplete();
    }

    protected void onRecolorComplete() {
    }

    @Override
    public void requestOnePermission(String permission, int requestCode, String rationale) {
        requestPermission(permission, requestCode, rationale);
    }

    @Override
    public void requestMultiplePermissions(Set<String> permissions, int requestCode, String rationale) {
        ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[0]), requestCode);
    }

    public void explanationDialogCancelled(int requestCode) {
        BriaGraph.INSTANCE.getPresenterManager().explanationDialogCancelled(requestCode);
    }

    //endregion

    //region accessors

    public AbstractActivity getActivity() {
        return mScreenManager.getActivity();
    }

    public ScreenManager getScreenManager() {
        return mScreenManager;
    }

    /** The screen's inflated layout. */
    public View getLayout() {
        return mLayout;
    }

    /** Glide for the screen's layout; the application's when the activity is already destroyed. */
    public RequestManager getGlideSafe() {
        return AvatarExtensionsKt.getGlideSafe(mLayout);
    }

    /** The screen that the up button goes to: the descriptor's parent. */
    public IScreenEnum getParent() {
        return mDescriptor.getParent();
    }

    public IScreenEnum getDescriptor() {
        return mDescriptor;
    }

    public EScreenState getState() {
        return mState;
    }

    public View getView() {
        return mView;
    }

    /**
     * The injected view with this id, or null.
     */
    public View getView(int viewId) {
        return mInjectedViews.get(viewId);
    }

    public List<View> getInjectedViews() {
        List<View> views = new ArrayList<>(mInjectedViews.size());
        for (int i = 0; i < mInjectedViews.size(); i++) {
            views.add(mInjectedViews.valueAt(i));
        }
        return views;
    }

    public List<Integer> getInjectedViewIds() {
        List<Integer> ids = new ArrayList<>(mInjectedViews.size());
        for (int i = 0; i < mInjectedViews.size(); i++) {
            ids.add(mInjectedViews.keyAt(i));
        }
        return ids;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * The coordinator of the hosting activity; null while none is shown. A screen in a dialog goes
     * back (with its result, if any) by closing the dialog.
     */
    public ICoordinator getCoordinator() {
        return mScreenHolderDialog == null ? mScreenManager.getCoordinator() : new DialogCoordinator();
    }

    /** The coordinator of a screen shown in a dialog: back closes the dialog; the rest is the activity's. */
    private final class DialogCoordinator implements ICoordinator, INavigationFlow {
        private ICoordinator activityCoordinator() {
            return mScreenManager.getCoordinator();
        }

        @Override
        public INavigationFlow.NavigationProxy flow() {
            return new INavigationFlow.NavigationProxy(this);
        }

        @Override
        public INavigationFlow.NavigationProxy flow(Bundle bundle) {
            return flow().withBundle(bundle);
        }

        @Override
        public INavigationFlow flow2() {
            return this;
        }

        @Override
        public com.lanvino.common.uiframework.helpers.AbstractIntentHandler getIntentHandler() {
            return activityCoordinator().getIntentHandler();
        }

        @Override
        public Set<IScreenEnum> getVisibleScreens() {
            return activityCoordinator().getVisibleScreens();
        }

        @Override
        public void goTo(IScreenEnum screen, Bundle params) {
            activityCoordinator().flow2().goTo(screen, params);
        }

        @Override
        public void goToReplaceTop(IScreenEnum screen, Bundle params) {
            activityCoordinator().flow2().goToReplaceTop(screen, params);
        }

        @Override
        public boolean goBack(Bundle params) {
            if (params != null) {
                publishResult(params);
            }
            dismissScreenHolderDialog();
            return true;
        }

        @Override
        public boolean goUp(Bundle params) {
            return goBack(params);
        }
    }

    public String getTitle() {
        return null;
    }

    public Resources getResources() {
        return getActivity().getResources();
    }

    public String getString(int resId) {
        return getActivity().getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return getActivity().getString(resId, formatArgs);
    }

    public boolean shouldStayUnderKeyboard() {
        return AnnotationParser.getStayUnderKeyboard(getClass());
    }

    public boolean isInsideDialog() {
        return mScreenHolderDialog != null;
    }

    /**
     * True when this screen is shown in a popup (a screen holder dialog) rather than in the
     * activity's own layout.
     */
    public boolean isInsideOfPopup() {
        return isInsideDialog();
    }

    /**
     * True when the screen's view is on screen: attached, and it and all its ancestors visible.
     */
    public boolean isVisible() {
        return mView != null && mView.isShown();
    }

    public ScreenHolderDialog getScreenHolderDialog() {
        return mScreenHolderDialog;
    }

    /**
     * True when the hosting activity runs in tablet layout (width of at least 600dp).
     */
    public boolean isInTabletMode() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True when this screen is hosted by the call activity.
     */
    public boolean isInsideCallScreen() {
        return getActivity().getClass() == com.lanvino.common.modules.ModuleClassFinder.instance.getCallActivityClass();
    }

    protected void debug(String msg) {
        Log.d(mTag, msg);
    }

    //endregion

    //region navigation

    public INavigationFlow.NavigationProxy flow() {
        return getCoordinator().flow();
    }

    public INavigationFlow.NavigationProxy flow(Bundle bundle) {
        return flow().withBundle(bundle);
    }

    public INavigationFlow flow2() {
        return getCoordinator().flow2();
    }

    /**
     * Ends a screen that cannot be shown: a screen in a dialog dismisses the dialog, any other goes
     * back in its coordinator.
     */
    public void abortScreenCreation() {
        Log.w(mTag, "Aborting screen " + mDescriptor);
        mAborted = true;
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        } else {
            post(() -> flow().goBack());
        }
    }

    boolean isAborted() {
        return mAborted;
    }

    //endregion

    //region messages between screens

    /**
     * Delivers a bundle to another live screen of this activity.
     */
    public void sendMessage(Bundle message, IScreenEnum target) {
        AbstractScreen<?> screen = mScreenManager.getScreen(target);
        if (screen == null) {
            Log.w(mTag, "sendMessage: no screen " + target);
            return;
        }
        screen.onNewMessage(message, mDescriptor);
    }

    /**
     * Delivers an object to another live screen of this activity.
     */
    public void sendMessageObject(Object message, IScreenEnum target) {
        AbstractScreen<?> screen = mScreenManager.getScreen(target);
        if (screen == null) {
            Log.w(mTag, "sendMessageObject: no screen " + target);
            return;
        }
        screen.onNewMessageObject(message, mDescriptor);
    }

    public void onNewMessage(Bundle message, IScreenEnum sender) {
    }

    public void onNewMessageObject(Object object, IScreenEnum sender) {
    }

    /**
     * Sends a result bundle to the screen that showed this one for a result.
     */
    public void publishResult(Bundle result) {
        if (mResultReceiver == null) {
            Log.w(mTag, "publishResult: nobody waits for a result of " + mDescriptor);
            return;
        }
        mResultReceiver.onNewMessage(result, mDescriptor);
    }

    public void publishResultObject(Object result) {
        if (mResultReceiver == null) {
            Log.w(mTag, "publishResultObject: nobody waits for a result of " + mDescriptor);
            return;
        }
        mResultReceiver.onNewMessageObject(result, mDescriptor);
    }

    public void dismissWithObjectResult(Object result) {
        publishResultObject(result);
        dismissScreenHolderDialog();
    }

    /**
     * Shows a screen in a dialog; its results come back through onNewMessage and
     * onNewMessageObject.
     */
    public void showScreenForResult(IScreenEnum screen) {
        showScreenForResult(screen, -1, new Bundle());
    }

    public void showScreenForResult(IScreenEnum screen, Bundle bundle) {
        showScreenForResult(screen, -1, bundle);
    }

    public void showScreenForResult(IScreenEnum screen, int style, Bundle bundle) {
        mResultDialogStyle = style;
        ScreenHolderDialog dialog = createDialogForResult(screen, bundle != null ? bundle : new Bundle());
        if (dialog == null) {
            return;
        }
        dialog.setResultReceiver(this);
        dialog.show();
    }

    protected ScreenHolderDialog createDialogForResult(IScreenEnum screen, Bundle screenBundle) {
        return ScreenHolderDialog.builder(getActivity()).screen(screen).style(mResultDialogStyle).bundle(screenBundle).build();
    }

    public void dismissScreenHolderDialog() {
        if (mScreenHolderDialog != null) {
            mScreenHolderDialog.dismiss();
        }
    }

    //endregion

    //region dialogs

    public void showDialog(int dialogId) {
        showDialog(dialogId, null);
    }

    public void showDialog(int dialogId, Bundle args) {
        dismissDialog(dialogId);
        Dialog dialog = createDialog(dialogId, args);
        if (dialog == null) {
            CrashInDebug.with(mTag, "No dialog for id " + dialogId);
            return;
        }
        mDialogs.put(dialogId, dialog);
        mDialogArgs.put(dialogId, args);
        dialog.setOnDismissListener(d -> {
            mDialogs.remove(dialogId);
            mDialogArgs.remove(dialogId);
            onDialogDismissed(dialogId, d);
        });
        dialog.show();
    }

    public void dismissDialog(int dialogId) {
        Dialog dialog = mDialogs.get(dialogId);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected Dialog createDialog(int dialogId, Bundle args) {
        return null;
    }

    protected void onDialogDismissed(int dialogId, DialogInterface dialog) {
    }

    /**
     * The key under which a dialog's data travels in its args and in the saved state.
     */
    public String getDialogPersistenceKey(int dialogId) {
        return getClass().getName() + ".DIALOG." + dialogId;
    }

    //endregion

    //region state kept across recreation

    /**
     * Keeps an object for this screen across activity recreation; a null value removes it.
     */
    public void save(String key, Object value) {
        if (value == null) {
            sObjectStore.remove(getStoreKey() + "/" + key);
        } else {
            sObjectStore.put(getStoreKey() + "/" + key, value);
        }
    }

    public Object restore(String key) {
        return sObjectStore.get(getStoreKey() + "/" + key);
    }

    /**
     * True while the state saved for recreation has not been restored or resumed yet.
     */
    public boolean hasSavedState() {
        return sSavedScreens.contains(getStoreKey());
    }

    public void setStateRestored(boolean restored) {
        if (restored) {
            sSavedScreens.remove(getStoreKey());
        }
    }

    //endregion

    //region views and menu

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /** The menu of the screen's @Menu (or its superclass's, or its default-menu coordinator's). */
    private Optional<Integer> menuId() {
        Optional<Integer> menuId = Optional.missing();
        for (Class<?> c = getClass(); c != AbstractScreen.class && !menuId.getHasValue(); c = c.getSuperclass()) {
            menuId = AnnotationParser.getMenuId(c, getActivity());
        }
        if (!menuId.getHasValue() && getCoordinator() instanceof IDefaultMenuProvider) {
            menuId = AnnotationParser.getMenuId(getCoordinator().getClass(), getActivity());
        }
        return menuId;
    }

    private void setupToolbar() {
        if (mToolbar == null) {
            return;
        }
        Optional<Integer> menuId = menuId();
        if (menuId.getHasValue()) {
            mToolbar.inflateMenu(menuId.getValue());
            mToolbar.setOnMenuItemClickListener(this);
        }
        if (mArguments == null || !mArguments.getBoolean("IGNORE_UP_BUTTON", false)) {
            if (mDescriptor.getParent() != null) {
                mToolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                mToolbar.setNavigationOnClickListener(this::onUpNavigationClicked);
            }
        }
        updateTitle();
    }

    public void updateTitle() {
        if (mToolbar != null) {
            mToolbar.setTitle(getTitle());
        }
    }

    /**
     * Applies the branding again, for example after the toolbar's menu items changed.
     */
    public void recolorToolbar() {
        AnnotationParser.recolorViews(this);
    }

    /**
     * Same as recolorToolbar(); the screen's toolbar is the one its branding annotation colours.
     */
    public void recolorToolbar(Toolbar toolbar) {
        recolorToolbar();
    }

    /**
     * Lets the screen show, hide or change its menu items.
     */
    public void updateMenuItems(android.view.Menu menu, String reason) {
    }

    /** Emits each time the toolbar's menu is built or invalidated, so menu items can be found. */
    public Flowable<Object> getMenuUpdateFlowable() {
        return mMenuUpdates;
    }

    /** Builds the menu again, so that updateMenuItems finds every item that it may remove or change. */
    public void invalidateMenu() {
        if (mToolbar != null) {
            Optional<Integer> menuId = menuId();
            if (menuId.getHasValue()) {
                mToolbar.getMenu().clear();
                mToolbar.inflateMenu(menuId.getValue());
            }
            updateMenuItems(mToolbar.getMenu(), "invalidate");
            mMenuUpdates.onNext(mToolbar.getMenu());
        }
    }

    public void showPopupMenu(PopupMenu popupMenu) {
        popupMenu.show();
    }

    /**
     * The screen's undo bar, laid over the bottom of the activity's content on first use; null
     * while the activity has no content view.
     */
    public UndoActionView getUndoAction() {
        if (mUndoAction == null) {
            ViewGroup content = getActivity().findViewById(android.R.id.content);
            if (content == null) {
                return null;
            }
            mUndoAction = new UndoActionView(getActivity());
            content.addView(mUndoAction, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return mUndoAction;
    }

    public void hideKeyboard() {
        View focus = getActivity().getCurrentFocus();
        View target = focus != null ? focus : mView;
        if (target == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * Tells the user that registration needs Wi-Fi, unless the warning is turned off.
     */
    protected void checkWiFiWarning() {
        if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.WiFiWarningDialogShow)) {
            toastLong(com.lanvino.common.util.LocalString.getBrandedString(getActivity(),
                    getString(com.lanvino.common.R.string.tWiFiWarning)));
        }
    }

    public void toastLong(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }

    public void toastLong(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    public void toastShort(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    public void toastShort(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void showSnack(String text) {
        Snackbar.make(mView, text, Snackbar.LENGTH_LONG).show();
    }

    protected void dispose(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void post(Runnable r) {
        mView.post(r);
    }

    public void post(Runnable r, int delayMillis) {
        mView.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        mView.removeCallbacks(r);
    }

    //endregion

    //region permissions

    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode, String rationale) {
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
    }

    /**
     * True when the permission is denied and the system will no longer show its request dialog.
     */
    public boolean isPermissionNeverAskChecked(String permission) {
        return !checkPermission(permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    //endregion

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mDescriptor + ", " + mState + "]";
    }
}
