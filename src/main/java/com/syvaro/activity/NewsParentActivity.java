/*
 * Tab host with a single "新闻" tab that runs NewsActivity and forwards this intent's extras to it,
 * so a NewsID reaches the child. On start it broadcasts "com.syvaro.deleteNotification". The back
 * arrow first steps back through the child's Cordova web history and finishes only when there is
 * none, reaching the child's web view by reflection.
 */
package com.syvaro.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvaro.app.ExitApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaWebView;

/**
 * 新闻父Activity
 */

@SuppressWarnings("deprecation")
public class NewsParentActivity extends TabActivity implements View.OnClickListener {

    private ImageView back_title_img;
    private TabHost tab_news_group;// 分组tab
    private CordovaWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_parent);
        ExitApplication.getInstance().addActivity(this);
        // 新闻新信息提示清零
        sendBroadcast(new Intent("com.syvaro.deleteNotification"));
        initWidget();
    }

    private void initWidget() {

        TextView title = (TextView) findViewById(R.id.back_title_appname);
        title.setText("新闻资讯");

        tab_news_group = getTabHost();// 创建TabHost对象,
        tab_news_group.setup(); // 初始化TabHost组件

        Intent intent1 = new Intent(NewsParentActivity.this, NewsActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent1.putExtras(getIntent().getExtras());
        }
        tab_news_group.addTab(tab_news_group.newTabSpec("新闻")
                .setIndicator("新闻").setContent(intent1));

        tab_news_group.setCurrentTab(0);
        back_title_img = (ImageView) findViewById(R.id.back_title_img);
        back_title_img.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_title_img:
                // The web view is looked up lazily on the first tap, because the tab host creates
                // the child activity. If the lookup fails, webView stays null, back simply
                // finishes, and the next tap tries again.
                if (webView == null) {
                    getChildActivityCordovaWebView();
                }
                if (webView != null && webView.canGoBack()) {
                    webView.backHistory();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取子Activity当中的CordovaWebView对象
     */
    private void getChildActivityCordovaWebView() {
        // getMethod finds only public methods, so the child must expose a public no-argument
        // getCordovaWebView returning a CordovaWebView, as NewsActivity does. Any reflection
        // failure is printed and otherwise ignored.
        Class clazz = getCurrentActivity().getClass();
        try {
            Method method = clazz.getMethod("getCordovaWebView");
            webView = (CordovaWebView) method.invoke(getCurrentActivity());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached reference so the destroyed child's web view is no longer held by this
        // activity.
        webView = null;
    }
}
