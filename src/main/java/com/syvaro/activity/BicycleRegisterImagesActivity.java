/*
 * Lets the user fill six registration photo slots (bicycle, brand, battery, ID card front, ID card
 * back, invoice) with camera pictures stored as fixed-name JPEGs in a shared cache folder. Tapping
 * an empty slot starts the camera with request code 1, writing straight to that slot's file;
 * tapping a filled slot opens BigPictureActivity with the same file name so it can be viewed or
 * retaken. refreshPhotos rebuilds every slot from whichever files exist, both after a successful
 * capture and on each resume, so pictures retaken in the large view also show up here. The name
 * list in refreshPhotos must stay in the same order as imageViews.
 */
package com.syvaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;
import com.syvaro.view.BorderTextView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class BicycleRegisterImagesActivity extends BaseActivity implements
		View.OnClickListener {
	/** 车辆图片、品牌图片、电池图片、身份证正面图片、身份证反面图片、发票图片*/
	private ImageView bicycle_photos_bicycle_image, bicycle_photos_brand_image,
			bicycle_photos_battery_image,
			bicycle_photos_idcard_positive_image,
			bicycle_photos_idcard_reverse_image, bicycle_photos_invoice_image;
	/** 照片文件名字：车辆照片、品牌照片、电池照片、身份证正面照片、身份证反面照片、购票发票*/
	private BorderTextView bicycle_photos_bicycle, bicycle_photos_brand,
			bicycle_photos_battery, bicycle_photos_idcard_positive,
			bicycle_photos_idcard_reverse, bicycle_photos_invoice;
	/**
	 * Built in onCreate in a fixed order; index i here pairs with borderTextViews[i] and with
	 * names[i] in refreshPhotos.
	 */
	private ImageView [] imageViews;
	private BorderTextView [] borderTextViews;
	private TextView completeTv;
	
	
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bicycle_register_images_activity);
		ExitApplication.getInstance().addActivity(this);
		TextView del_appname = (TextView) findViewById(R.id.back_title_appname);
		del_appname.setText("登记照片");
		ImageView back_img = (ImageView) findViewById(R.id.back_title_img);
		back_img.setOnClickListener(this);
		// 车辆图片
		bicycle_photos_bicycle_image = (ImageView) findViewById(R.id.bicycle_photos_bicycle_image);
		bicycle_photos_bicycle_image.setOnClickListener(this);
		// 品牌图片
		bicycle_photos_brand_image = (ImageView) findViewById(R.id.bicycle_photos_brand_image);
		bicycle_photos_brand_image.setOnClickListener(this);

		// 电池图片
		bicycle_photos_battery_image = (ImageView) findViewById(R.id.bicycle_photos_battery_image);
		bicycle_photos_battery_image.setOnClickListener(this);

		// 身份证正面图片
		bicycle_photos_idcard_positive_image = (ImageView) findViewById(R.id.bicycle_photos_idcard_positive_image);
		bicycle_photos_idcard_positive_image.setOnClickListener(this);

		// 身份证反面图片
		bicycle_photos_idcard_reverse_image = (ImageView) findViewById(R.id.bicycle_photos_idcard_reverse_image);
		bicycle_photos_idcard_reverse_image.setOnClickListener(this);

		// 发票图片
		bicycle_photos_invoice_image = (ImageView) findViewById(R.id.bicycle_photos_invoice_image);
		bicycle_photos_invoice_image.setOnClickListener(this);

		bicycle_photos_bicycle = (BorderTextView) findViewById(R.id.bicycle_photos_bicycle);
		bicycle_photos_brand = (BorderTextView) findViewById(R.id.bicycle_photos_brand);
		bicycle_photos_battery = (BorderTextView) findViewById(R.id.bicycle_photos_battery);
		bicycle_photos_idcard_positive = (BorderTextView) findViewById(R.id.bicycle_photos_idcard_positive);
		bicycle_photos_idcard_reverse = (BorderTextView) findViewById(R.id.bicycle_photos_idcard_reverse);
		bicycle_photos_invoice = (BorderTextView) findViewById(R.id.bicycle_photos_invoice);

		completeTv = (TextView) findViewById(R.id.feedback_complete_button);
		completeTv.setOnClickListener(this);
		completeTv.setVisibility(View.VISIBLE);
		
		//设置图片大小
		int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// Square cells sized to about a third of the screen width, minus space for margins; for
		// example a 1080-pixel-wide display gives 1080/3-15 = 345 pixels per side.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width/3-15,width/3-15);
		params.setMargins(5, 5, 5, 5);
		imageViews = new ImageView[]{bicycle_photos_bicycle_image,bicycle_photos_brand_image,
				bicycle_photos_battery_image,bicycle_photos_idcard_positive_image,
				bicycle_photos_idcard_reverse_image,bicycle_photos_invoice_image};
		borderTextViews = new BorderTextView[]{bicycle_photos_bicycle,bicycle_photos_brand,
				bicycle_photos_battery,bicycle_photos_idcard_positive,
				bicycle_photos_idcard_reverse,bicycle_photos_invoice};
		// One shared LayoutParams object is applied to all twelve views, so every image and its
		// label get the same square size and 5-pixel margins.
		for (int i = 0; i < 6; i++) {
			imageViews[i].setLayoutParams(params);
			borderTextViews[i].setLayoutParams(params);
		}
		
		
		//正在保存图片
		dialog = new ProgressDialog(this);
		dialog.setMessage("保存图片...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	// 注册设备 处据标题栏按钮动作的 调用的摄像方法 按钮
	private void onClickPhotographicBut(String imageName) {
		try {
			// 调用系统的照相功能
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 设置照片保存的路径和照片的名称
			File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(file, imageName + ".jpg")));
			// Request code 1 is the only code onActivityResult acts on.
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.promptToast(this, "该设备没有照相机功能！");
		}
	}

	/**
	 * 在onActivityResult 接受返回的信息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture is ignored, so the slot stays as it was.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				refreshPhotos();
			}
		}
	}

	/**
	 * 刷新图片
	 */
	private void refreshPhotos() {
		try {
			String[] names = { "register_bicycle_photo", "register_brand_photo",
					"register_battery_photo", "register_idcard_positive_photo",
					"register_idcard_reverse_photo", "register_invoice_photo" };
			String name = null;
			for (int i = 0; i < names.length; i++) {
				name = Utils.REGISTER_PHOTO_CACHE_PATH + names[i] + ".jpg";
				if (new File(name).exists()) {
					MyApplication.getInstance().imageLoader.clearMemoryCache();
					MyApplication.getInstance().imageLoader.displayImage(
							"file:///" + name, imageViews[i],MyApplication.getInstance().options);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(BicycleRegisterImagesActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
		// Reloading here picks up photos retaken in BigPictureActivity once the user comes back.
		refreshPhotos();// 更新图片
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(BicycleRegisterImagesActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees images cached while this page was open.
		MyApplication.getInstance().imageLoader.clearMemoryCache();
	}
	@Override
	public void onClick(View v) {
		// Built on every click but only used when a filled slot is tapped.
		Intent intent = new Intent(this,BigPictureActivity.class);
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.feedback_complete_button:
			BicycleRegisterImagesActivity.this.finish();
			break;
		case R.id.bicycle_photos_bicycle_image:// 车辆图片
			// A null drawable means no photo has been loaded into this slot yet, so the tap starts
			// the camera; otherwise it opens the large view of the existing file. The five cases
			// below follow the same pattern, each with its own file name.
			if (bicycle_photos_bicycle_image.getDrawable() == null) {
				onClickPhotographicBut("register_bicycle_photo");// 车辆图片
			}else{
				intent.putExtra("PHOTO_NAME", "register_bicycle_photo");
				startActivity(intent);
			}
			break;
		case R.id.bicycle_photos_brand_image:// 品牌图片
			if (bicycle_photos_brand_image.getDrawable() == null) {
				onClickPhotographicBut("register_brand_photo");// 品牌图片
			}else{
				intent.putExtra("PHOTO_NAME", "register_brand_photo");
				startActivity(intent);
			}
			break;
		case R.id.bicycle_photos_battery_image:// 电池图片
			if (bicycle_photos_battery_image.getDrawable() == null) {
				onClickPhotographicBut("register_battery_photo");// 电池图片
			}else{
				intent.putExtra("PHOTO_NAME", "register_battery_photo");
				startActivity(intent);
			}
			break;
		case R.id.bicycle_photos_idcard_positive_image:// 身份证正面图片
			if (bicycle_photos_idcard_positive_image.getDrawable() == null) {
				onClickPhotographicBut("register_idcard_positive_photo");// 身份证正面图片
			}else{
				intent.putExtra("PHOTO_NAME", "register_idcard_positive_photo");
				startActivity(intent);
			}
			break;
		case R.id.bicycle_photos_idcard_reverse_image:// 身份证反面图片
			if (bicycle_photos_idcard_reverse_image.getDrawable() == null) {
				onClickPhotographicBut("register_idcard_reverse_photo");// 身份证反面图片
			}else{
				intent.putExtra("PHOTO_NAME", "register_idcard_reverse_photo");
				startActivity(intent);
			}
			break;
		case R.id.bicycle_photos_invoice_image:// 发票图片
			if (bicycle_photos_invoice_image.getDrawable() == null) {
				onClickPhotographicBut("register_invoice_photo");// 发票图片
			}else{
				intent.putExtra("PHOTO_NAME", "register_invoice_photo");
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
