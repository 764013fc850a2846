package com.zenmerix.connect.model;

import java.util.HashMap;

/**
 * A JSON object: the parsers build every object as an MCData, and JSONValue writes it back out.
 * Numbers arrive as Long, so the number getters go through Number.
 */
public class MCData extends HashMap<String, Object>
{
    public MCData getData(String key)
    {
        return (MCData) get(key);
    }

    public String getString(String key)
    {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * 0 when the key is absent.
     */
    public int getInt(String key)
    {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * 0 when the key is absent.
     */
    public long getLong(String key)
    {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).longValue();
    }

    /**
     * Keys in the given data replace or join the ones held here; the others stay.
     */
    public void merge(MCData data)
    {
        putAll(data);
    }
}
