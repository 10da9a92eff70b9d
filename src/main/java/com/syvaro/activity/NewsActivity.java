/*
 * Cordova page that loads a news web page for the logged-in user. It loads a detail page when the
 * extras carry a NewsID, and otherwise the area news list built from the current district code.
 * NewsParentActivity hosts it as a tab and reaches its web view through getCordovaWebView.
 */
package com.syvaro.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.syvaro.app.MyApplication;
import com.syvaro.utils.Constants;
import com.syvaro.utils.Utils;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * 该Activity作为显示web页面
 */
public class NewsActivity extends CordovaActivity {
    private String newsID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initData();
    }

    private void initData() {
        String userID = "";
        try {
            userID = MyApplication.getInstance().getLoginInfo().getID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing or failing login info leaves userID empty, so the page closes with a toast
        // instead of loading.
        if (userID == null || "".equals(userID)) {
            Utils.promptToast(this, "未登录");
            finish();
            return;
        }
        Bundle bundle = getIntent().getExtras();
        String url;
        if (bundle != null) {
            newsID = bundle.getString("NewsID");
            url = Constants.NEWS_PAGE_DETAIL_URL + "?newsID=" + newsID + "&dataSource=1&userID="+userID;
        } else if (Utils.aMapLocation == null) {
            return;
        } else {
            url = Constants.NEWS_PAGE_URL + "?AreaCode=" + Utils.aMapLocation.getAdCode() + "&UserID="+userID;
        }

        super.loadUrl(url);



    }

    public CordovaWebView getCordovaWebView() {
        return this.appView;
    }
}
