/*
 * Stand-in for the game engine's Java side (the native renderer and Lua VM are not part of this
 * project): the Activity the game extends. It runs the hooks the game overrides in the engine's
 * order (afterRequestPermission creates the GL view and posts the engine start: OnSetEnv, the
 * storage paths, OnBeforeLuaLoad), gives the "Lua thread" (here the main looper) and hands keys to
 * onHandleKeyDown. In place of the absent Lua scripts it plays a LuaScript when the setting
 * "engine.luaScript" names one.
 */
package com.lanveria.engine.made;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class AppActivity extends Activity
{
    private static AppActivity sInstance = null;
    private static Handler sHandler = null;

    private AppGLSurfaceView mGLView = null;

    public static AppActivity getInstance()
    {
        return sInstance;
    }

    /** The handler of the Lua thread, which is the main looper here. */
    public static synchronized Handler getHandler()
    {
        if (sHandler == null)
        {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    public void runOnLuaThread(Runnable task)
    {
        getHandler().post(task);
    }

    public AppGLSurfaceView getGLView()
    {
        return mGLView;
    }

    /** Engine hook: set up the environment before Lua is loaded. */
    public void OnSetEnv()
    {
    }

    /** Engine hook: called right before the Lua main script is loaded. */
    public void OnBeforeLuaLoad()
    {
    }

    public void onBeforeKillProcess()
    {
    }

    /** The engine's Lua-to-Java entry; the game overrides it. */
    public void OnLuaCall()
    {
    }

    public boolean onHandleKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    protected void onHandleMessage(Message msg)
    {
    }

    /** Creates the GL view and starts the engine on the Lua thread. */
    protected void afterRequestPermission()
    {
        if (mGLView != null)
        {
            return;
        }
        mGLView = new AppGLSurfaceView(this);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(mGLView);
        ImageView progress = new ImageView(this);
        progress.setId(getResources().getIdentifier("progressBar1", "id", getPackageName()));
        progress.setVisibility(View.GONE);
        frame.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(frame);
        runOnLuaThread(new Runnable()
        {
            public void run()
            {
                startEngine();
            }
        });
    }

    private void startEngine()
    {
        OnSetEnv();
        String root = SystemInfo.getOuterStoragePath() + "." + getPackageName() + "/";
        Sys.setString("storage_user_images", mkdirs(root + "images/"));
        Sys.setString("storage_user_audio", mkdirs(root + "audio/"));
        Sys.setString("storage_dic", mkdirs(root + "dict/"));
        OnBeforeLuaLoad();
        final String script = System.getProperty("engine.luaScript");
        if (script != null && script.length() > 0)
        {
            // the Lua main script runs once the game's own start-up messages are handled
            runOnLuaThread(new Runnable()
            {
                public void run()
                {
                    LuaScript.play(AppActivity.this, new File(script));
                }
            });
        }
    }

    private static String mkdirs(String path)
    {
        new File(path).mkdirs();
        return path;
    }

    protected void pauseAfterGotPermissions()
    {
        if (mGLView != null)
        {
            mGLView.onPause();
        }
    }

    protected void resumeAfterGotPermissions()
    {
        if (mGLView != null)
        {
            mGLView.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (onHandleKeyDown(keyCode, event))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
