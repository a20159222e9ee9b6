package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.CommentHistoryAdapter;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ConfigPrefs;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 业务评价
 */
public class IMCommentRateActivity extends Activity implements View.OnClickListener{
	private ImageButton heart1Button;
	private ImageButton heart2Button;
	private ImageButton heart3Button;
	private ImageButton heart4Button;
	private ImageButton heart5Button;
	private TextView rateText;
	private RelativeLayout heartLayout;
	private int rating = 5;
	
	private void setAllHeartsSelected() {
		heart1Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
		heart2Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
		heart3Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
		heart4Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
		heart5Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	}
	
	private void saveRating(int advise_id) {
		String commentScoredNum = ConfigPrefs.getCommentScoredNum(this);
		if ("".equals(commentScoredNum)) {
			commentScoredNum += advise_id;
		}else {
			commentScoredNum += ","+advise_id;
		}
		ConfigPrefs.setCommentScoredNum(this, commentScoredNum);
		CommentHistoryAdapter.instance.notifyDataSetChanged();
		finish();
	}
	
	private void bindHeartButtons() {
		heart1Button = (ImageButton) heartLayout.findViewById(R.id.lanveria_kefu_rate_heart1);
		heart2Button = (ImageButton) heartLayout.findViewById(R.id.lanveria_kefu_rate_heart2);
		heart3Button = (ImageButton) heartLayout.findViewById(R.id.lanveria_kefu_rate_heart3);
		heart4Button = (ImageButton) heartLayout.findViewById(R.id.lanveria_kefu_rate_heart4);
		heart5Button = (ImageButton) heartLayout.findViewById(R.id.lanveria_kefu_rate_heart5);
		rateText = (TextView) findViewById(R.id.lanveria_kefu_rate_show);
		heart1Button.setOnClickListener(this);
		heart2Button.setOnClickListener(this);
		heart3Button.setOnClickListener(this);
		heart4Button.setOnClickListener(this);
		heart5Button.setOnClickListener(this);
	}
	
	private void applyTheme() {
		View backBar = findViewById(R.id.lanveria_kefu_top_title_backbar);
		ImageView m_lanveria_top_title_back_btn = (ImageView) backBar.findViewById(R.id.lanveria_kefu_top_title_back_btn);
		TextView m_lanveria_top_title_back_txt = (TextView) backBar.findViewById(R.id.lanveria_kefu_top_title_back_txt);
		TextView m_lanveria_top_title_name = (TextView) backBar.findViewById(R.id.lanveria_kefu_top_title_name);
		boolean isAgent = ConversationManager.getInstance(this).isAgent();
		backBar.setBackgroundColor(getResources().getColor(
				isAgent ? R.color.lanveria_kefu_top_bar_vip_bg
						: R.color.lanveria_kefu_top_bar_normal_bg));
		m_lanveria_top_title_back_btn
				.setBackgroundResource(isAgent ? R.drawable.lanveria_kefu_title_vip_back
						: R.drawable.lanveria_kefu_title_normal_back);
		m_lanveria_top_title_back_txt.setTextColor(isAgent ? 0xFFF4C392
				: Color.WHITE);
		m_lanveria_top_title_name.setText(getResources().getString(
				R.string.lanveria_kefu_menu_bar_item3));
		m_lanveria_top_title_name.getPaint().setFakeBoldText(true);
		m_lanveria_top_title_name.setTextColor(!isAgent ? Color.WHITE
				: 0xFFF4C392);
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.lanveria_kefu_rate_heart1) {
			heart1Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart2Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			heart3Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			heart4Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			heart5Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateText.setText(R.string.lanveria_kefu_rate_content1);
			rating = 1;
		} else if (id == R.id.lanveria_kefu_rate_heart2) {
			heart1Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart2Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart3Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			heart4Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			heart5Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateText.setText(R.string.lanveria_kefu_rate_content2);
			rating = 2;
		} else if (id == R.id.lanveria_kefu_rate_heart3) {
			heart1Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart2Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart3Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart4Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			heart5Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateText.setText(R.string.lanveria_kefu_rate_content3);
			rating = 3;
		} else if (id == R.id.lanveria_kefu_rate_heart4) {
			heart1Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart2Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart3Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart4Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart5Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateText.setText(R.string.lanveria_kefu_rate_content4);
			rating = 4;
		} else if (id == R.id.lanveria_kefu_rate_heart5) {
			heart1Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart2Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart3Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart4Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			heart5Button.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateText.setText(R.string.lanveria_kefu_rate_content5);
			rating = 5;
		} else if (id == R.id.lanveria_kefu_rate_submit) {
			Bundle bundle = getIntent().getExtras();
			final int advise_id = bundle.getInt("advise_id");
			BaseActivity baseActivity = BaseActivity.getCurrent();
			final ProgressDialog progressDialog = ProgressDialog.show(this, "", baseActivity.getResources().getString(R.string.lanveria_kefu_submiting), true, false);
			StringCallback callback = new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {
					Log.d("IMFileUploadHelper",	"IMCommentRateActivity onError submitUserRating onError:" + e);
					progressDialog.dismiss();
					IMCommentRateActivity.this.finish();
				}
				@Override
				public void onResponse(String response) {
					Log.d("IMFileUploadHelper",	"IMRateActivity submitUserRating onResponse:" + response);
					progressDialog.cancel();
					try {
						JSONObject json = new JSONObject(response);
						int ret = json.optInt("code", -1);
						String err_desc = json.optString("desc");
						Log.d("IMFileUploadHelper", "IMCommentRateActivity submitUserRating onResponse desc:"+ err_desc);
						if (ret == 0) {
							Log.d("IMFileUploadHelper", "IMCommentRateActivity submitUserRating success");
							saveRating(advise_id);
						} else {
							IMCommentRateActivity.this.finish();
						}
					}catch (Exception e) {
						Log.d("IMFileUploadHelper", "Exception:" + e.getMessage());
						IMCommentRateActivity.this.finish();
					}
				}
			};
			baseActivity.getFeedbackApi().submitAdviseRating(rating, bundle,callback);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_comment_kfrate);
		heartLayout = (RelativeLayout) findViewById(R.id.lanveria_kefu_rate_heart);
		findViewById(R.id.lanveria_kefu_rate_submit).setOnClickListener(this);
		applyTheme();
		bindHeartButtons();
		setAllHeartsSelected();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
