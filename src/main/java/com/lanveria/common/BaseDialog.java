/*
 * Static helpers for on-screen feedback. showDialog keeps a single AlertDialog in the shared
 * mDialog field, closing any visible one before building its replacement. showMessage and
 * showReportMessage put a layout looked up as "dialog" into a centred toast, and showReportMessage
 * shows it twice through the initToast/execToast timer chain. showProgress builds a
 * ProgressDialog, and log discards its arguments.
 */
package com.lanveria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.lordland.sina.AppGame;

import java.util.Timer;
import java.util.TimerTask;

public class BaseDialog
{
  /**
   * The dialog from the latest showDialog call; it stays referenced after dismissal, so
   * closeDialog checks isShowing first.
   */
  public static Dialog mDialog;

  public static void closeDialog()
  {
    if ((mDialog != null) && (mDialog.isShowing()))
      mDialog.dismiss();
  }

  /**
   * Each call creates a new Timer whose task runs initToast with count+1 on the timer's thread
   * after 2500 ms.
   */
  public static void execToast(final Toast toast, final int count)
  {
    new Timer().schedule(new TimerTask()
    {
      public void run()
      {
        BaseDialog.initToast(toast, count + 1);
      }
    }
    , 2500L);
  }

  // Shows the toast, then shows it once more after a delay (two times in total).
  public static void initToast(Toast toast, int count)
  {
    // Trace from 0: counts 0 and 1 show the toast, and count 2 returns, ending the chain.
    if (count > 1)
      return;
    toast.show();
    execToast(toast, count);
  }

  public static void log(String tag, String message)
  {
  }

  public static void showDialog(Activity activity, String message)
  {
    // A visible dialog is dismissed first so it is not left on screen once mDialog points at the
    // new one.
    if ((mDialog != null) && (mDialog.isShowing()))
      mDialog.dismiss();
    mDialog = null;
    // The positive button has no listener, so pressing it only dismisses; its label comes from the
    // string resource "okBut".
    mDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(AppGame.GetString("okBut"), null).create();
    mDialog.show();
  }

  public static void showDialog(Activity activity, String title, String message)
  {
    if ((mDialog != null) && (mDialog.isShowing()))
      mDialog.dismiss();
    mDialog = null;
    mDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(AppGame.GetString("okBut"), null).create();
    mDialog.show();
  }

  /**
   * Icon is a drawable resource id passed to setIcon.
   */
  public static void showDialog(Activity activity, String title, String message, int Icon)
  {
    if ((mDialog != null) && (mDialog.isShowing()))
      mDialog.dismiss();
    mDialog = null;
    mDialog = new AlertDialog.Builder(activity).setIcon(Icon).setTitle(title).setMessage(message).setPositiveButton(AppGame.GetString("okBut"), null).create();
    mDialog.show();
  }

  public static void showMessage(String message)
  {
    // Any failure, such as findViewById returning null, is swallowed and no toast appears.
    try
    {
      LayoutInflater inflater = LayoutInflater.from(AppActivity.getInstance());
      View view = inflater.inflate(AppGame.GetLayout("dialog"), null);
      TextView textView = (TextView)view.findViewById(AppGame.GetId("msg"));
      textView.setText(message);
      Toast toast = new Toast(AppActivity.getInstance().getApplicationContext());
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.setView(view);
      toast.show();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns null without showing anything when the activity is finishing, so callers must check
   * for null.
   */
  public static ProgressDialog showProgress(Activity activity, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
  {
    if (!activity.isFinishing())
    {
      ProgressDialog ProgressDialog = new ProgressDialog(activity);
      ProgressDialog.setTitle(title);
      ProgressDialog.setMessage(message);
      ProgressDialog.setIndeterminate(indeterminate);
      ProgressDialog.setCancelable(cancelable);
      ProgressDialog.show();
      return ProgressDialog;
    }
    return null;
  }

  public static void showReportMessage(String message)
  {
    LayoutInflater inflater = LayoutInflater.from(AppActivity.getInstance());
    View view = inflater.inflate(AppGame.GetLayout("dialog"), null);
    TextView textView = (TextView)view.findViewById(AppGame.GetId("msg"));
    textView.setText(message);
    textView.setTextSize(20.0F);
    // The empty text is replaced by the custom view. Unlike showMessage, exceptions here reach the
    // caller.
    Toast toast = Toast.makeText(AppActivity.getInstance().getApplicationContext(), "", Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.setView(view);
    // Starting at count 0, the long toast is shown twice, 2500 ms apart.
    initToast(toast, 0);
  }
}
