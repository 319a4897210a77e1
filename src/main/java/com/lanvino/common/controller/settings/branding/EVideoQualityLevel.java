package com.lanvino.common.controller.settings.branding;

/**
 * Video quality level; provisioned by ordinal.
 */
public enum EVideoQualityLevel
{
    Low,
    Standard,
    High;

    /** The level that is used for this one; every level here is in use, so itself. */
    public EVideoQualityLevel mapToActive()
    {
        return this;
    }
}
