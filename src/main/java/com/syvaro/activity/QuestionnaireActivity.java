/*
 * Loads a survey from the server, shows it in a list with a footer holding the submit button, and
 * posts the answers back as JSON. onCreate must run initView, initData and loadQuestion in that
 * order, because loading needs the HTTP client and login from initData and the footer from
 * initView. The parsed list is shared with the adapter, and submitQuestion checks every entry's
 * answer ID in that same list before sending it as the request body. The adapter calls onGetView
 * to reset a row's radio buttons.
 */
package com.syvaro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.adapter.QuestionnaireAdapter;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.FlowLayout;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.QuestionnaireEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * 问卷调查
 */
public class QuestionnaireActivity extends Activity implements View.OnClickListener, QuestionnaireAdapter.OnQuestionnaireCallBack{

	/**
	 * One Gson instance both parses the survey list and serialises the answered list for
	 * submission.
	 */
	private Gson gson = new Gson();
	/**
	 * Stays null until a load succeeds. The submit button can only be reached after that, because
	 * the footer is attached only on success.
	 */
	private List<QuestionnaireEntity> list;
	private QuestionnaireAdapter adapter;
	private HttpUtils httpUtils;
	private UserInfoEntity userInfo;
	private ListView lvQuestion;
	private View footerView;
	private Button btnSubmit;
	private MyProgressDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire);
		initView();
		initData();
		loadQuestion();
	}

	private void initView(){
		((ImageView) findViewById(R.id.back_title_img)).setOnClickListener(this);
		((TextView) findViewById(R.id.back_title_appname)).setText("问卷调查");
		lvQuestion = (ListView) findViewById(R.id.lvQuestion);
		// Inflated without a parent and attached only after a successful load, so no submit button
		// is shown until there are questions.
		footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
		btnSubmit = (Button) footerView.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		loading = new MyProgressDialog(this, "", "提交中...");
	}

	private void initData(){
		httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);
		userInfo = MyApplication.getInstance().getLoginInfo();
	}

	private void loadQuestion(){
		RequestParams params = new RequestParams();
		params.setHeader("UserID", userInfo.getID());
		params.setHeader("AuthorizationCode", userInfo.getAuthorizationCode());
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/Survey/getSurveyList?userID=" + userInfo.getID() + "&authorizationCode=" + userInfo.getAuthorizationCode());
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Utils.promptToast(QuestionnaireActivity.this, "获取失败！");
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String results = info.result;
				// An empty body, "null" or "-10" counts as a failure, just like a network error.
				if (results != null && !results.equals("null") && !results.equals("") && !results.equals("-10")) {
					list = gson.fromJson(results, new TypeToken<List<QuestionnaireEntity>>(){}.getType());
					adapter = new QuestionnaireAdapter(QuestionnaireActivity.this, list);
					adapter.setCallback(QuestionnaireActivity.this);
					// Adding the footer before setAdapter keeps it working on platform versions
					// that reject footers added afterwards.
					lvQuestion.addFooterView(footerView);
					lvQuestion.setAdapter(adapter);
				}else {
					Utils.promptToast(QuestionnaireActivity.this, "获取失败！");
				}
			}
		});
	}

	private void submitQuestion(){

		// Counts entries whose answer ID is not "0". For example, with 5 questions and one still
		// "0", count is 4, which is not 5, so a toast is shown and nothing is sent.
		int count = 0;
		try {
			for(int i = 0; i < list.size(); i++){
				String mRadioButtonID = list.get(i).getAnswerID();
				if (!mRadioButtonID.equals("0"))
					count = count + 1;
			}
			if(count != list.size()){
				Utils.promptToast(QuestionnaireActivity.this, "问卷尚未填写完成！");
				return;
			}
			loading.show();
			RequestParams params = new RequestParams();
			params.setHeader("UserID", userInfo.getID());
			params.setHeader("AuthorizationCode", userInfo.getAuthorizationCode());
			params.setHeader("Content-type", "application/json");
			// The request body is the whole list serialised to JSON in UTF-8. The StringEntity
			// constructor can throw, and the outer catch handles that.
			params.setBodyEntity(new StringEntity(gson.toJson(list), "UTF-8"));
			String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
					"/api/Survey/PostSurveyResult?cityCode=" + Utils.aMapLocation.getCityCode() + "&countyCode="+ Utils.aMapLocation.getAdCode() + "&userID=" + userInfo.getID() + "&authorizationCode=" + userInfo.getAuthorizationCode());
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					loading.dismiss();
					Utils.promptToast(QuestionnaireActivity.this, "提交失败！");
				}

				@Override
				public void onSuccess(ResponseInfo<String> info) {
					loading.dismiss();
					try {
						String results = info.result;
						// A positive integer means the survey was accepted and the screen closes;
						// zero, a negative value or non-numeric text shows the failure toast.
						int state = Integer.parseInt(results);
						if(state > 0){
							Utils.promptToast(QuestionnaireActivity.this, "提交成功！");
							finish();
						} else {
							Utils.promptToast(QuestionnaireActivity.this, "提交失败！");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.promptToast(QuestionnaireActivity.this, "提交失败！");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSubmit:
				if(!Utils.checkNetwork(this)){
					Utils.promptToast(QuestionnaireActivity.this, getString(R.string.no_network));
					return;
				}
				submitQuestion();
				break;
			case R.id.back_title_img:
				finish();
				break;
		}
	}

	@Override
	public void onGetView(View v) {
		try {
			LinearLayout lay=(LinearLayout)v;
			View view = lay.getChildAt(1);
			if (view instanceof FlowLayout) {
				FlowLayout mLinearLayout = (FlowLayout) view;
				for(int i = 0; i < mLinearLayout.getChildCount(); i++) {
					RadioButton radioButton = (RadioButton) mLinearLayout.getChildAt(i);
					radioButton.setChecked(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();// 数据改变通知显示
	}
}
