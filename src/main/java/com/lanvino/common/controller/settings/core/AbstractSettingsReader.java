/*
 * Implements every typed getter of ISettingsReader on top of two hooks a subclass supplies:
 * getValue for the raw stored value and getSettingType for its declared type. Scalar getters pass
 * the raw value to SettingValues.convert and replace a null result with a zero-like value. List
 * and map getters first coerce the raw value to the setting's declared type, then convert each
 * element to the requested class.
 */
package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.types.SettingValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The typed getters of ISettingsReader over one raw value per setting. An unset value reads as
 * false, "", 0, an empty list or map, or a null enum.
 */
public abstract class AbstractSettingsReader<T> implements ISettingsReader<T>
{
    /** The raw value of the setting, as held or stored; may be null. */
    protected abstract Object getValue(T setting);

    /** The type of the setting. */
    protected abstract SettingType getSettingType(T setting);

    @Override
    public boolean getBool(T setting)
    {
        Boolean res = SettingValues.convert(getValue(setting), Boolean.class);
        // Null from either the raw value or the conversion reads as false rather than throwing on
        // unboxing.
        return res != null && res;
    }

    @Override
    public String getStr(T setting)
    {
        String res = SettingValues.convert(getValue(setting), String.class);
        return res == null ? "" : res;
    }

    @Override
    public int getInt(T setting)
    {
        Integer res = SettingValues.convert(getValue(setting), Integer.class);
        return res == null ? 0 : res;
    }

    @Override
    public long getLong(T setting)
    {
        Long res = SettingValues.convert(getValue(setting), Long.class);
        return res == null ? 0 : res;
    }

    @Override
    public float getFloat(T setting)
    {
        Float res = SettingValues.convert(getValue(setting), Float.class);
        return res == null ? 0 : res;
    }

    @Override
    public <E> List<E> getList(T setting, Class<E> cls)
    {
        List<E> res = new ArrayList<>();
        Object value = getValue(setting);
        if (value == null)
            return res;
        // The cast requires the setting's declared type to yield a Collection; each element is
        // then converted separately, so a conversion that returns null adds a null entry.
        for (Object o : (Collection<?>) SettingValues.toType(value, getSettingType(setting)))
            res.add(SettingValues.convert(o, cls));
        return res;
    }

    @Override
    public <K, V> Map<K, V> getMap(T setting, Class<K> keyClass, Class<V> valueClass)
    {
        Map<K, V> res = new LinkedHashMap<>();
        Object value = getValue(setting);
        if (value == null)
            return res;
        // Keys and values are converted separately; two keys that convert to the same key keep
        // only the later entry, in the converted map's iteration order.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) SettingValues.toType(value, getSettingType(setting))).entrySet())
            res.put(SettingValues.convert(e.getKey(), keyClass), SettingValues.convert(e.getValue(), valueClass));
        return res;
    }

    @Override
    public <E extends Enum<E>> E getEnum(T setting, Class<E> cls)
    {
        try
        {
            return SettingValues.convert(getValue(setting), cls);
        }
        catch (IllegalArgumentException e)
        {
            // Only this getter turns an IllegalArgumentException from conversion into null; the
            // other getters let it propagate.
            return null;
        }
    }

    @Override
    public AbstractSettingValue<?> getSettingValue(T setting)
    {
        AbstractSettingValue<Object> res = getSettingType(setting).getInstance();
        // The instance from the setting's type is given the raw value, which may be null.
        res.assign(getValue(setting));
        return res;
    }
}
