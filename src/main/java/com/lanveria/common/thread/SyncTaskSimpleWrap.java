/*
 * Wraps an OnThreadTask in an AsyncTask. onPreExecute may open a loading dialog, doInBackground
 * runs the task's work, and onPostExecute closes the dialog and delivers the result on the UI
 * thread. The task object carries the state shared between these steps: its tips, its dialog and
 * its backPressed flag.
 */
package com.lanveria.common.thread;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanveria.common.LanveriaProgressDialog;

/**
 * Runs an OnThreadTask: onThreadRun on a worker thread, then onAfterUIRun on the UI thread, with a
 * loading dialog while the tips are non-empty. Backing out of the dialog calls onUIBackPressed
 * instead.
 */
public class SyncTaskSimpleWrap extends AsyncTask<Void, Void, Void>
{
    private final Activity mActivity;
    private final OnThreadTask mTask;
    private final boolean mBackPressEnable;

    public SyncTaskSimpleWrap(Activity activity, OnThreadTask task, boolean backPressEnable)
    {
        mActivity = activity;
        mTask = task;
        mBackPressEnable = backPressEnable;
    }

    @Override
    protected void onPreExecute()
    {
        // No dialog without an activity or with empty tips; the task then still runs, just without
        // any UI.
        if (mActivity != null && !TextUtils.isEmpty(mTask.tips))
        {
            // backPressEnable becomes the dialog's cancelable flag, so backing out is possible
            // only when it is true.
            mTask.progressDialog = LanveriaProgressDialog.show(mActivity, mTask.tips, mBackPressEnable,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Setting the flag does not stop the worker; onThreadRun runs to the
                            // end, and only onAfterUIRun is skipped.
                            mTask.backPressed = true;
                            mTask.onUIBackPressed();
                        }
                    });
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        mTask.onThreadRun();
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (mTask.progressDialog != null)
        {
            mTask.progressDialog.dismiss();
            mTask.progressDialog = null;
        }
        // The result step is skipped after a back-out, since onUIBackPressed has already been
        // called in its place.
        if (!mTask.backPressed)
        {
            mTask.onAfterUIRun();
        }
    }
}
