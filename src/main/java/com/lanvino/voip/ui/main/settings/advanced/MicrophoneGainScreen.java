/*
 * Shows a seek bar for choosing microphone gain inside a holder dialog and saves the choice
 * through its presenter. The bar starts at the presenter's stored position when the screen is
 * created. OK passes the current position to the presenter to store and Cancel stores nothing;
 * both then close the dialog. The screen listens to presenter events only while resumed, and the
 * bar's own state is saved and restored across recreation.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorSeekBar;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.microphone_gain_tracker)
public class MicrophoneGainScreen extends AbstractScreen<MicrophoneGainPresenter> {

    private static final String TAG = "MicrophoneGainScreen";

    /**
     * Bundle key under which the seek bar's saved state is kept.
     */
    private static final String SEEKBAR_STATE = "seekbar_state";

    @InjectView(R.id.microphone_gain_title)
    @ColorText(ESetting.ColorBlack)
    private TextView mTitle;

    @InjectView(R.id.seekBar)
    @ColorSeekBar(ESetting.ColorBrandTint)
    private SeekBar mSeekBar;

    @Clickable
    @InjectView(R.id.microphonegain_dialog_ok)
    @ColorText(ESetting.ColorBrandTint)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mMicrophonGainOk;

    @Clickable
    @InjectView(R.id.microphonegain_dialog_cancel)
    @ColorText(ESetting.ColorBrandTint)
    @RippleOnTouchBounded(ESetting.ColorSelection)
    private TextView mMicrophonGainCancel;


    @Override
    public Class<? extends MicrophoneGainPresenter> getPresenterClass() {
        return MicrophoneGainPresenter.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter returns a position from 0 to 4, which is used directly as the progress.
        int gain = getPresenter().getCurrentGain();

        mSeekBar.setProgress(gain);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unsubscribe in onPause, so presenter events arrive only while the screen
        // is resumed.
        getPresenter().subscribe(this);
        refreshUI();
    }

    @Override
    public void onPause(boolean finishing) {
        super.onPause(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()) {
            case R.id.microphonegain_dialog_ok:
                //Send value back to presenter.
                int seekBarValue = (int)mSeekBar.getProgress();
                getPresenter().onOkButtonClicked(seekBarValue);
                dismissScreenHolderDialog();
                break;
            case R.id.microphonegain_dialog_cancel:
                getPresenter().onCancelButtonClicked();
                dismissScreenHolderDialog();
                break;
        }
    }

    private void refreshUI() {
    }

    @Override
    public String getTitle() {
        return getString(R.string.tEmptyString);
    }

    @Override
    public void onPresenterEvent(PresenterEvent eventEnum) {
        // The cast assumes every event type is a MicrophoneGainPresenter.Events value; any other
        // enum would throw ClassCastException.
        MicrophoneGainPresenter.Events event = (MicrophoneGainPresenter.Events) eventEnum.getType();

        Log.i(TAG, "Presenter Event: " + event.name());
        switch (event) {
            case REFRESH_SCREEN: {
                refreshUI();
                break;
            }
            case DISMISS_DIALOG:
                dismissScreenHolderDialog();
                break;
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putParcelable(SEEKBAR_STATE, mSeekBar.onSaveInstanceState());
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        // When no saved state is present, the progress set in onCreate stays.
        final Parcelable savedSeeker = savedInstanceState.getParcelable(SEEKBAR_STATE);
        if (savedSeeker != null) {
            mSeekBar.onRestoreInstanceState(savedSeeker);
        }
    }
}
