package com.lanveria.customer.service.comments;

import androidx.fragment.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.TabPagerAdapter;
import com.lanveria.customer.service.utils.ReportConstants;

/**
 * Screen with two tabs. The tab titles come from the two comment tip strings, and the adapter gets
 * ReportConstants.commentCode.
 */
public class LanveriaKefuCommentsActivity extends BaseComponentActivity {
	@Override
    protected FragmentPagerAdapter createAdapter() {
		// The title order here sets the tab order in TabPagerAdapter.
		String tabFirst = getResources().getString(R.string.lanveria_kefu_comment_tips1);
    	String tabSecond = getResources().getString(R.string.lanveria_kefu_comment_tips2);
    	return new TabPagerAdapter(getSupportFragmentManager(), new String[]{tabFirst, tabSecond}, ReportConstants.commentCode);
    }
}
