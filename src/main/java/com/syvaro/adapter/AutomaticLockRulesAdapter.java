/*
 * Shows the lock rules held in AutomaticLockActivity's static list as rows, each with a time span,
 * weekday labels and an enable toggle. Tapping a toggle checks the network, sends SUBMIT_START to
 * the handler and starts an AsyncTask that PUTs the rule with its enable flag flipped. On a
 * successful reply the task updates the local lock-rule and lock-status tables, reloads the static
 * list for the rule's bicycle, redraws the rows and starts PollService. The adapter, the task and
 * the activity all read and replace that one static list.
 */
package com.syvaro.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.activity.AutomaticLockActivity;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleTime;
import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.entity.ReportLockRuleResultEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;

/**
 * The adapter itself is the click listener for every row's toggle, and the row position comes from
 * the toggle's tag.
 */
public class AutomaticLockRulesAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	private MyApplication application;
	/**
	 * Receives SUBMIT_START, SUBMIT_END and BICYCLE_NOT_EXISTS messages, so the activity can react
	 * to the request's progress.
	 */
	private Handler handler;

	public AutomaticLockRulesAdapter(LayoutInflater inflater, Context context,Handler handler) {
		this.inflater = inflater;
		this.context = context;
		this.application=(MyApplication)context.getApplicationContext();
		this.handler=handler;

	}

	public int getCount() {
		// Reads the static list on each call, so after the list is replaced, notifyDataSetChanged
		// shows the new contents.
		return AutomaticLockActivity.list.size();

	}

	public Object getItem(int position) {

		return AutomaticLockActivity.list.get(position);
	}

	public long getItemId(int id) {
		return id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Views are inflated and looked up only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.automatic_lock_listview_item,
					null);
			viewHolder.automatic_lock_locktime = (TextView) convertView
					.findViewById(R.id.automatic_lock_locktime);
			viewHolder.automatic_lock_lockday = (TextView) convertView
					.findViewById(R.id.automatic_lock_lockday);
			viewHolder.automatic_lock_rulesenable = (ToggleButton) convertView
					.findViewById(R.id.automatic_lock_isenable);
			viewHolder.automatic_lock_rulesenable.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		AutomaticLockEntity entity=AutomaticLockActivity.list.get(position);
		
		viewHolder.automatic_lock_locktime.setText(entity.getStartTime()+"——"+entity.getEndTime());
		StringBuilder weeks=new StringBuilder();
		// Weeks is a comma-separated list of day numbers 1 to 7; for example "1,3" builds the
		// labels for days 1 and 3, each followed by two spaces. A number outside 1 to 7 adds
		// nothing, and a non-numeric part makes parseInt throw.
		String[] sArray = entity.getWeeks().split(",");
		for (int i = 0,y=sArray.length; i < y; i++) {
			switch (Integer.parseInt(sArray[i])) {
			case 1:
				weeks.append("周一  ");
				break;
			case 2:
				weeks.append("周二  ");
				break;
			case 3:
				weeks.append("周三  ");
				break;
			case 4:
				weeks.append("周四  ");
				break;
			case 5:
				weeks.append("周五  ");
				break;
			case 6:
				weeks.append("周六  ");
				break;
			case 7:
				weeks.append("周日  ");
				break;
			}	
		}
		
		// Each label ends in two spaces, so the last two characters are dropped. When no number
		// matched, the text view is cleared.
		if(weeks.length()>2){
			viewHolder.automatic_lock_lockday.setText(weeks.substring(0, (weeks.length()-2)));
		}else{
			viewHolder.automatic_lock_lockday.setText("");
		}
		
		// Only a flag of 1 shows as checked; any other value shows as unchecked.
		if(entity.getIsEnabled()==1){
			viewHolder.automatic_lock_rulesenable.setChecked(true);
		}else{
			viewHolder.automatic_lock_rulesenable.setChecked(false);
		}
		// The position is reset on every bind because a recycled toggle may still carry the tag of
		// an older row.
		viewHolder.automatic_lock_rulesenable.setTag(position);
		return convertView;
	}

	class ViewHolder {
		TextView automatic_lock_locktime;
		TextView automatic_lock_lockday;
		ToggleButton automatic_lock_rulesenable;
	}

	@Override
	public void onClick(View v) {
		if(Utils.checkNetwork(context)){
			handler.sendEmptyMessage(AutomaticLockActivity.SUBMIT_START);
			setIsEnable child = new setIsEnable();
			// The task runs in the background, so the request has not finished when execute
			// returns.
			child.execute((Integer)v.getTag());
			if(!child.flag)
				((ToggleButton)v).setChecked(!((ToggleButton)v).isChecked());					
		}else{
			Toast.makeText(context, context.getString(R.string.automatic_lock_check_network), Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	private class setIsEnable extends AsyncTask<Integer,String,String>{
		/**
		 * Both fields stay -1 until doInBackground sets them, and onPostExecute treats -1 as a
		 * failed request.
		 */
		private int isEnabled=-1;
		private int position=-1;
		public boolean flag=false;
		@Override
		protected String doInBackground(Integer... params) {
			position=params[0];
			String authorizationCode = application.getLoginInfo()
					.getAuthorizationCode();
			String userID = "" + application.getLoginInfo().getID();
			String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT,
					"/api/LockRule/PutUpdateLockRule?authorizationCode="
							+ authorizationCode + "&userID=" + userID);
			// XOR with 1 flips the stored flag: 1 ^ 1 = 0 turns the rule off, and 0 ^ 1 = 1 turns
			// it on.
			isEnabled=AutomaticLockActivity.list.get(position).getIsEnabled() ^ 1;
			// The request body is a copy of the listed rule with only the flipped flag changed and
			// the area code trimmed.
			return HttpClientUtil
					.httpPut(url, new Gson()
							.toJson(new AutomaticLockEntity(
									AutomaticLockActivity.list.get(position).getStartTime(),
									AutomaticLockActivity.list.get(position).getEndTime(),
									AutomaticLockActivity.list.get(position).getWeeks(),
									isEnabled,
									AutomaticLockActivity.list.get(position).getID(),
									AutomaticLockActivity.list.get(position).getBicycleID(),
									AutomaticLockActivity.list.get(position).getAreaCode().trim()
									)));
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply, the text "null", an empty reply, or fields never set are all reported
			// as a failed change.
			if (result == null || "null".equals(result) || "".equals(result) || isEnabled==-1 || position==-1) {
				Toast.makeText(context, context.getString(R.string.automatic_lock_modify_rules_failure),
						Toast.LENGTH_LONG).show();
			} else {
				// A reply containing "-" is a negative error code: -10 logs out, -3 is passed on
				// as BICYCLE_NOT_EXISTS, and anything else shows the failure toast.
				if (!result.contains("-")) {
					// The reply's ID is later used as the lock-status record ID when the bicycle
					// is marked locked or unlocked.
					ReportLockRuleResultEntity model = new Gson()
							.fromJson(
									result,
									new TypeToken<ReportLockRuleResultEntity>() {
									}.getType());
					// Rebuilt with the new flag so LockRuleTime works on the rule as it now stands
					// on the server.
					AutomaticLockEntity automaticLockEntity=new AutomaticLockEntity(
							AutomaticLockActivity.list.get(position).getStartTime(),
							AutomaticLockActivity.list.get(position).getEndTime(),
							AutomaticLockActivity.list.get(position).getWeeks(),
							isEnabled,
							AutomaticLockActivity.list.get(position).getID(),
							AutomaticLockActivity.list.get(position).getBicycleID(),
							AutomaticLockActivity.list.get(position).getAreaCode().trim()
							);
					if(isEnabled==1){
						try {

							// Enabling stores the rule's next time, which GetNextTime computes
							// from whether the current moment falls inside the rule. If it does,
							// the bicycle is also marked to lock at once.
							LockRuleDao lockRuleDao=new LockRuleDao(DBOpenHelper.sqLiteDatabase);
							lockRuleDao.updateLockRuleEnable(isEnabled, AutomaticLockActivity.list.get(position).getID(),
									LockRuleTime.GetNextTime(automaticLockEntity,LockRuleTime.isInRule(automaticLockEntity)));
							
							if(LockRuleTime.isInRule(automaticLockEntity)){
								BicycleLockStatusDao bicycleLockStatusDao=new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
								bicycleLockStatusDao.updateToLock(AutomaticLockActivity.list.get(position)
										.getBicycleID(), false, model.getID());
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(isEnabled==0){
						try {

							LockRuleDao lockRuleDao=new LockRuleDao(DBOpenHelper.sqLiteDatabase);
							// Disabling clears the stored next time with an empty string and marks
							// the bicycle unlocked.
							lockRuleDao.updateLockRuleEnable(isEnabled, AutomaticLockActivity.list.get(position).getID(), "");
							BicycleLockStatusDao bicycleLockStatusDao=new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
							bicycleLockStatusDao.updateToUnlock(AutomaticLockActivity.list.get(position)
									.getBicycleID(), model.getID()+"");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// The bicycle ID is read from the old list before the assignment replaces it
					// with the rules reloaded from the database.
					AutomaticLockActivity.list=new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectLockRule(AutomaticLockActivity.list.get(position).getBicycleID());
					notifyDataSetChanged();
					Intent poll = new Intent(context,PollService.class);
					// PollService is started only after a successful change, so it works from the
					// updated tables.
					context.startService(poll);
					flag=true;
				} else if (Integer.parseInt(result) == -10) {
					// 重复登录
					ExitApplication.getInstance().logout(context, application,
							context.getString(R.string.repeat_login));
				}else if(Integer.parseInt(result) == -3){
					handler.sendEmptyMessage(AutomaticLockActivity.BICYCLE_NOT_EXISTS);
				} else {
					Toast.makeText(
							context,context.getString(R.string.automatic_lock_modify_rules_failure),
							Toast.LENGTH_LONG).show();

				}
			}
			// SUBMIT_END is sent on every outcome, pairing with SUBMIT_START sent in onClick.
			handler.sendEmptyMessage(AutomaticLockActivity.SUBMIT_END);
			
		}
		
	}

}
