/*
 * Collects free-text feedback and posts it as a JSON body to the server for the logged-in user. A
 * progress dialog covers the request. The authorization code and user ID are sent both in the
 * query string and as headers. The reply counts as success only when its body parses to a positive
 * integer, and the screen then closes.
 */
package com.syvaro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.FeedbackEntity;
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

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	private EditText mEdtFeedback;

	private HttpUtils httpUtils;
	private MyProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ExitApplication.getInstance().addActivity(this);
		
		initViews();
		
		httpUtils=new HttpUtils();
		// An expiry of zero keeps xUtils from reusing a cached response for this client.
		httpUtils.configCurrentHttpCacheExpiry(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FeedbackActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedbackActivity");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化界面
	 */
	private void initViews() {
		dialog = new MyProgressDialog(this, "", "提交中...");
		mEdtFeedback = (EditText) findViewById(R.id.edt_feedback);
		TextView imgComplete = (TextView) findViewById(R.id.feedback_complete_button);
		imgComplete.setOnClickListener(this);
		imgComplete.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		((TextView)findViewById(R.id.back_title_appname)).setText("意见反馈");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			//退回
			finish();
			break;
		case R.id.feedback_complete_button:
			//提交
			String content = mEdtFeedback.getText().toString().trim();
			if (content != null && content.length() > 0){
				submit();
			}else {
				Toast.makeText(FeedbackActivity.this, "请输入您的意见",
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 提交反馈
	 */
	private void submit(){
		dialog.show();
		RequestParams params = new RequestParams();
		// Needs a logged-in user, since both values come from the stored login info.
		String AuthorizationCode=MyApplication.getInstance().getLoginInfo().getAuthorizationCode();
		String UserID=MyApplication.getInstance().getLoginInfo().getID();
		String url=HttpClientUtil.combinatForUrl
				(Constants.IP, Constants.PORT, "/api/Feedback/PostAddFeedbackInfo?authorizationCode="+AuthorizationCode+"&userID="+UserID);
		params.setHeader("UserID",UserID);
		params.setHeader("AuthorizationCode",AuthorizationCode);
		params.setHeader("Content-type","application/json");
		
		FeedbackEntity entity=new FeedbackEntity
				(mEdtFeedback.getText().toString().trim(), UserID, Utils.getNowTime());

		StringEntity data = null;
		try {
			Gson gson=new Gson();
			String json=gson.toJson(entity);
			data = new StringEntity(json, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.setBodyEntity(data);
		httpUtils.send(
				HttpRequest.HttpMethod.POST,
				url,
				params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException ex, String data) {
						Utils.promptToast(FeedbackActivity.this, "提交失败");
						dialog.dismiss();
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> info) {
						// The body must be a bare integer: "1" thanks the user and closes, "0" or
						// "-1" reports failure, and text such as "ok" throws and shows the
						// exception toast.
						int result = 0;
						try {
							result = Integer.parseInt(info.result);
						} catch (Exception e) {
							e.printStackTrace();
							Utils.promptToast(FeedbackActivity.this, "提交异常");
							dialog.dismiss();
							return;
						}
						if (result>0) {
							Utils.promptToast(FeedbackActivity.this, "感谢您的反馈");
							finish();
						} else {
							Utils.promptToast(FeedbackActivity.this, "提交失败");
						}
						// Reached in both branches; on success it runs after finish has been
						// requested.
						dialog.dismiss();
					}
				});
	}
}
