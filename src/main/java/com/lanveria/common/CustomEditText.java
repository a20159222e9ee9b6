/*
 * An EditText that keeps the back key for itself while its input method is active, rather than
 * letting the IME consume it; the constructors only forward to EditText.
 */
package com.lanveria.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText
{
  public CustomEditText(Context context)
  {
    super(context);
  }

  public CustomEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomEditText(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  // While the input method is active, the back key goes to this view instead of the IME.
  public boolean onKeyPreIme(int keyCode, KeyEvent event)
  {
    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (inputMethodManager.isActive(this)))
    {
      // The event goes down the normal key path to listeners and onKeyDown/onKeyUp; returning true
      // stops the IME from handling it.
      dispatchKeyEvent(event);
      return true;
    }
    // Other keys, and back when the IME is not active for this view, get default handling.
    return super.onKeyPreIme(keyCode, event);
  }
}
