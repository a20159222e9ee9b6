/*
 * Builds a vertical card of label/value text rows separated by 1 px divider lines: a title row
 * (number, optional ID-or-time and type pairs, optional right-aligned link), a phone row, a third
 * fixed row, an optional content row and a callback row. The constructor turns dp defaults into
 * pixels, lets XML attributes override them, then calls buildLayout. Setters that change structure
 * (title, content, link, type-only) clear every child and rebuild from the fields. Text setters
 * write straight into views that already exist and return quietly when their view was not built.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.utils.DensityUtils;
import com.lanveria.customer.service.utils.EmotionPanel;
import com.lanveria.customer.service.utils.ModeUtils;

public class ExpandedChildLayout extends LinearLayout
{
    /**
     * Kept so the structural setters can rebuild the rows after construction.
     */
    private Context context;
    private View firstDivider;
    private View fourthDivider;
    /**
     * HTML source for the link view; it is parsed only when the link component is visible.
     */
    private String linkHtml;
    private RelativeLayout titleRow;
    private RelativeLayout thirdRow;
    private RelativeLayout phoneRow;
    private RelativeLayout contentRow;
    private RelativeLayout callbackRow;
    private LinearLayout.LayoutParams titleRowParams;
    private LinearLayout.LayoutParams thirdRowParams;
    private LinearLayout.LayoutParams phoneRowParams;
    private LinearLayout.LayoutParams contentRowParams;
    private LinearLayout.LayoutParams callbackRowParams;
    private View secondDivider;
    private TextView titleView;
    private TextView nameView;
    private TextView typeLabel;
    private TextView typeView;
    private TextView idLabel;
    private TextView idValueView;
    private TextView phoneLabel;
    private TextView emailView;
    private TextView phoneView;
    private TextView contentLabel;
    private TextView contentView;
    private TextView callbackLabel;
    private TextView callbackView;
    private TextView linkView;
    private View thirdDivider;
    /**
     * Literal label defaults; the title, type and callback labels are replaced from string
     * resources in the constructor, and any non-null XML attribute then overrides them.
     */
    private String titleText = "编号:";
    private String nameText;
    private String typeText = "类型:";
    private String typeValueText;
    private String idText = "ID:";
    private String idValueText;
    private String timeText = "时间:";
    private String contentText = "举报内容:";
    private String contentValueText;
    private String callbackText = "客服回复:";
    private String callbackValueText;
    private String phoneText = "手机号码:";
    /**
     * Text size in sp. It is passed to the title and name views with an explicit SP unit and to
     * the rest through setTextSize(float), which also treats the value as sp.
     */
    private int textSize = 15;
    private int backgroundColor = Color.parseColor("#E6E6E6");
    private int defaultColor = Color.parseColor("#9B9B9B");
    private int resetColor = Color.parseColor("#000000");
    /**
     * These dp values are turned into pixels in the constructor before attributes are read, so a
     * stated attribute replaces the converted value.
     */
    private int marginLeft = 15;
    private int marginRight = 15;
    private int marginBottom = 15;
    private int marginTop = 15;
    private int paddingBottom = 15;
    /**
     * Unlike the margins above, these two defaults are not run through dip2px, so without the
     * attributes they are plain pixel counts (24 px gap between pairs, 0 px between a label and
     * its value).
     */
    private int marginDifference = 24;
    private int marginSame = 0;
    private int titleHeight = 45;
    private int contentHeight = 90;
    private int callbackHeight = 60;
    private int lineColor = Color.parseColor("#9B9B9B");
    /**
     * Flags read by buildLayout; changing any of them after construction goes through a setter
     * that rebuilds every row.
     */
    private boolean titleComponentVisible = false;
    private boolean contentComponentVisible = false;
    /**
     * When true, the ID/time pair is skipped and the type pair is placed directly after the name
     * view.
     */
    private boolean onlyShowTypeComponent = false;
    private boolean linkComponentVisible = false;
    /**
     * Kept across rebuilds; setLinkComponent only replaces it with a non-null listener.
     */
    private View.OnClickListener linkClickListener = null;

    public ExpandedChildLayout(Context context) {
        this(context, null);
    }

    public ExpandedChildLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here: resource strings and dp conversions set the defaults first, the styled
     * attributes may then replace them, and only then is the layout built from the final field
     * values.
     */
    public ExpandedChildLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Resource lookups run before obtainStyledAttributes, so an XML label attribute still
        // takes priority over the localized default.
        this.titleText = this.context.getString(R.string.lanveria_kefu_comment_history_title_number);
        this.typeText = this.context.getString(R.string.lanveria_kefu_comment_history_type_title);
        this.callbackText = this.context.getString(R.string.lanveria_kefu_comment_history_callback_title);

        // 将固定的dp值转换为像素
        this.marginLeft = DensityUtils.dip2px(context, 15.0F);
        this.marginRight = DensityUtils.dip2px(context, 15.0F);
        this.marginBottom = DensityUtils.dip2px(context, 15.0F);
        this.marginTop = DensityUtils.dip2px(context, 15.0F);
        this.paddingBottom = DensityUtils.dip2px(context, 15.0F);
        this.titleHeight = DensityUtils.dip2px(context, 45.0F);
        this.contentHeight = DensityUtils.dip2px(context, 90.0F);
        this.callbackHeight = DensityUtils.dip2px(context, 60.0F);

        // All attributes come from the ExpandChild styleable; the array is recycled once every
        // value is copied into fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandChild);
        // Label attributes fall back to the current value only when missing (null), while the
        // value attributes such as childSetName stay null when absent and the views then show no
        // text.
        this.titleText = (a.getString(R.styleable.ExpandChild_childTitleName) == null ? this.titleText : a.getString(R.styleable.ExpandChild_childTitleName));
        this.nameText = a.getString(R.styleable.ExpandChild_childSetName);
        this.idText = (a.getString(R.styleable.ExpandChild_childTitleId) == null ? this.idText : a.getString(R.styleable.ExpandChild_childTitleId));
        this.idValueText = a.getString(R.styleable.ExpandChild_childSetId);
        this.typeValueText = a.getString(R.styleable.ExpandChild_childSetType);
        this.contentText = (a.getString(R.styleable.ExpandChild_childTitleContent) == null ? this.contentText : a.getString(R.styleable.ExpandChild_childTitleContent));
        this.contentValueText = a.getString(R.styleable.ExpandChild_childSetContent);
        this.callbackText = (a.getString(R.styleable.ExpandChild_childTitleCallBack) == null ? this.callbackText : a.getString(R.styleable.ExpandChild_childTitleCallBack));
        this.callbackValueText = a.getString(R.styleable.ExpandChild_childSetCallBack);
        // The dimension is read in pixels and divided back by scaledDensity to store sp. Example:
        // with scaledDensity 3 and an attribute of 18sp, getDimension gives 54 px and 54 / 3
        // rounds to 18; with no attribute the default 15 * 3 = 45 px comes back as 15.
        this.textSize = Math.round(a.getDimension(R.styleable.ExpandChild_childTextSize, this.textSize * context.getResources().getDisplayMetrics().scaledDensity) / context.getResources().getDisplayMetrics().scaledDensity);
        this.backgroundColor = a.getColor(R.styleable.ExpandChild_childBackgroundColor, this.backgroundColor);
        this.marginLeft = a.getDimensionPixelSize(R.styleable.ExpandChild_childMarginLeft, this.marginLeft);
        this.marginRight = a.getDimensionPixelSize(R.styleable.ExpandChild_childMarginRight, this.marginRight);
        this.marginBottom = a.getDimensionPixelSize(R.styleable.ExpandChild_childMarginBottom, this.marginBottom);
        this.marginTop = a.getDimensionPixelSize(R.styleable.ExpandChild_childMarginTop, this.marginTop);
        this.marginDifference = a.getDimensionPixelSize(R.styleable.ExpandChild_childMarginDif, this.marginDifference);
        this.marginSame = a.getDimensionPixelSize(R.styleable.ExpandChild_childMarginSame, this.marginSame);
        this.titleHeight = a.getDimensionPixelSize(R.styleable.ExpandChild_childTitleHeight, this.titleHeight);
        this.contentHeight = a.getDimensionPixelSize(R.styleable.ExpandChild_childContentHeight, this.contentHeight);
        this.callbackHeight = a.getDimensionPixelSize(R.styleable.ExpandChild_childCallBackHeight, this.callbackHeight);
        this.defaultColor = a.getColor(R.styleable.ExpandChild_childDefaultColor, this.defaultColor);
        this.resetColor = a.getColor(R.styleable.ExpandChild_childResetColor, this.resetColor);
        this.lineColor = a.getColor(R.styleable.ExpandChild_childLineColor, this.lineColor);
        this.titleComponentVisible = a.getBoolean(R.styleable.ExpandChild_childTitleComponentVisible, this.titleComponentVisible);
        this.contentComponentVisible = a.getBoolean(R.styleable.ExpandChild_childContentComponentVisible, this.contentComponentVisible);
        a.recycle();

        setBackgroundColor(this.backgroundColor);
        // The rows stack from top to bottom.
        setOrientation(LinearLayout.VERTICAL);
        // Must run after the orientation is set so the rows stack vertically.
        buildLayout(context);
    }

    /**
     * addRows must run first because it creates the RelativeLayout rows the other steps fill. The
     * content views are added only when the content row exists, since addRows creates contentRow
     * only under the same flag.
     */
    private void buildLayout(Context context) {
        addRows(context);
        addTitleViews(context);
        addCallbackViews(context);
        addPhoneViews(context);
        if (this.contentComponentVisible) {
            addContentViews(context);
        }
    }

    /**
     * Places the callback label at the left margin and its value to its right, filling the
     * remaining width so long replies wrap inside the row.
     */
    private void addCallbackViews(Context paramContext) {
        this.callbackLabel = new TextView(paramContext);
        // Ids only need to be unique within one RelativeLayout, because RIGHT_OF looks among
        // siblings; that is why ids such as 1 and 2 recur in the title and phone rows.
        this.callbackLabel.setId(8);
        this.callbackLabel.setText(this.callbackText);
        this.callbackLabel.setTextColor(this.defaultColor);
        this.callbackLabel.setTextSize(this.textSize);

        this.callbackView = new TextView(paramContext);
        this.callbackView.setText(this.callbackValueText);
        this.callbackView.setTextColor(this.resetColor);
        this.callbackView.setTextSize(this.textSize);

        this.callbackRow.addView(this.callbackLabel);
        this.callbackRow.addView(this.callbackView);

        // The params are only RelativeLayout.LayoutParams after addView, since the row generates
        // them; reading them before adding the view would give null.
        RelativeLayout.LayoutParams paramContentLabel = (RelativeLayout.LayoutParams) this.callbackLabel.getLayoutParams();
        paramContentLabel.leftMargin = this.marginLeft;
        paramContentLabel.topMargin = this.marginTop;
        this.callbackLabel.setLayoutParams(paramContentLabel);


        RelativeLayout.LayoutParams paramContentView = (RelativeLayout.LayoutParams) this.callbackView.getLayoutParams();
        // RIGHT_OF resolves the anchor id among siblings in the same
        // RelativeLayout, so the label must have its id set before this point.
        paramContentView.addRule(RelativeLayout.RIGHT_OF, this.callbackLabel.getId());
        paramContentView.leftMargin = this.marginSame;
        paramContentView.topMargin = this.marginTop;
        paramContentView.bottomMargin = this.marginBottom;
        // The value wraps its height and adds marginBottom, and the row itself uses WRAP_CONTENT
        // plus paddingBottom, so a multi-line reply grows the row.
        paramContentView.width = LayoutParams.MATCH_PARENT;
        paramContentView.height = LayoutParams.WRAP_CONTENT;
        this.callbackView.setLayoutParams(paramContentView);
    }

    /**
     * Same label/value pattern as the callback row but with no bottom margin on the value; the
     * row's own paddingBottom supplies the space below.
     */
    private void addContentViews(Context paramContext) {
        this.contentLabel = new TextView(paramContext);
        this.contentLabel.setId(7);
        this.contentLabel.setText(this.contentText);
        this.contentLabel.setTextColor(this.defaultColor);
        this.contentLabel.setTextSize(this.textSize);

        this.contentView = new TextView(paramContext);
        this.contentView.setText(this.contentValueText);
        this.contentView.setTextColor(this.resetColor);
        this.contentView.setTextSize(this.textSize);

        // Each view is added before its params are read and cast, for the same reason as in the
        // callback row.
        this.contentRow.addView(this.contentLabel);
        RelativeLayout.LayoutParams paramContentLabel = (RelativeLayout.LayoutParams) this.contentLabel.getLayoutParams();
        paramContentLabel.leftMargin = this.marginLeft;
        paramContentLabel.topMargin = this.marginTop;
        this.contentLabel.setLayoutParams(paramContentLabel);

        this.contentRow.addView(this.contentView);
        RelativeLayout.LayoutParams paramContentView = (RelativeLayout.LayoutParams) this.contentView.getLayoutParams();
        paramContentView.addRule(RelativeLayout.RIGHT_OF, this.contentLabel.getId());
        paramContentView.leftMargin = this.marginSame;
        paramContentView.topMargin = this.marginTop;
        paramContentView.width = LayoutParams.MATCH_PARENT;
        paramContentView.height = LayoutParams.WRAP_CONTENT;
        this.contentView.setLayoutParams(paramContentView);
    }

    /**
     * The phone value view is also used for the email: emailView is the same object, so setEmail
     * and setPhoneNum write into one view.
     */
    private void addPhoneViews(Context paramContext) {
        this.phoneLabel = new TextView(paramContext);
        this.phoneLabel.setText(this.phoneText);
        this.phoneLabel.setTextColor(this.defaultColor);
        this.phoneLabel.setTextSize(this.textSize);
        this.phoneLabel.setId(1);

        this.phoneView = new TextView(paramContext);
        this.phoneView.setTextColor(this.resetColor);
        this.phoneView.setTextSize(this.textSize);
        this.phoneView.setId(2);
        // Aliasing means the row shows whichever of phone or email was set last.
        this.emailView = this.phoneView;

        this.phoneRow.addView(this.phoneLabel);
        this.phoneRow.addView(this.phoneView);

        RelativeLayout.LayoutParams paramPhoneLabel = (RelativeLayout.LayoutParams) this.phoneLabel.getLayoutParams();
        paramPhoneLabel.leftMargin = this.marginLeft;
        paramPhoneLabel.topMargin = this.marginTop;
        this.phoneLabel.setLayoutParams(paramPhoneLabel);

        RelativeLayout.LayoutParams paramPhoneView = (RelativeLayout.LayoutParams) this.phoneView.getLayoutParams();
        paramPhoneView.addRule(RelativeLayout.RIGHT_OF, this.phoneLabel.getId());
        paramPhoneView.leftMargin = this.marginSame;
        paramPhoneView.topMargin = this.marginTop;
        this.phoneView.setLayoutParams(paramPhoneView);
    }

    /**
     * The child order is: title row, divider, phone row, divider, third row, divider, then the
     * optional content row and its divider, then the callback row. Dividers are MATCH_PARENT wide
     * and 1 px tall.
     */
    private void addRows(Context paramContext) {
        this.firstDivider = new View(paramContext);
        this.firstDivider.setBackgroundColor(this.lineColor);

        this.secondDivider = new View(paramContext);
        this.secondDivider.setBackgroundColor(this.lineColor);

        this.thirdDivider = new View(paramContext);
        this.thirdDivider.setBackgroundColor(this.lineColor);

        this.fourthDivider = new View(paramContext);
        this.fourthDivider.setBackgroundColor(this.lineColor);

        // Four separate params objects are built because a LayoutParams instance is attached to
        // the view it is added with.
        LayoutParams firstLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        LayoutParams secondLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        LayoutParams thirdLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        LayoutParams fourthLineParam = new LayoutParams(LayoutParams.MATCH_PARENT, 1);

        this.titleRow = new RelativeLayout(paramContext);
        // The three fixed rows all use titleHeight, while the content and callback rows wrap their
        // text and get paddingBottom instead.
        this.titleRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, this.titleHeight);
        addView(this.titleRow, this.titleRowParams);
        addView(this.firstDivider, firstLineParam);

        this.phoneRow = new RelativeLayout(paramContext);
        this.phoneRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, this.titleHeight);
        addView(this.phoneRow, this.phoneRowParams);
        addView(this.secondDivider, secondLineParam);

        this.thirdRow = new RelativeLayout(paramContext);
        this.thirdRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, this.titleHeight);
        addView(this.thirdRow, this.thirdRowParams);
        addView(this.thirdDivider, thirdLineParam);

        // Both the content row and its divider exist only under this flag, which keeps contentRow
        // null otherwise; addContentViews depends on that match.
        if (this.contentComponentVisible) {
            this.contentRow = new RelativeLayout(paramContext);
            this.contentRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(this.contentRow, this.contentRowParams);
            // Bottom padding on the wrapping row gives space under the text, since the row has no
            // fixed height.
            this.contentRow.setPadding(0, 0, 0, this.paddingBottom);
            addView(this.fourthDivider, fourthLineParam);
        }

        this.callbackRow = new RelativeLayout(paramContext);
        this.callbackRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(this.callbackRow, this.callbackRowParams);
        this.callbackRow.setPadding(0, 0, 0, this.paddingBottom);
    }

    /**
     * Fills the title row left to right: title label, name, then optionally the ID-or-time pair
     * and the type pair, each pair chained by RIGHT_OF; the link, if shown, is pinned to the right
     * edge independently.
     */
    private void addTitleViews(Context context) {
        this.titleView = new TextView(context);
        this.titleView.setText(this.titleText);
        this.titleView.setTextColor(this.defaultColor);
        // The explicit SP unit here gives the same result as the one-argument setTextSize used for
        // the other views.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        this.titleView.setId(1);

        this.nameView = new TextView(context);
        this.nameView.setText(this.nameText);
        this.nameView.setTextColor(this.resetColor);
        this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        this.nameView.setId(2);
        this.titleRow.addView(this.titleView);
        this.titleRow.addView(this.nameView);

        RelativeLayout.LayoutParams paramTitleView = (RelativeLayout.LayoutParams) this.titleView.getLayoutParams();
        paramTitleView.leftMargin = this.marginLeft;
        paramTitleView.topMargin = this.marginTop;
        this.titleView.setLayoutParams(paramTitleView);

        RelativeLayout.LayoutParams paramNameView = (RelativeLayout.LayoutParams) this.nameView.getLayoutParams();
        paramNameView.addRule(RelativeLayout.RIGHT_OF, this.titleView.getId());
        paramNameView.leftMargin = this.marginSame;
        paramNameView.topMargin = this.marginTop;
        this.nameView.setLayoutParams(paramNameView);

        if (this.titleComponentVisible) {
            // id of the view the type label is placed to the right of
            int paramInt = this.nameView.getId();
            // When the ID pair is built, the anchor moves from the name view to the ID value, so
            // the type pair always follows the last visible pair in the chain.
            if (!this.onlyShowTypeComponent) {
                this.idLabel = new TextView(context);
                // The same view serves as an ID label or a time label depending on ModeUtils; the
                // value text is idValueText either way.
                if (!ModeUtils.isTimeMode(context)) {
                    this.idLabel.setText(this.idText);

                } else {
                    this.idLabel.setText(this.timeText);
                }
                this.idLabel.setTextColor(this.defaultColor);
                this.idLabel.setTextSize(this.textSize);
                this.idLabel.setId(3);

                this.idValueView = new TextView(context);
                this.idValueView.setText(this.idValueText);
                this.idValueView.setTextColor(this.resetColor);
                this.idValueView.setTextSize(this.textSize);
                this.idValueView.setId(4);

                this.titleRow.addView(this.idLabel);
                this.titleRow.addView(this.idValueView);

                RelativeLayout.LayoutParams paramIdTitleLabel = (RelativeLayout.LayoutParams) this.idLabel.getLayoutParams();
                // marginDifference separates this pair from the name, while marginSame separates a
                // label from its own value.
                paramIdTitleLabel.addRule(RelativeLayout.RIGHT_OF, this.nameView.getId());
                paramIdTitleLabel.leftMargin = this.marginDifference;
                paramIdTitleLabel.topMargin = this.marginTop;
                this.idLabel.setLayoutParams(paramIdTitleLabel);

                RelativeLayout.LayoutParams paramIdTitleView = (RelativeLayout.LayoutParams) this.idValueView.getLayoutParams();
                paramIdTitleView.addRule(RelativeLayout.RIGHT_OF, this.idLabel.getId());
                paramIdTitleView.leftMargin = this.marginSame;
                paramIdTitleView.topMargin = this.marginTop;
                this.idValueView.setLayoutParams(paramIdTitleView);

                // Hands the new anchor to the type label placed below.
                paramInt = this.idValueView.getId();
            }
            this.typeLabel = new TextView(context);
            this.typeLabel.setText(this.typeText);
            this.typeLabel.setTextColor(this.defaultColor);
            this.typeLabel.setTextSize(this.textSize);
            this.typeLabel.setId(5);

            this.typeView = new TextView(context);
            this.typeView.setText(this.typeValueText);
            this.typeView.setTextColor(this.resetColor);
            this.typeView.setTextSize(this.textSize);
            this.typeView.setId(6);

            this.titleRow.addView(this.typeLabel);
            this.titleRow.addView(this.typeView);

            RelativeLayout.LayoutParams paramLabel = (RelativeLayout.LayoutParams) this.typeLabel.getLayoutParams();
            // Example: with onlyShowTypeComponent true the anchor is still nameView's id 2, so the
            // type label sits right after the name; otherwise it is id 4, the ID value.
            paramLabel.addRule(RelativeLayout.RIGHT_OF, paramInt);
            paramLabel.leftMargin = this.marginDifference;
            paramLabel.topMargin = this.marginTop;
            this.typeLabel.setLayoutParams(paramLabel);

            RelativeLayout.LayoutParams paramValue = (RelativeLayout.LayoutParams) this.typeView.getLayoutParams();
            paramValue.addRule(RelativeLayout.RIGHT_OF, this.typeLabel.getId());
            paramValue.leftMargin = this.marginSame;
            paramValue.topMargin = this.marginTop;
            this.typeView.setLayoutParams(paramValue);
        }

        // The link view is skipped from the RIGHT_OF chain; it only aligns to the parent's right
        // edge, so long text on the left may run under it.
        if (this.linkComponentVisible) {
            this.linkView = new TextView(context);

            // The HTML string is parsed into styled text, and the paint's underline flag is set on
            // top of it.
            CharSequence paramString = Html.fromHtml(this.linkHtml);
            this.linkView.setText(paramString);
            this.linkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            this.linkView.getPaint().setAntiAlias(true);
            this.linkView.setTextSize(this.textSize);
            // Loads a state-based text colour from an XML resource. The parser is closed in
            // finally even if parsing fails; any failure is printed and the link keeps its default
            // text colour.
            try {
                XmlResourceParser xrp = context.getResources().getXml(R.drawable.lanveria_kefu_menu_msg_text_color);
                try {
                    ColorStateList colors = ColorStateList.createFromXml(context.getResources(), xrp);
                    this.linkView.setTextColor(colors);
                } finally {
                    xrp.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.titleRow.addView(this.linkView);
            RelativeLayout.LayoutParams paramLinkView = (RelativeLayout.LayoutParams) this.linkView.getLayoutParams();
            // The right margin applies because the view is pinned to the right edge.
            paramLinkView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramLinkView.rightMargin = this.marginRight;
            paramLinkView.topMargin = this.marginTop;
            this.linkView.setLayoutParams(paramLinkView);
            // The listener may be null here if none was ever given, in which case the view only
            // gets an empty click handler.
            this.linkView.setOnClickListener(this.linkClickListener);
        }
    }

    /**
     * Hides or shows the third row together with the divider below it, so no stray line remains
     * when the row is GONE. Returns early if the rows have not been built.
     */
    public void setThirdRowVisible(boolean paramBoolean) {
        if (this.thirdRow == null) {
            return;
        }
        // Both expressions give the same visibility for a given flag; GONE also removes the space
        // the views took.
        this.thirdDivider.setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
        this.thirdRow.setVisibility(!paramBoolean ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds only when the flag actually changes; with the same flag the new label text is
     * ignored.
     */
    public void setContentComponent(boolean paramBoolean, String paramString) {
        if (paramBoolean != this.contentComponentVisible) {
            // Clearing and rebuilding creates fresh views from the fields, so text earlier put in
            // through setNum, setPhoneNum, setCallBack and the like is replaced by the constructor
            // and attribute values.
            removeAllViews();
            this.contentComponentVisible = paramBoolean;
            // The string becomes the content row's label text, not its value.
            this.contentText = paramString;
            buildLayout(this.context);
        }
    }

    /**
     * Like setContentComponent, a call with the current flag does nothing, so the HTML and
     * listener are updated only when visibility flips.
     */
    public void setLinkComponent(boolean paramBoolean, String paramString, View.OnClickListener paramOnClickListener) {
        if (paramBoolean != this.linkComponentVisible) {
            removeAllViews();
            this.linkComponentVisible = paramBoolean;
            this.linkHtml = paramString;
            // A null listener keeps the previous one instead of clearing it.
            if (paramOnClickListener != null) {
                this.linkClickListener = paramOnClickListener;
            }
            buildLayout(this.context);
        }
    }

    /**
     * Hides only the row; its divider below stays visible.
     */
    public void setPhoneRowVisible(boolean paramBoolean) {
        if (this.phoneRow == null) {
            return;
        }
        this.phoneRow.setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
    }

    /**
     * The reply is passed through EmotionPanel.buildSpannable and set as SPANNABLE text. Returns
     * without effect before the callback view exists.
     */
    public void setCallBack(String paramString) {
        if (this.callbackView == null)
            return;
        Spannable span = EmotionPanel.buildSpannable(this.context, (CharSequence) paramString);
        this.callbackView.setText(span, TextView.BufferType.SPANNABLE);
    }

    /**
     * Does nothing when the content row was never built, that is while contentComponentVisible is
     * false.
     */
    public void setContent(String paramString) {
        if (this.contentView == null)
            return;
        this.contentView.setText(paramString);
    }

    /**
     * Switches the phone label to the email title and writes into the shared phone/email view;
     * after this the row no longer reads as a phone row until rebuilt.
     */
    public void setEmail(String paramString) {
        if (this.emailView == null) {
            return;
        }
        // emailView is set in the same step as phoneLabel, so phoneLabel is never null past the
        // check above.
        this.phoneLabel.setText(R.string.lanveria_kefu_comment_history_email_title);
        this.emailView.setText(paramString);
    }

    /**
     * Only works when the ID pair was built (title component visible and not type-only); otherwise
     * idValueView is null and the call is ignored.
     */
    public void setId(String paramString) {
        if (this.idValueView == null) {
            return;
        }
        if (!TextUtils.isEmpty(paramString)) {
            this.idValueView.setText(paramString);
        } else {
            // An empty or null value hides only the label; the value view keeps whatever text it
            // had, such as idValueText from XML.
            this.idLabel.setVisibility(View.GONE);
        }
    }

    /**
     * nameView is built by every buildLayout, so it is never null after the constructor and this
     * setter needs no check.
     */
    public void setNum(String paramString) {
        this.nameView.setText(paramString);
    }

    /**
     * Rebuilds to drop or restore the ID/time pair; it only shows a change when the title
     * component is visible, since the pairs are built only under that flag.
     */
    public void setOnlyShowTypeComponent(boolean paramBoolean) {
        if (paramBoolean != this.onlyShowTypeComponent) {
            removeAllViews();
            this.onlyShowTypeComponent = paramBoolean;
            buildLayout(this.context);
        }
    }

    /**
     * Writes the same view setEmail uses, so it replaces any email shown there, but the label
     * keeps the email title if setEmail ran earlier.
     */
    public void setPhoneNum(String paramString) {
        if (this.phoneView == null) {
            return;
        }
        this.phoneView.setText(paramString);
    }

    /**
     * Sets the type value, not the title label. Ignored when the type pair was not built.
     */
    public void setTitle(String paramString) {
        if (this.typeView == null) {
            return;
        }
        if (!TextUtils.isEmpty(paramString)) {
            this.typeView.setText(paramString);
        } else {
            // As with setId, an empty value hides just the label and leaves the value view's
            // earlier text in place.
            this.typeLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds to add or remove the ID and type pairs from the title row; a repeated value skips
     * the rebuild.
     */
    public void setTitleComponentVisible(boolean paramBoolean) {
        if (paramBoolean != this.titleComponentVisible) {
            removeAllViews();
            this.titleComponentVisible = paramBoolean;
            buildLayout(this.context);
        }
    }
}
