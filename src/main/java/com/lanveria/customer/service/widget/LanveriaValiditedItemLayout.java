/*
 * A labelled input row for a form: it inflates one child layout holding a tip label, an edit
 * field, an indicator image and an error area, then configures them from XML attributes. The
 * constructor must inflate the views before reading attributes, because the attribute step writes
 * into those views. When the row is enabled, losing focus checks the trimmed text through the
 * caller's InputListener and shows the result area if the check fails. Gaining focus hides that
 * area again. isValid repeats the check and also treats a visible result area as a failure.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;

public class LanveriaValiditedItemLayout extends LinearLayout {
	private TextView tipTextView;
	private EditText editText;
	private ImageView indicatorView;
	private TextView errorTextView;
	/**
	 * May be null; then focus changes never validate and text changes are not forwarded.
	 */
	private InputListener inputListener;
	/**
	 * Its visibility is the stored validation state that isValid reads back.
	 */
	private View resultLayout;
	private View container;

	/**
	 * The validate method receives this row's id rather than the edit field's id, so one listener
	 * can tell several rows apart.
	 */
	public interface InputListener {
		void afterTextChanged(Editable editable);
		boolean validate(int id, String text);
	}
 

	public LanveriaValiditedItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		loadAttributes(context, attrs);
	}
	

	private void initViews(Context context) {
		// The inflated layout is added as this row's only child below.
		container = LayoutInflater.from(context).inflate(R.layout.lanveria_kefu_validited_layout, null);
		tipTextView = (TextView) container.findViewById(R.id.tv_valideited_text);
		editText = (EditText) container.findViewById(R.id.et_validited_input);
		indicatorView = (ImageView) container.findViewById(R.id.iv_validited_indicator);
		errorTextView = (TextView) container.findViewById(R.id.tv_validited_error);
		resultLayout = container.findViewById(R.id.lay_validited_result);
		
		tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		
		addView(container);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		// All values are read into locals before recycle, and the views are only changed after
		// that.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.validited, 0, 0);
		
		boolean enabled = a.getBoolean(R.styleable.validited_enabled, true);
		String tipText = a.getString(R.styleable.validited_tipText);
		boolean isShowPic = a.getBoolean(R.styleable.validited_isShowPic, false);
		String errorText = a.getString(R.styleable.validited_errorText);
		String editTextHint = a.getString(R.styleable.validited_editTextHint);
		int editTextId;
		int defValue = R.id.et_validited_input;
		Drawable drawable= a.getDrawable(R.styleable.validited_indicatorBackgroud);
		int inputType = a.getInt(R.styleable.validited_inputType, InputType.TYPE_CLASS_TEXT);
		
		
		// Without the editTextId attribute, the field keeps its default id,
		// R.id.et_validited_input. Two such rows in one screen would then share that id.
		editTextId = a.getResourceId(R.styleable.validited_editTextId, defValue);
		
		a.recycle();
		
		indicatorView.setBackgroundDrawable(drawable);
		
		if (isShowPic) {
			indicatorView.setVisibility(View.VISIBLE);
		} else {
			indicatorView.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(tipText)) {
			tipTextView.setVisibility(View.GONE);
		} else {
			tipTextView.setText(tipText);
		}

		editText.setId(editTextId);
		editText.setHint(editTextHint);
		errorTextView.setText(errorText);
		editText.setInputType(inputType);

		// A disabled row gets no listeners, so it never validates on blur and never forwards text.
		// Its isValid still works.
		if (enabled) {

			editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						EditText editText = (EditText) v;
						String content = editText.getText().toString().trim();
						// Blank input such as spaces is not validated. Because focus gain already
						// hid the result area, blank input leaves no error showing.
						if (!TextUtils.isEmpty(content)) {
							if (inputListener != null) {
								if (inputListener.validate(getId(), content)) {
									resultLayout.setVisibility(View.GONE);
								} else {
									resultLayout.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						resultLayout.setVisibility(View.GONE);
					}
				}
			});

			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (inputListener != null) {
						inputListener.afterTextChanged(s);
					}
				}
			});
		} 
	}

	/**
	 * The listener check runs on trimmed text, while the final emptiness check uses the raw text.
	 * With no listener, the text "  " and a hidden result area return true. A failed listener
	 * check returns false without showing the error area.
	 */
	public boolean isValid() {
		if (inputListener != null) {
			if (!inputListener.validate(getId(), editText.getText().toString().trim())) {
				return false;
			}
		}
		return resultLayout.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(editText.getText());
	}

	public EditText getEidtText() {
		return editText;
	}
        
        /**
         * Returns the raw, untrimmed text. Null is returned only if the field is missing.
         */
        public String getText(){
            if(editText!=null){
                return editText.getText().toString();
            }
            return null;
        }
        
        public void setEditText(String text){
            if(editText!=null){
                 editText.setText(text);
            }
        }
        
        public void setEditTextColor(int color) {
            if (editText != null) {
                editText.setTextColor(color);
            }
        }

        public void setEditTextHint(String hint) {
            if (editText != null) {
                editText.setHint(hint);
            }
        }

        public void setEditTextInputType(int type) {
            if (editText != null) {
                editText.setInputType(type);
            }
        }
	
	public void setErrorText(String text) {
		if(errorTextView!=null){
			errorTextView.setText(text);
		}
	}
         
        public void setInputListener(InputListener inputListener){
            this.inputListener = inputListener;
        }
        
        /**
         * Colours the tip and the input text, but not the error text.
         */
        public void setItemColor(int color){
            setTipTextColor(color);
            setEditTextColor(color);
        }
        
	/**
	 * Also makes the label visible when the tipText attribute was empty and the label had been
	 * hidden.
	 */
	public void setTipText(String tip){
		if(tipTextView!=null){
			tipTextView.setText(tip);
			tipTextView.setVisibility(View.VISIBLE);
		}
	}
        
        public void setTipTextColor(int color){
                if (tipTextView != null) {
                        tipTextView.setTextColor(color);
                }
        }
	
}
