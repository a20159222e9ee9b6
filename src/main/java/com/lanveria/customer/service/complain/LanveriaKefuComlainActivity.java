/*
 * Supplies the tab pager for BaseComponentActivity. Each time createAdapter runs, it reads both
 * tab titles from string resources and passes them, complaint first and history second, to
 * TabPagerAdapter together with the support fragment manager.
 */
package com.lanveria.customer.service.complain;

import androidx.fragment.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.TabPagerAdapter;
import com.lanveria.customer.service.utils.ReportConstants;

/**
 * Complaint screen with two tabs, the complaint form and its history. The adapter gets
 * ReportConstants.complainCode.
 */
public class LanveriaKefuComlainActivity extends BaseComponentActivity {
	@Override
    protected FragmentPagerAdapter createAdapter() {
		String tabFirst = getResources().getString(R.string.lanveria_kefu_complain);
    	String tabSecond = getResources().getString(R.string.lanveria_kefu_complain_history);
    	return new TabPagerAdapter(getSupportFragmentManager(), new String[]{tabFirst, tabSecond}, ReportConstants.complainCode);
    }
}
