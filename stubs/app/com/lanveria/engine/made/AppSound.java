/*
 * Stand-in for the engine's sound player (com.lanveria.engine.made.AppSound): keeps the volumes
 * Lua sets; nothing is played.
 */
package com.lanveria.engine.made;

public class AppSound
{
    private static float sMusicVolume = 1f;
    private static float sEffectVolume = 1f;
    private static boolean sEnded = false;

    public static void setMusicVolume(float volume)
    {
        sMusicVolume = volume;
    }

    public static void setEffectVolume(float volume)
    {
        sEffectVolume = volume;
    }

    public static float getMusicVolume()
    {
        return sMusicVolume;
    }

    public static float getEffectVolume()
    {
        return sEffectVolume;
    }

    public static void end()
    {
        sEnded = true;
    }

    public static boolean isEnded()
    {
        return sEnded;
    }
}
