/*
 * Shows a web page whose URL comes from UpdateEmergencyWebViewPresenter and turns in-page
 * navigation into app navigation. URLs the page opens arrive through the web view's override
 * observable. Those using the screen's own scheme can close the screen or return to Settings. The
 * presenter is subscribed in onStart, unsubscribed in onStop and destroyed in onDestroy.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.net.Uri;
import android.os.Bundle;

import com.lanvino.common.ui.webview.CpcWebView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

@Layout(R.layout.update_emergency_web_view_screen)
public class UpdateEmergencyWebViewScreen<Presenter extends UpdateEmergencyWebViewPresenter> extends AbstractScreen<Presenter> {

    private static final String WEBVIEW_SCHEME = "acmewave";
    private static final String RESTART = "restart";
    private static final String CLOSE_WEBVIEW = "close";

    @InjectView(R.id.update_emergency_web_view_screen_web_view)
    CpcWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView.loadUrl(getPresenter().getUrlToLoad());
        // The URL is parsed here only to check its scheme. The action keywords are then matched
        // anywhere in the whole URL string.
        mWebView.getOverrideUrlObservable().subscribe(url -> {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null && scheme.equals(WEBVIEW_SCHEME)) {
                    // The two checks are independent. A URL containing both keywords first goes
                    // back and then goes to Settings.
                    if (url.contains(CLOSE_WEBVIEW)) {
                        getCoordinator().flow().goBack();
                    }
                    if (url.contains(RESTART)) {
                        getCoordinator().flow().goTo(EMainScreenList.SETTINGS);
                    }
                }
            }
        });
    }

    @Override
    public void onStart(Bundle arguments) {
        super.onStart(arguments);
        getPresenter().subscribe(this);
    }

    @Override
    public void onStop(boolean appClosed) {
        super.onStop(appClosed);
        getPresenter().unsubscribe();
    }

    @Override
    public void onDestroy(boolean appClosed) {
        super.onDestroy(appClosed);
        destroyPresenter();
    }

    @Override
    public boolean onBackPressed(boolean backPressHandled) {
        // When no one else has handled the press, it goes straight to Settings instead of back
        // through history, and the press is consumed.
        if (!backPressHandled) {
            getCoordinator().flow().goTo(EMainScreenList.SETTINGS);
            return true;
        }
        return super.onBackPressed(true);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
    }

    @Override
    public Class<Presenter> getPresenterClass() {
        // The cast goes through the raw Class type because the class literal cannot carry the
        // Presenter type parameter.
        return (Class<Presenter>) (Class) UpdateEmergencyWebViewPresenter.class;
    }

}
