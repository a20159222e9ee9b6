/*
 * Stand-in for the engine's native crash-dump uploader (com.lanveria.engine.common.UploadDumpFile):
 * there are no native dumps here, so it only logs the call.
 */
package com.lanveria.engine.common;

import android.content.Context;
import android.util.Log;

public class UploadDumpFile
{
    private static final UploadDumpFile sInstance = new UploadDumpFile();

    public static UploadDumpFile getInstance()
    {
        return sInstance;
    }

    public void execute(Context context, String tag)
    {
        Log.i("UploadDumpFile", "no native dumps to upload (" + tag + ")");
    }
}
