/*
 * Keeps each bicycle's lock state in the BicycleLockStatus table as a Status flag and a
 * comma-separated LockRuleIDs list, where the update methods write '1' for locked and '0' for
 * unlocked, and "-1" in the list marks a manual lock. updateToLock and updateToUnlock read the
 * current list through selectBicyleLockRuleIDS, edit it as a string and write it back.
 * updateToUnlock also asks LockRuleDao.selectIsIn whether each remaining rule still applies. The
 * update and select methods are synchronized on the DAO instance, so callers sharing one instance
 * cannot interleave these read-modify-write steps.
 */
package com.syvaro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvaro.entity.BicycleLockStatusEntity;

import java.util.List;

public class BicycleLockStatusDao {
	
	private SQLiteDatabase db;

	public BicycleLockStatusDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Inserts one row per entity with every value passed through String.valueOf, so a null object
	 * field is stored as the text "null", which is why later parsing skips "null" entries. An
	 * exception stops the loop, keeps the rows already inserted and makes the method return false.
	 */
	public boolean addBicycleLockStatus(List<BicycleLockStatusEntity> bicycleLockStatuses) {
		boolean isSuccess = true;
		try {
			for (BicycleLockStatusEntity bicycleLockStatusEntity : bicycleLockStatuses) {
				String sql = "insert into BicycleLockStatus"
						+ " (BicycleID,UpdateTime,Status,LockRuleIDs) values(?,?,?,?)";
				db.execSQL(sql, new Object[] {
						String.valueOf(bicycleLockStatusEntity.getBicycleID()),
						String.valueOf(bicycleLockStatusEntity.getUpdateTime()),
						String.valueOf(bicycleLockStatusEntity.getStatus()),
						String.valueOf(bicycleLockStatusEntity.getLockRuleIDs()) });
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	/**
	 * @param isHand 是否手动上锁
	 */
	public synchronized void updateToLock(String BicycleID,boolean isHand,int LockRuleIDs) {
		try {
			String sql = "";
			Object[] args = null;
			// A manual lock replaces whatever list was stored with "-1", discarding any rule IDs.
			if(isHand) {
				sql = " update BicycleLockStatus SET Status = '1', "
						+ "LockRuleIDs = '-1' WHERE BicycleID = ? ";
				args = new Object[] { String.valueOf(BicycleID) };

			}else {
				// A rule-driven lock merges LockRuleIDs into the stored list instead of replacing
				// it.
				String ids = selectBicyleLockRuleIDS(BicycleID).trim();

				// When the list contains "-1", neither branch sets sql, so nothing is written and
				// the manual lock stays in place.
				if(ids!=null&&!"null".equals(ids)&&!ids.equals("")&&!ids.contains("-1")) {
					String[] idArr = ids.split(",");
					String ID = "";
					// Drops existing copies of the rule ID and any "null" entries, then appends
					// the ID once: stored "3,5" with rule 5 stays "3,5", and with rule 7 becomes
					// "3,5,7".
					for(int i=0; i<idArr.length; i++) {
						if(!idArr[i].equals(LockRuleIDs+"")&&!idArr[i].equals("null")) {
							ID = ID + idArr[i] + ",";
						}
					}
					ID = ID + LockRuleIDs;
					sql = " update BicycleLockStatus SET Status = '1', "
							+ "LockRuleIDs = ? WHERE BicycleID = ? ";
					args = new Object[] { ID, String.valueOf(BicycleID) };
				}else if(ids==null||ids.equals("")||ids.equals("null")) {
					sql = " update BicycleLockStatus SET Status = '1', "
							+ "LockRuleIDs = ? WHERE BicycleID = ? ";
					args = new Object[] { String.valueOf(LockRuleIDs), String.valueOf(BicycleID) };
				}
			}
			// An empty sql means no branch applied, so the row is left unchanged.
			if(!sql.equals("")) {
				db.execSQL(sql, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void updateToUnlock(String BicycleID,String LockRuleIDs) {
		try {
			// A null or empty rule ID means there is nothing to release.
			if(LockRuleIDs==null||"".equals(LockRuleIDs)){
				return;
			}
			String sql = "";
			Object[] args = null;
			LockRuleDao lockDao = new LockRuleDao(DBOpenHelper.sqLiteDatabase);
			// "-2" is a full unlock: the status is cleared and the whole list is emptied
			// regardless of its contents.
			if(LockRuleIDs.equals("-2")) {
				sql = " update BicycleLockStatus SET Status = '0', "
						+ "LockRuleIDs =null "
						+ " WHERE BicycleID = ? ";
				args = new Object[] { String.valueOf(BicycleID) };
			}else {
				String ids = selectBicyleLockRuleIDS(BicycleID).trim();

				// An empty list or a list holding "-1" leaves sql empty, so ending a rule never
				// lifts a manual lock.
				if(ids != null&&!"".equals(ids)&&!ids.contains("-1")) {
					String[] idArr = ids.split(",");
					String newIds = "";
					// Keeps the other IDs only if selectIsIn reports them active now: with
					// "3,5,7", releasing 5 while only rule 3 is in its time window leaves "3,",
					// and the trailing comma is ignored by later splits.
					for(int i=0; i<idArr.length; i++) {
						if(!idArr[i].equals(LockRuleIDs)&&!"".equals(idArr[i])&&!"null".equals(idArr[i])) {
							if(lockDao.selectIsIn(idArr[i])) {
								newIds = newIds + idArr[i] + ",";
							}
						}
					}
					// If no other rule still applies, the bicycle becomes unlocked and its list
					// becomes null.
					if(!"".equals(newIds)&&newIds.split(",").length>0) {
						sql = " update BicycleLockStatus SET Status = '1', "
								+ "LockRuleIDs =? "
								+ " WHERE BicycleID = ? ";
						args = new Object[] { newIds, String.valueOf(BicycleID) };
					}else {
						sql = " update BicycleLockStatus SET Status = '0', "
								+ "LockRuleIDs =null "
								+ " WHERE BicycleID = ? ";
						args = new Object[] { String.valueOf(BicycleID) };
					}
				}
			}
			if(!sql.equals("")) {
				db.execSQL(sql, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the Status of the last matching row, "0" when that column is null, and null when the
	 * bicycle has no row.
	 */
	public  synchronized  String  selectBicyleStatus(String BicycleID) {
		Cursor c = null;
		String status  = null;
		try {
			c = db.rawQuery("select Status from BicycleLockStatus where BicycleID=?",
					new String[] { String.valueOf(BicycleID) });
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					status =  c.getString(0);
				} else {
					status = "0";
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return status;
	}

	/**
	 * True only when the last matching row's list is exactly "-1", meaning a manual lock; a list
	 * that merely contains "-1" among other IDs yields false.
	 */
	public  synchronized  boolean  selectBicyleLockRuleID(String BicycleID) {
		Cursor c = null;
		boolean status  = false;
		try {
			c = db.rawQuery("select LockRuleIDs from BicycleLockStatus where BicycleID=?",
					new String[] { String.valueOf(BicycleID) });
			while (c.moveToNext()) {
				if ("-1".equals(c.getString(0))) {
					status =  true;
				} else {
					status = false;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return status;
	}

	public  synchronized  String  selectBicyleLockRuleIDS(String BicycleID) {
		Cursor c = null;
		String IDs  = "";
		try {
			c = db.rawQuery("select * from BicycleLockStatus where BicycleID=?",
					new String[] { String.valueOf(BicycleID) });
			while (c.moveToNext()) {
				// Column 4 is LockRuleIDs by the CREATE TABLE order (ID, BicycleID, UpdateTime,
				// Status, LockRuleIDs). The method returns "" for a missing row or a null column,
				// but can still return the text "null".
				if (c.getString(4) != null) {
					IDs = c.getString(4);
				} else {
					IDs = "";
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return IDs;
	}
}
