/*
 * Builds one equal-width TextView per pager page inside a horizontal scroll view and draws a
 * full-width underline with a moving indicator beneath them. setViewPager fills the tabs from the
 * adapter and registers a page listener. Scrolling updates the position and offset that onDraw
 * interpolates, and selection recolours the titles. Indicator and underline colours apply on the
 * next draw, text colours at once.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tab titles over a ViewPager: tapping a title shows its page, an indicator line follows
 * the pager and the selected title takes its own colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout tabsContainer;
	/**
	 * Kept in page order, matching tabsContainer's children, so one index addresses the page, its
	 * title and its child view.
	 */
	private final List<TextView> tabs = new ArrayList<TextView>();
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int currentPosition = 0;
	/**
	 * Fraction from 0 to 1 of the way from currentPosition's tab to the next one, as the pager
	 * reports it during a swipe.
	 */
	private float currentPositionOffset = 0f;
	private int indicatorColor = 0xFF6FBA2C;
	private int underlineColor = 0xFF9B9B9B;
	private int selectedTxtColor = 0xFF6FBA2C;
	private int unSelectedTxtColor = 0xFF9B9B9B;
	private final int indicatorHeight;
	private final int underlineHeight;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the container to the strip's width so the weighted tabs share
		// it; setWillNotDraw(false) lets onDraw run for this ViewGroup.
		setFillViewport(true);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		// 3 dp and 1 dp, truncated by the cast: at density 2.75 the indicator is 8 px high and the
		// underline 2 px.
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		tabsContainer.removeAllViews();
		tabs.clear();
		// Needs the adapter already set, and reads the count only once, so pages added later get
		// no title until setViewPager runs again.
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabs.add(tab);
			// Width 0 with weight 1 splits the container equally: three tabs on a 1080 px strip
			// get 360 px each.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				// Redraws on every scroll frame so the indicator follows the swipe.
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				// The offset is reset so the indicator sits exactly under the selected tab, even
				// before the next scroll event.
				currentPositionOffset = 0f;
				updateTabColors();
				invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The start position comes from the pager, so the right title is coloured before any page
		// event arrives.
		currentPosition = pager.getCurrentItem();
		updateTabColors();
	}

	private void updateTabColors() {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setTextColor(i == currentPosition ? selectedTxtColor : unSelectedTxtColor);
		}
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setSelectedTxtColor(int color) {
		selectedTxtColor = color;
		updateTabColors();
	}

	public void setUnSelectedTxtColor(int color) {
		unSelectedTxtColor = color;
		updateTabColors();
	}

	/**
	 * The title view of a tab; a badge may since have wrapped it in a FrameLayout.
	 */
	public View getTabView(int position) {
		// Returns the TextView made in setViewPager; an index outside the tab count throws.
		return tabs.get(position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabs.isEmpty()) {
			return;
		}
		int height = getHeight();
		paint.setColor(underlineColor);
		// The underline spans the container, which fill viewport makes at least as wide as the
		// strip.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		// Null when the position has no child, for example if the adapter count changed after
		// setViewPager.
		View current = tabsContainer.getChildAt(currentPosition);
		if (current == null) {
			return;
		}
		float left = current.getLeft();
		float right = current.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && next != null) {
			// Linear blend between the two tabs: offset 0.25 from tab 0 (0 to 360) toward tab 1
			// (360 to 720) gives left 90 and right 450.
			left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}
}
