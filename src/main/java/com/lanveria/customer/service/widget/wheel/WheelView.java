/*
 * Draws visibleItems rows centred on currentItem between two lines, taking each row's text from
 * the adapter, and turns vertical drags into item steps. A touch down starts a drag and tells the
 * scroll listeners; each move adds to dragOffset, and whenever the offset passes half an item
 * height it shifts by a whole item and currentItem steps by one, so the text follows the finger.
 * Up or cancel drops the offset to zero and tells the listeners the drag ended. setCurrentItem
 * wraps indexes on a cyclic wheel and clamps them otherwise.
 */
package com.lanveria.customer.service.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the current item sits in the middle, dragging moves it one item per
 * item height, and a cyclic wheel wraps around at both ends.
 */
public class WheelView extends View {
	private WheelViewAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private final List<WheelScrollListener> scrollListeners = new ArrayList<WheelScrollListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/**
	 * Pixel height of one row, twice the 16sp text size; it sets both the measured height and the
	 * drag step.
	 */
	private final int itemHeight;
	private float lastY;
	/**
	 * Pixel shift of all rows during a drag, kept within half an item height of zero by the step
	 * loops.
	 */
	private float dragOffset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.parseColor("#6FBA2C"));
		itemHeight = (int) (textSize * 2);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		// With zero items the clamp gives -1, and setCurrentItem keeps it because it adjusts only
		// when count > 0.
		setCurrentItem(Math.min(currentItem, adapter.getItemsCount() - 1));
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items wraps on a cyclic wheel and is held at the nearest end otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count > 0) {
			if (cyclic) {
				// The double modulo keeps the result non-negative: with count 5, index -1 gives
				// ((-1 % 5) + 5) % 5 = 4, and 7 gives 2.
				index = ((index % count) + count) % count;
			} else {
				index = Math.max(0, Math.min(index, count - 1));
			}
		}
		currentItem = index;
		invalidate();
	}

	public void addScrollListener(WheelScrollListener listener) {
		scrollListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for visibleItems rows of height, within what the parent's spec allows.
		int height = resolveSize(itemHeight * visibleItems, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		// With 5 visible items half is 2, so rows at offsets -2 to 2 around the current item are
		// drawn.
		int half = visibleItems / 2;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = adapter.getItemText(index);
			if (text == null) {
				continue;
			}
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// drawText takes a baseline, so subtracting half of descent plus ascent centres the
			// text on the row's middle.
			float y = centerY + i * itemHeight + dragOffset - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(text.toString(), x, y, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragOffset = 0;
			for (WheelScrollListener listener : scrollListeners) {
				listener.onScrollStarted(this);
			}
			// Keeps a parent such as a scroll view from taking over the gesture during the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down past half a row moves to the previous item: with itemHeight 80, an
			// offset of 50 becomes -30 and currentItem drops by one.
			while (dragOffset > itemHeight / 2f) {
				dragOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			// Dragging up does the same towards the next item; at a non-cyclic end the index stays
			// clamped while the offset still resets.
			while (dragOffset < -itemHeight / 2f) {
				dragOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// There is no fling or settle animation; release leaves the item the drag reached and
			// redraws it centred.
			dragOffset = 0;
			invalidate();
			for (WheelScrollListener listener : scrollListeners) {
				listener.onScrollFinished(this);
			}
			return true;
		default:
			return true;
		}
	}
}
