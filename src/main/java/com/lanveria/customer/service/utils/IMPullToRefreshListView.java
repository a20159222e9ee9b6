/*
 * Extends ListView with a pull-down header that starts a refresh. The header is measured once and
 * kept hidden with a negative top padding equal to its height. onTouchEvent tracks the vertical
 * drag from the top of the list and moves a four-value state machine, and updateHeaderState
 * redraws the arrow, spinner, labels and padding for each new state. Releasing past the threshold
 * enters the refreshing state and calls the listener, and the header stays open until the caller
 * ends the refresh.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class IMPullToRefreshListView extends ListView implements
		AbsListView.OnScrollListener {
	/**
	 * Header states: DONE is the idle, hidden header. A drag moves it to PULL_To_REFRESH, and then
	 * to RELEASE_To_REFRESH past the threshold; lifting the finger there enters REFRESHING.
	 */
	private static final int REFRESHING = 2;
	private static final int RELEASE_To_REFRESH = 1;
	private static final int PULL_To_REFRESH = 0;
	private static final int DONE = 3;

	public OnRefreshListener refreshListener;

	private LayoutInflater inflater;

	private LinearLayout headerView;

	private TextView tipsTextView;

	private TextView lastUpdatedTextView;

	private ImageView arrowImageView;

	/**
	 * Top padding from the layout, restored while refreshing so the whole header shows.
	 */
	private int initialPaddingTop;

	/**
	 * True once a drag has started with the list at its first item; only then do moves change the
	 * header.
	 */
	private boolean isTracking;

	private RotateAnimation flipUpAnimation;

	private RotateAnimation flipDownAnimation;

	private ProgressBar progressBar;

	/**
	 * Set on entering the release state, so that going back to the pull state plays the arrow's
	 * flip-down animation once.
	 */
	private boolean shouldRotateBack;

	/**
	 * Y position of the touch where tracking began; the drag distance is measured from here.
	 */
	private int touchStartY;

	private int headerHeight;

	private int state = PULL_To_REFRESH;

	/**
	 * Updated by onScroll; a pull is only tracked when this is 0.
	 */
	private int firstVisibleItem = 0;

	/**
	 * Last scroll state reported by the list; the release state is entered only while the user is
	 * touch-scrolling.
	 */
	private int scrollState;

	public Context context;

	public IMPullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public IMPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Applies the current state to the header's views and is called after each state change so
	 * labels and visibility match it. Label, image and layout IDs are looked up by name through
	 * ResourceHelper.
	 */
	private void updateHeaderState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(flipUpAnimation);
			tipsTextView.setText(ResourceHelper.getInstance(context)
					.getStringId("appkefu_pull_to_refresh_release_label"));
			break;
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			if (shouldRotateBack) {
				shouldRotateBack = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(flipDownAnimation);
			}

			tipsTextView.setText(ResourceHelper.getInstance(context)
					.getStringId("appkefu_pull_to_refresh_pull_label"));
			break;
		case REFRESHING:
			headerView.setPadding(headerView.getPaddingLeft(), initialPaddingTop,
					headerView.getPaddingRight(), headerView.getPaddingBottom());
			headerView.invalidate();
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(ResourceHelper.getInstance(context)
					.getStringId("appkefu_pull_to_refresh_refreshing_label"));
			lastUpdatedTextView.setVisibility(View.GONE);
			break;

		case DONE:
			// A negative padding of the full measured height pushes the header out of sight, as in
			// initView.
			headerView.setPadding(headerView.getPaddingLeft(), headerHeight * -1,
					headerView.getPaddingRight(), headerView.getPaddingBottom());
			headerView.invalidate();

			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(ResourceHelper.getInstance(context)
					.getDrawableId("appkefu_ic_pulltorefresh_arrow"));
			tipsTextView.setText(ResourceHelper.getInstance(context)
					.getStringId("appkefu_pull_to_refresh_pull_label"));
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void initView(Context context) {
		this.context = context;

		// Both flips take 100 ms and keep their end angle, so the arrow stays pointing the new
		// way.
		flipUpAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(100);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(100);
		flipDownAnimation.setFillAfter(true);

		inflater = LayoutInflater.from(context);
		headerView = (LinearLayout) inflater.inflate(ResourceHelper
				.getInstance(context).getLayoutId(
						"appkefu_pull_to_refresh_head"), null);
		arrowImageView = (ImageView) headerView.findViewById(ResourceHelper
				.getInstance(context).getIdResource("appkefu_head_arrowImageView"));
		arrowImageView.setMinimumWidth(50);
		arrowImageView.setMinimumHeight(50);
		progressBar = (ProgressBar) headerView.findViewById(ResourceHelper
				.getInstance(context).getIdResource("appkefu_head_progressBar"));
		tipsTextView = (TextView) headerView.findViewById(ResourceHelper
				.getInstance(context).getIdResource("appkefu_head_tipsTextView"));
		lastUpdatedTextView = (TextView) headerView.findViewById(ResourceHelper
				.getInstance(context).getIdResource("appkefu_head_lastUpdatedTextView"));

		// The header has not been laid out yet, so it is measured by hand to learn its height,
		// which is used for the hiding padding and the pull threshold.
		initialPaddingTop = headerView.getPaddingTop();
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		int headerWidth = headerView.getMeasuredWidth();
		// Hide the header above the list until the user pulls it down
		headerView.setPadding(headerView.getPaddingLeft(), headerHeight * -1,
				headerView.getPaddingRight(), headerView.getPaddingBottom());
		headerView.invalidate();
		addHeaderView(headerView);

		setOnScrollListener(this);
	}

	/**
	 * Measures a view before it is attached. Missing layout params default to full width and
	 * wrapped height, and the height is measured unbounded unless the params give a positive fixed
	 * height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec
					.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/** Ends a refresh: hides the header again and takes touches for the next pull. */
	public void onRefreshComplete() {
		state = DONE;
		updateHeaderState();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example with headerHeight 100: dragging 50 px from the start gives PULL_To_REFRESH with
		// top padding 50 - 100 = -50, so half the header shows. At 120 px (100 + 20) during a
		// touch scroll, the state becomes RELEASE_To_REFRESH with padding 20. Lifting then
		// switches to REFRESHING and calls the listener, while lifting before 120 px goes back to
		// DONE.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if ((firstVisibleItem == 0) && (!isTracking)) {
				touchStartY = (int) event.getY();
				isTracking = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			// An up or cancel in DONE or REFRESHING leaves the state as it is; in every case
			// tracking ends, so the next gesture starts fresh.
			if ((state != REFRESHING) && (state != DONE)) {
				if (state == PULL_To_REFRESH) {
					state = DONE;
					updateHeaderState();
				} else if (state == RELEASE_To_REFRESH) {
					state = REFRESHING;
					updateHeaderState();
					notifyRefresh();
				}
			}
			isTracking = false;
			shouldRotateBack = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int currentY = (int) event.getY();
			// A drag may begin mid-gesture: if the list reaches its top during a move, tracking
			// starts from that point.
			if (!isTracking && (firstVisibleItem == 0)) {
				isTracking = true;
				touchStartY = currentY;
			}
			// While refreshing, moves are ignored and the header stays fully open.
			if ((state != REFRESHING) && (isTracking)) {
				if (state == RELEASE_To_REFRESH) {
					if (((currentY - touchStartY) < (headerHeight + 20))
							&& ((currentY - touchStartY) > 0)) {
						state = PULL_To_REFRESH;
						updateHeaderState();
					} else if ((currentY - touchStartY) <= 0) {
						state = DONE;
						updateHeaderState();
					}
				} else if (state == PULL_To_REFRESH) {
					if (((currentY - touchStartY) >= (headerHeight + 20))
							&& (scrollState == SCROLL_STATE_TOUCH_SCROLL)) {
						state = RELEASE_To_REFRESH;
						shouldRotateBack = true;
						updateHeaderState();
					} else if ((currentY - touchStartY) <= 0) {
						state = DONE;
						updateHeaderState();
					}
				} else if (state == DONE) {
					if ((currentY - touchStartY) > 0) {
						state = PULL_To_REFRESH;
						updateHeaderState();
					}
				}
				if (state == PULL_To_REFRESH) {
					headerView.setPadding(
							headerView.getPaddingLeft(),
							(currentY - touchStartY) + (headerHeight * -1),
							headerView.getPaddingRight(),
							headerView.getPaddingBottom());
					headerView.invalidate();
				}

				if (state == RELEASE_To_REFRESH) {
					headerView.setPadding(headerView.getPaddingLeft(),
							currentY - touchStartY - headerHeight,
							headerView.getPaddingRight(),
							headerView.getPaddingBottom());
					headerView.invalidate();
				}
			}
			break;
		}
		// The base class always handles the event as well, so the list keeps scrolling normally.
		return super.onTouchEvent(event);
	}

}
