/*
 * Stand-in for the engine's native library front (com.lanveria.engine.made.GhostLib): nothing is
 * rendered, so the orientation the game sets has nothing to turn.
 */
package com.lanveria.engine.made;

public class GhostLib
{
    public static void setOrientation(int orientation)
    {
    }
}
