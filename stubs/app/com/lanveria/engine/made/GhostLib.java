/*
 * Stand-in for the engine's native library front (com.lanveria.engine.made.GhostLib): keeps the
 * orientation the game sets.
 */
package com.lanveria.engine.made;

public class GhostLib
{
    private static int sOrientation = 0;

    public static void setOrientation(int orientation)
    {
        sOrientation = orientation;
    }

    public static int getOrientation()
    {
        return sOrientation;
    }
}
