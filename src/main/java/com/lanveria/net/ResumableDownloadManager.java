/*
 * Wraps SourceDownloadManager's singleton one to one, keyed by URL. Each caller listener is
 * adapted to the source listener by dropping the task info, data, md5 and error-tip arguments.
 * Launch and resume pass an empty task-info string. Status, progress and the boolean results come
 * straight from SourceDownloadManager.
 */
package com.lanveria.net;

/**
 * Resumable downloads by URL for the Lua side, reported to a plain listener. The work is done by
 * SourceDownloadManager (same files, sizes and HTTP Range resume).
 */
public class ResumableDownloadManager
{
    public static abstract class DownloadEventListener
    {
        public abstract void onStart(String url);

        public abstract void onProgressUpdate(String url, int progress);

        public abstract void onFinish(String url, String fileName);

        public abstract void onError(String url, int errorCode);

        public abstract void onPause(String url);
    }

    private static ResumableDownloadManager sInstance = null;

    public static synchronized ResumableDownloadManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ResumableDownloadManager();
        }
        return sInstance;
    }

    /**
     * Launch and resume each build a fresh adapter that calls the given listener directly from
     * whatever thread delivers the source event.
     */
    private static SourceDownloadManager.SourceDownloadEventListener adapt(final DownloadEventListener listener)
    {
        return new SourceDownloadManager.SourceDownloadEventListener()
        {
            @Override
            public void onStart(String url, String taskInfo)
            {
                listener.onStart(url);
            }

            @Override
            public void onProgressUpdate(String url, int progress, String data)
            {
                listener.onProgressUpdate(url, progress);
            }

            @Override
            public void onPause(String url, String taskInfo)
            {
                listener.onPause(url);
            }

            // The path is handed on as the fileName argument, and the md5 is not passed on.
            @Override
            public void onFinish(String url, String path, String md5)
            {
                listener.onFinish(url, path);
            }

            @Override
            public void onError(String url, int errorCode, String errorTips)
            {
                listener.onError(url, errorCode);
            }
        };
    }

    public boolean launchNewDownloadTask(String url, DownloadEventListener listener)
    {
        // The empty string is the task info that onStart and onPause would otherwise carry.
        return SourceDownloadManager.getInstance().launchNewDownloadTask(url, adapt(listener), "");
    }

    public boolean pauseDownloadTask(String url)
    {
        return SourceDownloadManager.getInstance().pauseDownloadTask(url);
    }

    public boolean resumeDownloadTask(String url, DownloadEventListener listener)
    {
        return SourceDownloadManager.getInstance().resumeDownloadTask(url, adapt(listener), "");
    }

    public int queryDownloadStatus(String url)
    {
        return SourceDownloadManager.getInstance().queryDownloadStatus(url);
    }

    public int queryDownloadProgress(String url)
    {
        return SourceDownloadManager.getInstance().queryDownloadProgress(url);
    }

    public boolean deleteDownloadTask(String url)
    {
        return SourceDownloadManager.getInstance().deleteDownloadTask(url);
    }

    /** Deletes a downloaded file by name. */
    public boolean deleteDownloadImage(String name)
    {
        // Name and directory are joined by plain concatenation, so with dir "/x/dl/" the name
        // "a.png" gives "/x/dl/a.png". File.delete returns false when nothing is removed.
        return new java.io.File(getDownloadDir() + name).delete();
    }

    public String getDownloadDir()
    {
        return SourceDownloadManager.getInstance().getDownloadDir();
    }
}
