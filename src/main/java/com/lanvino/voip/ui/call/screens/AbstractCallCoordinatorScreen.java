package com.lanvino.voip.ui.call.screens;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the call activity's coordinators. The presenter keeps the properties of the injected
 * views, which are applied on start and whenever the presenter reports them updated. Navigation
 * shows the target screen as the active one; back and up return to its parent.
 */
public abstract class AbstractCallCoordinatorScreen<Presenter extends AbstractCallPresenter> extends AbstractScreen<Presenter>
        implements ICoordinator, INavigationFlow {

    private SurfaceView mRemoteVideoSurface;

    /**
     * The screen shown in the coordinator's main area, or null.
     */
    public abstract IScreenEnum getActiveScreen();

    public abstract void setActiveScreen(IScreenEnum screenDescriptor);

    protected ViewGroup getRemoteVideoContainer() {
        return null;
    }

    protected SurfaceView getRemoteVideoSurface() {
        return mRemoteVideoSurface;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getPresenter().initializeViewProperties(getInitialViewProperties());
    }

    /**
     * The properties the presenter starts with: one for each injected view.
     */
    protected List<ViewProperties> getInitialViewProperties() {
        List<ViewProperties> properties = new ArrayList<>();
        for (View view : getInjectedViews()) {
            properties.add(new ViewProperties(view));
        }
        return properties;
    }

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);
        for (Integer viewId : getInjectedViewIds()) {
            applyViewProperties(viewId);
        }
        getPresenter().subscribe(this);
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPresenterEvent(PresenterEvent event) {
        super.onPresenterEvent(event);
        if (event.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED) {
            for (Integer viewId : (List<Integer>) event.getData()) {
                applyViewProperties(viewId);
            }
        }
    }

    /**
     * Applies the presenter's stored properties to the injected view with this id; ids of views
     * this layout lacks do nothing.
     */
    protected void applyViewProperties(int viewId) {
        View view = getView(viewId);
        if (view != null) {
            getPresenter().getViewProperties(viewId).apply(view);
        }
    }

    /**
     * Puts the presenter's remote video surface into the remote video container.
     */
    protected void setupRemoteVideoSurface() {
        SurfaceView remoteVideo = getPresenter().getRemoteVideoSurface();
        if (remoteVideo == null) {
            return;
        }
        mRemoteVideoSurface = remoteVideo;
        remoteVideo.setBackgroundColor(Color.argb(255, 209, 209, 209));
        // A view can have one parent only, so the surface leaves its previous container first.
        ViewParent parent = remoteVideo.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(remoteVideo);
        }
        ViewGroup container = getRemoteVideoContainer();
        if (container != null) {
            container.removeAllViews();
            container.addView(remoteVideo);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                remoteVideo.setZOrderMediaOverlay(true);
            }
        }
    }

    protected void setupScreenShare(WebView screenShareView) {
        screenShareView.setWebViewClient(new WebViewClient());
        // Scale 1 with overview mode and a wide viewport fits the shared page to the view width.
        screenShareView.setInitialScale(1);
        WebSettings settings = screenShareView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    @Override
    public boolean onBackPressed(boolean willGoToParent) {
        return goBack(null);
    }

    //region INavigationFlow

    @Override
    public void goTo(IScreenEnum screen, Bundle params) {
        setActiveScreen(getScreenManager().getScreenBranding().brand(screen));
    }

    @Override
    public void goToReplaceTop(IScreenEnum screen, Bundle params) {
        goTo(screen, params);
    }

    /**
     * The active screen gets back first; if it does not take it, a screen with a parent is
     * replaced by its parent.
     */
    @Override
    public boolean goBack(Bundle params) {
        IScreenEnum active = getActiveScreen();
        if (active == null) {
            return false;
        }
        AbstractScreen screen = getScreenManager().getScreen(active);
        if (screen != null && screen.onBackPressed(active.getParent() != null)) {
            return true;
        }
        return goUp(params);
    }

    @Override
    public boolean goUp(Bundle params) {
        IScreenEnum active = getActiveScreen();
        if (active == null || active.getParent() == null) {
            return false;
        }
        goTo(active.getParent(), params);
        return true;
    }

    //endregion
}
