/*
 * Hosts the app's three-tab home screen (home, convenience services, account), with tabs switched
 * by a RadioGroup, a title drop-down menu, a tap-through guide overlay and a touch-blocking shade
 * layer. On creation it checks for upgrades, restores saved login info and, if the network is up
 * and a login is stored, sends a background login-status request. The request callbacks only post
 * messages to the handler, which then updates the UI, broadcasts a login, and reports vehicle data
 * sync results. A broadcast receiver reacts to settings and location updates, and the location
 * service is started on resume and stopped on pause or exit.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.upgrade.UpgradeApp;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.LinkedList;

/**
 * 首页框架
 */
public class HomeFrameworkActivity extends TabActivity implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Preference store named "SyvaRo"; this class reads and writes the isOpenApp,
	 * isHomeFunctionShow and isLoginFunctionShow flags in it.
	 */
	private SharedPreferencesUtil spUtil;
	private TabHost tabHost;
	private Intent infoIntent;
	/**
	 * Handler message codes; the vehicle sync outcomes use the bare literals 3 and 4 in both
	 * syncData and handleMessage.
	 */
	private final int LOGIN_SUCCESSFUL = 1;
	private final int LOGIN_FAILED = 2;
	/**
	 * Set only in initWidget when the launch intent carries isNative=false; from then on the home
	 * tab hosts HtmlActivity and the home radio button gets the click listener.
	 */
	private boolean isHTML = false;
	/**
	 * Works with onCheckedChanged and onClick: switching to the home tab in HTML mode clears it,
	 * so the click that selected the tab skips the reload broadcast and sets it back to true; a
	 * further click on the already-checked home tab then sends "syvaro.load.homepage".
	 */
	private boolean loadHomePageFlag = true;
	/**
	 * Used only as the location service intent; initWidget declares a local of the same name, so
	 * startService and stopService always get this same object.
	 */
	Intent intent = new Intent();
	private RadioButton radioButton;
	private RadioGroup radioGroup;
	private PopupWindow titleMenu;
	private MyApplication application;
	private RelativeLayout layoutTitle;
	private UpgradeApp mUpgradeApp;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	private MyReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_framework_activity);
		// 自动更新
		mUpgradeApp = new UpgradeApp(this);
		mUpgradeApp.checkUpdateInfo(false);
		layoutTitle = (RelativeLayout) findViewById(R.id.title);
		application = (MyApplication) this.getApplication();
		application.initLoginInfo();
		httpUtils = new HttpUtils();
		// A zero cache expiry keeps repeated login-status GETs from being answered by the
		// HttpUtils cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		spUtil = new SharedPreferencesUtil(HomeFrameworkActivity.this, "SyvaRo");
		// Cleared again only by the exit dialog's confirm button.
		spUtil.putBoolean("isOpenApp", true);

		// Must run before automaticLogin, which uses the shade layout, progress bar and account
		// radio button that initWidget looks up.
		initWidget();
		if (Utils.checkNetwork(this)) {
			if (application.isLogin()) {
				automaticLogin();
			}
		} else {
			Utils.promptToast(this, "请确保网络通畅！");
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvaro.SettingActivity");
		filter.addAction("com.syvaro.LocationState");
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);
	}

	/**
	 * Handles the two actions registered in onCreate: a settings change and a new location fix.
	 */
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction()
					.equals("com.syvaro.SettingActivity")) {
				if (!application.isSuccessfulLogin()) {
					// The account tab needs a login, so after a settings broadcast a logged-out
					// user is moved back to the home tab; checking the button also runs
					// onCheckedChanged.
					radioGroup.check(R.id.home_tab_homepage);
				}
			} else if (arg1.getAction()
					.equals("com.syvaro.LocationState")) {
				if (Utils.aMapLocation != null
						&& Utils.aMapLocation.getCity() != null) {
					// Every "市" is removed from the city name before it is formatted into the
					// title; nothing changes until a fix with a city exists.
					title.setText(String.format("平安%s", Utils.aMapLocation
							.getCity().replace("市", "")));
				}
			}
		}

	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HomeFrameworkActivity"); // 统计页面
		MobclickAgent.onResume(this);
		// 启动定位服务
		startLocationService();
	}

	private void startLocationService() {
		intent.setAction("com.syvaro.service.LocationService");
		// Setting the package limits the action to that package when the service is resolved.
		intent.setPackage("com.syvaro.activity");
		startService(intent);
	}

	private void stopLocationService() {
		stopService(intent);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomeFrameworkActivity");
		MobclickAgent.onPause(this);
		stopLocationService();
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private TextView title;
	private ImageView home_title_menu;
	private LinearLayout home_framework_shade_layout;
	private LinearLayout home_framework_guide_layout;
	private RadioButton home_tab_homepage;
	private TextView home_menu_security_application;
	private TextView home_menu_security_remind;

	private TextView home_menu_security_binding;

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		// Shadows the intent field so building the tab intents never changes the location service
		// intent.
		Intent intent;
		title = (TextView) findViewById(R.id.home_title_appname);
		View menuView = getLayoutInflater().inflate(R.layout.home_menu, null,
				false);
		titleMenu = new PopupWindow(menuView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleMenu.setFocusable(true);
		titleMenu.setBackgroundDrawable(new PaintDrawable());
		home_title_menu = (ImageView) findViewById(R.id.home_title_menu);
		home_title_menu.setOnClickListener(this);
		home_framework_shade_layout = (LinearLayout) findViewById(R.id.home_framework_shade_layout);
		home_framework_shade_layout.setOnTouchListener(this);

		home_framework_guide_layout = (LinearLayout) findViewById(R.id.home_framework_guide_layout);
		home_framework_guide_layout.setOnClickListener(this);

		tabHost = getTabHost();

		infoIntent = getIntent();
		// Defaults to native mode when there is no launch intent or it has no isNative extra.
		boolean isNative = true;
		if (infoIntent != null) {
			isNative = infoIntent.getBooleanExtra("isNative", true);
		}
		if (isNative) {
			intent = new Intent().setClass(HomeFrameworkActivity.this,
					HomeNewActivity.class);
			// HDHomeActivity replaces HomeNewActivity only when a location fix exists and its city
			// code equals "0310"; it is checked once, at setup.
			if (Utils.aMapLocation != null && Utils.aMapLocation.getCityCode() != null && Utils.aMapLocation.getCityCode().equals("0310")) {
				intent = new Intent().setClass(HomeFrameworkActivity.this,
						HDHomeActivity.class);
			}
		} else {
			layoutTitle.setVisibility(View.GONE);
			isHTML = true;
			intent = new Intent().setClass(HomeFrameworkActivity.this,
					HtmlActivity.class);
			// Both guide flags are turned off in HTML mode, so the guide overlay below is never
			// shown in it.
			spUtil.putBoolean("isHomeFunctionShow", false);
			spUtil.putBoolean("isLoginFunctionShow", false);
		}
		// The tab tags are the keys that setCurrentTabByTag uses in the radio listener, so a
		// renamed tag must be renamed there too.
		TabHost.TabSpec spec = tabHost.newTabSpec("主页").setIndicator("主页")
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(HomeFrameworkActivity.this,
				ServiceActivity.class);
		spec = tabHost.newTabSpec("便民服务").setIndicator("便民服务").setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(HomeFrameworkActivity.this,
				MyAccountActivity.class);
		spec = tabHost.newTabSpec("我的账户").setIndicator("我的账户").setContent(intent);
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);

		login_progress_bar = (ProgressBar) findViewById(R.id.login_progress_bar);
		radioButton = (RadioButton) findViewById(R.id.home_tab_account);
		// While logged out, touches on the account button are consumed and open LoginActivity, so
		// a tap never checks that button; the account branch of onCheckedChanged covers other ways
		// of checking it.
		radioButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isResponse = false;
				if (v.getId() == R.id.home_tab_account
						&& !application.isSuccessfulLogin()) {
					Intent intent = new Intent(HomeFrameworkActivity.this,
							LoginActivity.class);
					startActivity(intent);
					isResponse = true;
				}
				return isResponse;
			}
		});

		if (isHTML) {
			home_tab_homepage = (RadioButton) findViewById(R.id.home_tab_homepage);
			home_tab_homepage.setOnClickListener(this);
		}
		radioGroup = (RadioGroup) findViewById(R.id.home_tab_group);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.home_tab_homepage:
							if (isHTML) {
								layoutTitle.setVisibility(View.GONE);
								// Static flag on HtmlActivity, set each time the user returns to
								// the HTML home tab.
								HtmlActivity.isClearHistory = true;
								loadHomePageFlag = false;
							}
							tabHost.setCurrentTabByTag("主页");
							break;
						case R.id.home_tab_service:
							layoutTitle.setVisibility(View.VISIBLE);
							tabHost.setCurrentTabByTag("便民服务");
							break;
						case R.id.home_tab_account:
							layoutTitle.setVisibility(View.VISIBLE);
							if (application.isSuccessfulLogin()) {
								tabHost.setCurrentTabByTag("我的账户");
							} else {
								Intent intent = new Intent();
								intent.setClass(HomeFrameworkActivity.this,
										LoginActivity.class);
								startActivity(intent);
								// Puts the selection back on the home tab so the account button is
								// not left checked without a login.
								radioGroup.check(R.id.home_tab_homepage);
							}
							break;
						}
					}
				});
		home_menu_security_application = (TextView) menuView
				.findViewById(R.id.home_menu_security_application);
		home_menu_security_application.setOnClickListener(this);

		home_menu_security_binding = (TextView) menuView
				.findViewById(R.id.home_menu_security_binding);
		home_menu_security_binding.setOnClickListener(this);

		home_menu_security_remind = (TextView) menuView
				.findViewById(R.id.home_menu_security_remind);
		home_menu_security_remind.setOnClickListener(this);

		// On first use the guide shows guide_login and queues two more images; each tap on the
		// layout calls showFunctionGuide to move to the next one.
		if (spUtil.getBoolean("isHomeFunctionShow", true)) {
			home_framework_guide_layout.setBackgroundResource(R.drawable.guide_login);
			guideImg.add(R.drawable.guide_lock);
			guideImg.add(R.drawable.guide_call);
			home_framework_guide_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 网络请求
	 */
	private HttpUtils httpUtils;
	private ProgressBar login_progress_bar;

	/**
	 * 自动登录
	 */
	private void automaticLogin() {
		// The shade consumes all touches (see onTouch) until the handler hides it after a login
		// result.
		home_framework_shade_layout.setVisibility(View.VISIBLE);
		UserInfoEntity entity = application.getLoginInfo();
		if (application.isLogin()) {
			// The request is sent only when both stored credentials are non-empty.
			if (!entity.getUserName().equals("")
					&& !entity.getPassword().equals("")) {
				login_progress_bar.setVisibility(View.VISIBLE);
				// Disabled until the handler's success or failure case turns it back on.
				radioButton.setEnabled(false);
				try {
					String clientID = PushManager.getInstance().getClientid(
							HomeFrameworkActivity.this);
					// The encoded user name goes both in the query string and in the UserName
					// header; the encoded password goes only in a header.
					String username = URLEncoder.encode(entity.getUserName());
					String password = URLEncoder.encode(entity.getPassword());
					String url;
					// Without a location fix the cityCode and CountyCode parameters are sent
					// empty.
					if (Utils.aMapLocation != null) {
						url = com.syvaro.utils.HttpClientUtil
								.combinatForUrl(Constants.IP, Constants.PORT,
										"/api/User/GetUserLoginStatus?userName="
												+ username + "&clientID="
												+ clientID + "&sType=0&cityCode="
												+ Utils.aMapLocation
														.getCityCode()
												+ "&CountyCode="
												+ Utils.aMapLocation.getAdCode());
					} else {
						url = HttpClientUtil
								.combinatForUrl(Constants.IP, Constants.PORT,
										"/api/User/GetUserLoginStatus?userName="
												+ username + "&clientID="
												+ clientID
												+ "&sType=0&cityCode="
												+ "&CountyCode=");
					}
					RequestParams params = new RequestParams();
					params.setHeader("UserName", username);
					params.setHeader("PassWord", password);
					// Both callbacks talk to the UI only by posting to the handler.
					httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
							new RequestCallBack<String>() {
								@Override
								public void onFailure(HttpException arg0,
										String arg1) {
									// A transport failure marks the session as not logged in and
									// shows the exception code and message in the failure message.
									application.setSuccessfulLogin(false);
									Message msg = new Message();
									msg.what = LOGIN_FAILED;
									msg.obj = "状态：" + arg0.getExceptionCode()
											+ " - " + arg0.getMessage();
									handler.sendMessage(msg);
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									String result = responseInfo.result;
									Message msg = new Message();
									// Prepared as a failure message up front so each non-success
									// branch, including a parse exception, can send it unchanged.
									msg.what = LOGIN_FAILED;
									msg.obj = "状态：" + responseInfo.statusCode;
									try {
										// Parsing is tried only for status 200 with a body that is
										// neither null nor the literal text "null".
										if (responseInfo.statusCode == 200
												&& result != null
												&& !result.equals("null")) {
											Gson gson = new Gson();
											DataSyncEntity dataSyncEntity = gson
													.fromJson(
															result,
															new TypeToken<DataSyncEntity>() {
															}.getType());
											if (dataSyncEntity != null
													&& dataSyncEntity
															.getUserInfo() != null) {
												// Copies the plate display setting into a static
												// field in Utils before the user info is saved.
												Utils.IsShowPlateNO = dataSyncEntity.getUserInfo().getIsShowPlateNO();
												application
														.setUserInfoToXml(dataSyncEntity);
												application
														.setSuccessfulLogin(true);
												// Vehicle sync runs only if the response holds at
												// least one bicycle record; its result arrives later
												// as message 3 or 4, apart from the login message.
												if (dataSyncEntity
														.getBicycleInfo() != null
														&& dataSyncEntity
																.getBicycleInfo()
																.size() > 0) {
													syncData(dataSyncEntity);
												}
												handler.sendEmptyMessage(LOGIN_SUCCESSFUL);
											} else {
												handler.sendMessage(msg);
											}
										} else {
											// Any response other than a usable 200 body also logs
											// the stored user out.
											application.Logout();
											handler.sendMessage(msg);
										}
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendMessage(msg);
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 同步数据
	 */
	private void syncData(DataSyncEntity syncEntity) {
		// The callback turns the refresh result into message 3 (true) or 4 (false); the image sync
		// callback does nothing.
		DataSync dataSync = new DataSync(syncEntity, HomeFrameworkActivity.this,
				new DataSync.Callback() {

					@Override
					public void dataSyncSuccessful(boolean isSuccessfulRefresh) {
						if (isSuccessfulRefresh) {
							handler.sendEmptyMessage(3);
						} else {
							handler.sendEmptyMessage(4);
						}
					}

					@Override
					public void iamgeSyncSuccessful(boolean isSuccessfulRefresh) {

					}
				});
		dataSync.sync();
	}

	/**
	 * Created as a field while the activity is built, so its messages are handled on the main
	 * thread, where the views can be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_SUCCESSFUL:
				login_progress_bar.setVisibility(View.GONE);
				radioButton.setEnabled(true);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Tells other screens listening for "syvaro-login" that the automatic login
				// succeeded.
				sendBroadcast(new Intent("syvaro-login"));
				home_framework_shade_layout.setVisibility(View.GONE);
				break;
			case LOGIN_FAILED:
				login_progress_bar.setVisibility(View.GONE);
				radioButton.setEnabled(true);
				Utils.promptToast(HomeFrameworkActivity.this, "登录失败！");
				home_framework_shade_layout.setVisibility(View.GONE);
				break;
			case 3:
				Utils.promptToast(HomeFrameworkActivity.this, "车辆数据同步完成！");
				break;
			case 4:
				Utils.promptToast(HomeFrameworkActivity.this, "车辆数据同步失败！");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_title_menu:
			// Opens the popup menu anchored just below the menu icon.
			titleMenu.showAsDropDown(home_title_menu);
			break;
		case R.id.home_tab_homepage:
			// See the loadHomePageFlag field for how this pairs with the checked-change handler.
			if (loadHomePageFlag) {
				Intent i = new Intent("syvaro.load.homepage");
				sendBroadcast(i);
			}
			loadHomePageFlag = true;
			break;
		case R.id.home_framework_guide_layout:
			showFunctionGuide();
			break;
		case R.id.home_menu_security_remind:
			titleMenu.dismiss();
			break;
		case R.id.home_menu_security_application:
			titleMenu.dismiss();
			// The security application screen needs a location fix; without one a locate-failure
			// toast is shown.
			if (Utils.aMapLocation != null) {
				Intent intentSecurity = new Intent(this,
						SecurityApplicationActivity.class);
				startActivity(intentSecurity);
			} else {
				Utils.promptToast(HomeFrameworkActivity.this, getString(R.string.locate_failure));// 定位失败
			}
			break;
		case R.id.home_menu_security_binding:
			titleMenu.dismiss();
			// Binding needs a successful login; otherwise a toast asks the user to log in.
			if (application.isSuccessfulLogin()) {
				Intent intentBinding = new Intent(this, BindingActivity.class);
				startActivity(intentBinding);
			} else {
				Utils.promptToast(HomeFrameworkActivity.this, "请先登录！");
			}
			break;
		}
	}

	/**
	 * Queue of guide images left to show; filled in initWidget and drained by showFunctionGuide.
	 */
	private LinkedList<Integer> guideImg = new LinkedList<Integer>();

	/**
	 * 显示功能引导界面
	 */
	private void showFunctionGuide() {
		// Each tap shows the head of the queue and removes it; for example, with [guide_lock,
		// guide_call], tap one shows lock, tap two shows call, and tap three hides the layout and
		// saves isHomeFunctionShow=false so the guide does not return on later launches.
		try {
			if (guideImg.size() > 0) {
				home_framework_guide_layout.setBackgroundResource(guideImg.getFirst());
				guideImg.removeFirst();
			} else {
				home_framework_guide_layout.setVisibility(View.GONE);
				spUtil.putBoolean("isHomeFunctionShow", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn;
		// Back is always consumed, on both down and up, so the default back handling never
		// finishes the activity; the dialog opens only on the first down event, so holding the key
		// does not stack dialogs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				new AlertDialog.Builder(this)
						.setTitle("退出")
						.setMessage("您确定要退出吗？")
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Clears the open flag and stops the location service
										// before finishing and calling ExitApplication.exit.
										spUtil.putBoolean("isOpenApp", false);
										stopLocationService();
										finish();
										ExitApplication.getInstance().exit();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
			isReturn = true;
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isResponse = false;
		switch (v.getId()) {
		// Returning true for the shade layout stops its touches from reaching the views beneath
		// while a login is pending.
		case R.id.home_framework_shade_layout:
			isResponse = true;
			break;
		}
		return isResponse;
	}

}
