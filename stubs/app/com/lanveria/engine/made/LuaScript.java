/*
 * Part of the engine stand-in: in place of the absent Lua scripts it plays a plain script of
 * Lua-side calls, one a line, on the Lua thread:
 *   set TABLE KEY VALUE   Dict value (the rest of the line)
 *   call NAME             Dict LuaCallEvent.LuaCallEvent = NAME, then OnLuaCall()
 *   wait MS               go on after MS milliseconds
 *   print TABLE KEY       prints the Dict value
 *   shot FILE             saves a PNG picture of the current screen (every window)
 * Empty lines and lines starting with # are skipped.
 */
package com.lanveria.engine.made;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LuaScript
{
    private static volatile boolean sFinished = false;

    private final AppActivity mActivity;
    private final List<String> mLines;
    private int mNext = 0;

    private LuaScript(AppActivity activity, List<String> lines)
    {
        mActivity = activity;
        mLines = lines;
    }

    public static void play(AppActivity activity, File file)
    {
        sFinished = false;
        try
        {
            System.out.println("[script] " + file);
            new LuaScript(activity, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)).run();
        } catch (IOException e)
        {
            System.out.println("[script] cannot read " + file + ": " + e);
            sFinished = true;
        }
    }

    /** True once the last line has been played. */
    public static boolean isFinished()
    {
        return sFinished;
    }

    private void run()
    {
        while (mNext < mLines.size())
        {
            String line = mLines.get(mNext++).trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            String[] part = line.split("\\s+", 4);
            String op = part[0];
            if (op.equals("set") && part.length >= 3)
            {
                Dict.setString(part[1], part[2], part.length > 3 ? part[3] : "");
            } else if (op.equals("call") && part.length >= 2)
            {
                System.out.println("[script] call " + part[1]);
                Dict.setString("LuaCallEvent", "LuaCallEvent", part[1]);
                mActivity.OnLuaCall();
            } else if (op.equals("print") && part.length >= 3)
            {
                System.out.println("[dict] " + part[1] + "." + part[2] + " = " + Dict.getString(part[1], part[2]));
            } else if (op.equals("shot") && part.length >= 2)
            {
                shot(new File(part[1]));
            } else if (op.equals("wait") && part.length >= 2)
            {
                AppActivity.getHandler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        LuaScript.this.run();
                    }
                }, Long.parseLong(part[1]));
                return;
            } else
            {
                System.out.println("[script] skipped: " + line);
            }
        }
        System.out.println("[script] end");
        sFinished = true;
    }

    private static int type(View window)
    {
        return window.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) window.getLayoutParams()).type : 0;
    }

    private void shot(File file)
    {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        List<View> windows = new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews());
        // the activity's own window lies below its dialogs, whatever the order they were added in
        Collections.sort(windows, new Comparator<View>()
        {
            public int compare(View a, View b)
            {
                return Integer.compare(type(a), type(b));
            }
        });
        for (View view : windows)
        {
            if (view.getVisibility() != View.VISIBLE)
            {
                continue;
            }
            if (view.getWidth() == 0 || view.isLayoutRequested())
            {
                // a window the host has not laid out yet is laid out on the screen
                view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            // a window smaller than the screen (a dialog) is shown centred
            int save = canvas.save();
            canvas.translate((dm.widthPixels - view.getWidth()) / 2f, (dm.heightPixels - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("[script] screen saved to " + file);
        } catch (IOException e)
        {
            System.out.println("[script] cannot save " + file + ": " + e);
        }
    }
}
