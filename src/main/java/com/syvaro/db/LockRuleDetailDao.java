/*
 * Inserts, rewrites and deletes rows of the LockRuleDetail table, each pairing a lock rule ID with
 * a week value, through a SQLiteDatabase handed in by the caller. Each method runs its statements
 * one at a time without opening a transaction of its own. A failure is printed and reported only
 * as a false return.
 */
package com.syvaro.db;

import android.database.sqlite.SQLiteDatabase;

import com.syvaro.entity.LockRuleDetailEntity;

import java.util.List;

public class LockRuleDetailDao {
    /**
     * Supplied by the caller; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    public LockRuleDetailDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Runs one insert per entity, binding both values as strings. Returns true once every insert
     * has run, or false at the first exception; rows inserted before the failure are not removed
     * here.
     */
    public boolean addLockRuleDetail(List<LockRuleDetailEntity> lockRuleDetailEntities) {

        try {
            for (LockRuleDetailEntity lockRuleDetailEntity : lockRuleDetailEntities) {
                String sql = "insert into LockRuleDetail (LockRuleID,Week) values(?,?)";
                db.execSQL(sql, new Object[] { String.valueOf(lockRuleDetailEntity.getLockRuleID()),
                        String.valueOf(lockRuleDetailEntity.getWeek()) });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return false;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Each entity rewrites Week on every row carrying its LockRuleID, not on a single row. An
     * empty list returns true without touching the table.
     */
    public synchronized boolean updateLockRuleDetail(List<LockRuleDetailEntity> lstLockRuleDetailEntity) {
        boolean result = false;
        try {
            for (LockRuleDetailEntity lockRuleDetailEntity : lstLockRuleDetailEntity) {
                String sql = "UPDATE LockRuleDetail SET Week=? WHERE LockRuleID=?";
                db.execSQL(sql, new Object[] { String.valueOf(lockRuleDetailEntity.getWeek()),
                        String.valueOf(lockRuleDetailEntity.getLockRuleID()) });
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every detail row of the rule. True means the statement ran, even when no row
     * matched.
     */
    public synchronized boolean deleteLockRuleDetail(int lockRuleID) {
        boolean result = false;
        try {
            String sql = "DELETE FROM LockRuleDetail WHERE LockRuleID='" + lockRuleID + "'";
            db.execSQL(sql);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
