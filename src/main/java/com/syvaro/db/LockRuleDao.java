/*
 * Stores lock rules in LockRule, each with a time window per bicycle, an enabled flag and a next
 * effect time. The rules are read joined with their one-row-per-weekday entries in LockRuleDetail
 * and with the bicycle's AreaCode. The list queries fold the join rows into one
 * AutomaticLockEntity per rule with a comma-joined weeks string. selectIsIn rebuilds such an
 * entity for a single rule and hands it to LockRuleTime.isInRule; BicycleLockStatusDao relies on
 * that when unlocking. Errors are caught and printed, and are reported through false, -1, null or
 * an empty list.
 */
package com.syvaro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.entity.LockRuleEntity;
import com.syvaro.entity.LockRulesInfoEntity;

import java.util.ArrayList;
import java.util.List;

public class LockRuleDao {
	
	private SQLiteDatabase db;

	public LockRuleDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Writes the entity's own ID, which LockRuleDetail.LockRuleID rows refer to; this method adds
	 * no weekday rows itself. On an exception, earlier rows remain and the method returns false.
	 */
	public boolean addLockRule(List<LockRuleEntity> lockRules) {
		boolean isSuccess = true;
		try {
			for (LockRuleEntity lockRuleEntity : lockRules) {
				String sql = "insert into LockRule" + " (ID,BicycleID,StartTime,EndTime,"
						+ "IsEnabled,NextEffectTime) values(?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] {
						lockRuleEntity.getID(),
						String.valueOf(lockRuleEntity.getBicycleID()),
						String.valueOf(lockRuleEntity.getStartTime()),
						String.valueOf(lockRuleEntity.getEndTime()),
						String.valueOf(lockRuleEntity.getIsEnabled()),
						String.valueOf(lockRuleEntity.getNextTakeEffect()) });
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * The inner joins drop any rule that has no weekday rows or no Bicycle row for its BicycleID.
	 */
	public synchronized List<AutomaticLockEntity> selectLockRule(String BicycleID) {
		Cursor c = null;
		List<AutomaticLockEntity> lockRuleInfo = new ArrayList<AutomaticLockEntity>();
		try {
			c = db.rawQuery("SELECT a.BicycleID,StartTime,EndTime,IsEnabled,Week,a.ID,AreaCode FROM LockRule a"
					+ " INNER JOIN LockRuleDetail b ON a.ID=b.LockRuleID INNER JOIN Bicycle c "
					+ " ON a.BicycleID=c.BicycleID where a.BicycleID=? ORDER BY a.ID ASC,Week ASC",
					new String[] { String.valueOf(BicycleID) });
			while (c.moveToNext()) {
				boolean flag = false;
				// Rows arrive sorted by rule ID, then Week. The first row for an ID creates the
				// entity and later rows append their weekday: rule 4 with weeks 1, 3 and 5 builds
				// "1,3,5,". Column indexes follow the SELECT list: 0 BicycleID, 1 StartTime, 2
				// EndTime, 3 IsEnabled, 4 Week, 5 ID and 6 AreaCode.
				for(AutomaticLockEntity autoLockRule : lockRuleInfo) {
					if(c.getInt(5) == autoLockRule.getID()) {
						autoLockRule.setWeeks(autoLockRule.getWeeks() + c.getString(4) + ",");
						flag = true;
					}
				}
				if(!flag) {
					lockRuleInfo.add(new AutomaticLockEntity(c.getString(1), c.getString(2), c.getString(4) + ",", c.getInt(3), c.getInt(5), c.getString(0),c.getString(6)));
				}
			} 
			//去掉weeks结尾的逗号
			for(AutomaticLockEntity autoLockRule : lockRuleInfo) {
				String temp = autoLockRule.getWeeks();
				// Trims the final comma, so "1,3,5," becomes "1,3,5".
				if(temp.substring(temp.length()-1, temp.length()).equals(",")) {
					autoLockRule.setWeeks(temp.substring(0, temp.length()-1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lockRuleInfo;
	}
	
	/**
	 * Same folding as selectLockRule, but over every bicycle's rules.
	 */
	public synchronized List<AutomaticLockEntity> selectAllLockRule() {
		Cursor c = null;
		List<AutomaticLockEntity> lockRuleInfo = new ArrayList<AutomaticLockEntity>();
		try {
			c = db.rawQuery("SELECT a.BicycleID,StartTime,EndTime,IsEnabled,Week,a.ID,AreaCode FROM LockRule a"
					+ " INNER JOIN LockRuleDetail b ON a.ID=b.LockRuleID INNER JOIN Bicycle c "
					+ " ON a.BicycleID=c.BicycleID ORDER BY a.ID ASC,Week ASC", null);
			while (c.moveToNext()) {
				boolean flag = false;
				for(AutomaticLockEntity autoLockRule : lockRuleInfo) {
					if(c.getInt(5) == autoLockRule.getID()) {
						autoLockRule.setWeeks(autoLockRule.getWeeks() + c.getString(4) + ",");
						flag = true;
					}
				}
				if(!flag) {
					lockRuleInfo.add(new AutomaticLockEntity(c.getString(1), c.getString(2), c.getString(4) + ",", c.getInt(3), c.getInt(5), c.getString(0),c.getString(6)));
				}
			} 
			//去掉weeks结尾的逗号
			for(AutomaticLockEntity autoLockRule : lockRuleInfo) {
				String temp = autoLockRule.getWeeks();
				if(temp.substring(temp.length()-1, temp.length()).equals(",")) {
					autoLockRule.setWeeks(temp.substring(0, temp.length()-1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lockRuleInfo;
	}
	
	public synchronized boolean selectIsIn(String ID) {
		Cursor c = null;
		boolean isIn = false;
		String startTime = null;
		String endTime = null;
		String weeks = "";
		// An empty or null ID skips both queries and counts as not in effect.
		if(ID==null||"".equals(ID)){
			return isIn;
		}
		try {
			c = db.rawQuery("SELECT StartTime,EndTime from LockRule where ID=?", new String[] { ID });
			while (c.moveToNext()) {
				startTime = c.getString(0);
				endTime = c.getString(1);
			} 
			// Closed here because c is reassigned to the second query, and finally closes only
			// that later cursor.
			c.close();

			c = db.rawQuery("SELECT Week from LockRuleDetail where LockRuleID=?", new String[] { ID });
			while (c.moveToNext()) {
				weeks = weeks + c.getString(0) + ",";
			} 
			
			// Unlike the list queries, weeks keeps its trailing comma here, for example "1,3,".
			// The ID and bicycle arguments are passed as 0 and empty strings.
			isIn = LockRuleTime.isInRule(new AutomaticLockEntity(startTime,endTime,weeks,0,0,"",""));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return isIn;
	}
	
	public synchronized String selectNextTime(int ID) {
		Cursor c = null;
		String nexTime = null;
		try {
			// Returns null when no rule has this ID.
			c = db.rawQuery("SELECT NextEffectTime from LockRule where ID='" + ID + "'", null);
			while (c.moveToNext()) {
				nexTime = c.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return nexTime;
	}
	
	public synchronized boolean updateNextTime(int ID,String nextTime) {
		boolean flag = false;
		try {
			String sql = "update  LockRule set NextEffectTime=?"
					+ " WHERE ID='"+ID+"'";
			// Returns true once the statement runs, even if no row matched; a null nextTime is
			// stored as the text "null".
			db.execSQL(sql, new Object[] { String.valueOf(nextTime) });
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return flag;
	}
	
	public synchronized int selectLockRuleCount(String BicycleID) {
		Cursor c = null;
		// -1 distinguishes a failed query from a bicycle with zero rules.
		int count = -1;
		try {
			c = db.rawQuery("SELECT count(*) from LockRule where BicycleID=?",
					new String[] { String.valueOf(BicycleID) });
			while (c.moveToNext()) {
				count = c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}
	
	public synchronized boolean updateLockRule(List<LockRuleEntity> lockRules){
		boolean flag = false;
		try {
			for(LockRuleEntity lockRule:lockRules){
				String sql = "UPDATE LockRule SET StartTime=?,"
					+ "EndTime=?,IsEnabled=?,"
					+ "NextEffectTime=? WHERE ID=?";
				// Rules are matched by ID, and only the time, enabled and next-time columns
				// change. An exception leaves the earlier updates applied and returns false.
				db.execSQL(sql, new Object[] {
						String.valueOf(lockRule.getStartTime()),
						String.valueOf(lockRule.getEndTime()),
						String.valueOf(lockRule.getIsEnabled()),
						String.valueOf(lockRule.getNextTakeEffect()),
						String.valueOf(lockRule.getID()) });
			}
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//删除指定
	public synchronized  boolean deleteLockRule(int ID){
		boolean flag = false;
		try {
			// Removes only the LockRule row; LockRuleDetail rows with this LockRuleID are not
			// touched here.
			String sql = "DELETE FROM LockRule WHERE ID='" + ID + "'";
			db.execSQL(sql);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//修改规则的Enable
	public synchronized  boolean updateLockRuleEnable(int isEnable,int ID,String nextTime){
		boolean flag = false;
		try {
			// Sets the enabled flag and the next effect time together in one statement.
			String sql = "UPDATE LockRule SET IsEnabled='" + isEnable + "',NextEffectTime=? where ID='" + ID + "'";
			db.execSQL(sql, new Object[] { String.valueOf(nextTime) });
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public  synchronized  List<LockRulesInfoEntity> selectLockRuleInfo(String BicycleID, int Week,String LockRuleID) {
		Cursor c = null;
		List<LockRulesInfoEntity> list = new ArrayList<LockRulesInfoEntity>();
		try {
			// Selects enabled-rule weekday rows for the given day or the day before; for Week 1
			// the day before wraps to 7, and Week 4 gives BETWEEN 3 AND 4.
			if(Week==1){
				c = db.rawQuery(
						"SELECT StartTime,EndTime,Week FROM LockRule a INNER JOIN LockRuleDetail b"
								+ " ON a.ID=b.LockRuleID WHERE IsEnabled=1 AND BicycleID=?"
								+ " AND LockRuleID=? and (Week=7 OR Week=1)",
						new String[] { String.valueOf(BicycleID), String.valueOf(LockRuleID) });
			}else{
				c = db.rawQuery(
						"SELECT StartTime,EndTime,Week FROM LockRule a INNER JOIN LockRuleDetail b"
								+ " ON a.ID=b.LockRuleID WHERE IsEnabled=1 AND BicycleID=?"
								+ " AND LockRuleID=? and (Week BETWEEN "+(Week-1)+" AND "+Week+")",
						new String[] { String.valueOf(BicycleID), String.valueOf(LockRuleID) });

			}
			while (c.moveToNext()) {
				// Columns map to start time, end time and the integer weekday.
				list.add(new LockRulesInfoEntity(c.getString(0),c.getString(1),c.getInt(2)));
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
}
