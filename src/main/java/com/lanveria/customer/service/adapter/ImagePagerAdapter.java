package com.lanveria.customer.service.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
	private ArrayList<ImageView> imageViews;
	
	public ImagePagerAdapter(ArrayList<ImageView> imageViews) {
		this.imageViews = imageViews;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(imageViews.get(position));
	}

	@Override
	public int getCount() {
		return imageViews.size();
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(imageViews.get(position));
		return imageViews.get(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
