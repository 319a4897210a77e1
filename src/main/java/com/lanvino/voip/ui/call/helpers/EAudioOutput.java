/*
 * Maps each phone audio route (EPhoneAudioOutput) to what the call UI needs to show it: a plain
 * icon, a spinner icon, a menu item id and a content-description string. findByMediaInfo turns a
 * route reported by the phone layer back into a constant. The four load methods then build a
 * tinted icon for it. Each loader gets the drawable by resource id and passes it, with the decoded
 * colour of a caller-chosen setting and the decoded ColorBrandDefault colour, to
 * Coloring.createStateListDrawableWithContrastTintWhenClicked. The two "contrast" loaders first
 * replace the setting colour with Coloring.getContrastColor of it.
 */
package com.lanvino.voip.ui.call.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;

public enum EAudioOutput {
    /**
     * Columns follow the constructor order: route, plain icon, spinner icon, menu id, content
     * description. Adding a constant needs all five, and findByMediaInfo needs a case for it or
     * the route will resolve to SPEAKER.
     */
    BLUETOOTH( EPhoneAudioOutput.eBluetooth,            R.drawable.ic_icon_bluetooth,               R.drawable.ic_icon_bluetooth_spinner,               R.id.audio_output_bluetooth,    R.string.tAudioOutput_Bluetooth ),
    HEADSET(    EPhoneAudioOutput.eWiredHeadset,        R.drawable.ic_icon_wired_headset,           R.drawable.ic_icon_wired_headset_spinner,           R.id.audio_output_headset,      R.string.tAudioOutput_Headset),
    EARPIECE(   EPhoneAudioOutput.eHandsetEarpiece,     R.drawable.ic_icon_handset_earpiece,        R.drawable.ic_icon_handset_earpiece_spinner,        R.id.audio_output_earpiece,     R.string.tAudioOutput_Earphone),
    SPEAKER(    EPhoneAudioOutput.eSpeakerPhone,        R.drawable.ic_btn_speakerphone_on,          R.drawable.ic_icon_speaker_spinner,                 R.id.audio_output_speaker,      R.string.tAudioOutput_Speaker);

    /**
     * Set only by the constructor and never reassigned, so each constant's resources are fixed for
     * the life of the process.
     */
    private EPhoneAudioOutput mDevice;
    private int mPlainIcon;
    private int mSpinnerIcon;
    private int mMenuId;
    private int mContentDescription;

    EAudioOutput(EPhoneAudioOutput device, int plainIcon, int spinnerIcon, int menuId, int contentDescription) {
        mDevice = device;
        mPlainIcon = plainIcon;
        mSpinnerIcon = spinnerIcon;
        mMenuId = menuId;
        mContentDescription = contentDescription;
    }

    public EPhoneAudioOutput getDevice(){
        return mDevice;
    }

    public int getPlainIcon(){
        return mPlainIcon;
    }

    public int getSpinnerIcon(){
        return mSpinnerIcon;
    }

    /**
     * Reads the colour setting as a string and decodes it on every call, so a changed setting
     * shows up on the next load without any caching here.
     */
    public Drawable loadPlainIcon(Context ctx, ESetting colorSetting, Coloring iconHelper, ISettingsReader<ESetting> settings) {
        final Drawable drawable = ContextCompat.getDrawable(ctx, getPlainIcon());
        return iconHelper.createStateListDrawableWithContrastTintWhenClicked(
                Coloring.decodeColor(settings.getStr(colorSetting)),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                drawable
        );
    }

    /**
     * Same as loadPlainIcon but starts from the spinner drawable. Both use the same two colours,
     * so the two icons of one route tint alike.
     */
    public Drawable loadSpinnerIcon(Context ctx, ESetting colorSetting, Coloring iconHelper, ISettingsReader<ESetting> settings){
        final Drawable drawable = ContextCompat.getDrawable(ctx, getSpinnerIcon());
        return iconHelper.createStateListDrawableWithContrastTintWhenClicked(
                Coloring.decodeColor(settings.getStr(colorSetting)),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                drawable
        );
    }

    /**
     * Differs from loadPlainIcon only in passing the contrast of the setting colour. The
     * ColorBrandDefault colour is passed unchanged.
     */
    public Drawable loadContrastIcon(Context ctx, ESetting colorSetting, Coloring iconHelper, ISettingsReader<ESetting> settings){
        final Drawable drawable = ContextCompat.getDrawable(ctx, getPlainIcon());
        return iconHelper.createStateListDrawableWithContrastTintWhenClicked(
                Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(colorSetting))),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                drawable
        );
    }

    /**
     * Spinner counterpart of loadContrastIcon: the contrast of the setting colour plus the
     * unchanged ColorBrandDefault colour.
     */
    public Drawable loadContrastSpinnerIcon(Context ctx, ESetting colorSetting, Coloring iconHelper, ISettingsReader<ESetting> settings){
        final Drawable drawable = ContextCompat.getDrawable(ctx, getSpinnerIcon());
        return iconHelper.createStateListDrawableWithContrastTintWhenClicked(
                Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(colorSetting))),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                drawable
        );
    }

    public int getMenuId() {
        return mMenuId;
    }

    public int getContentDescription() {
        return mContentDescription;
    }

    /**
     * Reverse lookup by switch rather than by scanning getDevice(). eSpeakerPhone and any route
     * without its own case both fall through to SPEAKER. A null argument throws
     * NullPointerException, because Java switches on an enum by calling ordinal().
     */
    public static EAudioOutput findByMediaInfo(EPhoneAudioOutput audioOutput){
        switch (audioOutput){
            case eBluetooth:
                return EAudioOutput.BLUETOOTH;
            case eHandsetEarpiece:
                return EAudioOutput.EARPIECE;
            case eWiredHeadset:
                return EAudioOutput.HEADSET;
            case eSpeakerPhone:
            default:
                return EAudioOutput.SPEAKER;
        }
    }
}
