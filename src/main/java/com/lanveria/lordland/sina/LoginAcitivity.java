/*
 * Shows an agreement screen before the game starts, and skips it once the user has accepted.
 * onCreate reads the "readAndAgree" flag from the "data" preferences. If the flag is true, it goes
 * straight to Game; otherwise it builds the layout, wires the buttons and loads the agreement tab
 * into the WebView. The confirm button switches to a permission view whose button saves the flag
 * and launches Game. The close and cancel buttons end the process without saving anything, so the
 * screen appears again on the next launch.
 */
package com.lanveria.lordland.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanveria.common.Log;
import com.lanveria.notch.NotchUtils;

import java.lang.reflect.Method;

/**
 * 用户协议与隐私政策确认页面
 */
public class LoginAcitivity extends Activity {
    /**
     * webView, btnLeft and btnRight are assigned in initWebView and initButton and are then read
     * by showTabView and showWebView.
     */
    private WebView webView;
    private View tabLeftSelect;
    private View tabRightSelect;
    private Button btnLeft;
    private Button btnRight;

    enum TabType {
        AGREEMENT, PRIVACY
    }

    private String TAG = "lanveria";

    /**
     * The + 0.5f rounds positive values to the nearest pixel. For example, 11 dp at density 1.5
     * gives 16.5 + 0.5 = 17.0, which becomes 17.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void dismissWebView() {
        webView.setVisibility(View.INVISIBLE);
    }

    private void initButton() {
        Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermissionDialog();
            }
        });

        Button closeBtn = (Button) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish alone would leave the process running; System.exit(0) ends it. Nothing is
                // saved, so the agreement screen shows again next time.
                finish();
                System.exit(0);
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                System.exit(0);
            }
        });

        tabLeftSelect = findViewById(R.id.tabLeftSelect);
        tabRightSelect = findViewById(R.id.tabRightSelect);

        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabView(TabType.AGREEMENT);
            }
        });

        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabView(TabType.PRIVACY);
            }
        });
    }

    /**
     * initWebView and initButton must run before showTabView, because showTabView reads webView,
     * btnLeft and btnRight and would hit null otherwise.
     */
    private void initView() {
        initWebView();
        initButton();
        showTabView(TabType.AGREEMENT);
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.INVISIBLE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(0);

        webView.setLongClickable(false);
        WebSettings webSettings = webView.getSettings();
        // JavaScript stays off, so pages load as static content only.
        webSettings.setJavaScriptEnabled(false);
        // 不支持缩放
        webSettings.setSupportZoom(false);
        // 支持内容重新布局
        webSettings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        // 关闭webview中缩放按钮
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 通过反射关闭滚动边界效果
        try {
            // If the method lookup or the call fails, the stack trace is printed and setup
            // continues with the default over-scroll behaviour.
            Class<?> clazz = webView.getClass();
            Method method = clazz.getMethod("setOverScrollMode", int.class);
            method.invoke(webView, 2);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadGameActivity() {
        Intent intent = new Intent(LoginAcitivity.this, Game.class);
        // The flags clear any activities above Game if it is already in the task. Passing 0, 0
        // removes the transition animation, and finish drops this screen so Back cannot return to
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void showPermissionDialog() {
        // Hides the tab bar, title and first set of buttons, then shows the permission title and
        // button in their place.
        findViewById(R.id.tabView).setVisibility(View.INVISIBLE);
        findViewById(R.id.cancelBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.confirmBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.closeBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.title).setVisibility(View.INVISIBLE);

        findViewById(R.id.titlePermission).setVisibility(View.VISIBLE);
        RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
        // The content is moved down by 60 dp; at density 2.0, that comes to 120 px.
        contentParams.topMargin = dip2px(this, 60);
        content.setLayoutParams(contentParams);

        Button permissionBtn = (Button) findViewById(R.id.permissionBtn);
        permissionBtn.setVisibility(View.VISIBLE);
        permissionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
                editor.putBoolean("readAndAgree", true);
                // commit writes the flag synchronously before Game starts, so a quick relaunch
                // already reads true and skips this screen.
                editor.commit();
                loadGameActivity();
            }
        });

        showWebView("http://docs.example/xx-landlord/application/api.php?m=view&p=PrivacyList");
    }

    private void showTabView(TabType type) {
        tabLeftSelect = findViewById(R.id.tabLeftSelect);
        tabRightSelect = findViewById(R.id.tabRightSelect);
        // The button for the current tab is hidden and the other one is shown, so the visible
        // button always switches to the opposite tab.
        if (type == TabType.AGREEMENT) {
            tabRightSelect.setVisibility(View.INVISIBLE);
            tabLeftSelect.setVisibility(View.VISIBLE);
            btnLeft.setVisibility(View.INVISIBLE);
            btnRight.setVisibility(View.VISIBLE);
            showWebView("http://docs.example/xx-landlord/application/api.php?m=view&p=termsofservice");
        } else if (type == TabType.PRIVACY) {
            tabLeftSelect.setVisibility(View.INVISIBLE);
            tabRightSelect.setVisibility(View.VISIBLE);
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.INVISIBLE);
            showWebView("http://docs.example/xx-landlord/application/api.php?m=view&p=PrivacyPolicy");
        }
    }

    private void showWebView(String url) {
        dismissWebView();
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 全屏，取掉通知栏目
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        Log.i(TAG, "--------LoginAcitivity：onCreate----start----");
        // 设置全面屏
        NotchUtils.getInstance().setNotchEnable(getWindow(), true);
        // 取得SharedPreferences对象
        SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
        // 读取readAndAgree数据
        Boolean readAndAgree = settings.getBoolean("readAndAgree", false);
        // Accepting once is enough: later launches take this branch and never inflate the notice
        // layout.
        if (readAndAgree == true) {
            loadGameActivity();
        } else {
            setContentView(R.layout.important_notice);
            initView();
        }
        Log.i(TAG, "--------LoginAcitivity：onCreate----end----");
    }

}
