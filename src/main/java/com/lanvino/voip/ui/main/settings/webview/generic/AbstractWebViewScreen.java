/*
 * Hosts a configured WebView for the settings web screens. onCreate sets up a toolbar progress bar
 * and enables JavaScript, DOM storage, file and content access, and third-party cookies. It then
 * installs the presenter's WebViewClient together with a WebChromeClient for permission prompts
 * and file choosers, and finally calls handle to load the link from the given bundle. Loading
 * events from the presenter show and hide the progress bar. The current URL and title are saved
 * and restored through the screen state. Back navigates the page history first.
 */
package com.lanvino.voip.ui.main.settings.webview.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

public abstract class AbstractWebViewScreen<Presenter extends AbstractWebViewPresenter> extends AbstractScreen<Presenter> {

    private static final String CURRENT_PAGE_KEY = "web_view_current_page";
    /**
     * These are bundle keys that callers use to pass the title, link and credentials. USERNAME and
     * PASSWORD are read only by subclasses that override handle.
     */
    public static final String TITLE = "webview_title";
    public static final String LINK_TO_OPEN = "webview_url";
    public static final String USERNAME = "webview_username";
    public static final String PASSWORD = "webview_password";

    /**
     * This request code matches the file chooser's activity result in onActivityResult.
     */
    private static final int REQUEST_SELECT_FILE = 100;

    @InjectView(R.id.webview_screen_main_webview)
    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    protected String mWebViewTitle = "";
    /**
     * This holds the file chooser callback that is waiting for an answer. There is at most one at
     * a time, and it is cleared once answered.
     */
    private ValueCallback<Uri[]> uploadMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress bar must exist before any loading event arrives, because onPresenterEvent
        // uses it without a null check.
        setupProgressView();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // The chrome client is installed only when the presenter supplies a WebViewClient. Without
        // one, permission requests and file chooser requests are not handled here.
        if (getPresenter().getWebViewClient() != null)
        {
            mWebView.setWebViewClient(getPresenter().getWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Every path answers the request. OK grants all the resources asked for, while
                    // Cancel or cancelling the dialog denies them.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(request.getOrigin() + "\n" + TextUtils.join(", ", request.getResources()))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                            .setOnCancelListener(dialog -> request.deny())
                            .show();
                }

                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams) {
                    // A chooser that is still pending is answered with null before being replaced,
                    // so the WebView does not wait on it forever.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    try {
                        getActivity().startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        // Returning false tells the WebView the chooser was not shown. The
                        // callback is cleared so onActivityResult will not answer it.
                        uploadMessage = null;
                        Toast.makeText(getActivity(), "Cannot Open File Chooser", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    return true;
                }
            });
        }

        handle(savedInstanceState);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Results for other request codes, or those arriving with no pending chooser, are ignored.
        if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null)
            return;

        // parseResult gives the selected Uris, or null when the user cancelled.
        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        uploadMessage = null;
    }

    @Override
    public void onNewConfig(Bundle arguments) {
        super.onNewConfig(arguments);
        // A new configuration loads the link from the new arguments again.
        handle(arguments);
    }

    @Override
    public void onStart(Bundle arguments)
    {
        super.onStart(arguments);
        getPresenter().subscribe(this);
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        super.onRestoreState(savedState);

        final String key = savedState.getString(CURRENT_PAGE_KEY);
        mWebViewTitle = savedState.getString("webview_title");
        // A missing saved URL ends creation of the screen instead of showing an empty page. This
        // happens when getUrl returned null in onSaveState.
        if (key != null) {
            mWebView.loadUrl(key);
        } else {
            abortScreenCreation();
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putString(CURRENT_PAGE_KEY, mWebView.getUrl());
        outState.putString("webview_title", mWebViewTitle);
        super.onSaveState(outState);
    }

    @Override
    public void onStop(boolean finish) {
        super.onStop(finish);
        getPresenter().unsubscribe();
    }

    @Override
    public boolean onBackPressed(boolean backPressHandled) {
        // Back first steps through the page history. Only when there is none does the press go to
        // the screen stack.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed(backPressHandled);
    }

    private void setupProgressView() {
        mProgressBar = new ProgressBar(getActivity());
        final int size = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_size_smaller);
        // The bar is placed at the top end of the toolbar, with its size and padding taken from
        // dimension resources. It is tinted with the brand colour setting.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        mProgressBar.setLayoutParams(params);
        final int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_small);
        mProgressBar.setPadding(padding, 0, padding, 0);
        final int brandColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault));
        mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(brandColor));
        // Without a toolbar the bar is never attached, but visibility changes still act on it
        // without error.
        if(getToolbar() != null) {
            getToolbar().addView(mProgressBar);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        // Every event type is cast to the base Events enum. Subclasses must handle their own event
        // types before calling super.
        switch ((AbstractWebViewPresenter.Events) event.getType()) {
            case LOADING_STARTED:
                mProgressBar.setVisibility(View.VISIBLE);
                break;

            case LOADING_FINISHED:
                mProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    protected void handle(Bundle arguments) {
        if (arguments != null) {
            // A missing link becomes "" and goes through isLinkValid. An invalid link shows a
            // toast and loads nothing.
            final String link = arguments.getString(LINK_TO_OPEN, "");
            if (!getPresenter().loadLink(mWebView, link)) {
                Toast.makeText(getActivity(), "Invalid URL provided", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

}
