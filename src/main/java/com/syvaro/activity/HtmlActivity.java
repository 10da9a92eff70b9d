/*
 * Hosts a Cordova web view that loads Constants.LOAD_URL and pushes the locally stored bicycles
 * into the page by calling its GetBicycle JavaScript function with a JSON argument. onResume sends
 * the list when logged in and, if the static isClearHistory flag is set, reloads a local page and
 * clears history. The broadcast receiver resends the list on login or refresh, sends an empty
 * string on logout and reloads the start URL on the homepage action. The receiver lives from
 * onCreate to onDestroy.
 */
package com.syvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.utils.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class HtmlActivity extends CordovaActivity {
	
	private MyReceiver myReceiver;
	/**
	 * Checked in onResume and set back to false after use, so one setting causes one reload and
	 * history clear.
	 */
	public static boolean isClearHistory = false; //标识是否清除历史记录
	private MyApplication application;
	private CordovaWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("syvaro-login");
		filter.addAction("syvaro-logout");
		filter.addAction("com.synchronous");
		filter.addAction("syvaro.load.homepage");
		myReceiver = new MyReceiver();
		registerReceiver(myReceiver,filter);

		super.loadUrl(Constants.LOAD_URL);
		super.appView.clearCache();
		
		// Assigned at the end of onCreate, which still precedes the first onResume that reads it.
		application = (MyApplication) this.getApplication();
	
	}

	/**
	 * 按键时返回false，不退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		MobclickAgent.onPageStart("HtmlActivity"); //统计界面
		MobclickAgent.onResume(this);
		
		if(isClearHistory){
			this.appView.loadUrl("file:///mnt/sdcard/HomePage/www/main.html");
			// Clearing after the load request means back navigation cannot return to pages visited
			// before it.
			this.appView.clearHistory();
			isClearHistory = false;
		}
		
		if(application.isSuccessfulLogin()){
			BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
			List<BicycleEntity> bicycleEntities = bicycleDao.selectBicyle();	
			
			// Gson renders the list as a JSON array that is inserted directly as the call
			// argument, e.g. GetBicycle([{...}]).
			final String Json = new Gson().toJson(bicycleEntities);
			appView.sendJavascript("javascript:GetBicycle("+Json+")");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HtmlActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);		
	}
	
	/**
	 * 广播接收
	 * 
	 */
	class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {		
			if(intent.getAction().equals("syvaro-login") 
					|| intent.getAction().equals("com.synchronous")){ //如果是登录成功，或者要求刷新界面
				// The query and serialization run on a new thread created for each broadcast.
				new Thread(new Runnable() {	
					@Override
					public void run() {
						BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
						List<BicycleEntity> bicycleEntities = bicycleDao.selectBicyle();										
						Gson gson = new Gson();
						final String temp = gson.toJson(bicycleEntities);
						appView.sendJavascript("javascript:GetBicycle("+temp+")");					
					}
				}).start();
			}else if(intent.getAction().equals("syvaro-logout")){ //如果是注销成功
				new Thread(new Runnable() {	
					@Override
					public void run() {
						// Logout passes an empty string literal instead of an array, so the page
						// receives "" in place of the bicycle list.
						appView.sendJavascript("javascript:GetBicycle(\"\")");						
					}
				}).start();
			}else if(intent.getAction().equals("syvaro.load.homepage")){
				// Reloads the start page without clearing history or resending the bicycle list.
				appView.loadUrl(Constants.LOAD_URL);
			}
		}
	}
}
