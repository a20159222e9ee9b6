/*
 * Builds a one-row widget in code: a fixed-height inner RelativeLayout holding a left TextView, a
 * right TextView and an icon ImageView, with a thin gray separator line placed below it. The
 * three-argument constructor reads the ExpandParent styleable attributes into the fields, falling
 * back to dp and sp defaults converted to pixels. It then creates the views, resolves the left
 * ellipsize mode, adds the separator and finally applies margins and padding. That order matters,
 * because the margin and padding steps read LayoutParams and an ellipsize value that earlier steps
 * create. Public getters and setters expose the two text views and change texts or the icon
 * afterwards.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.utils.DensityUtils;

/**
 * 可扩展的父布局，提供左、右两个TextView，
 * 右侧有一个图标ImageView
 * 底部有一条view为线
 */
public class ExpandedParentLayout extends RelativeLayout {

    /**
     * The margin fields hold dp defaults only until the constructor replaces them with pixel
     * values, e.g. leftMarginLeft 15 becomes dpToPx(context, 15).
     */
    private int leftMarginTop = 0;        //左文本的上边距
    private int leftMarginBottom = 0;    //左文本的下边距
    private int leftMarginLeft = 15;    //左文本的左边距
    private String leftText;                    //左文本内容
    /**
     * Text sizes start as sp and end as pixels: 15sp at a scaled density of 2.0 gives
     * applyDimension 30.0, which rounds to 30 px.
     */
    private int leftTextSize = 15;        //左文本字号
    private int leftTextColor = Color.BLACK;        //左文本字色
    private int leftTextMaxEms = 8;        //左文本最大字符数
    private boolean leftSingleLine = true;    //左文本是否单行
    /**
     * Code read by resolveEllipsizeMode: 1 END, 2 START, 3 MIDDLE, 4 MARQUEE; any other value
     * leaves ellipsizeMode null.
     */
    private int leftEllipsizeType = 1;

    private int rightMarginRight = 15;    //右文本的右边距
    private int rightMarginTop = 0;        //右文本的上边距
    private int rightMarginBottom = 0;    //右文本的下边距
    private String rightText;                    //右文本内容
    private int rightTextSize = 15;        //右文本字号
    private int rightTextColor = Color.BLACK;        //右文本字色

    private int iconMarginRight = 15;    //右图标的右边距
    private int iconMarginTop = 0;        //右图标的上边距
    private int iconMarginBottom = 0;    //右图标的下边距
    private boolean iconAlignParentRight = true;    //右图标是否紧贴父容器的右边
    private int iconSrcId = R.drawable.lanveria_kefu_up_icon;            //右图标的资源id

    // 对应上述语句的控件和布局实例化
    private TextView leftTextView;
    private RelativeLayout.LayoutParams leftTextParams;

    private ImageView iconView;
    private RelativeLayout.LayoutParams iconParams;

    private TextView rightTextView;
    private RelativeLayout.LayoutParams rightTextParams;

    /**
     * Raw pixels, not converted from dp, so the row is 90 px tall at every screen density.
     */
    private int containerHeight = 90;    //中间的RelativeLayout的高度px
    private RelativeLayout containerLayout;
    private RelativeLayout.LayoutParams containerParams;
    /**
     * Stays null unless resolveEllipsizeMode matches a code; passing null to setEllipsize turns
     * truncation markers off.
     */
    private TextUtils.TruncateAt ellipsizeMode;

    private Context context;

    public ExpandedParentLayout(Context context) {
        // Delegates through the attribute constructor with null attrs, so code-created instances
        // get the same defaults and child views.
        this(context, null);
        this.context = context;
    }

    public ExpandedParentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public ExpandedParentLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        // With null attrs no attribute is found and every getter below returns its fallback value.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ExpandParent);

        leftMarginTop = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentLMarginTop, DensityUtils.dpToPx(context, leftMarginTop));
        leftMarginBottom = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentLMarginBottom,
                DensityUtils.dpToPx(context, leftMarginBottom));
        leftMarginLeft = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentLMarginLeft, DensityUtils.dpToPx(context, leftMarginLeft));
        // Null when the attribute is absent; the TextView then shows empty text.
        leftText = typedArray
                .getString(R.styleable.ExpandParent_parentLText);
        leftTextSize = typedArray
                .getDimensionPixelSize(R.styleable.ExpandParent_parentLTextSize, Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, leftTextSize, context.getResources().getDisplayMetrics())));
        leftTextColor = typedArray.getColor(
                R.styleable.ExpandParent_parentLTextColor, leftTextColor);
        leftTextMaxEms = typedArray.getInt(
                R.styleable.ExpandParent_parentLTextMaxEms,
                leftTextMaxEms);
        leftSingleLine = typedArray.getBoolean(
                R.styleable.ExpandParent_parentLSingleLine,
                leftSingleLine);
        leftEllipsizeType = typedArray.getInt(
                R.styleable.ExpandParent_parentLTextEllipSize,
                leftEllipsizeType);

        rightMarginRight = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentRMarginRight,
                DensityUtils.dpToPx(context, rightMarginRight));
        rightMarginTop = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentRMarginTop, DensityUtils.dpToPx(context, rightMarginTop));
        rightMarginBottom = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentRMarginBottom,
                DensityUtils.dpToPx(context, rightMarginBottom));
        rightText = typedArray.getString(R.styleable.ExpandParent_parentRText);
        rightTextSize = typedArray
                .getDimensionPixelSize(R.styleable.ExpandParent_parentRTextSize, Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, rightTextSize, context.getResources().getDisplayMetrics())));
        rightTextColor = typedArray.getColor(
                R.styleable.ExpandParent_parentRTextColor, rightTextColor);

        iconMarginRight = typedArray.getDimensionPixelSize(
                R.styleable.ExpandParent_parentIMarginRight, DensityUtils.dpToPx(context, iconMarginRight));
        iconMarginTop = typedArray.getDimensionPixelSize(R.styleable.ExpandParent_parentIMarginTop, DensityUtils.dpToPx(context, iconMarginTop));
        iconMarginBottom = typedArray
                .getDimensionPixelSize(R.styleable.ExpandParent_parentIMarginBottom, DensityUtils.dpToPx(context, iconMarginBottom));
        iconAlignParentRight = typedArray.getBoolean(R.styleable.ExpandParent_parentIAlignParentRight, iconAlignParentRight);
        iconSrcId = typedArray.getResourceId(R.styleable.ExpandParent_parentISrc, iconSrcId);
        // Recycled once every value has been copied into fields, since the TypedArray is not read
        // again.
        typedArray.recycle();
        // Must run before the separator and the layout helpers, which read containerLayout's id
        // and the LayoutParams created in initViews.
        initViews(context);
        // Must run before layoutLeftText, which hands ellipsizeMode to the left TextView.
        this.resolveEllipsizeMode();

        // 添加分隔线
        View view = new View(context);
        view.setBackgroundColor(Color.parseColor("#9b9b9b"));
        // The separator is a sibling of the container, not a child, so it is placed under it by
        // the BELOW rule on the container's id.
        LayoutParams layoutParams2 = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                DensityUtils.dpToLinePx(context, 1.0F));
        layoutParams2.addRule(RelativeLayout.BELOW, containerLayout.getId());
        this.addView(view, layoutParams2);

        // These helpers overwrite margins on the LayoutParams that initViews attached, so they
        // only work after the views exist.
        layoutLeftText();
        layoutRightText();
        this.updateIconMargins();
    }

    /*update the layout of icon*/
    private void updateIconMargins() {
        // The icon's margin fields hold pixels; the default 15 is converted from dp when read, so it
        // becomes 15dp of right margin.
        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) this.iconView
                .getLayoutParams();
        iconLayoutParams.rightMargin = iconMarginRight; //图片右边留出padding
        iconLayoutParams.topMargin = iconMarginTop;
        iconLayoutParams.bottomMargin = iconMarginBottom;
        this.iconView.setLayoutParams(iconLayoutParams);
    }

    /*attach views to layout*/
    private void initViews(Context context) {
        // 实例化控件和布局
        containerLayout = new RelativeLayout(context);
        // Fixed id so the separator's BELOW rule can refer to the container; it only needs to be
        // unique among this layout's children.
        containerLayout.setId(888);

        containerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, containerHeight);
        this.addView(containerLayout, containerParams);

        leftTextView = new TextView(context);

        leftTextParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Only a vertical rule is set, so the text stays at the container's left edge, offset by
        // leftMarginLeft.
        leftTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftTextView.setText(this.leftText);
        // The size is already in pixels, so the PX unit keeps it from being scaled a second time.
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        leftTextView.setTextColor(leftTextColor);
        // Caps the width at leftTextMaxEms ems, so longer labels are cut according to the
        // ellipsize mode.
        leftTextView.setMaxEms(leftTextMaxEms);
        // When false, setSingleLine is not called and the TextView keeps its default wrapping onto
        // several lines.
        if (leftSingleLine) {
            leftTextView.setSingleLine();
        }

        iconView = new ImageView(context);
        // Referenced by the right text's LEFT_OF rule below, which anchors to this id.
        iconView.setId(1);
        iconParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // A subject of 0 turns the ALIGN_PARENT_RIGHT rule off, so a false attribute leaves the
        // icon without a right anchor.
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, iconAlignParentRight ? RelativeLayout.TRUE : 0);
        // Centers the icon vertically in the container, while the ALIGN_PARENT_RIGHT rule, when on,
        // keeps it on the right edge.
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconView.setImageResource(iconSrcId);

        rightTextView = new TextView(context);

        rightTextParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Anchors the right text just left of the icon, so a wider icon pushes the text further
        // left.
        rightTextParams.addRule(RelativeLayout.LEFT_OF, iconView.getId());
        rightTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rightTextView.setText(this.rightText);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
        rightTextView.setTextColor(rightTextColor);
        // 设置布局和向父容器添加孩子视图
        containerLayout.addView(leftTextView, leftTextParams);
        containerLayout.addView(rightTextView, rightTextParams);
        containerLayout.addView(iconView, iconParams);
    }

    /*update layoutparam of left text view*/
    private void layoutLeftText() {
        RelativeLayout.LayoutParams leftTextLayoutParams = (RelativeLayout.LayoutParams) this.leftTextView
                .getLayoutParams();
        // Replaces the margins with the pixel values read in the constructor.
        leftTextLayoutParams.leftMargin = leftMarginLeft;
        leftTextLayoutParams.topMargin = leftMarginTop;
        leftTextLayoutParams.bottomMargin = leftMarginBottom;
        this.leftTextView.setLayoutParams(leftTextLayoutParams);

        // Fixed padding of 2dp on top and 7dp on the right, added inside the view on top of its
        // margins.
        int top = DensityUtils.dpToPx(this.context, 2.0F);
        int right = DensityUtils.dpToPx(this.context, 7.0F);
        this.leftTextView.setPadding(0, top, right, 0);
        this.leftTextView.setEllipsize(ellipsizeMode);

    }

    /*update layoutparam of right text view*/
    private void layoutRightText() {
        RelativeLayout.LayoutParams rightTextLayoutParams = (RelativeLayout.LayoutParams) this.rightTextView
                .getLayoutParams();
        rightTextLayoutParams.rightMargin = rightMarginRight;
        rightTextLayoutParams.topMargin = rightMarginTop;
        rightTextLayoutParams.bottomMargin = rightMarginBottom;
        this.rightTextView.setLayoutParams(rightTextLayoutParams);
    }

    /*get the truncate at*/
    private void resolveEllipsizeMode() {
        switch (leftEllipsizeType) {
            case 1: {
                ellipsizeMode = TextUtils.TruncateAt.valueOf("END");
            }
            break;
            case 2: {
                ellipsizeMode = TextUtils.TruncateAt.valueOf("START");
            }
            break;
            case 3: {
                ellipsizeMode = TextUtils.TruncateAt.valueOf("MIDDLE");
            }
            break;
            case 4: {
                // This case falls into default, which only breaks, so the result is still MARQUEE.
                ellipsizeMode = TextUtils.TruncateAt.valueOf("MARQUEE");
            }
            default:
                break;
        }
    }

    /*get the left textfiled*/
    public TextView getLeftTextView() {
        // Returns the live view; changes made through it bypass the fields, which are read only
        // during construction.
        return this.leftTextView;
    }

    /*get the right textfiled*/
    public TextView getRightTextView() {
        return this.rightTextView;
    }

    /* Sets a drawable on the icon.*/
    public void setImg(int imgId) {
        // Changes only the displayed drawable; iconSrcId keeps the value read at construction.
        this.iconView.setImageResource(imgId);
    }

    /*Sets the left text */
    public void setLeftText(String text) {
        this.leftTextView.setText(text);
    }

    /*set the right text*/
    public void setRightText(String text) {
        this.rightTextView.setText(text);
    }

}
