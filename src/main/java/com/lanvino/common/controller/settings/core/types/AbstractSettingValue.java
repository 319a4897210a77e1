package com.lanvino.common.controller.settings.core.types;

/**
 * One setting value together with its type. Assigned values are converted to the type's kind
 * (a "1" assigned to a Boolean setting holds true); a value that cannot be converted throws.
 */
public class AbstractSettingValue<T>
{
    private final transient SettingType mType;
    private Object mValue;

    public AbstractSettingValue(SettingType type)
    {
        mType = type;
    }

    public SettingType getType()
    {
        return mType;
    }

    @SuppressWarnings("unchecked")
    public T getValue()
    {
        return (T) mValue;
    }

    /**
     * Stores the value converted to this setting's type; another AbstractSettingValue gives its
     * value.
     *
     * @throws IllegalArgumentException when the value does not fit the type
     */
    public void assign(Object value)
    {
        mValue = SettingValues.toType(value, mType);
    }

    /**
     * The value as an instance of the class, or the default when the value is empty or does not
     * convert.
     */
    public Object convert(Object defaultValue, Class<?> cls)
    {
        try
        {
            Object res = SettingValues.convert(mValue, cls);
            return res == null ? defaultValue : res;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    @Override
    public String toString()
    {
        return String.valueOf(mValue);
    }
}
