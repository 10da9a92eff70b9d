/*
 * Shows the registration agreement in a WebView. onCreate shows a progress dialog and starts an
 * unauthenticated GET that asks the server for the agreement page address. The network callback
 * stores the address in mUrl and posts message 1, or posts message 2 on failure. The handler then
 * either loads that address into the WebView or closes the dialog with a failure toast. The back
 * image finishes the activity.
 */
package com.syvaro.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 注册协议
 */
public class AgreeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;

    private MyApplication application;

    private ProgressDialog dialog;

    private WebView webView;

    /**
     * Address of the agreement page, taken from the server response with its quotes removed; it is
     * read only after message 1 arrives, so it is never used before the request succeeds.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_agreement);
        application = (MyApplication) getApplication();
        ExitApplication.getInstance().addActivity(this);
        // Shown before the request starts so it covers the whole wait; both handler branches
        // dismiss it, so it does not stay open on failure.
        dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
        webView = (WebView) findViewById(R.id.registration_rgreement_webview);
        back = (ImageView) findViewById(R.id.back_title_img);
        back.setOnClickListener(this);
        loadAgreeUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AgreeActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("AgreeActivity");
        MobclickAgent.onPause(this);
    }

    private void loadAgreeUrl() {
        String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
                "/api/User/GetRegistAgreement");
        HttpUtils httpUtils = new HttpUtils();
        // 创建请求参数
        RequestParams params = new RequestParams();
        // Marks this request as one that is sent without the login authorization, since the user
        // has not registered yet.
        params.setHeader("AuthHttp", "NoAuth");
        // 请求服务器
        httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onSuccess(ResponseInfo<String> result) {
                // The body arrives as a quoted JSON string, so every double quote is stripped; for
                // example a body of "abc" with its quotes becomes abc.
                mUrl = result.result.replace("\"", "");
                // Page loading is handed to the handler rather than done here; the handler was
                // created with the activity, so it runs on the main thread's looper.
                handler.sendEmptyMessage(1);
            }

        });

    }

    /**
     * Message 1 means the address is in mUrl and the page can be loaded; message 2 means the
     * request failed; other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    dialog.dismiss();
                    loadAgreePage();
                    break;

                case 2:
                    dialog.dismiss();
                    Utils.promptToast(AgreeActivity.this, "加载页面失败！");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 加载一般协议
     */
    private void loadAgreePage() {
        webView.loadUrl(mUrl);
        // Closes the dialog again when the page finishes; dismissing a dialog that is not showing
        // has no effect.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar back arrow simply closes the screen.
            case R.id.back_title_img:
                this.finish();
                break;

            default:
                break;
        }

    }

}
