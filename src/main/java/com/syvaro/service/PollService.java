/*
 * Runs a task once a minute that rebroadcasts the default bicycle's lock state to the widget and
 * then walks every automatic lock rule, locking or unlocking that rule's bicycle when the rule's
 * stored next time has come. onStart starts the Timer and replaces any earlier one; onDestroy
 * cancels it and broadcasts to ServiceKilledReceiver. Each tick builds fresh DAOs over the shared
 * DBOpenHelper.sqLiteDatabase, so that database must already be open, because the first tick runs
 * at once. Lock changes go out as a "com.syvaro.clickwidget" broadcast with isLocked and a
 * "com.synchronous" broadcast with LockBicycle set to bikeID#1 or bikeID#0.
 */
package com.syvaro.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleTime;
import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.entity.BicycleLockStatusEntity;
import com.syvaro.receiver.ServiceKilledReceiver;
import com.syvaro.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PollService extends Service {
    // Restarting the service replaces this timer, and destroying it cancels it.
    private Timer time;
     
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }
     
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Cancelling the old timer first keeps repeated starts from stacking several schedules; a
        // delay of 0 and a period of 60000 ms run the first tick immediately and then once a
        // minute.
        if (time != null) {
            time.cancel();
        }
        time = new Timer();
        MyTask task = new MyTask();
        time.schedule(task, 0, 1000*60);
    }
     
    public void onDestroy() {
        if (time != null) {
            time.cancel();
        }
        Intent intent = new Intent(PollService.this,ServiceKilledReceiver.class);   
        sendBroadcast(intent);  
        super.onDestroy();
    }
     
    class MyTask extends TimerTask{
 
        public void run() {
			String defalutStatus = DBUtils.inquiryDefalutBikeStatus();
			// Only the string "1" counts as locked, and null or any other value sends isLocked
			// false, so the widget is refreshed on every tick whatever the rules do.
			if (defalutStatus != null && defalutStatus.equals("1")) {
				Intent intent = new Intent("com.syvaro.clickwidget");
				intent.putExtra("isLocked", true);
				sendBroadcast(intent);
			}
			else {
				Intent intent = new Intent("com.syvaro.clickwidget");
				intent.putExtra("isLocked", false);
				sendBroadcast(intent);
			}

			LockRuleDao lockRuleDao = new LockRuleDao(
					DBOpenHelper.sqLiteDatabase);
			BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
			BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(
					DBOpenHelper.sqLiteDatabase);

			List<AutomaticLockEntity> autoLockEntities = lockRuleDao
					.selectAllLockRule();
			// A rule is acted on only when dateCompare accepts its stored next time; isInRule then
			// picks lock or unlock. In both branches the next time is rewritten first through
			// GetNextTime with true or false, so the same rule does not fire again on the next
			// tick. An exception skips just this rule, and the loop goes on with the rest.
			for (int i = 0; i < autoLockEntities.size(); i++) {
				AutomaticLockEntity automaticLockEntity = autoLockEntities
						.get(i);
				String bikeID = automaticLockEntity.getBicycleID();
				int ruleID = automaticLockEntity.getID();
				String nextTime = lockRuleDao.selectNextTime(ruleID);
				try {
					if (LockRuleTime.dateCompare(nextTime)) {
						if (LockRuleTime.isInRule(automaticLockEntity)) {
							lockRuleDao.updateNextTime(
									ruleID,
									LockRuleTime.GetNextTime(
											automaticLockEntity, true));

							// With no status row yet for the bicycle, one is inserted with status
							// "1" and this rule's ID as text; otherwise updateToLock records the
							// lock against this rule.
							if (bicycleLockStatusDao.selectBicyleStatus(bikeID) == null) {
								List<BicycleLockStatusEntity> list = new ArrayList<BicycleLockStatusEntity>();
								BicycleLockStatusEntity bicycleLockStatusEntity = new BicycleLockStatusEntity(
										bikeID, "", "1", ruleID + "");
								list.add(bicycleLockStatusEntity);
								bicycleLockStatusDao.addBicycleLockStatus(list);
							}
							else {
								bicycleLockStatusDao.updateToLock(bikeID,
										false, ruleID);
							}
							// Notices go out only when selectBicyleLockRuleID returns false for
							// this bicycle; the widget hears of it only for the default bicycle,
							// while the LockBicycle broadcast is sent for any bicycle.
							if (!bicycleLockStatusDao
									.selectBicyleLockRuleID(automaticLockEntity
											.getBicycleID())) {
								if (bicycleDao.isDefaultByID(bikeID)) {
									Intent intent = new Intent(
											"com.syvaro.clickwidget");
									intent.putExtra("isLocked", true);
									sendBroadcast(intent);
								}
								Intent intent = new Intent("com.synchronous");
								intent.putExtra("LockBicycle", bikeID + "#"
										+ 1);
								sendBroadcast(intent);
							}
						}
						else {
							lockRuleDao.updateNextTime(
									ruleID,
									LockRuleTime.GetNextTime(
											automaticLockEntity, false));

							if (!bicycleLockStatusDao
									.selectBicyleLockRuleID(automaticLockEntity
											.getBicycleID())) {
								// The stored rule IDs are one comma-separated string; this rule's
								// own ID, empty entries and the literal "null" are dropped, e.g.
								// "3,5" for rule 3 leaves "5".
								String ruleIDs = bicycleLockStatusDao
										.selectBicyleLockRuleIDS(bikeID)
										.trim();

								// collect the other rules that still hold this bicycle locked
								String[] oldIDs = ruleIDs.split(",");
								String remainingIDs = "";
								for (int j = 0; j < oldIDs.length; j++) {
									if (!oldIDs[j].equals(ruleID + "")
											&& !"".equals(oldIDs[j])
											&& !"null".equals(oldIDs[j])) {
										remainingIDs = remainingIDs + oldIDs[j];
									}
								}
								// This is the same insert-or-update step as in the lock branch,
								// with status "0" and updateToUnlock.
								if (bicycleLockStatusDao
										.selectBicyleStatus(bikeID) == null) {
									List<BicycleLockStatusEntity> list = new ArrayList<BicycleLockStatusEntity>();
									BicycleLockStatusEntity bicycleLockStatusEntity = new BicycleLockStatusEntity(
											bikeID, "", "0", ruleID + "");
									list.add(bicycleLockStatusEntity);
									bicycleLockStatusDao
											.addBicycleLockStatus(list);
								}
								else {
									bicycleLockStatusDao.updateToUnlock(bikeID,
											ruleID + "");
								}

								// Unlock is announced only when no other rule ID remains: "3" for
								// rule 3 leaves "" and sends isLocked false and bikeID#0, while
								// "3,5" leaves "5" and nothing is sent.
								if (!(remainingIDs.split(",").length > 0)
										|| remainingIDs.equals("")
										|| remainingIDs.equals("null")) {
									if (bicycleDao.isDefaultByID(bikeID)) {
										Intent intent = new Intent(
												"com.syvaro.clickwidget");
										intent.putExtra("isLocked", false);
										sendBroadcast(intent);
									}
									Intent intent = new Intent(
											"com.synchronous");
									intent.putExtra("LockBicycle", bikeID + "#"
											+ 0);
									sendBroadcast(intent);
								}
							}

						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
         
    }
}
