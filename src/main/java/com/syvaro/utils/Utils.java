/*
 * Holds static state that the screens share without passing it along: the current fix, the chosen
 * city and the plate-number flag. It also holds the helpers they call: toasts posted to the main
 * thread, a network check, Base64 text, the local bicycle-data reset that DataSync runs,
 * photo-cache paths, date checks and file copying. The file helpers all finish through copy, which
 * closes both streams, so their callers never close them.
 */
package com.syvaro.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.syvaro.activity.R;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.CityEntity;

/**
 * 工具类: the state shared by the screens (the location fix, the chosen city) and small helpers.
 */
public class Utils {

	/** 当前定位信息, set by the location service or by CityChooseActivity. */
	public static AMapLocation aMapLocation;
	/** 手动选择的城市, which overrides the located city. */
	public static CityEntity cityEntity;
	/** 是否显示车牌号 (non-zero shows the plate-number row). */
	public static int IsShowPlateNO;
	/** 登记照片的缓存目录, where the camera app writes the registration photos. */
	public static String REGISTER_PHOTO_CACHE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/SyvaRo/photo/";

	/**
	 * The handler is bound to the main looper when the class loads, so promptToast works even from
	 * threads that have no looper.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Shows a toast; may be called from any thread. */
	public static void promptToast(final Context context, final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because the posted toast may run after the
				// calling activity has gone.
				Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String EncodeBase64ToString(String text) {
		try {
			// The text is encoded as Base64 without line breaks; a conversion failure gives ""
			// instead of an exception.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static String DcodeBase64ToString(String text) {
		try {
			// Invalid Base64 makes decode throw, which is caught here, so bad input gives "".
			return new String(Base64.decode(text, Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** 删除本地车辆数据: the bicycles, rules, rule details, lock status and cached photos. */
	public static void deleteLocalData(Context context) {
		// These deletes join any transaction already open on the database, as in DataSync.
		DBOpenHelper.sqLiteDatabase.execSQL("delete from Bicycle");
		DBOpenHelper.sqLiteDatabase.execSQL("delete from LockRule");
		DBOpenHelper.sqLiteDatabase.execSQL("delete from LockRuleDetail");
		DBOpenHelper.sqLiteDatabase.execSQL("delete from BicycleLockStatus");
		// This is the same directory that getLocalCachePhoto builds paths in, so every cached
		// bicycle photo is removed.
		deleteFilsPhoto(context.getFilesDir().getAbsolutePath() + "/photo/");
	}

	/** 车辆照片的本地缓存路径: prefix "" gives a file path, "file:///" an image-loader URI. */
	public static String getLocalCachePhoto(String prefix, String bicycleID, Context context) {
		// With prefix "" and ID "12", the result is the files directory followed by
		// "/photo/12.jpg".
		return prefix + context.getFilesDir().getAbsolutePath() + "/photo/" + bicycleID + ".jpg";
	}

	/** Deletes the files in a directory. */
	public static void deleteFilsPhoto(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only the entries directly inside dir are deleted; a subdirectory goes only if it
				// is empty, and a missing directory is not an error.
				file.delete();
			}
		}
	}

	public static int dip2px(Context context, int dp) {
		// The + 0.5f rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 定位信息是否可用; a toast says so when it isn't. */
	public static boolean isLocationInfo(Context context, AMapLocation location) {
		// Both the city code and the area code must be present; a fix missing either one is
		// treated as no fix.
		if (location == null || location.getCityCode() == null || location.getCityCode().equals("")
				|| location.getAdCode() == null || location.getAdCode().equals("")) {
			promptToast(context, context.getString(R.string.locate_failure));
			return false;
		}
		return true;
	}

	public static String getNowTime() {
		// A new formatter is made on each call and uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static Date getNowDate() {
		return new Date();
	}

	/** 星期: "1" (Monday) to "7" (Sunday). */
	public static String getWeekday(Date date) {
		if (date == null) {
			// A null date gives "error" instead of a weekday number.
			return "error";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting one gives Monday 1 through
		// Saturday 6 and Sunday 0, which is mapped to 7; Wednesday, for example, gives 4 - 1 = 3.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		return String.valueOf(day == 0 ? 7 : day);
	}

	/** 日期("yyyy-M-d")不晚于今天. */
	public static boolean dateCheck(String date) {
		try {
			// Single-digit and two-digit months and days both parse, so "-3-" and "-03-" are both
			// accepted.
			Date d = new SimpleDateFormat("yyyy-M-d").parse(date);
			Calendar today = Calendar.getInstance();
			// The limit is midnight at the start of today. A parsed date also falls at midnight,
			// so today passes and only tomorrow or later fails.
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			return !d.after(today.getTime());
		} catch (ParseException e) {
			return false;
		}
	}

	/** Deletes a file or a whole directory tree. */
	public static void RecursionDeleteFile(File file) {
		// Children are deleted first because File.delete does not remove a directory that is not
		// empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					RecursionDeleteFile(child);
				}
			}
		}
		file.delete();
	}

	/** Copies the asset folder assetDir into destDir. */
	public static void copyFilesFassets(Context context, String assetDir, String destDir) {
		try {
			String[] names = context.getAssets().list(assetDir);
			// A name with children is treated as a directory and copied recursively; a name with
			// none is opened and copied as a file.
			if (names != null && names.length > 0) {
				new File(destDir).mkdirs();
				for (String name : names) {
					copyFilesFassets(context, assetDir + "/" + name, destDir + "/" + name);
				}
			} else {
				InputStream in = context.getAssets().open(assetDir);
				copy(in, new FileOutputStream(destDir));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void upZipFile(File zipFile, String destDir) throws Exception {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are taken as paths under destDir. Parent directories are created
				// here because an archive may list files without listing their directories.
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					// copy closes both the entry stream and the output file before the next entry
					// is read.
					copy(zip.getInputStream(entry), new FileOutputStream(out));
				}
			}
		} finally {
			zip.close();
		}
	}

	/** Copies the stream into out and closes both. */
	static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
