package com.lanveria.customer.service.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.model.ComplainRecord;
import com.lanveria.customer.service.utils.DensityUtils;
import com.lanveria.customer.service.utils.MenuUnreadHelper;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.PagerSlidingTabStrip;

public abstract class BaseComponentActivity extends FragmentActivity {
	protected BadgeView badgeView;// 红点
	protected ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	protected MenuUnreadHelper chatManager;
	private FragmentPagerAdapter pagerAdapter;
	protected ComplainRecord provider;
	protected boolean ready = false;// 检查页面是否已准备完毕

	protected abstract FragmentPagerAdapter createAdapter();

	public void setCurrentPage(int page) {
		if (page < 0 || page >= viewPager.getAdapter().getCount())
			return;
		viewPager.setCurrentItem(page);
	}

	public void toggleKeyboard(Context context, boolean show) {
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return;
			}
			if (show) {
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				if (context != null && ((BaseComponentActivity) context).getCurrentFocus() != null
						&& ((BaseComponentActivity) context).getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(((BaseComponentActivity) context).getCurrentFocus().getWindowToken(),
							0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
		viewPager.addOnPageChangeListener(listener);
	}

	public void setProvider(ComplainRecord provider) {
		this.provider = provider;
	}

	protected void applyTitleStyle(PagerSlidingTabStrip tabStrip) {
		if (getIntent() == null) {
			return;
		}
		final String m_menu_title_name = (String) getIntent().getCharSequenceExtra("m_menu_title_name"); // title名称
		String type = (String) getIntent().getCharSequenceExtra("m_menu_activity_type");
		// 设置title
		View m_lanveria_kefu_top_title = findViewById(R.id.lanveria_kefu_top_title);
		ImageView m_lanveria_top_title_back_btn = (ImageView) m_lanveria_kefu_top_title
				.findViewById(R.id.lanveria_kefu_top_title_back_btn);
		TextView m_lanveria_top_title_back_txt = (TextView) m_lanveria_kefu_top_title
				.findViewById(R.id.lanveria_kefu_top_title_back_txt);
		TextView m_lanveria_top_title_name = (TextView) m_lanveria_kefu_top_title
				.findViewById(R.id.lanveria_kefu_top_title_name);
		m_lanveria_top_title_name.setText(m_menu_title_name);
		m_lanveria_top_title_name.getPaint().setFakeBoldText(true);
		Log.i("lanveria_kefu", "--------initMenuView type=" + type);
		if ("normal".equals(type)) {
			m_lanveria_kefu_top_title
					.setBackgroundColor(getResources().getColor(R.color.lanveria_kefu_top_bar_normal_bg));
			m_lanveria_top_title_name.setTextColor(Color.WHITE);
			m_lanveria_top_title_back_txt.setTextColor(Color.WHITE);
			m_lanveria_top_title_back_btn.setBackgroundResource(R.drawable.lanveria_kefu_title_normal_back);
			tabStrip.setIndicatorColor(0xFF6FBA2C);
			tabStrip.setUnderlineColor(0xFF9B9B9B);
			tabStrip.setSelectedTxtColor(0xFF6FBA2C);
			tabStrip.setUnSelectedTxtColor(0xFF9B9B9B);
		} else if ("vip".equals(type)) {
			m_lanveria_kefu_top_title.setBackgroundColor(getResources().getColor(R.color.lanveria_kefu_top_bar_vip_bg));
			m_lanveria_top_title_name.setTextColor(0xFFF4C392);
			m_lanveria_top_title_back_txt.setTextColor(0xFFF4C392);
			m_lanveria_top_title_back_btn.setBackgroundResource(R.drawable.lanveria_kefu_title_vip_back);
			tabStrip.setIndicatorColor(0xFFF4C392);
			tabStrip.setUnderlineColor(0xFF9B9B9B);
			tabStrip.setSelectedTxtColor(0xFFF4C392);
			tabStrip.setUnSelectedTxtColor(0xFF9B9B9B);
		} else {
			m_lanveria_kefu_top_title
					.setBackgroundColor(getResources().getColor(R.color.lanveria_kefu_top_bar_normal_bg));
			m_lanveria_top_title_name.setTextColor(Color.WHITE);
			m_lanveria_top_title_back_txt.setTextColor(Color.WHITE);
			m_lanveria_top_title_back_btn.setBackgroundResource(R.drawable.lanveria_kefu_title_normal_back);
			tabStrip.setIndicatorColor(0xFF6FBA2C);
			tabStrip.setUnderlineColor(0xFF9B9B9B);
			tabStrip.setSelectedTxtColor(0xFF6FBA2C);
			tabStrip.setUnSelectedTxtColor(0xFF9B9B9B);
		}
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public ComplainRecord getProvider() {
		return provider;
	}

	/**
	 * 未读消息提醒红点
	 */
	public synchronized void updateBadge(int badge) {
		View tv = tabStrip.getTabView(1);
		if (badgeView == null) {
			badgeView = new BadgeView(this);
			badgeView.setTargetView(tv);
		}
		if (badge == 0) {
			badgeView.setVisible(false);
		} else {
			badgeView.setCount(badge).setBadgePaddingTop(DensityUtils.dpToPx(this, 24) - DensityUtils.spToPx(this, 6));
			if (badge >= 10)
				badgeView.setBadgePaddingRight(DensityUtils.dpToPx(this, 30)).setVisible(true);
			else
				badgeView.setBadgePaddingRight(DensityUtils.dpToPx(this, 40)).setVisible(true);
		}

	}

	public void back(View view) {
		toggleKeyboard(this, false);
		finish();
	}

	public MenuUnreadHelper getChatManager() {
		return chatManager;
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lanveria_kefu_menu_tab);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.id_pager);
		applyTitleStyle(tabStrip);
		pagerAdapter = createAdapter();
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					updateBadge(0);//切换到未读消息界面，红点消失
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		chatManager = new MenuUnreadHelper(getApplicationContext());
	}
}
