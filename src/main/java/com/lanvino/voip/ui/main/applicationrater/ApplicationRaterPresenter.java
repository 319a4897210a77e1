/*
 * Runs the two-step rating prompt: it holds which step is showing and turns each user choice into
 * a GoodReviewDriver action. Some choices also open an external activity. Each stage change fires
 * UPDATE_VIEW so a subscribed screen can redraw, and getCurrentStage lets the screen save and
 * restore the step. The settings and the driver are fetched from the BriaGraph singleton on every
 * call rather than cached.
 */
package com.lanvino.voip.ui.main.applicationrater;

import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.store.GoodReviewDriver;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class ApplicationRaterPresenter extends AbstractPresenter {
    private static final String TAG = "ApplicationRaterPresenter";

    /**
     * Starts at the first step, but the screen overwrites it in onCreate with the restored or
     * default stage.
     */
    private Stage mCurrentStage = Stage.AreYouEnjoying;

    public enum Events implements IPresenterEventTypeEnum {

        /** (Android) Update visible sub-view */
        UPDATE_VIEW,
    }

    public enum Stage {
        AreYouEnjoying,
        Rate,
    }

    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private GoodReviewDriver getGoodReviewDriver() {
        return BriaGraph.INSTANCE.getGoodReviewDriver();
    }

    /**
     * Reads the setting as a string and decodes it through Coloring; the screen passes
     * ColorBrandDefault to pick its button text contrast.
     */
    public int getColor(ESetting eSetting) {
        return Coloring.decodeColor(getSettings().getStr(eSetting));
    }

    public void setStage(Stage value) {
        mCurrentStage = value;
        firePresenterEvent(Events.UPDATE_VIEW);
    }

    public Stage getCurrentStage() {
        return mCurrentStage;
    }

    public void showRate() {
        Log.i(TAG, "Moving to rate dialog.");
        mCurrentStage = Stage.Rate;
        firePresenterEvent(Events.UPDATE_VIEW);
    }

    public void handleEnjoyingNo() {
        Log.i(TAG, "User not enjoying Bria.");

        getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.NotEnjoying);

        // open feedback survey link
        String url = "https://survey.example/to/feedback";
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity. The
        // resolveActivity check avoids the ActivityNotFoundException that startActivity throws
        // when nothing handles the URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (i.resolveActivity(getContext().getPackageManager()) == null) {
            Log.w(TAG, "No app found that can open the link.");
            // The NotEnjoying action has already been recorded, so it counts even when no browser
            // opens.
            return;
        }
        getContext().startActivity(i);
    }

    public void handleRateNoThanks() {
        Log.i(TAG, "User does not want to rate Bria.");
        getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.DoesNotWantToRate);
    }

    public void handleRateFiveStar() {
        Log.i(TAG, "User would like to rate Bria.");

        // Recorded before the store lookup, so the action counts even if the store page cannot be
        // opened.
        getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.Rated);

        final String appPackageName = getContext().getPackageName();
        // Builds a market: details URI from this app's own package name, so the store opens on
        // this app's listing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            Log.fail(TAG, "No activity for intent.");
            return;
        }

        getContext().startActivity(intent);
    }

    public void handleRateRemindMeLater() {
        Log.i(TAG, "User would like to be reminded again.");
        getGoodReviewDriver().handleUserAction(GoodReviewDriver.UserAction.WantsToBeReminded);
    }
}
