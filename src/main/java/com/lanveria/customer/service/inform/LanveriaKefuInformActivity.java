package com.lanveria.customer.service.inform;

import androidx.fragment.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.TabPagerAdapter;
import com.lanveria.customer.service.utils.ReportConstants;

/**
 * Report screen with two tabs, the report form and its history. The adapter gets
 * ReportConstants.informCode.
 */
public class LanveriaKefuInformActivity extends BaseComponentActivity {
	@Override
	protected FragmentPagerAdapter createAdapter() {
		String tabFirst = getResources().getString(R.string.lanveria_kefu_inform_tab);
		String tabSecond = getResources().getString(R.string.lanveria_kefu_inform_history_tab);
		return new TabPagerAdapter(getSupportFragmentManager(), new String[]{tabFirst, tabSecond}, ReportConstants.informCode);
	}

	/**
	 * The label of the report type that needs a screenshot in ID mode: cheating.
	 */
	public String getPictureRequiredType() {
		return InformType.CHEAT.toString();
	}
}
