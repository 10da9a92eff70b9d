/*
 * Replaces the local bicycle data in one transaction. The old rows and cached photos are deleted
 * first. Each non-null list from the server entity is then inserted through its DAO, and the
 * transaction is committed only when every insert reports success. Only after a commit does a new
 * thread download each bicycle's photo to the path that getLocalCachePhoto gives, where the rest
 * of the app reads it.
 */
package com.syvaro.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleDetailDao;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.DataSyncEntity;

/**
 * 数据同步: the server's full copy of the user's bicycles, lock rules, rule details and lock
 * status replaces the local tables, then each bicycle's photo is fetched into the local cache.
 * dataSyncSuccessful is called once, on the calling thread; iamgeSyncSuccessful later, from a
 * worker thread.
 */
public class DataSync {

	private DataSyncEntity entity;
	private Context context;
	private Callback callback;

	public interface Callback {
		void dataSyncSuccessful(boolean isSuccessful);

		void iamgeSyncSuccessful(boolean isSuccessful);
	}

	public DataSync(DataSyncEntity entity, Context context, Callback callback) {
		this.entity = entity;
		// Keeping the application context means the photo thread holds on to no activity.
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	public void sync() {
		SQLiteDatabase db = DBOpenHelper.sqLiteDatabase;
		boolean ok = false;
		db.beginTransaction();
		try {
			Utils.deleteLocalData(context);
			// The && chain stops at the first DAO that returns false, so later lists are not
			// written. A null list counts as success: for example, a null rule-detail list still
			// lets the status list be written.
			ok = (entity.getBicycleInfo() == null || new BicycleDao(db).addBicycle(entity.getBicycleInfo()))
					&& (entity.getLockRuleInfo() == null || new LockRuleDao(db).addLockRule(entity.getLockRuleInfo()))
					&& (entity.getLockRuleDetailInfo() == null
							|| new LockRuleDetailDao(db).addLockRuleDetail(entity.getLockRuleDetailInfo()))
					&& (entity.getBicycleLockStatus() == null
							|| new BicycleLockStatusDao(db).addBicycleLockStatus(entity.getBicycleLockStatus()));
			if (ok) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction rolls back whenever setTransactionSuccessful was not called,
			// including after an exception. The table deletes in deleteLocalData are undone along
			// with the inserts, but the deleted photo files are not restored.
			db.endTransaction();
		}
		callback.dataSyncSuccessful(ok);
		if (ok) {
			final List<BicycleEntity> bicycles = entity.getBicycleInfo() == null
					? new ArrayList<BicycleEntity>() : entity.getBicycleInfo();
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean allSaved = true;
					for (BicycleEntity bicycle : bicycles) {
						// &= is used instead of && so that every photo is tried even after one
						// fails; the callback gets false if any single photo failed.
						allSaved &= savePhoto(bicycle);
					}
					callback.iamgeSyncSuccessful(allSaved);
				}
			}).start();
		}
	}

	private boolean savePhoto(BicycleEntity bicycle) {
		// A bicycle without an image URL counts as saved.
		if (bicycle.get_ImageUrl() == null || bicycle.get_ImageUrl().equals("")) {
			return true;
		}
		try {
			File file = new File(Utils.getLocalCachePhoto("", bicycle.get_ID(), context));
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(bicycle.get_ImageUrl()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200 counts as failure, and no file is written.
			if (conn.getResponseCode() != 200) {
				return false;
			}
			Utils.copy(conn.getInputStream(), new FileOutputStream(file));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
