package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Audio and video codecs named by provisioning.
 */
public enum ECodecType
{
    G711u,
    G711a,
    G722,
    G729,
    GSM,
    AMRWB,
    OPUSFB,
    SILKNB,
    SILKWB,
    SILKHD,
    SPEEXNB,
    SPEEXWB,
    H264,
    VP8;

    /** The setting that enables the codec on Wi-Fi (Codec<name>Wifi). */
    public ESetting getWifiSetting()
    {
        return ESetting.valueOf("Codec" + name() + "Wifi");
    }

    /** The setting that enables the codec on the cellular network (Codec<name>Cell). */
    public ESetting getCellSetting()
    {
        return ESetting.valueOf("Codec" + name() + "Cell");
    }
}
