/*
 * Turns push broadcasts into user-facing notifications. onReceive reads the "action" int from the
 * intent extras. For 10001 it decodes the byte payload as UTF-8 JSON and switches on its "type"
 * field, either building a notification whose tap opens an activity or, for type 2, possibly
 * logging the user out. For 10002 it only logs the client ID. Types 1, 3 and 7 go through
 * createNotify, while types 4 and 5 build a Notification with a custom RemoteViews layout inline,
 * and all of them share the static requestCode and notifyID counters and one delete broadcast.
 */
package com.syvaro.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.syvaro.activity.AbnormalRemind;
import com.syvaro.activity.InstallationEvaluationListActivity;
import com.syvaro.activity.NewsParentActivity;
import com.syvaro.activity.OperationRecordsActivity;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.utils.BadgeUtil;
import com.syvaro.utils.SharedPreferencesUtil;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

	/**
	 * Application context captured in the constructor and used for intents, PendingIntents and
	 * system services; the mContext passed to onReceive is used only for preferences and logout.
	 */
	private Context context;
	private SharedPreferencesUtil spUtil;
	/**
	 * Static, so it keeps growing across receiver instances for the life of the process. Each
	 * PendingIntent.getActivity call takes the next value, so taps with different extras don't
	 * share one PendingIntent, since extras are not part of PendingIntent matching.
	 */
	static int requestCode = 1;
	/**
	 * Incrementing it on every notify keeps a new notification from replacing an earlier one; it
	 * starts again at 1 when the process restarts.
	 */
	static int notifyID = 1;

	public PushReceiver() {
		context = MyApplication.getInstance();
	}

	@Override
	public void onReceive(Context mContext, Intent intent) {
		// "isOpenApp" is read from the "SyvaRo" preferences file, so whatever writes
		// that flag must use the same name.
		spUtil = new SharedPreferencesUtil(mContext, "SyvaRo");
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

		// A missing "action" extra reads as 0 and falls to the default branch.
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");

			// A null payload produces no notification. Any exception below, such as invalid JSON,
			// a missing key or a wrong value type, is caught at the end, so that message is
			// dropped after its stack trace is printed.
			if (payload != null) {
				String data = "";
				try {
					data = new String(payload, "UTF-8");
					JSONObject json = new JSONObject(data);
					// type： 1 异常出行提醒 2 异地登录 3 报警受理提醒 4 案情核实提醒 5 标签安装服务评价 7 新闻推送
					switch (json.getInt("type")) {
					case 3:
						// The numeric ID is passed on as a string under "BicycleNO", e.g. 42
						// becomes "42".
						int bicycleNO = json.getInt("BicycleID");
						Bundle OperationRecordsBundle = new Bundle();
						OperationRecordsBundle.putString("BicycleNO", bicycleNO
								+ "");
						Intent OperationRecordsIntent = new Intent(context,
								OperationRecordsActivity.class);
						OperationRecordsIntent
								.putExtras(OperationRecordsBundle);
						NotificationCompat.Builder operationRecords = new NotificationCompat.Builder(
								context);
						operationRecords.setContentTitle("报警受理提醒")
								.setContentText("您的报警已受理，公安民警正在核实中！")
								.setTicker("报警受理提醒");
						createNotify(OperationRecordsIntent, operationRecords);
						break;
					case 1:
						int bicycleID = json.getInt("BicycleID");
						String exceptionTime = json.getString("ExceptionTime");
						String color = json.getString("BicycleColor");
						String model = json.getString("BicycleModel");
						Bundle NotifyBundle1 = new Bundle();
						NotifyBundle1.putString("BicycleNO", bicycleID + "");
						Intent RemindIntent = new Intent(context,
								AbnormalRemind.class);
						RemindIntent.putExtras(NotifyBundle1);
						NotificationCompat.Builder exceptionRemind = new NotificationCompat.Builder(
								context);
						// The shown time is the second space-separated token of ExceptionTime, cut
						// at its first dot, e.g. "D 08:15:30.123" gives "08:15:30". A value with
						// no space makes [1] throw, and the notification is skipped.
						exceptionRemind
								.setContentTitle("异常出行提醒")
								.setContentText(
										"您的" + color + model
												+ "电动车于"
												+ exceptionTime.split(" ")[1].split("\\.")[0] + "异常出行")
								.setTicker("车辆异常出行提醒");
						createNotify(RemindIntent, exceptionRemind);
						break;
					case 2:
						boolean isNotify = spUtil.getBoolean("isOpenApp", false);
						// Logout happens only when the isOpenApp flag is true and the app reports
						// a successful login. The single & evaluates both operands, so
						// isSuccessfulLogin is called even when the flag is false.
						if (isNotify
								& MyApplication.getInstance()
										.isSuccessfulLogin()) {
							MyApplication myApplication = (MyApplication) mContext
									.getApplicationContext();
							ExitApplication.getInstance().logout(mContext,
									myApplication, "您的账户已在其他设备登录，请确保用户名和密码安全！");
						}
						break;
					case 5:
						// NotifyBundle stays empty, so the evaluation list activity opens with no
						// extras.
						Bundle NotifyBundle = new Bundle();
						// 实例化一个通知，指定图标、概要、时间
						int icon = R.drawable.push_ico;
						CharSequence tickerText = "标签安装服务评价";
						long when = System.currentTimeMillis();
						Notification notification = new Notification(icon,
								tickerText, when);
						// FLAG_AUTO_CANCEL removes the notification once it is tapped, and the
						// sound and vibration defaults are OR-ed into any existing defaults.
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						// 自定义布局
						RemoteViews contentView = new RemoteViews(context
								.getPackageName(), R.layout.notification);
						contentView.setImageViewResource(R.id.image,
								R.drawable.push_ico);
						contentView.setTextViewText(R.id.title, "标签安装服务评价");
						contentView.setTextViewText(R.id.text,
								"警察叔叔已帮您安装好防盗标签，来个评价吧！");
						// 将自定义后的view赋给通知
						notification.contentView = contentView;
						// 设置notification点击事件
						Intent notificationIntent = new Intent(context,
								InstallationEvaluationListActivity.class);
						notificationIntent.putExtras(NotifyBundle);
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, requestCode++,
										notificationIntent, 0);
						notification.contentIntent = contentIntent;
						// 删除事件
						PendingIntent mPendingIntent = PendingIntent
								.getBroadcast(context, 10000, new Intent(
										"com.syvaro.deleteNotification"),
										PendingIntent.FLAG_UPDATE_CURRENT);
						// Request code 10000 with FLAG_UPDATE_CURRENT makes every notification
						// share one delete broadcast for the "com.syvaro.deleteNotification"
						// action.
						notification.deleteIntent = mPendingIntent;
						// 把Notification传递给NotificationManager
						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(notifyID++, notification);
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						// In silent mode it also vibrates directly for 1000 ms.
						if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
							Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							vib.vibrate(1000);
						}
						break;
					case 7:
						String NewsID = json.getString("NewsID");
						String notiContent = json.getString("NewsTitle");
						// A title that is empty or only whitespace falls back to the default title
						// text.
						if (notiContent == null || notiContent.trim().equals("")) {
							notiContent = "新闻推送";
						}
						Bundle NotifyBundle3 = new Bundle();
						NotifyBundle3.putString("NewsID", NewsID);
						Intent remindIntent = new Intent(context,
								NewsParentActivity.class);
						remindIntent.putExtras(NotifyBundle3);
						NotificationCompat.Builder newsRemind = new NotificationCompat.Builder(
								context);
						newsRemind.setContentTitle(notiContent)
								.setContentText("点击查看").setTicker("新闻");
						createNotify(remindIntent, newsRemind);
						break;
					// Built the same way as type 5, except that the tap opens
					// OperationRecordsActivity with the bicycle ID under "BicycleNO".
					case 4:
						int id = json.getInt("BicycleID");
						Bundle NotifyBundle2 = new Bundle();
						NotifyBundle2.putString("BicycleNO", id + "");
						// 实例化一个通知，指定图标、概要、时间
						int icon1 = R.drawable.push_ico;
						CharSequence tickerText1 = "案情核实提醒";
						long when1 = System.currentTimeMillis();
						Notification notification1 = new Notification(icon1,
								tickerText1, when1);
						notification1.flags = Notification.FLAG_AUTO_CANCEL;
						notification1.defaults |= Notification.DEFAULT_SOUND;
						notification1.defaults |= Notification.DEFAULT_VIBRATE;
						// 自定义布局
						RemoteViews contentView1 = new RemoteViews(context
								.getPackageName(), R.layout.notification);
						contentView1.setImageViewResource(R.id.image,
								R.drawable.push_ico);
						contentView1.setTextViewText(R.id.title, "案情核实提醒");
						contentView1.setTextViewText(R.id.text,
								"您的案情已核实，公安民警正在帮您寻找被盗车，请到附近的派出所立案，并保存好回执单！");
						// 将自定义后的view赋给通知
						notification1.contentView = contentView1;
						// 设置notification点击事件
						Intent notificationIntent1 = new Intent(context,
								OperationRecordsActivity.class);
						notificationIntent1.putExtras(NotifyBundle2);
						PendingIntent contentIntent1 = PendingIntent
								.getActivity(context, requestCode++,
										notificationIntent1, 0);
						notification1.contentIntent = contentIntent1;
						// 删除事件
						PendingIntent mPendingIntent1 = PendingIntent
								.getBroadcast(context, 10000, new Intent(
										"com.syvaro.deleteNotification"),
										PendingIntent.FLAG_UPDATE_CURRENT);
						notification1.deleteIntent = mPendingIntent1;
						// 把Notification传递给NotificationManager
						NotificationManager mNotificationManager1 = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager1
								.notify(notifyID++, notification1);
						AudioManager am2 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						if (am2.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
							Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							vib.vibrate(1000);
						}
						break;
					// Types with no case here, including 6, post nothing.
					default:
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			// The client ID is only logged, not stored or sent.
			Log.i("111", "cid1:" + cid);
			break;
		default:
			break;
		}
	}

	/**
	 * Posts a notification from a builder that already holds its title, text and ticker, with
	 * intent opened on tap. It is synchronized on this receiver instance, so concurrent calls on
	 * the same instance take counter values one at a time.
	 */
	private synchronized void createNotify(final Intent intent,NotificationCompat.Builder notification) {
		String ns = Context.NOTIFICATION_SERVICE;
		// Request code flags 0 with a fresh request code gives this intent its own PendingIntent,
		// so its extras are not replaced by an earlier notification's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				requestCode++, intent, 0);
		Notification n = new Notification();
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		// This Notification is used only to compose the DEFAULT_SOUND | DEFAULT_VIBRATE mask
		// passed to setDefaults below.
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		notification.setContentIntent(pendingIntent).setWhen(
				System.currentTimeMillis()).setAutoCancel(true).setOngoing(
				false).setDefaults(n.defaults).setSmallIcon(
				R.drawable.push_ico);
		// The same fixed request code and action as the inline cases, so every notification
		// refreshes and reuses one delete broadcast.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context,10000,new Intent("com.syvaro.deleteNotification"),PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setDeleteIntent(deleteIntent);
		// notifyID++ gives each posted notification a new ID, so it adds to the earlier ones
		// instead of replacing them.
		mNotificationManager.notify(notifyID++ , notification.build());
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(1000);
		}
	}

	/*
	 * 修改未读通知数量
	 */
	private synchronized void reviseUnreadCount() {
		// Increments the stored unread count and shows it as the app badge, e.g. a stored 3
		// becomes 4 and the badge shows 4; a missing key counts as 0.
		int count = spUtil.getInt("UnreadPushCount", 0);
		spUtil.putInt("UnreadPushCount", ++count);
		BadgeUtil.setBadgeCount(context, count);
	}

}
