/*
 * Queues Lua image requests and drains them one by one on a single worker thread, started only
 * when none is running. The queue and mRunning are guarded by the instance lock.
 */
package com.lanveria.net.images;

import java.util.LinkedList;

/**
 * Queued image downloads: one at a time, in the order they were added; each is answered like
 * DownLoadImage.
 */
public class DownLoadImage2
{
    private static DownLoadImage2 sInstance = null;

    private final LinkedList<String> mQueue = new LinkedList<String>();
    private boolean mRunning = false;

    public static synchronized DownLoadImage2 getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new DownLoadImage2();
        }
        return sInstance;
    }

    public synchronized void addData(String json)
    {
        mQueue.add(json);
        if (!mRunning)
        {
            mRunning = true;
            new Thread("DownLoadImage2")
            {
                public void run()
                {
                    String next;
                    // The loop ends when poll finds the queue empty.
                    while ((next = poll()) != null)
                    {
                        DownLoadImage.download(next);
                    }
                }
            }.start();
        }
    }

    /**
     * Clearing mRunning under the same lock as an empty poll means a concurrent addData either
     * queues for the running worker or starts a new one, so no item is left unserved.
     */
    private synchronized String poll()
    {
        String next = mQueue.poll();
        if (next == null)
        {
            mRunning = false;
        }
        return next;
    }
}
