/*
 * Builds two custom alert dialogs sized in dp: a two-button confirmation showing a message, and a
 * comment box whose typed text is handed to the caller. Both follow the same order: create the
 * dialog, set the window size, show it, then replace its content view with a layout and look up
 * the buttons inside it. The buttons are then wired to the caller's listeners.
 */
package com.lanveria.customer.service.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;

public class DialogUtils {

	/**
	 * Shortcut to createBackDialog that uses the app's OK and cancel strings as the button labels.
	 */
	public static Dialog createConfirmDialog(final Context context,String conFirmContent,
			android.view.View.OnClickListener confirmListener,
			android.view.View.OnClickListener cancelListener) {
		return createBackDialog(context,conFirmContent, context.getResources().getString(
                R.string.lanveria_kefu_back_dialog_ok), context.getResources().getString(
                R.string.lanveria_kefu_cancel), confirmListener, cancelListener);
	}
	
	public static Dialog createCommentDialog(final Context context,String confirmStr,
			String cancelStr,
			android.view.View.OnClickListener confirmListener,
			android.view.View.OnClickListener cancelListener) {
		
		 AlertDialog dlg = new AlertDialog.Builder(context).create();

	        Window window = dlg.getWindow();
	        WindowManager.LayoutParams layoutParams = window.getAttributes();

	        // 670×420 dp, converted to pixels for the current screen density.
	        layoutParams.width = DensityUtils.dpToPx(context, 670);
	        layoutParams.height = DensityUtils.dpToPx(context,420);

	        window.setAttributes(layoutParams);
	        dlg.setCanceledOnTouchOutside(false);
	        // An EditText view lets the soft keyboard show for the custom content
	        EditText et = new EditText(context);

	        dlg.setView(et);
	       
	        dlg.show();
	        // The content is swapped only after show(), so this layout replaces what the dialog
	        // built; the findViewById calls below depend on this layout being set.
	        dlg.getWindow().setContentView(R.layout.lanveria_kefu_comment_callback_dialog);
	        final Button confirm = (Button) dlg.getWindow().findViewById(R.id.lanveria_kefu_callback_comment);
	        final Button cancel = (Button) dlg.getWindow().findViewById(R.id.lanveria_kefu_callback_cancel);
	        final EditText contentView=(EditText) dlg.getWindow().findViewById(R.id.lanveria_kefu_callback_content);
	        confirm.setText(confirmStr);
	        cancel.setText(cancelStr);
	        // With no confirm listener, the button does nothing and the dialog stays open. Empty
	        // text shows a toast and also keeps the dialog open. Otherwise the typed text is
	        // stored as the clicked view's tag, so the listener reads it with v.getTag(), and only
	        // then is the dialog dismissed.
	        confirm.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (confirmListener != null) {
	            		if(TextUtils.isEmpty(contentView.getText().toString())){
	            			Toast.makeText(context, "请输入内容！", Toast.LENGTH_LONG).show();
	            		}else{
	            			v.setTag(contentView.getText().toString());
	            			confirmListener.onClick(v);
		                    dlg.dismiss();
	            		}
	            	}
	                
	            }
	        });
	        // Cancel always dismisses the dialog, whether or not a listener was given.
	        cancel.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if (cancelListener != null) {
	            		cancelListener.onClick(v);
	            	}
	            	
	                dlg.dismiss();
	            }
	        });
	        return dlg;
		
	}



	/**
	 * Confirmation dialog of 560×320 dp that shows conFirmContent with caller-chosen button
	 * labels. Either button calls its listener when one is set, then always closes the dialog.
	 */
	public static Dialog createBackDialog(Context context,String conFirmContent,String confirmStr,
			String cancelStr,
			android.view.View.OnClickListener confirmListener,
			android.view.View.OnClickListener cancelListener) {

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        Window window = dlg.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.width = DensityUtils.dpToPx(context, 560);
        layoutParams.height = DensityUtils.dpToPx(context, 320);

        window.setAttributes(layoutParams);
        // show() must come before setContentView and the view lookups, for the same reason as in
        // createCommentDialog.
        dlg.show();
        dlg.getWindow().setContentView(R.layout.lanveria_kefu_activity_back_dialog);

        Button confirm = (Button) dlg.getWindow().findViewById(R.id.lanveria_kefu_back_confirm);
        Button cancel = (Button) dlg.getWindow().findViewById(R.id.lanveria_kefu_back_cancel);
        TextView contentView=(TextView) dlg.getWindow().findViewById(R.id.tv_content);
        contentView.setText(conFirmContent);
        confirm.setText(confirmStr);
        cancel.setText(cancelStr);
        confirm.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (confirmListener != null) {
        			confirmListener.onClick(v);
        		}
        		dlg.dismiss();
        	}
        });
        cancel.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (cancelListener != null) {
        			cancelListener.onClick(v);
        		}
        		dlg.dismiss();
        	}
        });
        return dlg;
		
	}

}
