/*
 * Shows one registration photo full screen, chosen by the "PHOTO_NAME" extra, which is the same
 * file name used by the registration photo screen. A tap anywhere on the layout closes it. The
 * capture button retakes the photo with request code 1, overwriting that same file, and
 * onActivityResult reloads it. The registration screen refreshes its slots on resume, so a retaken
 * photo also appears there.
 */
package com.syvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 大图显示
 */
public class BigPictureActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	private ImageView imageView;
	private String photoName;
	private Button registerBiycle_bigPicture_shooting;	//拍照
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_picture_activity);
		//将当前Activity添加到集合中
		ExitApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		photoName = intent.getStringExtra("PHOTO_NAME");
		imageView = (ImageView) findViewById(R.id.big_picture_iamge);
		LinearLayout bLinearLayout = (LinearLayout)findViewById(R.id.big_picture_layout);
		bLinearLayout.setOnTouchListener(this);
		//拍照按钮
		registerBiycle_bigPicture_shooting = (Button) findViewById(R.id.big_picture_button);
		registerBiycle_bigPicture_shooting.setOnClickListener(this);
		// When no name was passed, no image is loaded and the button keeps the visibility set in
		// the layout.
		if(photoName != null){
			registerBiycle_bigPicture_shooting.setVisibility(View.VISIBLE);
			String name = "file:///"+ Utils.REGISTER_PHOTO_CACHE_PATH + photoName + ".jpg";
			// Cleared first so a file retaken under the same URI is not shown from a stale cached
			// copy.
			MyApplication.getInstance().imageLoader.clearMemoryCache();
			MyApplication.getInstance().imageLoader.displayImage(name, 
					imageView,MyApplication.getInstance().options);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(BigPictureActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(BigPictureActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}
	/**
	 * 在onActivityResult 接受返回的信息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful capture with request code 1 reloads; a cancelled capture leaves the
		// current image shown.
		if(requestCode == 1){
            if(resultCode == RESULT_OK){ 
            	String name = "file:///"+ Utils.REGISTER_PHOTO_CACHE_PATH + photoName + ".jpg";
            	MyApplication.getInstance().imageLoader.clearMemoryCache();
        		MyApplication.getInstance().imageLoader.displayImage(name, 
        				imageView,MyApplication.getInstance().options);
            }
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_UP:
				finish();
				break;
		}
		// Returning true consumes the touch from ACTION_DOWN on, which is what lets the later
		// ACTION_UP reach this listener and close the screen.
		return true;
	}
	
	//拍照按钮的点击事件
	private void onClickPhotographicBut(String imageName) {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 设置照片保存的路径和照片的名称
			File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(file, imageName + ".jpg")));
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.promptToast(BigPictureActivity.this, "该设备没有照相机功能！");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.big_picture_button:
			onClickPhotographicBut(photoName);
			break;

		default:
			break;
		}
	}
}
