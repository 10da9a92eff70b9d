/*
 * Shows the home screen: a pager of the user's stored bicycles with brand and color text and
 * position dots, a weather panel filled from a server request keyed on the last located city, and
 * a grid of entries that open other screens only after login and location checks. onCreate binds
 * the views, attaches the adapter and registers a broadcast receiver. onResume restarts the AMap
 * weather request and, when logged in, rebuilds the pager and fetches weather; the receiver
 * repeats that rebuild on login, refresh and logout broadcasts. The selected page index oldIndex
 * is shared by the pager listener, the rebuild and the logout handler, so the chosen bicycle
 * survives rebuilds.
 */
package com.syvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocalWeatherForecast;
import com.amap.api.location.AMapLocalWeatherListener;
import com.amap.api.location.AMapLocalWeatherLive;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.adapter.BicycleLockAdapter;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.WeatherEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.syvaro.view.LockViewPagerChildrenLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomeNewActivity extends BaseActivity implements View.OnClickListener,AMapLocalWeatherListener {
	private ViewPager home_viewpager_layout; //首页的布局
	private LinearLayout home_viewpager_default_layout;
	private LinearLayout home_abnormal_travel_layout,home_security_label_layout,home_register_layout,home_call_police_layout; //查岗、劳动者信息登记、紧急救援布局
	private BicycleLockAdapter bicycleLockAdapter;
	/**
	 * Backing list owned by this activity and handed to the adapter by reference; it is cleared
	 * and refilled in place, and the pager sees changes only after notifyDataSetChanged.
	 */
	private ArrayList<LockViewPagerChildrenLayout> mViewPagerChildrenLayouts;
	private LinearLayout linearLayout;
	/**
	 * One dot per bicycle, recreated on every rebuild; index i always matches pager position i.
	 */
	private ImageView[] point;
	private MyApplication application;//全局变量
	
	private LocationManagerProxy mLocationManagerProxy;//定位获取当前城市
	private AMapLocalWeatherForecast aMapLocalWeatherForecast;//获取天气预报

	private HttpUtils httpUtils;//用来交互数据
	//天气布局
	private ImageView imgWeatherIco;
	private TextView tvCity;//城市
	private TextView tvTemperature;//温度
	private TextView tvWeather;//天气
	private LinearLayout llyWeather;
	//品牌、颜色
	private LinearLayout llyBrandColor;
	private TextView tvBrand;
	private TextView tvColor;
	private BicycleDao bicycleDao;
	
	/**
	 * Page last selected by the user; a rebuild resets it to 0 when it falls outside the new list,
	 * and logout resets it to 0.
	 */
	private int oldIndex = 0;
	private int count = 0;
	private MyReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_new_activity);		
		application = (MyApplication) this.getApplication();
		
		httpUtils = new HttpUtils();
		// An expiry of 0 makes each weather GET go to the server instead of reusing a cached
		// reply.
		httpUtils.configCurrentHttpCacheExpiry(0);
			
		//找到ViewPager对象
		home_viewpager_layout = (ViewPager) findViewById(R.id.home_viewpager_layout);
		linearLayout = (LinearLayout) findViewById(R.id.home_viewpager_layout_point);
		
		home_viewpager_default_layout = (LinearLayout) findViewById(R.id.home_viewpager_default_layout); //绑定停车锁的按钮事件
		
		//品牌、颜色
		tvBrand = (TextView) findViewById(R.id.tvBrand);
		tvColor = (TextView) findViewById(R.id.tvColor);
		llyBrandColor = (LinearLayout) findViewById(R.id.llyBrandColor);
		
		home_viewpager_default_layout.setOnClickListener(this);				
		
		mViewPagerChildrenLayouts = new ArrayList<LockViewPagerChildrenLayout>();
		
		bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);		
		// The adapter keeps this same list, so later clear and add calls on
		// mViewPagerChildrenLayouts are exactly what it displays.
		bicycleLockAdapter = new BicycleLockAdapter(mViewPagerChildrenLayouts);
		home_viewpager_layout.setAdapter(bicycleLockAdapter);
			
		// The views must be bound here, before onResume or the receiver can call getWeatherInfo or
		// initBicycleViewPager, because both write to these fields.
		initWeather();//初始化天气
		initGrid();//初始化grid
		
		//注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("syvaro-login");
		intentFilter.addAction("syvaro-logout");
		intentFilter.addAction("com.synchronous");
		
		intentFilter.addAction("com.syvaro.LocationState");
		myReceiver = new MyReceiver();
		this.registerReceiver(myReceiver, intentFilter);		
	}

	@Override 
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HomeNewActivity");
		MobclickAgent.onResume(this);
		
		// Any earlier proxy is destroyed before a new instance is requested, so each resume leaves
		// one weather request with this activity as listener.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.destroy();
		}
		mLocationManagerProxy = LocationManagerProxy.getInstance(HomeNewActivity.this);
		mLocationManagerProxy.requestWeatherUpdates(LocationManagerProxy.WEATHER_TYPE_FORECAST, this);
		
		// The pager reads the bicycle table and the weather URL carries the user ID and
		// authorization code, so neither is refreshed for a logged-out user.
		if(application.isSuccessfulLogin()){
			initBicycleViewPager();
			getWeatherInfo();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HomeNewActivity");	
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.destroy();
		}
	}

	/**
	 * 初始化ViewPager,将显示车辆信息的界面放入ViewPager，并设置小圆点
	 */		
	private void initBicycleViewPager(){
		try {
			// Dots, pager views and the backing list are emptied and the adapter notified before
			// the query, so a shorter list never leaves stale pages behind.
			linearLayout.removeAllViews();
			home_viewpager_layout.removeAllViews();
			mViewPagerChildrenLayouts.clear();
			bicycleLockAdapter.notifyDataSetChanged();
			final List<BicycleEntity> bicycleEntities = bicycleDao.selectBicyle();
			
			if(bicycleEntities != null && bicycleEntities.size() > 0){
				// Keeps the selection in range, e.g. oldIndex 2 with only 2 bicycles now stored
				// becomes 0.
				if (oldIndex >= bicycleEntities.size()) {
					oldIndex = 0;
				}
				BicycleEntity bicycleEntity = bicycleEntities.get(oldIndex);	
				// A null or empty color is replaced by a placeholder text; the model is shown as
				// returned.
				String color = "无";
				if(!TextUtils.isEmpty(bicycleEntity.get_Color())){
					color = bicycleEntity.get_Color();
				}
				llyBrandColor.setVisibility(View.VISIBLE);
				tvBrand.setText(String.format("车辆品牌：%s", bicycleEntity.get_Model()));
				tvColor.setText(String.format("颜色：%s", color));
				//设置圆点，并绑定ViewPager
				point = new ImageView[bicycleEntities.size()];
				for (int i = 0; i < bicycleEntities.size(); i++) {
					ImageView img = new ImageView(HomeNewActivity.this);
					// Each dot is 15 by 15 pixels with a 10 pixel gap on its right.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(15,15);//设置参数,宽，高
					lp.setMargins(0,0, 10, 0);//设置组件的外边距
					img.setLayoutParams(lp);
					point[i] = img;
					// The selected position gets dot_normal and every other dot gets dot_focused;
					// the page listener below keeps the same scheme.
					if (i == oldIndex) {//当前项为白色
						point[i].setBackgroundResource(R.drawable.dot_normal);//显示白色圆点
					}else{
						point[i].setBackgroundResource(R.drawable.dot_focused);//显示焦点圆点
					}
					linearLayout.addView(point[i]);
					LockViewPagerChildrenLayout lockViewPagerChildrenLayout = new LockViewPagerChildrenLayout(HomeNewActivity.this, bicycleEntities.get(i));
					mViewPagerChildrenLayouts.add(lockViewPagerChildrenLayout);
				}					
				bicycleLockAdapter.notifyDataSetChanged();
				// The listener captures this call's bicycleEntities and point arrays; the next
				// rebuild installs a new listener with fresh ones.
				home_viewpager_layout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {					
						BicycleEntity bicycleEntity = bicycleEntities.get(position);
						
						String color = "无";
						if(!TextUtils.isEmpty(bicycleEntity.get_Color())){
							color = bicycleEntity.get_Color();
						}
						tvBrand.setText(String.format("车辆品牌：%s", bicycleEntity.get_Model()));
						tvColor.setText(String.format("颜色：%s", color));
						// Each pass marks position again and, for other indexes, sets dot_focused,
						// so after the loop only position has dot_normal.
						for (int i = 0; i < point.length; i++) {
							point[position].setBackgroundResource(R.drawable.dot_normal);//显示白色圆点
							if(position!=i){
								point[i].setBackgroundResource(R.drawable.dot_focused);//显示焦点圆点
							}
						}
						// Remembered so the next rebuild, on resume or broadcast, reopens the same
						// bicycle.
						oldIndex = position;
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {					
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
									
					}
				});
				
				// Jumps without animation to the remembered page; without this the pager would
				// show page 0 after the adapter refresh.
				home_viewpager_layout.setCurrentItem(oldIndex, false);
			}else{
				// With no bicycles the brand and color row is hidden; the dots and pages were
				// already cleared above.
				llyBrandColor.setVisibility(View.GONE);
			}			
		} catch (Exception e) {
			// Any failure during the rebuild is only printed, leaving the pager in whatever state
			// it had reached.
			e.printStackTrace();
		}
	}

	/**
	 * 初始化grid,并设置事件
	 */
	private void initGrid(){		
		home_abnormal_travel_layout = (LinearLayout) findViewById(R.id.home_abnormal_travel_layout);
		home_security_label_layout = (LinearLayout) findViewById(R.id.home_security_label_layout);
		home_register_layout = (LinearLayout) findViewById(R.id.home_register_layout);
		home_call_police_layout = (LinearLayout) findViewById(R.id.home_call_police_layout);
		
		home_abnormal_travel_layout.setOnClickListener(this);
		home_security_label_layout.setOnClickListener(this);
		home_register_layout.setOnClickListener(this);
		home_call_police_layout.setOnClickListener(this);
		
	}
	
	//初始化天气
	private void initWeather(){	
		imgWeatherIco = (ImageView) findViewById(R.id.imgWeatherIco);
		tvCity = (TextView) findViewById(R.id.tvCity);
		tvTemperature = (TextView) findViewById(R.id.tvTemperature);
		tvWeather = (TextView) findViewById(R.id.tvWeather);
		llyWeather = (LinearLayout) findViewById(R.id.llyWeather);
	}
	
	/**
	 * 各种按钮点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Created for every click but started only in the branches where the user is not logged
		// in.
		Intent intentLogin = new Intent(HomeNewActivity.this,LoginActivity.class);//前去登录
		switch (v.getId()) {		
		// Binding requires, in order, a login, no existing binding and a location fix, each with
		// its own fallback: login screen, toast, or location-failure toast.
		case R.id.home_viewpager_default_layout: //前去绑定车辆
			if(application.isSuccessfulLogin()){
				if(!application.isBindingIDCard()){
					if(Utils.aMapLocation != null){
						Intent intentBinding = new Intent(HomeNewActivity.this,BindingActivity.class);
						startActivity(intentBinding);
					}else{
						Utils.promptToast(HomeNewActivity.this, getString(R.string.locate_failure));//定位失败
					}
				}else{
					Utils.promptToast(HomeNewActivity.this, "当前账号已绑定车辆，如需绑定新的车辆，请重新注册账号！");
				}			
			}else{
				startActivity(intentLogin);
			}
			break;
		case R.id.home_abnormal_travel_layout: //查岗
			if(application.isSuccessfulLogin()){
				Intent intentPolice = new Intent(HomeNewActivity.this,BicycleSelectActiviity.class);
				// Same target screen as the alarm entry; the type extra, 4 here and 3 there, tells
				// it which flow to run.
				intentPolice.putExtra("type", 4); //传4，查岗
				startActivity(intentPolice);
			}else{
				startActivity(intentLogin);
			}
			break;
		case R.id.home_security_label_layout: //安全标签
			// The only grid entry that needs no login, just a location fix.
			if(Utils.aMapLocation != null){
				Intent intentSecurity = new Intent(HomeNewActivity.this,SecurityApplicationActivity.class);
				startActivity(intentSecurity);
			}else{
				Utils.promptToast(HomeNewActivity.this, getString(R.string.locate_failure));//定位失败
			}	
			break;
		case R.id.home_register_layout: //绑定劳动者信息		
			if(application.isSuccessfulLogin()){
				if(Utils.aMapLocation != null){
					Intent intentRregister = new Intent(HomeNewActivity.this,NewsParentActivity.class);
					startActivity(intentRregister);
				}else{
					Utils.promptToast(HomeNewActivity.this, getString(R.string.locate_failure));//定位失败
				}			
			}else{
				startActivity(intentLogin);
			}
			break;
		case R.id.home_call_police_layout:	//前往报警
			if(application.isSuccessfulLogin()){
				Intent intentPolice = new Intent(HomeNewActivity.this,BicycleSelectActiviity.class);
				intentPolice.putExtra("type", 3); //传3，报警
				startActivity(intentPolice);
			}else{
				startActivity(intentLogin);
			}
			break;
		}
	}
	/**
	 * 按键时返回false，不退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called, so the default handling is skipped for every key.
		return false;
	}
	
	/**
	 * 广播接收
	 * 
	 */
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			// Login and refresh share one path; logout does the same work after resetting the
			// selection.
			if(intent.getAction().equals("syvaro-login") 
					|| intent.getAction().equals("com.synchronous")){ //如果是登录成功，或者要求刷新界面				
				initBicycleViewPager();
				getWeatherInfo();
			}else if(intent.getAction().equals("syvaro-logout")){ //如果是注销成功
				// Reset before the rebuild so the pager opens at the first entry of whatever list
				// the table now holds.
				oldIndex = 0;
				home_viewpager_layout.setCurrentItem(oldIndex, false);
				initBicycleViewPager();
				getWeatherInfo();
			}		
		}		
	}

	// 获取天气预报回调
	@Override
	public void onWeatherForecaseSearched(
			AMapLocalWeatherForecast aMapLocalWeatherForecast) {
		// Only stores the forecast; the weather panel is filled from the server request in
		// getWeatherInfo.
		this.aMapLocalWeatherForecast = aMapLocalWeatherForecast;
	}
	// 获取实时天气回调
	@Override
	public void onWeatherLiveSearched (
		AMapLocalWeatherLive aMapLocalWeatherLive) {
		Log.e("错误", "错误");
	}
	
	
	/**
	 * 获取当前城市天气信息
	 */
	private void getWeatherInfo(){
		// The query combines the located city code with the logged-in user's ID and authorization
		// code; without a location fix url stays empty.
		String url = "";
		if(Utils.aMapLocation != null){
			url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, 
					"/api/WeatherInfo/GetWeather?areaCode=" + Utils.aMapLocation.getCityCode()+"&userID="
							+MyApplication.getInstance().getLoginInfo().getID()+"&authorizationCode="
									+MyApplication.getInstance().getLoginInfo().getAuthorizationCode());
		}

		RequestParams params = new RequestParams();
		// Both headers are added to the GET; "AuthHttp: NoAuth" is sent as a plain header value.
		params.setHeader("AuthHttp","NoAuth");// 代表不使用认证
		params.setHeader("Content-type", "application/json");//设置ContentType

		httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String temp = responseInfo.result;
				// A null or empty body hides the weather panel; otherwise the body is parsed as
				// one WeatherEntity.
				if(temp != null && !temp.equals("")){
					llyWeather.setVisibility(View.VISIBLE);
					Gson gson = new Gson();
					Type type = new TypeToken<WeatherEntity>() {
					}.getType();
					WeatherEntity weatherEntity = gson.fromJson(temp, type);
					String weather = weatherEntity.getWeather();
					// Maps the server's weather text to a drawable; text matching no branch leaves
					// the previous icon in place, and some texts share an icon, e.g. the last
					// branch reuses weather_5.
					if(weather.equals("暴雨") || weather.equals("大雨-暴雨") || weather.equals("大雨-暴雨") || weather.equals("大暴雨-特大暴雨")){
						imgWeatherIco.setImageResource(R.drawable.weather_1);
					}else if(weather.equals("大雪") || weather.equals("中雪-大雪")){
						imgWeatherIco.setImageResource(R.drawable.weather_2);
					}else if(weather.equals("大雨") || weather.equals("中雨-大雨")){
						imgWeatherIco.setImageResource(R.drawable.weather_3);
					}else if(weather.equals("冻雨")){
						imgWeatherIco.setImageResource(R.drawable.weather_4);
					}else if(weather.equals("多云")){
						imgWeatherIco.setImageResource(R.drawable.weather_5);
					}else if(weather.equals("雷阵雨")){
						imgWeatherIco.setImageResource(R.drawable.weather_6);
					}else if(weather.equals("雷阵雨并伴有冰雹")){
						imgWeatherIco.setImageResource(R.drawable.weather_7);
					}else if(weather.equals("强沙尘暴")){
						imgWeatherIco.setImageResource(R.drawable.weather_8);
					}else if(weather.equals("晴")){
						imgWeatherIco.setImageResource(R.drawable.weather_9);
					}else if(weather.equals("沙尘暴")){
						imgWeatherIco.setImageResource(R.drawable.weather_10);
					}else if(weather.equals("雾") || weather.equals("霾")){
						imgWeatherIco.setImageResource(R.drawable.weather_11);
					}else if(weather.equals("小雪") || weather.equals("弱高吹雪")){
						imgWeatherIco.setImageResource(R.drawable.weather_12);
					}else if(weather.equals("小雨")){
						imgWeatherIco.setImageResource(R.drawable.weather_13);
					}else if(weather.equals("扬沙") || weather.equals("浮尘")){
						imgWeatherIco.setImageResource(R.drawable.weather_14);
					}else if(weather.equals("阴")){
						imgWeatherIco.setImageResource(R.drawable.weather_15);
					}else if(weather.equals("雨夹雪")){
						imgWeatherIco.setImageResource(R.drawable.weather_16);
					}else if(weather.equals("中雪") || weather.equals("小雪-中雪")){
						imgWeatherIco.setImageResource(R.drawable.weather_17);
					}else if(weather.equals("中雨") || weather.equals("小雨-中雨")){
						imgWeatherIco.setImageResource(R.drawable.weather_18);
					}else if(weather.equals("阴转多云")){
						imgWeatherIco.setImageResource(R.drawable.weather_5);
					}
					// Any degree sign is stripped before one is appended, so "25℃" and "25" both
					// display as "25℃".
					tvCity.setText(Utils.aMapLocation.getCity().replace("市", ""));
					tvTemperature.setText(weatherEntity.getTemperature().replace("℃", "")+"℃");
					tvWeather.setText(weather);

				}else{
					llyWeather.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Each failure immediately sends a fresh request built the same way.
				getWeatherInfo();
			}
		});
	}		
}
