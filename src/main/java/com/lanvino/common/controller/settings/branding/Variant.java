package com.lanvino.common.controller.settings.branding;

import java.util.Locale;

/**
 * A provisioned attribute value read as a given type. A value that does not read as its type is
 * not valid, and its typed getter throws.
 */
public class Variant
{
    public enum EVariantType
    {
        eString,
        eBoolean,
        eInt
    }

    private final EVariantType mType;
    private final String mValue;

    /** A string value. */
    public Variant(String value)
    {
        this(EVariantType.eString, value);
    }

    public Variant(EVariantType type, String value)
    {
        mType = type;
        mValue = value;
    }

    public EVariantType getType()
    {
        return mType;
    }

    /** Whether the value reads as this variant's type ("1"/"true"/"yes", "0"/"false"/"no" for booleans). */
    public boolean isValid()
    {
        switch (mType)
        {
            case eBoolean:
                return parseBoolean() != null;
            case eInt:
                return parseInt() != null;
            default:
                return mValue != null;
        }
    }

    /** @throws IllegalStateException when the value is not a boolean */
    public boolean getBoolean()
    {
        Boolean res = parseBoolean();
        if (res == null)
            throw new IllegalStateException("Not a boolean: " + mValue);
        return res;
    }

    /** @throws IllegalStateException when the value is not an integer */
    public int getInt()
    {
        Integer res = parseInt();
        if (res == null)
            throw new IllegalStateException("Not an integer: " + mValue);
        return res;
    }

    private Boolean parseBoolean()
    {
        if (mValue == null)
            return null;
        switch (mValue.trim().toLowerCase(Locale.US))
        {
            case "1": case "true": case "yes":
                return true;
            case "0": case "false": case "no":
                return false;
            default:
                return null;
        }
    }

    private Integer parseInt()
    {
        if (mValue == null)
            return null;
        try
        {
            return Integer.parseInt(mValue.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return mValue;
    }
}
