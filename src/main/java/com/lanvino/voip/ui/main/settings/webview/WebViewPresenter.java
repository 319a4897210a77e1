/*
 * Turns web view link clicks into app events and loads pages, with optional credentials.
 * Telephony-style links and the collaboration scheme are caught by the WebViewClient and fired as
 * presenter events for the screen to act on. loadLink picks between a plain GET and a form POST.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewPresenter;

public class WebViewPresenter extends AbstractWebViewPresenter {

    /**
     * These are handled in WebViewScreen.onPresenterEvent, not by the base screen's switch.
     */
    public enum Events implements IPresenterEventTypeEnum {
        CPCTEL_URL,
        VCCS_URL,
    }

    public WebViewClient mWebViewClient = new AbstractCpcWebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself.
            if (url == null)
                return false;

            // The telephony prefixes are checked before the collaboration scheme. If a URL matches
            // both, it is reported as CPCTEL_URL.
            if (url.startsWith("cpctel") || url.startsWith("sip") || url.startsWith("tel")) {
                firePresenterEvent(Events.CPCTEL_URL, url);
                return true;

            }
            String collaborationScheme = getString(R.string.collaboration_scheme);
            if (collaborationScheme != null && url.startsWith(collaborationScheme)) {
                firePresenterEvent(Events.VCCS_URL, url);
                return true;
            }
            return false;

        }
    };

    @Override
    public WebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public void loadLink(WebView mWebView, String url, String username, String password) {
        if(url != null && !url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        if (TextUtils.isEmpty(username)) {
            mWebView.loadUrl(url);
        } else {
            // Form values are encoded so that characters like '&' or '=' cannot break the post body
            String postData = "username=" + Uri.encode(username) + "&password=" + Uri.encode(String.valueOf(password));
            // String.valueOf turns a null password into the text "null". getBytes uses the
            // platform default charset.
            mWebView.postUrl(url, postData.getBytes());
        }
    }

}
