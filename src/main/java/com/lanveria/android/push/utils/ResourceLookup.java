/*
 * Looks up the host app's resource ids by name through reflection on its generated R nested
 * classes, so resources that this code does not compile against can still be used. getInstance
 * creates a single instance on the first call. Its constructor loads up to ten R$ classes into
 * static fields, logging any that cannot be found and leaving them null. getDrawableId and
 * getMipmapId read a static int field from the matching class and return -1 when the class or the
 * field is missing.
 */
package com.lanveria.android.push.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class ResourceLookup {
    private static Class idClass = null;
    private static Class drawableClass = null;
    private static Class layoutClass = null;
    private static Class animClass = null;
    private static Class styleClass = null;
    private static Class stringClass = null;
    private static Class arrayClass = null;
    private static Class rawClass = null;
    private static Class mipmapClass = null;
    private static Class colorClass = null;

    /**
     * Application context, so the static singleton does not keep an Activity alive.
     */
    private Context appContext;

    private static ResourceLookup instance = null;

    private ResourceLookup(Context context) {
        appContext = context.getApplicationContext();
        try {
            // Classes are looked up under getPackageName(), the application id, so they are found
            // only when that equals the package R was generated in; otherwise every lookup returns
            // -1.
            drawableClass = Class.forName(appContext.getPackageName() + ".R$drawable");
        } catch (ClassNotFoundException e1) {
            PushLog.error("localClassNotFoundException1 = " + e1.toString());
        }

        try {
            layoutClass = Class.forName(appContext.getPackageName() + ".R$layout");
        } catch (ClassNotFoundException e2) {
            PushLog.error("localClassNotFoundException2 = " + e2.toString());
        }

        try {
            idClass = Class.forName(appContext.getPackageName() + ".R$id");
        } catch (ClassNotFoundException e3) {
            PushLog.error("localClassNotFoundException3 = " + e3.toString());
        }

        try {
            animClass = Class.forName(appContext.getPackageName() + ".R$anim");

        } catch (ClassNotFoundException e13) {
            PushLog.error("localClassNotFoundException4 = " + e13.toString());
        }
        try {
            styleClass = Class.forName(appContext.getPackageName() + ".R$style");

        } catch (ClassNotFoundException e4) {
            PushLog.error("localClassNotFoundException5 = " + e4.toString());
        }

        try {
            stringClass = Class.forName(appContext.getPackageName() + ".R$string");

        } catch (ClassNotFoundException e5) {
            PushLog.error("localClassNotFoundException6 = " + e5.toString());
        }
        try {
            arrayClass = Class.forName(appContext.getPackageName() + ".R$array");

        } catch (ClassNotFoundException e6) {
            PushLog.error("localClassNotFoundException7 = " + e6.toString());
        }

        try {
            rawClass = Class.forName(appContext.getPackageName() + ".R$raw");

        } catch (ClassNotFoundException e7) {
            PushLog.error("localClassNotFoundException8 = " + e7.toString());
        }

        try {
            mipmapClass = Class.forName(appContext.getPackageName() + ".R$mipmap");

        } catch (ClassNotFoundException e8) {
            PushLog.error("localClassNotFoundException9 = " + e8.toString());
        }

        try {
            colorClass = Class.forName(appContext.getPackageName() + ".R$color");

        } catch (ClassNotFoundException e9) {
            PushLog.error("localClassNotFoundException10 = " + e9.toString());
        }
    }


    private int getResourceId(Class Res, String resname) {
        if (Res == null) {
            PushLog.debug("getRes(" + null + "," + resname + ")");
            PushLog.debug("Class is null ,ResClass is not initialized.");
            return -1;
        }
        try {
            Field _field = Res.getField(resname);
            // getField sees only public fields. The argument to getInt is ignored for a static
            // field such as an R constant, which is why a String can be passed here.
            return _field.getInt(resname);
        } catch (Exception e) {
            PushLog.debug("getRes(" + Res.getName() + ", " + resname + ")");
            PushLog.debug("Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            PushLog.debug(e.getMessage());
            return -1;
        }
    }

    /**
     * The first Context passed wins; later calls return the existing instance whatever Context
     * they supply.
     */
    public static ResourceLookup getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceLookup(context);
        }
        return instance;
    }


    public int getDrawableId(String resname) {
        return (getResourceId(drawableClass, resname));
    }

    public int getMipmapId(String resname) {
        return (getResourceId(mipmapClass, resname));
    }

}
