/*
 * Relative layout that reacts to its own size changes: each change is logged with a running
 * counter, and a height drop of more than 50 px hides two descendant panels looked up by resource
 * name. The hiding is posted to a Handler created at construction, so it runs after the current
 * layout pass rather than inside onSizeChanged.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanveria.customer.service.utils.ResourceHelper;

public class KFResizeLayout extends RelativeLayout {
    /**
     * Incremented inside the log message, so each log line carries the call's sequence number.
     */
    int resizeCount = 0;
    private Handler handler;
    private Context context;

    public KFResizeLayout(Context context) {
        super(context);
        handler = new Handler();
        this.context = context;
    }

    public KFResizeLayout(Context context, AttributeSet attributesets) {
        super(context, attributesets);
        handler = new Handler();
        this.context = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("lanveria_kefu", "onSizeChanged " + resizeCount++ + "=>onResize called! w=" + w + ",h=" + h + ",oldw=" + oldw + ",oldh=" + oldh);
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Example: oldh 1800, h 1000 gives 800 > 50, so both panels are hidden; on the
                // first layout oldh is 0, the difference is negative and nothing happens; growth
                // never shows them again.
                if ((oldh - h) > 50) {
                    // 高度明显变小时隐藏加号面板和表情面板
                    findViewById(ResourceHelper.getInstance(context).getIdResource("appkefu_plus_relativelayout")).setVisibility(View.GONE);
                    findViewById(ResourceHelper.getInstance(context).getIdResource("appkefu_emotion_relativelayout")).setVisibility(View.GONE);
                }
            }
        });
    }
}
