/*
 * Shows announcements in the shared web view layout, using SsmWebViewPresenter for link handling.
 * It marks the announcement as read every time the screen starts.
 */
package com.lanvino.voip.ui.main.settings.webview;

import android.os.Bundle;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.webview.generic.AbstractWebViewScreen;

@Layout(name = "webview_screen")
public class SsmWebViewScreen extends AbstractWebViewScreen<SsmWebViewPresenter> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(Bundle arguments) {
        super.onStart(arguments);
        // This runs after super.onStart, which subscribes the presenter. Because onStart can run
        // many times, the read flag is set again on each run.
        getPresenter().markMessageAsRead();
    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tAnnouncements);
    }

    @Override
    public Class<? extends SsmWebViewPresenter> getPresenterClass() {
        return SsmWebViewPresenter.class;
    }

}
