package com.lanveria.customer.service.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;

public class BadgeView extends TextView {
    private RectF badgeRect;
    private Paint textPaint;
    private Paint backgroundPaint;
    public int badgeColor = Color.parseColor("#FD3737");
    private int viewWidth;
    private Context context;

    /**
     * 1.   Badge的宽度，高度
     */
    private int badgeWidth;
    private int badgeHeight;
    private int badgeRadius;
    private int unitPx;

    /**
     * 2.   Badge与右上角对齐时，这两个值用作微调
     */
    private int badgePaddingTop;
    private int badgePaddingRight;
    private int count;


    boolean visible;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.lanveria_kefu_BadgeView);
        badgePaddingTop = typedArray.getDimensionPixelOffset(R.styleable.lanveria_kefu_BadgeView_badge_padding_top, 0);
        badgePaddingRight = typedArray.getDimensionPixelOffset(R.styleable.lanveria_kefu_BadgeView_badge_padding_right, 0);
        count = typedArray.getInteger(R.styleable.lanveria_kefu_BadgeView_badge_count, 0);
        visible = typedArray.getBoolean(R.styleable.lanveria_kefu_BadgeView_badge_none_show, false);
        badgeColor = typedArray.getColor(R.styleable.lanveria_kefu_BadgeView_badge_color, badgeColor);

        if (count > 0) {
            visible = true;
        }
        init();

        typedArray.recycle();
    }

    private int dipToPx(float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    private void init() {
        initPaints();
    }

    private void initPaints() {
        unitPx = dipToPx(1);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(badgeColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        /**
         * 1.  初始化之前，必须要设置context, badgePaddingTop, badgePadding, count等
         */
        updateSize();
    }

    private void updateSize() {
        if (count > 99) {
            count = 99;
        }

        if (count >= 10) {
            badgeWidth = unitPx * ViewUtils.getWideBadgeWidth(context);
            badgeHeight = unitPx * ViewUtils.getBadgeSize(context);
        } else if (count > 0) {
            badgeWidth = unitPx * ViewUtils.getBadgeSize(context);
            badgeHeight = unitPx * ViewUtils.getBadgeSize(context);
        } else {
            badgeWidth = unitPx * ViewUtils.getDotSize(context);
            badgeHeight = badgeWidth;
        }
        badgeRadius = badgeWidth / 2;

        textPaint.setTextSize(badgeHeight * 0.8f);

        invalidate();
    }

    public BadgeView setCount(int count) {
        this.count = count;

        updateSize();

        return this;
    }

    public BadgeView setVisible(boolean visible) {
        this.visible = visible;

        invalidate();

        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public BadgeView setBadgePaddingRight(int badgePaddingRight) {
        this.badgePaddingRight = badgePaddingRight;
        updateSize();

        return this;
    }

    public BadgeView setBadgePaddingTop(int badgePaddingTop) {
        this.badgePaddingTop = badgePaddingTop;
        updateSize();

        return this;
    }

    /**
     * 得到未读消息条数
     */
    public Integer getBadgeCount() {
        if (getText() == null) {
            return null;
        }
        String badgeText = getText().toString();
        try {
            return Integer.parseInt(badgeText);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (visible) {
            if (count < 10) {
                canvas.drawCircle(viewWidth - badgeWidth / 2 - badgePaddingRight, badgeHeight / 2 + badgePaddingTop, badgeRadius, backgroundPaint);
            } else {
                canvas.drawRoundRect(badgeRect, (int) (badgeWidth * 0.6), (int) (badgeWidth * 0.6), backgroundPaint);
            }

            if (count > 0) {
                Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();

                int baseline = (badgeHeight + 0 - fmi.bottom - fmi.top) / 2;
                canvas.drawText(String.valueOf(count), viewWidth - badgeWidth / 2 - badgePaddingRight, baseline + badgePaddingTop, textPaint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;

        badgeRect = new RectF(viewWidth - badgeWidth - badgePaddingRight, badgePaddingTop, viewWidth - badgePaddingRight, badgePaddingTop + badgeHeight);
    }

    public void setTargetView(View target) {
        /**
         * 1.  如果此View存在parentView, 则将它删除.
         */
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (target == null) {
            return;
        }

        if (target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this);
        } else if (target.getParent() instanceof ViewGroup) {
            ViewGroup parentContainer = (ViewGroup) target.getParent();
            int index = parentContainer.indexOfChild(target);
            parentContainer.removeView(target);

            FrameLayout badgeContainer = new FrameLayout(context);
            ViewGroup.LayoutParams parentLayoutParams = target.getLayoutParams();
            badgeContainer.setLayoutParams(parentLayoutParams);
            target.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentContainer.addView(badgeContainer, index, parentLayoutParams);
            badgeContainer.addView(target);
            badgeContainer.addView(this);
        } else if (target.getParent() == null) {
            Log.e(getClass().getSimpleName(), "ParentView is needed");
        }
    }
}
