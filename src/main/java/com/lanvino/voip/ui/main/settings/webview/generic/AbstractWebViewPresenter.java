/*
 * Provides the shared presenter side of the web view screens. Each subclass supplies its own
 * WebViewClient, usually built on AbstractCpcWebViewClient, which fires LOADING_STARTED and
 * LOADING_FINISHED presenter events. AbstractWebViewScreen listens for these to show and hide its
 * progress bar. loadLink loads a URL only after isLinkValid accepts it.
 */
package com.lanvino.voip.ui.main.settings.webview.generic;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public abstract class AbstractWebViewPresenter extends AbstractPresenter {

    private static final String TAG = "AbstractWebViewPresenter";

    public enum Events implements IPresenterEventTypeEnum {
        LOADING_STARTED,
        LOADING_FINISHED
    }

    public abstract WebViewClient getWebViewClient();

    /**
     * The link is rejected only if Uri.decode throws. The decoded value is thrown away.
     */
    public boolean isLinkValid(String url) {
        boolean isValid = true;
        try {
            Uri.decode(url);

        } catch (Exception ex) {
            Log.w(TAG, "Could not decode link!", ex);
            isValid = false;
        }

        return isValid;
    }

    public boolean loadLink(WebView webview, String link) {
        if (isLinkValid(link)) {
            webview.loadUrl(link);
            return true;
        }
        return false;
    }

    /**
     * This is an inner class, so firePresenterEvent goes to the enclosing presenter's subscribers.
     */
    public class AbstractCpcWebViewClient extends WebViewClient {
        public boolean mRedirect;
        public boolean mLoadingFinished;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            mLoadingFinished = false;
            firePresenterEvent(Events.LOADING_STARTED);
        }

        /**
         * When mRedirect is set, this finish callback fires no event and clears the flag. Only a
         * later finish with the flag clear sends LOADING_FINISHED.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mRedirect) {
                mLoadingFinished = true;
            }
            if (mLoadingFinished && !mRedirect) {
                firePresenterEvent(Events.LOADING_FINISHED);
            } else {
                mRedirect = false;
            }
        }
    }

}
