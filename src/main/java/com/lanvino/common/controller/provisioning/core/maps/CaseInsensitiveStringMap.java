/*
 * A HashMap with String keys that lowercases each key on put, putAll, get and containsKey, so keys
 * that differ only in case are treated as one; null keys pass through unchanged.
 */
package com.lanvino.common.controller.provisioning.core.maps;

import java.util.HashMap;
import java.util.Map;

public class CaseInsensitiveStringMap<T> extends HashMap<String,T>
{
    @Override
    public T put(String aKey, T aValue)
    {
    	return super.put(aKey == null ? null : aKey.toLowerCase(), aValue);
    }

    @Override
    public void putAll(Map<? extends String, ? extends T> map) {
        for (Entry<? extends String, ? extends T> e : map.entrySet()) {
            put(e.getKey() == null ? null : e.getKey().toLowerCase(), e.getValue());
        }
    }

    @Override
    public T get(Object aKey)
    {
        // A non-String key throws ClassCastException from the cast; "Foo" and "FOO" both look up
        // "foo".
        return super.get(aKey == null? null : ((String) aKey).toLowerCase());
    }
    
    @Override
    public boolean containsKey(Object aKey)
    {
    	return super.containsKey(aKey == null ? null : ((String) aKey).toLowerCase());
    }
}
