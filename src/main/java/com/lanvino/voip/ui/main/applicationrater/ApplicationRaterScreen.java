/*
 * Shows the rating dialog as two view groups, with exactly one visible for the presenter's current
 * stage. onCreate restores the stage from saved state, fills in branded texts and button colors,
 * then draws once. onStart and onStop pair subscribe with unsubscribe, so UPDATE_VIEW events reach
 * updateView only while the screen is started. onSaveState writes the stage back for the next
 * onCreate. Button clicks call the matching presenter handler; every choice except "yes" also
 * closes the dialog.
 */
package com.lanvino.voip.ui.main.applicationrater;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.io.Serializable;

@Layout(R.layout.application_rater_dialog)
public class ApplicationRaterScreen<Presenter extends ApplicationRaterPresenter> extends AbstractScreen<Presenter> {
    private static final String TAG = "ApplicationRaterScreen";

    /**
     * Prefixed with TAG, so the bundle key reads "ApplicationRaterScreenCURRENT_STAGE".
     */
    private static final String KEY_CURRENT_STAGE = TAG + "CURRENT_STAGE";

    @InjectView(R.id.group_are_you_enjoying)
    public View mViewGroupAreYouEnjoying;

    @InjectView(R.id.are_you_enjoying_logo)
    public View mViewGroupAreYouEnjoyingLogo;

    @InjectView(R.id.group_rate)
    public View mViewGroupRate;

    @InjectView(R.id.are_you_enjoying_bria)
    public TextView mTvAreYouEnjoyingBria;

    @Clickable
    @InjectView(R.id.btn_are_you_enjoying_yes_i_am)
    public Button mBtnAreYouEnjoyingYesIAm;

    @Clickable
    @InjectView(R.id.btn_are_you_enjoying_no)
    public Button mBtnAreYouEnjoyingNo;

    @InjectView(R.id.rate_assist_us)
    public TextView mTvRateAssistUs;

    @InjectView(R.id.rate_image_stars)
    public ImageView mImgRateStars;

    @Clickable
    @InjectView(R.id.btn_rate_five_star)
    public Button mBtnRateFiveStar;

    @Clickable
    @InjectView(R.id.btn_rate_no_thanks)
    public Button mBtnRateNoThanks;

    @Clickable
    @InjectView(R.id.tx_rate_remind_me_later)
    public TextView mTxRateRemindMeLater;

    @Override
    public Class<Presenter> getPresenterClass() {
        // The class literal cannot carry the type parameter, so it is cast unchecked to
        // Class<Presenter>.
        return (Class<Presenter>)ApplicationRaterPresenter.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before onStart subscribes, so the UPDATE_VIEW it fires is not relied on;
        // updateView is called directly at the end of onCreate.
        getPresenter().setStage(parseStage(savedInstanceState));

        String areYouEnjoyingBria = getString(R.string.tAppRatingAreYouEnjoyingBria);
        areYouEnjoyingBria = LocalString.getBrandedString(getActivity(), areYouEnjoyingBria);
        mTvAreYouEnjoyingBria.setText(areYouEnjoyingBria);

        String rateAssistUs = getString(R.string.tAppRatingPositiveReviewsHelpUs);
        rateAssistUs = LocalString.getBrandedString(getActivity(), rateAssistUs);
        mTvRateAssistUs.setText(rateAssistUs);

        colorize();

        updateView();
    }

    /**
     * Returns the saved stage, or AreYouEnjoying when the bundle is null, the key is absent or
     * reading fails. For example, a value of another type under the key throws ClassCastException,
     * which is caught and passed to CrashInDebug.
     */
    private ApplicationRaterPresenter.Stage parseStage(Bundle savedInstanceState) {
        try {
            Bundle initData = savedInstanceState;
            if (initData != null) {
                Serializable stage = savedInstanceState.getSerializable(KEY_CURRENT_STAGE);
                if (stage != null) {
                    return (ApplicationRaterPresenter.Stage)stage;
                }
            }
        } catch(Exception ex) {
            CrashInDebug.with(TAG, ex);
        }

        return ApplicationRaterPresenter.Stage.AreYouEnjoying;
    }

    private void colorize() {
        // Only the teams brand gets the circle drawable behind the logo.
        if (Utils.Brands.isBriaTeamsBrand(getActivity())) {
            mViewGroupAreYouEnjoyingLogo.setBackground(getActivity().getDrawable(R.drawable.circle));
        }
        colorize(mBtnAreYouEnjoyingYesIAm);
        colorize(mBtnRateFiveStar);
    }

    private void colorize(Button button) {
        // Sets the text to a color that contrasts with the brand default color setting.
        button.setTextColor(Coloring.getContrastColor(getPresenter().getColor(ESetting.ColorBrandDefault)));
    }

    @Override
    public void onStart(Bundle state) {
        super.onStart(state);

        getPresenter().subscribe(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);

        getPresenter().unsubscribe();
    }

    @Override
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);

        // Stage is an enum and therefore Serializable, so it round-trips through parseStage on
        // recreation.
        outState.putSerializable(KEY_CURRENT_STAGE, getPresenter().getCurrentStage());
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // "Yes" only advances to the Rate step and keeps the dialog open; the other four
            // buttons finish the flow.
            case R.id.btn_are_you_enjoying_yes_i_am:
                getPresenter().showRate();
                break;

            case R.id.btn_are_you_enjoying_no:
                getPresenter().handleEnjoyingNo();
                // Dismissed after the handler has already recorded the action and started any
                // external activity.
                dismissScreenHolderDialog();
                break;

            case R.id.btn_rate_five_star:
                getPresenter().handleRateFiveStar();
                dismissScreenHolderDialog();
                break;

            case R.id.btn_rate_no_thanks:
                getPresenter().handleRateNoThanks();
                dismissScreenHolderDialog();
                break;

            case R.id.tx_rate_remind_me_later:
                getPresenter().handleRateRemindMeLater();
                dismissScreenHolderDialog();
                break;
        }
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        // Assumes every event comes from ApplicationRaterPresenter.Events; an event of another
        // enum type would throw ClassCastException.
        ApplicationRaterPresenter.Events type = (ApplicationRaterPresenter.Events)event.getType();
        switch (type) {
            case UPDATE_VIEW:
                updateView();
                break;
        }
    }

    private void updateView() {
        // Both groups are set on every call, so a stage change hides one group and shows the
        // other.
        mViewGroupAreYouEnjoying.setVisibility(
                getPresenter().getCurrentStage() == ApplicationRaterPresenter.Stage.AreYouEnjoying ?
                        View.VISIBLE : View.GONE);
        mViewGroupRate.setVisibility(
                getPresenter().getCurrentStage() == ApplicationRaterPresenter.Stage.Rate ?
                        View.VISIBLE : View.GONE);
    }
}
