/*
 * Draws the lock/unlock home-screen widget and keeps its single image in step with the default
 * bike's lock state. onUpdate reads the last stored status from the database, while onReceive
 * reacts to the "com.syvaro.clickwidget" broadcast that UpdateWidgetService sends after the server
 * answers. Both paths build a fresh RemoteViews, set the image, and re-attach a PendingIntent that
 * starts UpdateWidgetService, so every tap on the image goes to that service.
 */
package com.syvaro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syvaro.activity.R;
import com.syvaro.utils.DBUtils;
import com.lidroid.xutils.util.LogUtils;

public class LockWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive still dispatches the standard widget broadcasts, such as the update that
		// reaches onUpdate; only the custom click action is handled below.
		super.onReceive(context, intent);
		if (intent.getAction().equals("com.syvaro.clickwidget")) {
			LogUtils.e("修改图片");
			// RemoteViews是用来代表要进行操作的远程对象的Parcelable，所以我们在应用开启时应该采取RemoteViews去处理View层的事件,而RemoteViews所生成的实例则传递给AppWidgetManage类,以此来实现对Widget的远程刷新
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_lock);
			//通过将Intent 传递给PendingIntent使得Intent和PendingIntent所描述操作动作相同
			Intent intent2 = new Intent(context, UpdateWidgetService.class);
			// 根据Service Intent创建一个PendingIntent。这样我们就可以向RemoteViews 对象，设置点击按钮触发的动作
			PendingIntent pending = PendingIntent.getService(context, 0, intent2, 0);
			
			// A missing extra defaults to false, so the unlock image is shown.
			boolean isLocked=intent.getBooleanExtra("isLocked", false);
			if (isLocked) {
				rv.setImageViewResource(R.id.img_lockorunlock, R.drawable.locked);
			}else {
				rv.setImageViewResource(R.id.img_lockorunlock, R.drawable.unlock);
			}
		
			// updateAppWidget applies this new RemoteViews, so the click handler is set again
			// here; without it a tap on the image would no longer start the service.
			rv.setOnClickPendingIntent(R.id.img_lockorunlock, pending);
			 AppWidgetManager appWidgetManager= AppWidgetManager.getInstance(context);
			 // Targets every instance of this provider through its ComponentName, whereas onUpdate
			 // only updates the ids it was given.
			 appWidgetManager.updateAppWidget(new ComponentName(context, LockWidget.class), rv);

		}

	}
	/**
	 * 当第一次添加AppWidget时候会调用此方法
	 * 后续的每次更新操作也会调用此方法
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		LogUtils.e("小组件 onUpdate");
		
		Intent intent = new Intent(context, UpdateWidgetService.class);
		PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
		//该对象用于显示RemoteViews中的布局,Object containing layouts that will be displayed on the home screen widget.
		RemoteViews rv = new RemoteViews(context.getPackageName(),	R.layout.widget_lock);
		//取出上次查询的defaultBicycle
		String defaultStatus=DBUtils.inquiryDefalutBikeStatus();
		// Only "1" shows the locked image; a null status (nothing stored yet) and any other value
		// both show unlock.
		if (defaultStatus!=null) {
			if("1".equals(defaultStatus)) {
				rv.setImageViewResource(R.id.img_lockorunlock, R.drawable.locked);
			}else {
				rv.setImageViewResource(R.id.img_lockorunlock, R.drawable.unlock);
			}
		}else {
			rv.setImageViewResource(R.id.img_lockorunlock, R.drawable.unlock);
		}
		
		//设置要点击的控件，并给这个空间设置一个PendingIntent
		rv.setOnClickPendingIntent(R.id.img_lockorunlock, pending);
		//AppWidgetManager用于管理AppWidgetProvider类
		AppWidgetManager awg = AppWidgetManager.getInstance(context);
		//通知RemoteView更新
		awg.updateAppWidget(appWidgetIds, rv); 

	}

}
