/*
 * Stand-in for the engine's GL view (com.lanveria.engine.made.AppGLSurfaceView). Nothing is
 * rendered: it is a plain SurfaceView whose "GL thread" is the Lua thread (the main looper).
 */
package com.lanveria.engine.made;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;

public class AppGLSurfaceView extends SurfaceView
{
    public AppGLSurfaceView(Context context)
    {
        super(context);
    }

    public void queueEvent(Runnable r)
    {
        AppActivity.getHandler().post(r);
    }

    public boolean isGLThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Nothing is rendered, so there is nothing to resume or pause. */
    public void onResume()
    {
    }

    public void onPause()
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        AppActivity activity = AppActivity.getInstance();
        if (activity != null && activity.onHandleKeyDown(keyCode, event))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
