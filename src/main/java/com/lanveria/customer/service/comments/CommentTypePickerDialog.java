/*
 * A dialog anchored to the bottom of the screen lets the user pick one of five comment types on a
 * wheel and reports the chosen label text to a listener. onCreate inflates the layout, then
 * initViews binds the views and window settings, then populateTypes fills the wheel. The OK button
 * sends the wheel's selected text and dismisses the dialog. show hides the owning activity's soft
 * keyboard before the dialog appears.
 */
package com.lanveria.customer.service.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class CommentTypePickerDialog extends AlertDialog implements View.OnClickListener {
	private WheelView typePicker;
	private TextView titleView;
    private OnTypeSelectedListener listener;
    private Button okButton;

    private Activity activity;
    
    /**
     * The activity is kept for resource lookups and for hiding its keyboard in show. The listener
     * may be null, which onClick checks.
     */
    public CommentTypePickerDialog(Activity activity, OnTypeSelectedListener listener) {
        super(activity, R.style.lanveria_kefu_dialog);
        this.listener = listener;
        this.activity = activity;
    }
    
    /**
     * Wheel order equals list order: resource strings type1 to type5 sit at indices 0 to 4. The
     * cast holds because the list is created as an ArrayList.
     */
    private ArrayList<String> buildTypeList() {
		String tipone = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type1);
		String tiptwo = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type2);
		String tipthree = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type3);
		String tipfour = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type4);
		String tipfive = activity.getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type5);

		List<String> proList = new ArrayList<String>();
		proList.add(tipone);
		proList.add(tiptwo);
		proList.add(tipthree);
		proList.add(tipfour);
		proList.add(tipfive);
		return (ArrayList<String>) proList;
	}
    
    /**
     * 填充type数据
     */
    private void populateTypes() {
    	typePicker.setData(buildTypeList());
    }
    
    private void initViews() {
        // The window attributes pin the dialog to the bottom edge at full width and content
        // height, and tapping outside cancels it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.windowAnimations = R.style.lanveria_kefu_timer_picker;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        
        typePicker = (WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type);
        titleView = (TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title);
        okButton = (Button) findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn);
        okButton.setOnClickListener(this);
        
        titleView.setText(R.string.lanveria_kefu_picker_dialog_comment_type_title);
    }
    

    /**
     * Only the OK button is handled. What the listener receives is the wheel's current label text,
     * not a CommentType or an index.
     */
    @Override
	public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lanveria_kefu_dialog_picker_ok_btn) {
            if (listener != null) {
                listener.onTypeSelected(typePicker.getSelectedText());
            }
            dismiss();
        }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so that findViewById in initViews finds the views.
        // initViews must also run before populateTypes, which uses the typePicker assigned there.
        setContentView(R.layout.lanveria_kefu_dialog_inform_type_picker);
        initViews();
        populateTypes();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.AlertDialog#show()
     */
    @Override
    public void show() {
    	//隐藏软键盘
    	try {
    		// getCurrentFocus can return null when nothing has focus. The exception that follows
    		// is caught and printed, and the dialog is still shown.
    		InputMethodManager imm = (InputMethodManager) activity
    				.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(activity.getCurrentFocus()
    				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
        super.show();
    }
    
    public interface OnTypeSelectedListener {
        void onTypeSelected(String type);
    }
}
