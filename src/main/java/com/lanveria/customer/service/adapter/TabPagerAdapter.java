/*
 * Supplies one page per title to a view pager and builds each page's fragment from the screen
 * code. informCode gives an InformFragment, and commentCode gives a CommentFragment that also
 * receives this adapter. Any other code gives a ComplainFragment. Each factory receives the page
 * position together with the code.
 */
package com.lanveria.customer.service.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanveria.customer.service.comments.CommentFragment;
import com.lanveria.customer.service.complain.ComplainFragment;
import com.lanveria.customer.service.inform.InformFragment;
import com.lanveria.customer.service.utils.ReportConstants;

/**
 * The two pages (form, history) of a menu screen; the code picks the screen's fragment.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
	private final String[] titles;
	private final int code;

	public TabPagerAdapter(FragmentManager fm, String[] titles, int code) {
		super(fm);
		this.titles = titles;
		this.code = code;
	}

	@Override
	public Fragment getItem(int position) {
		if (code == ReportConstants.informCode) {
			return InformFragment.newInstance(position, code);
		} else if (code == ReportConstants.commentCode) {
			return CommentFragment.newInstance(position, code, this);
		}
		// Any code other than the inform and comment codes falls through to the complaint
		// fragment.
		return ComplainFragment.newInstance(position, code);
	}

	@Override
	public int getCount() {
		// The page count follows the number of titles given.
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
