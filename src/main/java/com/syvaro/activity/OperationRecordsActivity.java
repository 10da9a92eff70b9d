/*
 * Shows a paged list of exception-travel records for one bicycle and lets the user clear them on
 * the server. onCreate reads the bicycle ID from the intent, loads that bicycle from the local
 * database, and initDatas requests page 1. Each response callback posts a message to the Handler,
 * which refreshes the list or shows a toast; scrolling to the end calls the same fetch for the
 * next page. If the app is not flagged as already open, login info is reloaded and an automatic
 * login request is sent first, but the record fetch does not wait for its result. Clearing asks
 * for confirmation and closes the activity once the server reports success.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.syvaro.adapter.OperationRecordsAdapter;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.OperationRecordsEntity;
import com.syvaro.entity.RecordsEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.syvaro.view.XListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 出行记录
 */
public class OperationRecordsActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener{

	private HttpUtils httpUtils;
	private ImageView back;
	private OperationRecordsAdapter mAdapter;
	private XListView mXlsvInformation;
	private List<OperationRecordsEntity> items;
	/**
	 * 1-based page index sent as PageIndex. It only advances after a page with a non-null Info
	 * list has been appended, so a failed or empty page is asked for again at the same index on
	 * the next load-more.
	 */
	private int pager = 1;
	/**
	 * Filled by initDatas from the login info and the bicycle's area code, and sent in every page
	 * request; they stay empty if no bicycle was found.
	 */
	private String userID = "", authorizationCode = "", areaCode = "";
	private BicycleEntity bicycleEntity;
	private String bicycleID = "";
	private MyApplication application;
	private TextView feedback_complete_button, cumulative_text, day_text;
	/**
	 * Holds the "isOpenApp" preference; false, which is also the default when the key is absent,
	 * triggers the login re-initialisation in onCreate.
	 */
	private boolean isRunning = false;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_irregular_information);
		sendBroadcast(new Intent("com.syvaro.deleteNotification"));
		ExitApplication.getInstance().addActivity(this);
		application = (MyApplication) getApplication();
		isRunning = new SharedPreferencesUtil(this, "SyvaRo").getBoolean("isOpenApp", false);
		//如果程序未在运行，则初始化登录信息，已登录时进行自动登录
		if(!isRunning) {
			application.initLoginInfo();
			boolean isNetConnected = Utils.checkNetwork(this);
			if(isNetConnected){
				if(application.isLogin()) {
					automaticLogin();// 自动登录
				}
			} else {
				Utils.promptToast(this, getString(R.string.abnormal_remind_network_failure));// 提示网络未连接
			}
		}
		httpUtils = new HttpUtils();
		// Cache expiry 0 keeps repeated GETs for the same URL from being answered out of the HTTP
		// cache, so each page and each retry goes to the server.
		httpUtils.configCurrentHttpCacheExpiry(0);
		initViews();
		// The launching intent must carry extras. The literal string "null" and the empty string
		// count as no bicycle; then nothing is loaded and items stays null, which is why onClick
		// checks items for null.
		bicycleID = getIntent().getExtras().getString("BicycleNO");
		if(bicycleID != null && !bicycleID.equals("null") && !bicycleID.equals("")){
			BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
			// initDatas reads the area code from this entity, so the lookup must return a row for
			// this ID.
			bicycleEntity = bicycleDao.selectBicyleByID(bicycleID);
			initDatas();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OperationRecordsActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OperationRecordsActivity");
		MobclickAgent.onPause(this);
	}

	private void initViews(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在清除记录...");
		feedback_complete_button = (TextView) findViewById(R.id.feedback_complete_button);
		feedback_complete_button.setVisibility(View.VISIBLE);
		feedback_complete_button.setText("清除记录");
		feedback_complete_button.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.back_title_appname);
		title.setText("出行记录");
		back = (ImageView) findViewById(R.id.back_title_img);
		back.setOnClickListener(this);
		mXlsvInformation = (XListView) findViewById(R.id.xlst_irregular_information);
		// Only pull-up loading is enabled; onRefresh is empty, so there is no way to reload page 1
		// in place.
		mXlsvInformation.setPullLoadEnable(true);
		mXlsvInformation.setPullRefreshEnable(false);
		mXlsvInformation.setXListViewListener(this);
		cumulative_text = (TextView) findViewById(R.id.cumulative_text);
		day_text = (TextView) findViewById(R.id.day_text);
	}

	/**
	 * items is created before the request and handed to the adapter. The response callbacks append
	 * to this same list object, and message 300 then tells the adapter to redraw it.
	 */
	private void initDatas(){

		items = new ArrayList<OperationRecordsEntity>();
		UserInfoEntity userEntity = application.getLoginInfo();
		userID = userEntity.getID();
		authorizationCode = userEntity.getAuthorizationCode();
		areaCode = bicycleEntity.get_AreaCode().trim();
		getIrregularTimeThread();
		mAdapter = new OperationRecordsAdapter(OperationRecordsActivity.this, items);
		mXlsvInformation.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_title_img:
				finish();
				break;
			case R.id.feedback_complete_button:
				if(Utils.checkNetwork(this)){
					// Clearing is only offered once at least one record has loaded; an empty or
					// unloaded list makes the button do nothing.
					if(items != null && items.size() > 0)
						dialogMessage();
				} else {
					Utils.promptToast(OperationRecordsActivity.this, getString(R.string.no_network));
				}
				break;
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		getIrregularTimeThread();
	}

	/**
	 * Sends the credentials both in the query and as headers, and asks for 20 records per page.
	 * The result string decides the message: "null" means no more records (200), "-10" forces a
	 * logout (1365), and null, "0", bad JSON or a network failure all count as a load failure
	 * (100). Any other text is parsed as JSON.
	 */
	public void getIrregularTimeThread() {

		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/LockExceptionTravel/GetLockExceptionTravelDataByBicycleID?userID=" + userID + "&authorizationCode=" + authorizationCode +
				"&AreaCode=" + areaCode + "&BicycleID=" + bicycleID + "&PageIndex=" + pager + "&PageSize=20");
		RequestParams params;
		params = new RequestParams();
		params.setHeader("UserID", application.getLoginInfo().getID());
		params.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						handler.sendEmptyMessage(100);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						try {
							String results = info.result;
							// For example, a body of "0" fails this test and the two after it, so
							// it ends up as message 100.
							if (results != null && !results.equals("null") && !results.equals("0") && !results.equals("-10")) {
								List<OperationRecordsEntity> timeEntities = new ArrayList<OperationRecordsEntity>();
								Gson gson = new Gson();
								RecordsEntity entity = gson.fromJson(results, new TypeToken<RecordsEntity>(){}.getType());
								if(entity.getInfo() != null)
									timeEntities.addAll(entity.getInfo());
								// The summary lines are rewritten from each page's totals, so they
								// show whatever the latest successful response reported.
								cumulative_text.setText("累计保护 "+ entity.getLockedHours() + " 小时，发现异常出行 " + entity.getExceptionTravelCount() + " 次");
								day_text.setText("当日保护 "+ entity.getTodayLockedHours() + " 小时，发现异常出行 " + entity.getTodayExceptionTravelCount() + " 次");
								if (entity.getInfo() == null) {
									handler.sendEmptyMessage(200);
								} else {
									items.addAll(timeEntities);
									// For example, after page 1 succeeds pager becomes 2, and the
									// next onLoadMore requests PageIndex=2.
									pager++;
									handler.sendEmptyMessage(300);
								}
							} else if(results != null && results.equals("null")){
								handler.sendEmptyMessage(200);
							} else if(results != null && results.equals("-10")) {
								handler.sendEmptyMessage(1365);
							} else {
								handler.sendEmptyMessage(100);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(100);
						}
					}
				});
	}

	/**
	 * Receives the result codes posted by the page request. 100 and 200 end the load-more spinner
	 * and show a failure or no-more-records toast, 300 redraws the appended rows, and 1365 logs
	 * the user out with a notice that the account was signed in on another device.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100:
					mXlsvInformation.stopLoadMore();
					Utils.promptToast(OperationRecordsActivity.this, "数据加载失败，请确保网络通畅！");
					mXlsvInformation.stopLoadMore();
					break;
				case 200:
					mXlsvInformation.stopLoadMore();
					Utils.promptToast(OperationRecordsActivity.this, "已无历史记录");
					mXlsvInformation.stopLoadMore();
					break;
				case 300:
					mAdapter.notifyDataSetChanged();
					mXlsvInformation.stopLoadMore();
					break;
				case 1365:
					ExitApplication.getInstance().logout(OperationRecordsActivity.this, application, "您的账户已在其他设备登录，请确保用户名和密码安全！");
					break;
			}
		};
	};

	/**
	 * 自动登陆
	 */
	private void automaticLogin() {
		// Runs only when a login is stored with a non-empty user name and password. A network
		// failure only marks the login as unsuccessful. An HTTP 200 response carrying user info is
		// saved and marks the login as successful, while one without user info only shows a toast.
		// Any other status, or the text "null", logs the user out.
		final UserInfoEntity userInfo = application.getLoginInfo();
		if(application.isLogin() && !userInfo.getUserName().equals("") && !userInfo.getPassword().equals("")) {
			try {
				String clientID = PushManager.getInstance().getClientid(this);// 推送的设备标识
				// User name and password are URL-encoded, so reserved characters cannot split the
				// query string or break the header values.
				String userName = URLEncoder.encode(userInfo.getUserName());
				String password = URLEncoder.encode(userInfo.getPassword());
				String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
						"/api/User/GetUserLoginStatus?userName=" + userName + "&clientID=" + clientID + "&sType=0");
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.configCurrentHttpCacheExpiry(0);
				RequestParams params = new RequestParams();
				params.setHeader("UserName", userName);
				params.setHeader("PassWord", password);
				httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						application.setSuccessfulLogin(false);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							int state = responseInfo.statusCode;
							if (state == 200 && result != null && !result.equals("null")) {
								Gson gson = new Gson();
								DataSyncEntity dataSyncEntity = gson.fromJson(result, new TypeToken<DataSyncEntity>() {}.getType());
								if (dataSyncEntity != null && dataSyncEntity.getUserInfo() != null) {
									application.setUserInfoToXml(dataSyncEntity);// 保存用户信息
									application.setSuccessfulLogin(true);
								} else {
									Toast.makeText(OperationRecordsActivity.this, getString(R.string.abnormal_remind_autologin_failure), Toast.LENGTH_LONG).show();
								}
							} else {
								application.Logout();// 退出登录
								Toast.makeText(OperationRecordsActivity.this, getString(R.string.abnormal_remind_autologin_failure), Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Canceling on an outside touch is disabled, so only the two buttons close the dialog, and
	 * only the positive one starts the clear request.
	 */
	private void dialogMessage(){
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("提示").setMessage("您是否要清除出行记录？")
				.setNegativeButton("否",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearData();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The progress dialog is shown before the POST and dismissed in both callbacks. The response
	 * must parse as an integer: a positive value closes the activity, while zero, a negative value
	 * or non-numeric text shows the failure toast.
	 */
	private void clearData(){

		progressDialog.show();
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/LockExceptionTravel/PostClearTravel?userID=" + application.getLoginInfo().getID() + "&authorizationCode=" +
				application.getLoginInfo().getAuthorizationCode() + "&bicycleID=" + bicycleID);
		RequestParams params = new RequestParams();
		params.setHeader("UserID", application.getLoginInfo().getID());
		params.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				progressDialog.dismiss();
				Utils.promptToast(OperationRecordsActivity.this, "清除失败！");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				progressDialog.dismiss();
				String result = responseInfo.result;
				try {
					int resultCode = Integer.parseInt(result);
					if (resultCode > 0) {
						Utils.promptToast(OperationRecordsActivity.this, "清除成功！");
						finish();
					} else {
						Utils.promptToast(OperationRecordsActivity.this, "清除失败！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.promptToast(OperationRecordsActivity.this, "清除失败！");
				}
			}
		});
	}
}
