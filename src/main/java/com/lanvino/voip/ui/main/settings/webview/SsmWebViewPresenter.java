/*
 * Opens links from the announcements page outside the app: the WebViewClient set up here sends web
 * links to an external viewer, and the presenter records the announcement as read through the
 * shared SsmController.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewPresenter;

public class SsmWebViewPresenter extends AbstractWebViewPresenter {

    /**
     * Returning true on both paths stops the WebView from navigating itself. Any URL not starting
     * with "http" is dropped silently. The "http" prefix also matches "https", and such URLs are
     * opened with an ACTION_VIEW intent from the view's context.
     */
    public WebViewClient mWebViewClient = new AbstractCpcWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http")){
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        }
    };

    @Override
    public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    /**
     * Called by SsmWebViewScreen each time it starts.
     */
    public void markMessageAsRead() {
        getSsmController().setAnnouncementRead(true);
    }

    private SsmController getSsmController() {
        return BriaGraph.INSTANCE.getSsmController();
    }
}
