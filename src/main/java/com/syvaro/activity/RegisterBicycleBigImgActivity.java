/*
 * Shows a full-size photo read from the file path passed in the "imgUri" extra, and lets the user
 * retake it with the system camera. The camera writes the new shot over that same file. When the
 * capture succeeds, the in-memory image cache is cleared and the image is reloaded, so the new
 * photo replaces the old one on screen.
 */
package com.syvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;

import java.io.File;

/**
 * 注册大图显示
 */
public class RegisterBicycleBigImgActivity extends Activity {

	/**
	 * 大图显示
	 */
	private ImageView imgBigPhoto;

	/**
	 * 重新拍照button
	 */
	private Button btnAnewPhotograph;

	private String uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_bicycle_bigimg);

		initView();
		initData();
	}

	private void initView() {
		((ImageView) findViewById(R.id.back_title_img))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		imgBigPhoto = (ImageView) findViewById(R.id.imgBigPhoto);
		btnAnewPhotograph = (Button) findViewById(R.id.btnAnewPhotograph);
		btnAnewPhotograph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCamera();
			}
		});

	}

	private void initData() {
		uri = getIntent().getStringExtra("imgUri");
		MyApplication.getInstance().imageLoader.displayImage("file:///" + uri,
				imgBigPhoto, MyApplication.getInstance().options);
	}

	// 打开系统相机
	private void openCamera() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Creates the photo cache directory if it is absent, before the camera is asked to
			// write a file.
			File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}

			// The camera output goes to the same file that is on screen, so the old photo is
			// overwritten.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uri)));
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.promptToast(RegisterBicycleBigImgActivity.this, "该设备没有照相机功能！");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches openCamera. A cancelled capture leaves the displayed image
		// unchanged.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The path is unchanged, so without clearing the cache the loader could show the old
			// cached bitmap for the same URI.
			MyApplication.getInstance().imageLoader.clearMemoryCache();
			MyApplication.getInstance().imageLoader.displayImage("file:///" + uri,
					imgBigPhoto, MyApplication.getInstance().options);
		}
	}

}
