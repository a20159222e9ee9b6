/*
 * Stand-in for the engine's Dict (com.lanveria.engine.made.Dict): the Lua tables shared between
 * Lua and Java, addressed by table and key. Kept in memory; an unset string reads as "".
 */
package com.lanveria.engine.made;

import java.util.HashMap;
import java.util.Map;

public class Dict
{
    private static final Map<String, Map<String, Object>> sTables = new HashMap<String, Map<String, Object>>();

    private static synchronized void put(String dict, String key, Object value)
    {
        Map<String, Object> table = sTables.get(dict);
        if (table == null)
        {
            table = new HashMap<String, Object>();
            sTables.put(dict, table);
        }
        table.put(key, value);
    }

    private static synchronized Object get(String dict, String key)
    {
        Map<String, Object> table = sTables.get(dict);
        return table == null ? null : table.get(key);
    }

    public static void setString(String dict, String key, String value)
    {
        put(dict, key, value);
    }

    public static String getString(String dict, String key)
    {
        Object value = get(dict, key);
        return value == null ? "" : value.toString();
    }

    public static void setInt(String dict, String key, int value)
    {
        put(dict, key, value);
    }

    public static int getInt(String dict, String key, int def)
    {
        Object value = get(dict, key);
        if (value instanceof Number)
        {
            return ((Number) value).intValue();
        }
        try
        {
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static void setDouble(String dict, String key, double value)
    {
        put(dict, key, value);
    }

    public static double getDouble(String dict, String key, double def)
    {
        Object value = get(dict, key);
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        try
        {
            return value == null ? def : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e)
        {
            return def;
        }
    }

    /** Empties every table (a fresh Lua state). */
    public static synchronized void clear()
    {
        sTables.clear();
    }
}
