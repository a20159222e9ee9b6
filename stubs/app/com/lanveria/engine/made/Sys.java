/*
 * Stand-in for the engine's Sys (com.lanveria.engine.made.Sys): calls into Lua and the engine's
 * settings. With no Lua VM, every call is recorded and printed; a listener may answer for Lua.
 */
package com.lanveria.engine.made;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sys
{
    public interface LuaListener
    {
        void onCallLua(String function, String args);
    }

    private static final List<String> sCalls = new ArrayList<String>();
    private static final Map<String, Object> sValues = new HashMap<String, Object>();
    private static LuaListener sListener = null;

    public static void callLua(String function)
    {
        callLuaWithArgs(function, null);
    }

    public static void callLuaWithArgs(String function, String args)
    {
        LuaListener listener;
        synchronized (sCalls)
        {
            sCalls.add(args == null ? function : function + " " + args);
            listener = sListener;
        }
        System.out.println("[lua] call " + function + (args == null ? "" : " " + args));
        if (listener != null)
        {
            listener.onCallLua(function, args);
        }
    }

    /** The Lua functions called so far, in order ("name" or "name args"). */
    public static List<String> getCalls()
    {
        synchronized (sCalls)
        {
            return new ArrayList<String>(sCalls);
        }
    }

    public static void setListener(LuaListener listener)
    {
        synchronized (sCalls)
        {
            sListener = listener;
        }
    }

    public static void clear()
    {
        synchronized (sCalls)
        {
            sCalls.clear();
            sListener = null;
        }
        synchronized (sValues)
        {
            sValues.clear();
        }
    }

    public static void setInt(String key, int value)
    {
        synchronized (sValues)
        {
            sValues.put(key, value);
        }
    }

    public static void setString(String key, String value)
    {
        synchronized (sValues)
        {
            sValues.put(key, value);
        }
    }

    public static String getString(String key)
    {
        synchronized (sValues)
        {
            Object value = sValues.get(key);
            return value == null ? "" : value.toString();
        }
    }
}
