/*
 * Presents a single-choice picker for the conference video layout, with four checkboxes each
 * paired with a VccsConference.VideoLayout value. onCreate builds the pairs and gives every box
 * one shared listener, and onStart subscribes to the presenter and checks the box matching its
 * current layout. A user check sends that layout to the presenter and unchecks the others, while
 * unchecking the selected box is undone. onStop unsubscribes again.
 */
package com.lanvino.voip.ui.call.vccs;

import android.os.Bundle;
import android.util.Pair;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.counterpath.sdk.pb.VccsConference;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.collab_video_settings)
public class VccsVideoSettingsScreen<Presenter extends VccsVideoSettingsPresenter> extends AbstractScreen<Presenter>
{
    @InjectView(R.id.ck_video_bridge_focus)
    @Clickable
    private CheckBox mFocus;

    @InjectView(R.id.ck_video_bridge_ribbon)
    @Clickable
    private CheckBox mRibbon;

    @InjectView(R.id.ck_video_bridge_grid)
    @Clickable
    private CheckBox mGrid;

    @InjectView(R.id.ck_town_hall)
    @Clickable
    private CheckBox mTownHall;

    /**
     * Filled in onCreate; both setLayoutCheckBoxs and the listener scan every entry, so its order
     * does not affect which box matches.
     */
    List<Pair<CheckBox, VccsConference.VideoLayout>> mPairListVideoLayout = new ArrayList<Pair<CheckBox, VccsConference.VideoLayout>>();


    @Override
    public Class<Presenter> getPresenterClass()
    {
        return (Class<Presenter>) VccsVideoSettingsPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.tCollab_VideoLayout);
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);

        mPairListVideoLayout.add(Pair.create(mGrid, VccsConference.VideoLayout.Grid));
        mPairListVideoLayout.add(Pair.create(mFocus, VccsConference.VideoLayout.Focus));
        mPairListVideoLayout.add(Pair.create(mRibbon, VccsConference.VideoLayout.Ribbon));
        mPairListVideoLayout.add(Pair.create(mTownHall, VccsConference.VideoLayout.Townhall));

        for(Pair<CheckBox, VccsConference.VideoLayout> pair: mPairListVideoLayout)
        {
            // The listener is attached only after all four pairs exist, because it walks the whole
            // list on every change.
            pair.first.setOnCheckedChangeListener(mListener);
        }


    }

    @Override
    public void onStart(Bundle aSavedInstanceState)
    {
        super.onStart(aSavedInstanceState);


        ((VccsVideoSettingsPresenter) getPresenter()).subscribe(this);

        // A negative value means no layout is known and leaves the boxes as they are. setChecked
        // here goes through the still-attached listener, so a box that changes to checked also
        // sends its layout back to the presenter.
        int videoLayoutValue = ((VccsVideoSettingsPresenter) getPresenter()).getVideoLayout();
        if(videoLayoutValue >= 0)
            setLayoutCheckBoxs(videoLayoutValue);
    }

    /**
     * Checks only the box whose layout's getValue() equals value; with no match, every box ends up
     * unchecked.
     */
    private void setLayoutCheckBoxs(int value)
    {
        for(Pair<CheckBox, VccsConference.VideoLayout> check: mPairListVideoLayout)
        {
            if(check.second.getValue() == value)
                check.first.setChecked(true);
            else
                check.first.setChecked(false);

        }
    }

    @Override
    public void onStop(boolean isFinishing)
    {
        super.onStop(isFinishing);

        ((VccsVideoSettingsPresenter) getPresenter()).unsubscribe();
    }




    @Override
    public void onPresenterEvent(PresenterEvent event)
    {

    }

    /**
     * Matches the clicked box by view id. Each other box is changed with its listener detached, so
     * unchecking it does not re-enter this callback.
     */
    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean newValue)
        {

            int selectedId = view.getId();



            for(Pair<CheckBox, VccsConference.VideoLayout> check: mPairListVideoLayout)
            {
                CheckBox cb = check.first;
                if(cb.getId() == selectedId)//right element
                {
                    if(newValue)
                    {
                        ((VccsVideoSettingsPresenter) getPresenter()).setVideoLayout(check.second);
                    }
                    else if(!newValue)
                    {
                        // Unchecking the selected box is reverted: if Grid is checked and tapped,
                        // newValue is false, Grid is checked again and nothing is sent to the
                        // presenter.
                        cb.setOnCheckedChangeListener(null);
                        cb.setChecked(true);
                        cb.setOnCheckedChangeListener(mListener);
                    }
                }
                else
                {
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(false);
                    cb.setOnCheckedChangeListener(mListener);
                }
            }
        }
    };


}
