/*
 * Shows an arbitrary link with an offline fallback. It reads the title, URL and optional
 * credentials from the screen arguments. It checks the shared network state before asking
 * WebViewPresenter to load, and otherwise shows a no-connection view with a retry button.
 * Telephony and collaboration links reported by the presenter are sent to MainActivity as VIEW
 * intents.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

@Layout(R.layout.webview_screen)
public class WebViewScreen extends AbstractWebViewScreen<WebViewPresenter> {

    /**
     * This field is injected from the same view id as the base class's mWebView. The visibility
     * helpers use this field, while loading goes through mWebView.
     */
    @InjectView(R.id.webview_screen_main_webview)
    WebView webView;
    @InjectView(R.id.no_internet_connection_view)
    LinearLayoutCompat noInternetConnectionView;
    @InjectView(R.id.retry_button)
    Button retryButton;

    /**
     * These fields are kept from the last arguments so the retry button can repeat the same load.
     */
    String url;
    String username;
    String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retryButton.setOnClickListener(this);
        mWebView.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    protected void handle(Bundle arguments) {
        if(arguments != null) {
            mWebViewTitle = arguments.getString(TITLE);
            url = arguments.getString(LINK_TO_OPEN);
            username = arguments.getString(USERNAME);
            password = arguments.getString(PASSWORD);
        } else {
            return;
        }
        updateTitle();

        if (getNetworkStateReceiver().getActiveNetworkEvent().getHasNetwork()) {
            switchToWebView();
            getPresenter().loadLink(mWebView, url, username, password);
        } else {
            switchToNoInternetConnectionView();
        }
    }

    @Override
    public Class<? extends WebViewPresenter> getPresenterClass() {
        return WebViewPresenter.class;
    }

    @Override
    public String getTitle() {
        if(mWebViewTitle!=null && !mWebViewTitle.isEmpty())
            return mWebViewTitle;
        return getString(R.string.tWebViewTitle);
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        // These types must be caught here. The base onPresenterEvent casts every type to
        // AbstractWebViewPresenter.Events, and a WebViewPresenter.Events value would fail that
        // cast. The explicit class makes MainActivity itself receive the URL.
        if(event.getType() == WebViewPresenter.Events.CPCTEL_URL || event.getType() == WebViewPresenter.Events.VCCS_URL) {
            Uri cpctelUri = Uri.parse(event.getData().toString());
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(cpctelUri);
            i.setClass(getActivity(), MainActivity.class);
            getActivity().startActivity(i);
        } else {
            super.onPresenterEvent(event);
        }
    }

    @Override
    public void onClick(View baseView) {
        // Retry reloads only if a network is now reported. If not, the no-connection view simply
        // stays visible.
        if (baseView == retryButton) {
            if (getNetworkStateReceiver().getActiveNetworkEvent().getHasNetwork()) {
                switchToWebView();
                getPresenter().loadLink(mWebView, url, username, password);
            }
        }
        super.onClick(baseView);
    }

    private void switchToWebView() {
        // INVISIBLE keeps each view's layout space, so switching back and forth does not move the
        // layout.
        webView.setVisibility(View.VISIBLE);
        noInternetConnectionView.setVisibility(View.INVISIBLE);
    }

    private void switchToNoInternetConnectionView() {
        webView.setVisibility(View.INVISIBLE);
        noInternetConnectionView.setVisibility(View.VISIBLE);
    }

    private NetworkStateReceiver getNetworkStateReceiver() {
        return BriaGraph.INSTANCE.getNetworkStateReceiver();
    }

}
