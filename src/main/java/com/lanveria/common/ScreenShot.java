package com.lanveria.common;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pictures of the GL surface. Must run on the GL thread.
 */
public class ScreenShot
{
    /** The area (GL coordinates, origin bottom left) as a bitmap; null when it cannot be read. */
    public static Bitmap createMatchBitmapFromGLSurface(int x, int y, int w, int h)
    {
        try
        {
            ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            int[] rgba = new int[w * h];
            buffer.asIntBuffer().get(rgba);
            int[] argb = new int[w * h];
            for (int row = 0; row < h; row++)
            {
                for (int col = 0; col < w; col++)
                {
                    int p = rgba[row * w + col];
                    // RGBA bytes read as a little-endian int are ABGR: swap red and blue
                    int q = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
                    argb[(h - row - 1) * w + col] = q;
                }
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        } catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
