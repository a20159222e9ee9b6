package com.lanveria.customer.service.adapter;

import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GridPagerAdapter extends PagerAdapter {
	private ArrayList<GridView> gridViews;
	
	public GridPagerAdapter(ArrayList<GridView> gridViews) {
		this.gridViews = gridViews;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(gridViews.get(position));
	}

	@Override
	public int getCount() {
		return gridViews.size();
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(gridViews.get(position));
		return gridViews.get(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
