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
    private boolean mResumed = false;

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

    public void onResume()
    {
        mResumed = true;
    }

    public void onPause()
    {
        mResumed = false;
    }

    public boolean isResumed()
    {
        return mResumed;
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
