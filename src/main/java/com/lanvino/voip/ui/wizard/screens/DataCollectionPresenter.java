/*
 * Supplies the texts and logo of the data collection consent page and stores its outcome in the
 * settings: the user's analytics answer and the fact that the page was completed. These are
 * separate calls, so a caller records completion on its own.
 */
package com.lanvino.voip.ui.wizard.screens;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter;

/**
 * The data collection (app analytics) consent page.
 */
public class DataCollectionPresenter extends AbstractPermissionPresenter {

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public String getDescription() {
        return getString(R.string.tDataCollectionDescription);
    }

    @Override
    public String getLabelLeft() {
        return getString(R.string.tNo);
    }

    @Override
    public String getLabelRight() {
        return getString(R.string.tYes);
    }

    @Override
    public int getLogo() {
        return R.drawable.ic_security;
    }

    /**
     * The user's answer: app analytics are sent only when accepted.
     */
    public void storeAnalyticsTracking(boolean enabled) {
        // Written for both answers, so choosing No also clears an earlier acceptance.
        BriaGraph.INSTANCE.getSettings().set(ESetting.EnableAppAnalytics, enabled);
    }

    public void storeCompleteDataCollection() {
        // Only true is ever written here; nothing in this class clears the flag.
        BriaGraph.INSTANCE.getSettings().set(ESetting.DataCollectionScreenComplete, true);
    }
}
