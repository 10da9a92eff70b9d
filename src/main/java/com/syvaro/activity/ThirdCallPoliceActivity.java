/*
 * Lets the user type or pick a loss location using AMap input tips, then hands it back to the
 * calling screen. initViews reads the "citycode" and "place" extras and seeds the text field. It
 * registers this activity as the field's text watcher, so every edit runs onTextChanged, which
 * requests suggestions scoped to cityCode and fills the ListView. Tapping a suggestion or the
 * confirm button ends in choosePlace, which returns the trimmed text and closes the screen.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.syvaro.app.ExitApplication;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ThirdCallPoliceActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, TextWatcher {
	private EditText mEdtLossPlace;

	private Button mBtnConfirmLossPlace;
	private ListView listView;
	private ArrayAdapter<String> aAdapter;
	/**
	 * City code from the launching intent, sent with every tips request to scope suggestions; it
	 * stays null when the extra is absent.
	 */
	private String cityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_call_police);
		ExitApplication.getInstance().addActivity(this);
		initViews();

	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ThirdCallPoliceActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ThirdCallPoliceActivity");
		MobclickAgent.onPause(this);
	}

	private void initViews() {
		Intent intent = getIntent();
		mEdtLossPlace = (EditText) findViewById(R.id.edt_input_loss_place);
		cityCode=intent.getStringExtra("citycode");
		listView = (ListView) findViewById(R.id.third_callpolic_listview);
		listView.setOnItemClickListener(this);
		// The watcher is attached before setText, so the initial place from the intent already
		// triggers a suggestion request.
		mEdtLossPlace.addTextChangedListener(this);
		mEdtLossPlace.setText(intent.getStringExtra("place"));
		// Puts the cursor after the prefilled text so typing continues at the end.
		mEdtLossPlace.setSelection(mEdtLossPlace.getText().length());
		mBtnConfirmLossPlace = (Button) findViewById(R.id.btn_confirm_loss);
		mBtnConfirmLossPlace.setOnClickListener(this);
		ImageView backImageView = (ImageView) findViewById(R.id.back_title_img);
		backImageView.setOnClickListener(this);
		TextView title_tv = (TextView) findViewById(R.id.back_title_appname);
		title_tv.setText("报警");
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.btn_confirm_loss:
			choosePlace();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows come from an ArrayAdapter built on R.layout.route_inputs with no field id, so each
		// row view is itself a TextView holding a tip name.
		mEdtLossPlace.setText(((TextView) view).getText());
		choosePlace();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String newText = s.toString();
		// Every keystroke issues a new request; with no network only a toast appears and the list
		// keeps whatever it last showed.
		if (Utils.checkNetwork(this)) {
			Inputtips inputTips = new Inputtips(this,
					new Inputtips.InputtipsListener() {

						@Override
						public void onGetInputtips(List<Tip> tipList,
								int rCode) {
							// A fresh adapter replaces the old one on each callback; a null tip
							// list leaves the previous suggestions on screen, and an empty one
							// hides the list.
							List<String> listString = new ArrayList<String>();
							if (tipList != null) {
								for (int i = 0; i < tipList.size(); i++) {
									listString.add(tipList.get(i).getName());
								}
								aAdapter = new ArrayAdapter<String>(
										getApplicationContext(),
										R.layout.route_inputs, listString);
								listView.setAdapter(aAdapter);
								aAdapter.notifyDataSetChanged();
								if (listString.size() > 0) {
									listView.setVisibility(ListView.VISIBLE);
								} else {
									listView.setVisibility(ListView.GONE);
								}
							}
						}
					});
			try {
				// An AMapException is only printed, so the list stays as it was.
				inputTips.requestInputtips(newText, cityCode);
			} catch (AMapException e) {
				e.printStackTrace();
			}
		} else {
			Utils.promptToast(this, "请确保网络通畅！");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		

	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	private void choosePlace(){
        Intent intent = new Intent();    
        // The trimmed text is returned under "place" with result code 200 rather than RESULT_OK.
        intent.putExtra("place", mEdtLossPlace.getText().toString().trim());      
        mEdtLossPlace.getText().toString().trim();
        setResult(200, intent);    
        finish();
	}
}
