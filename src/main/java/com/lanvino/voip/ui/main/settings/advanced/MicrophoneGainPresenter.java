/*
 * Reads and stores the microphone gain setting for the gain screen, translating between five seek
 * bar positions and gain multipliers.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class MicrophoneGainPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        REFRESH_SCREEN,
        DISMISS_DIALOG
    }

    private ISettings<ESetting> getSettings(){
        return BriaGraph.INSTANCE.getSettings();
    }

    public int getCurrentGain(){
        return ConvertMicGainValue(getSettings().getFloat(ESetting.MicrophoneGain));
    }

    public void onOkButtonClicked(int seekBarValue){
        float gain = ConvertMicGainValue(seekBarValue);
        getSettings().set(ESetting.MicrophoneGain, gain);
    }

    public void onCancelButtonClicked(){
    }

    /**
     * Positions 0 to 3 map to 0.25, 0.5, 1.0 and 1.5; any other index, including negatives or
     * values above 4, maps to 2.0.
     */
    private float ConvertMicGainValue(int index){
        if(index == 0){
            return 0.25f;
        }else if(index == 1){
            return 0.5f;
        }else if(index == 2){
            return 1.0f;
        }else if(index == 3){
            return 1.5f;
        }else{
            return 2.0f;
        }
    }

    /**
     * Inverse of the index mapping: only exact matches of the four lower gains give 0 to 3, and
     * any other stored value, such as 1.2, shows as position 4.
     */
    private int ConvertMicGainValue(float value){
        if(value == 0.25){
            return 0;
        }else if(value == 0.5){
            return 1;
        }else if(value == 1.0){
            return 2;
        }else if(value == 1.5){
            return 3;
        }else{
            return 4;
        }
    }
}
