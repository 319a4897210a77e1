/*
 * Converts raw setting values into the kind their SettingType declares and into and out of stored
 * JSON. toType dispatches on the base type: scalars go through convert, lists through toList, and
 * maps through toMap, which calls convert for keys and values. toJson writes values for storage,
 * and fromJson parses the stored text and passes it back through toType, so a value stored and
 * read back comes out in the same kind. The members are static and share only the one Gson
 * instance, so there is no required call order.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Conversions between setting values, the classes their readers ask for, and the JSON they are
 * stored as.
 */
public final class SettingValues
{
    /**
     * Shared by convert, for JSON that maps to other classes, and by toJson, for objects with no
     * explicit rule.
     */
    private static final Gson GSON = new Gson();

    private SettingValues()
    {
    }

    /**
     * The value converted to the kind of the type: Boolean, Integer, Long, Float, String, an enum
     * (or its name while the enum class is not known), a List, a Map or the object itself.
     */
    public static Object toType(Object value, SettingType type)
    {
        // Unwrapping lets one setting value be assigned from another holder. A null or JSON null
        // gives null for every type, so any setting can be cleared.
        if (value instanceof AbstractSettingValue)
            value = ((AbstractSettingValue<?>) value).getValue();
        if (value == null || value instanceof JsonNull)
            return null;
        switch (type.getBaseType())
        {
            case BOOL:
                return convert(value, Boolean.class);
            case INT:
                return convert(value, Integer.class);
            case LONG:
                return convert(value, Long.class);
            case FLOAT:
                return convert(value, Float.class);
            case STR:
                return convert(value, String.class);
            case ENUM:
            {
                // With the enum class unknown, an enum is kept as it is and anything else is kept
                // as text. For example, "Red" stays the string "Red" until a reader names the
                // class.
                Class<?> enumClass = ((SettingType.Enum) type).getEnumClass();
                if (enumClass != null)
                    return convert(value, enumClass);
                if (value instanceof Enum)
                    return value;
                return convert(value, String.class);
            }
            case LIST:
                return toList(value);
            case MAP:
                return toMap(value, (SettingType.Map) type);
            // For OBJECT, trimmed text starting with { or [ becomes a parsed JsonElement. Other
            // values, including other strings, are kept unchanged.
            default:
                if (value instanceof String)
                {
                    String s = ((String) value).trim();
                    if (s.startsWith("{") || s.startsWith("["))
                        return JsonParser.parseString(s);
                }
                return value;
        }
    }

    private static List<Object> toList(Object value)
    {
        // Blank text gives an empty list, and text starting with [ is parsed and read as a
        // JsonArray. Any other text is split on commas without trimming, so "a, b" gives "a" and "
        // b".
        if (value instanceof String)
        {
            String s = ((String) value).trim();
            if (s.isEmpty())
                return new ArrayList<>();
            if (s.startsWith("["))
                return toList(JsonParser.parseString(s));
            return new ArrayList<>(Arrays.asList(s.split(",")));
        }
        if (value instanceof JsonArray)
        {
            List<Object> res = new ArrayList<>();
            // Primitives become Boolean, Number or String, while nested arrays and objects stay
            // JsonElements.
            for (JsonElement e : (JsonArray) value)
                res.add(e.isJsonPrimitive() ? unwrap((JsonPrimitive) e) : e);
            return res;
        }
        if (value instanceof Collection)
            return new ArrayList<>((Collection<?>) value);
        // Reflection also reads primitive arrays, so int[]{1, 2} gives the boxed list [1, 2].
        if (value.getClass().isArray())
        {
            List<Object> res = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++)
                res.add(Array.get(value, i));
            return res;
        }
        throw new IllegalArgumentException("Not a list: " + value);
    }

    private static Map<Object, Object> toMap(Object value, SettingType.Map type)
    {
        // Text is parsed as JSON. Text that parses to something other than an object, such as an
        // array, ends at the throw below.
        if (value instanceof String)
            value = JsonParser.parseString((String) value);
        Map<Object, Object> res = new LinkedHashMap<>();
        if (value instanceof JsonObject)
        {
            for (Map.Entry<String, JsonElement> e : ((JsonObject) value).entrySet())
                res.put(e.getKey(), e.getValue());
        }
        else if (value instanceof Map)
        {
            res.putAll((Map<?, ?>) value);
        }
        else
        {
            throw new IllegalArgumentException("Not a map: " + value);
        }
        // With no key class, the keys and values come back raw; after parsing a JsonObject, that
        // means String keys and JsonElement values.
        if (type.getKeyClass() == null)
            return res;

        Map<Object, Object> typed = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : res.entrySet())
        {
            Object key = convert(e.getKey(), type.getKeyClass());
            Object val = e.getValue();
            // Each value is wrapped in a holder typed by its own key. For example, for a key whose
            // getType() is Boolean, the value "1" becomes a holder of true. Existing holders are
            // kept as they are.
            if (type.getValueClass() == AbstractSettingValue.class)
            {
                if (!(val instanceof AbstractSettingValue))
                {
                    AbstractSettingValue<Object> holder = typeOf(key).getInstance();
                    holder.assign(val);
                    val = holder;
                }
            }
            else if (type.getValueClass() != null)
            {
                // A null value class leaves the values unconverted.
                val = convert(val, type.getValueClass());
            }
            typed.put(key, val);
        }
        return typed;
    }

    /** The type of a setting key (an enum with a getType() method, like ESetting). */
    private static SettingType typeOf(Object key)
    {
        try
        {
            // Every failure, such as a missing public getType or one that throws, is reported as
            // IllegalArgumentException.
            return (SettingType) key.getClass().getMethod("getType").invoke(key);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Key has no setting type: " + key, e);
        }
    }

    /**
     * The value as an instance of the class: numbers, booleans, strings and enums (by name or
     * ordinal) convert into each other, JSON is read with Gson, and otherwise a constructor of the
     * class that takes the value is used.
     *
     * @return null for a null value
     * @throws IllegalArgumentException when the value does not convert
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <C> C convert(Object value, Class<C> cls)
    {
        if (value instanceof AbstractSettingValue)
            value = ((AbstractSettingValue<?>) value).getValue();
        if (value == null || value instanceof JsonNull)
            return null;
        // Unwrapping lets JSON numbers and text convert like plain values.
        if (value instanceof JsonPrimitive)
            value = unwrap((JsonPrimitive) value);
        Class<?> target = wrap(cls);
        // wrap lets a primitive class such as int.class match an Integer value.
        if (target.isInstance(value))
            return (C) value;
        try
        {
            if (target == String.class)
            {
                // Enums become their name, not their toString.
                if (value instanceof Enum)
                    return (C) ((Enum<?>) value).name();
                return (C) String.valueOf(value);
            }
            if (target == Boolean.class)
                return (C) toBoolean(value);
            // Integer keeps only the whole part, so "3.7" parses as the double 3.7 and gives 3.
            if (target == Integer.class)
                return (C) Integer.valueOf(toNumber(value).intValue());
            if (target == Long.class)
                return (C) Long.valueOf(toNumber(value).longValue());
            if (target == Float.class)
                return (C) Float.valueOf(toNumber(value).floatValue());
            if (target == Double.class)
                return (C) Double.valueOf(toNumber(value).doubleValue());
            if (target.isEnum())
                return (C) toEnum(value, (Class<? extends Enum>) target);
            if (value instanceof JsonElement)
                return (C) GSON.fromJson((JsonElement) value, target);
            // As a last resort, the first public one-argument constructor that accepts the value
            // is used. The order of getConstructors is not defined, so with several matches the
            // choice is not fixed.
            for (Constructor<?> c : target.getConstructors())
            {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && wrap(params[0]).isInstance(value))
                    return (C) c.newInstance(value);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot convert " + value + " to " + target.getName(), e);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + target.getName());
    }

    private static Object unwrap(JsonPrimitive p)
    {
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isNumber())
            return p.getAsNumber();
        return p.getAsString();
    }

    private static Boolean toBoolean(Object value)
    {
        // Numbers go through intValue, so 0.5 gives false and 2 gives true.
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        // Lower-casing in Locale.US keeps words such as "ON" matching under any default locale.
        String s = String.valueOf(value).trim().toLowerCase(Locale.US);
        switch (s)
        {
            case "true": case "1": case "yes": case "on":
                return true;
            case "false": case "0": case "no": case "off":
                return false;
            default:
                throw new IllegalArgumentException("Not a boolean: " + value);
        }
    }

    private static Number toNumber(Object value)
    {
        if (value instanceof Number)
            return (Number) value;
        // Booleans count as 1 or 0 and enums as their ordinal.
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof Enum)
            return ((Enum<?>) value).ordinal();
        String s = String.valueOf(value).trim();
        try
        {
            // Parsing as a long first keeps "12" integral and large values exact. "1.5" falls back
            // to double, and any other text throws NumberFormatException.
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return Double.parseDouble(s);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Enum<?> toEnum(Object value, Class<? extends Enum> cls)
    {
        Enum<?>[] values = cls.getEnumConstants();
        // Numbers and all-digit text pick by ordinal; "-1" matches the pattern too. An index out
        // of range throws ArrayIndexOutOfBoundsException, which convert wraps.
        if (value instanceof Number)
            return values[((Number) value).intValue()];
        String s = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value).trim();
        if (s.matches("-?\\d+"))
            return values[Integer.parseInt(s)];
        // An exact name is looked for before a case-insensitive one, so an exact match wins when
        // names differ only in case.
        for (Enum<?> e : values)
            if (e.name().equals(s))
                return e;
        for (Enum<?> e : values)
            if (e.name().equalsIgnoreCase(s))
                return e;
        throw new IllegalArgumentException("No " + cls.getSimpleName() + " named " + s);
    }

    /**
     * Boxes primitive classes so that isInstance works; void maps to Void.
     */
    private static Class<?> wrap(Class<?> cls)
    {
        if (!cls.isPrimitive())
            return cls;
        if (cls == boolean.class) return Boolean.class;
        if (cls == int.class) return Integer.class;
        if (cls == long.class) return Long.class;
        if (cls == float.class) return Float.class;
        if (cls == double.class) return Double.class;
        if (cls == short.class) return Short.class;
        if (cls == byte.class) return Byte.class;
        if (cls == char.class) return Character.class;
        return Void.class;
    }

    /** The value as JSON for storing: enums by name, maps keyed by name, lists as arrays. */
    public static JsonElement toJson(Object value)
    {
        // Holders store their inner value, and null is stored as JSON null.
        if (value instanceof AbstractSettingValue)
            value = ((AbstractSettingValue<?>) value).getValue();
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof JsonElement)
            return (JsonElement) value;
        if (value instanceof Enum)
            return new JsonPrimitive(((Enum<?>) value).name());
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof String)
            return new JsonPrimitive((String) value);
        // Enum keys are written by name and other keys by String.valueOf. Values are converted
        // recursively.
        if (value instanceof Map)
        {
            JsonObject res = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            {
                Object key = e.getKey();
                res.add(key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key), toJson(e.getValue()));
            }
            return res;
        }
        // Collections and arrays go through toList, so primitive arrays are covered, and each
        // element is converted recursively.
        if (value instanceof Collection || value.getClass().isArray())
        {
            JsonArray res = new JsonArray();
            for (Object o : toList(value))
                res.add(toJson(o));
            return res;
        }
        return GSON.toJsonTree(value);
    }

    /** A stored JSON value read back as the kind of the type (see toType). */
    public static Object fromJson(String json, SettingType type)
    {
        // The stored text is parsed first, so a JSON string "1" and a JSON number 1 both convert
        // through toType.
        return toType(JsonParser.parseString(json), type);
    }
}
