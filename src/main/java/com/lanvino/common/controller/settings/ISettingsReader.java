package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.List;
import java.util.Map;

/**
 * Typed read access to settings keyed by T. Values are converted to the type asked for, so any
 * setting reads as a string, and lists and maps come back as new, changeable copies.
 */
public interface ISettingsReader<T>
{
    boolean getBool(T setting);

    String getStr(T setting);

    int getInt(T setting);

    long getLong(T setting);

    float getFloat(T setting);

    /** The elements converted to the class; an unset list is empty. */
    <E> List<E> getList(T setting, Class<E> cls);

    /** Keys and values converted to the classes; an unset map is empty. */
    <K, V> Map<K, V> getMap(T setting, Class<K> keyClass, Class<V> valueClass);

    /** The value as a constant of the enum (by name or ordinal), or null when it has none. */
    <E extends Enum<E>> E getEnum(T setting, Class<E> cls);

    /** The value with its type. */
    AbstractSettingValue<?> getSettingValue(T setting);
}
