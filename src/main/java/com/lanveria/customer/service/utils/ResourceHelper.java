/*
 * Resolves resource IDs by name through reflection on the package's generated R inner classes.
 * getInstance builds one shared instance on the first call. Its constructor loads the drawable,
 * layout, id and string classes into static fields. The lookup methods then read the public static
 * int field with the requested name from the matching class. An unknown name yields -1, while a
 * class that failed to load makes the lookup throw IllegalArgumentException.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.util.Log;

public class ResourceHelper
{
    private static ResourceHelper instance;
    /**
     * Static and set only by the constructor, then shared by every lookup; stays null if
     * Class.forName could not find the class.
     */
    private static Class drawableClass;
    private static Class layoutClass;
    private static Class idClass;
    private static Class stringClass;


    private ResourceHelper(Context ctx)
    {
        Context mContext = ctx.getApplicationContext();
        try
        {
            drawableClass = Class.forName("com.lanveria.customer.service.R$drawable");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

        try
        {
            layoutClass = Class.forName("com.lanveria.customer.service.R$layout");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

        try
        {
            idClass = Class.forName("com.lanveria.customer.service.R$id");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

        try
        {
            Class.forName("com.lanveria.customer.service.R$anim");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

        try
        {
            Class.forName("com.lanveria.customer.service.R$style");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

        try
        {
            stringClass = Class.forName("com.lanveria.customer.service.R$string");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

        try
        {
            Class.forName("com.lanveria.customer.service.R$array");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }
        try
        {
            Class.forName("com.lanveria.customer.service.R$raw");
        } catch (ClassNotFoundException e)
        {
            Log.d("", e.getMessage());
        }

    }

    private int getResourceId(Class<?> ResClass, String name)
    {
        if (ResClass == null)
        {
            Log.d("", "getRes(null," + name + ")");
            throw new IllegalArgumentException("ResClass is not initialized.");
        }

        try
        {
            // The fields are static, so getInt ignores its object argument; an unknown name raises
            // NoSuchFieldException, which the catch turns into -1.
            return ResClass.getField(name).getInt(name);
        } catch (Exception e)
        {
            Log.d("", "getRes(" + ResClass.getName() + ", " + name + ")");
            Log.d("", "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            Log.d("", e.getMessage());
            return -1;
        }
    }

    /**
     * The Context matters only on the first call; later calls return the existing instance
     * whatever Context they pass.
     */
    public static ResourceHelper getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new ResourceHelper(ctx);
        }
        return instance;
    }

    public int getDrawableId(String name)
    {
        return getResourceId(drawableClass, name);
    }

    public int getIdResource(String name)
    {
        return getResourceId(idClass, name);
    }

    public int getLayoutId(String name)
    {
        return getResourceId(layoutClass, name);
    }

    public int getStringId(String name)
    {
        return getResourceId(stringClass, name);
    }

}
