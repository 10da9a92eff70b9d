/*
 * Toggles the default bike's lock when the widget image is tapped. onStart checks the login, loads
 * the default bike's id, its stored status, its area code and the user's credentials, flips the
 * status and posts it to the server. The callback reads the numeric reply: 0 or 1 broadcast the
 * new state to LockWidget and write it to the local table, -1 shows a toast, and -3 starts
 * loadSyncDataload. That method fetches the user's bikes on a new thread and hands them to
 * syncData, which runs DataSync and, on success, starts PollService and broadcasts
 * "com.synchronous". The application field is set in onStart and again in loadSyncDataload before
 * it is used.
 */
package com.syvaro.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleLockStatusEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.http.HttpXUtils;
import com.syvaro.http.XUtilsCallBack;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class UpdateWidgetService extends Service {
	private MyApplication application;

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it only runs when started, here through the widget's
		// PendingIntent.
		return null;
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		application=MyApplication.getInstance();
		if (application.isSuccessfulLogin()) {
			final UserInfoEntity mUserInfoEntity=MyApplication.getInstance().getLoginInfo();
			final BicycleLockStatusDao bicycleLockStatusDao=new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
			final BicycleDao bicycleDao=new BicycleDao(DBOpenHelper.sqLiteDatabase);
			final String bikeID=bicycleDao.selectDefalutBicyleID();
			if (bikeID==null) {
				Utils.promptToast(this, "暂无车辆");
			}else {
				String status=bicycleLockStatusDao.selectBicyleStatus(bikeID);
				LogUtils.e("状态吗"+status);
				// A bike with no stored status is treated as unlocked ("0"), so the first tap asks
				// the server to lock it.
				final String sta=status==null?"0":status;
				final String areaCodeRaw=bicycleDao.selectBicyleAreaCode(bikeID);
				// The stored area code is trimmed before it goes into the query, and null stays
				// null so the check below rejects it.
				final String  areaCode=areaCodeRaw==null?null:areaCodeRaw.trim();
				final String userID=mUserInfoEntity.getID();
				final String authorizationCode=mUserInfoEntity.getAuthorizationCode();
				// If the area code or either credential is missing, no request is sent and a toast
				// is shown instead.
				if (bikeID!=null&&sta!=null&&areaCode!=null&&authorizationCode!=null&&userID!=null) {
					//取反
					int temp=Integer.parseInt(sta)^1;
					final String lockStatus=sta;
					String url="/api/BicycleLockStatus/PostLockBicycle?BicycleID="+bikeID
							+"&Status="+temp+"&AreaCode="
							+areaCode+"&AuthorizationCode="
							+authorizationCode+"&UserID="
							+userID;
					String uri = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, url);
					//coe=0解锁成功 coe=1锁定成功 coe=-1超过当天最大次数 coe=-3需要重新同步车辆数据
					  HttpXUtils.post(uri,
							null, UpdateWidgetService.this, new XUtilsCallBack() {

								@Override
								public void success(String result) {
									LogUtils.e(result+"ddddddddd"+lockStatus);
									// The reply body must be a bare integer. The widget broadcast
									// goes out before the table write, and setPackage keeps the
									// broadcast inside this app so that LockWidget receives it.
									if (Integer.parseInt(result)==0) {
										 LogUtils.e("解锁成功");
										 Intent intent=new Intent("com.syvaro.clickwidget");
											intent.setPackage(getPackageName());
											intent.putExtra("isLocked", false);
											//1.发出广播:参数内容广播的意图 
											sendBroadcast(intent);
										//解锁成功后将车辆的锁状态存入数据库
										 if (bicycleLockStatusDao.selectBicyleStatus(bikeID)==null) {
												List<BicycleLockStatusEntity> list=new ArrayList<BicycleLockStatusEntity>();
												BicycleLockStatusEntity bicycleLockStatusEntity=new BicycleLockStatusEntity(bikeID,"","0",null);
												list.add(bicycleLockStatusEntity);
												bicycleLockStatusDao.addBicycleLockStatus(list);
											}else {
												bicycleLockStatusDao.updateToUnlock(bikeID,"-2");
											}
								
									}else if(Integer.parseInt(result)==1){
										 LogUtils.e("锁定成功");
										 Intent intent1=new Intent("com.syvaro.clickwidget");
										 intent1.setPackage(getPackageName());
										 intent1.putExtra("isLocked", true);
											//1.发出广播:参数内容广播的意图 
										 UpdateWidgetService.this.sendBroadcast(intent1);
											
										 // Same as the unlock case, but a new row is stored with
										 // status "1".
										 if (bicycleLockStatusDao.selectBicyleStatus(bikeID)==null) {
												List<BicycleLockStatusEntity> list=new ArrayList<BicycleLockStatusEntity>();
												BicycleLockStatusEntity bicycleLockStatusEntity=new BicycleLockStatusEntity(bikeID,"","1","-1");
												list.add(bicycleLockStatusEntity);
												bicycleLockStatusDao.addBicycleLockStatus(list);
											}else {
												bicycleLockStatusDao.updateToLock(bikeID,true,0);
											}
									}
									else if(Integer.parseInt(result)==-1){
										Utils.promptToast(UpdateWidgetService.this, "您已超过单日最大加锁次数！");
									}else if(Integer.parseInt(result)==-3){
										// -3 means the local bike data must be synchronised again
										// before the next attempt.
										loadSyncDataload();
									}
								}
									@Override
									public void loading() {
									}
									@Override
									public void fail(String error) {
										// A failed request is only logged, so the widget keeps its
										// previous image.
										LogUtils.e("操作失败"+error);
									}
								});
					
				}else {
					Utils.promptToast(this, "信息未获取完整");
				}
				
			}
				
		}else {
			Utils.promptToast(this, "未登录");
		}
		

		
	}

	
	//车辆信息同步
	private void loadSyncDataload() {
		application=MyApplication.getInstance();
		try {
			String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, 
					"/api/Bicycle/GetBicyclesByUserID?userID="+
					application.getLoginInfo().getID()+"&authorizationCode="+
			application.getLoginInfo().getAuthorizationCode());
			
			// The blocking HttpClient call runs on its own thread instead of the thread that
			// called this method.
			new Thread(new Runnable() {
				@Override
				public void run() {		
					//根据请求方式去发送请求
					
					HttpGet httpGet = new HttpGet(url);
					httpGet.setHeader("UserID", application.getLoginInfo().getID());
					httpGet.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
					// 设置超时时间为15秒
		          	httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
					//发送请求
					try {
						//第一步：创建一个DefaultHttpClient实例；
						HttpResponse httpResponse=new DefaultHttpClient().execute(httpGet);
						//第三步：获取服务器端的状态信息synchronization_data
						if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK||
								httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_CREATED) {
							String strResult = EntityUtils.toString(httpResponse
									.getEntity());
							// The replies "null", "-10" and "-1" are never parsed as JSON. Only
							// "-10" has its own action, which logs the user out with the
							// repeat-login message.
							if (strResult!=null && !strResult.equals("null") && !strResult.equals("-10") && !strResult.equals("-1")) {
								Gson gson=new Gson();
								DataSyncEntity dataSyncEntity=gson.fromJson(strResult, new TypeToken<DataSyncEntity>(){}.getType());
								// Synchronisation only starts when the reply lists at least one
								// bicycle.
								if (dataSyncEntity.getBicycleInfo()!=null&&dataSyncEntity.getBicycleInfo().size()>0) {
									syncData(dataSyncEntity);
								}
							}else if (strResult.equals("-10")){
								ExitApplication.getInstance().logout(application, application, application.getString(R.string.repeat_login));
							}
						}
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
		}
	}
	
	private void syncData(final DataSyncEntity syncEntity) {
		DataSync dataSync = new DataSync(syncEntity, application, new DataSync.Callback() {
			// Only the data callback acts; the image result is ignored.
			@Override
			public void iamgeSyncSuccessful(boolean result) {
			}

			@Override
			public void dataSyncSuccessful(boolean result) {
				if (result) {
					
					Intent intent = new Intent(application,
							PollService.class);
					// PollService is started before the "com.synchronous" broadcast, and that
					// broadcast is limited to this package.
					application.startService(intent);
					
					Intent syncIntent = new Intent("com.synchronous");
					syncIntent.setPackage(application.getPackageName());
					application.sendBroadcast(syncIntent);
				}
			}
		});
		dataSync.sync();
	}
	
	
}
