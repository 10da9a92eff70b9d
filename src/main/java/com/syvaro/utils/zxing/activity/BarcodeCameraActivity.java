/*
 * Runs a scan loop between the main thread and a decode HandlerThread. Each one-shot preview
 * callback sends one frame to the decode handler, and its result comes back to the main handler.
 * The main handler then either returns the text or asks the camera for the next frame, so at most
 * one frame is being decoded at a time. onResume starts the thread and opens the camera once the
 * surface exists, and onPause undoes both. Auto focus repeats through delayed messages on the main
 * handler.
 */
package com.syvaro.utils.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syvaro.activity.BaseActivity;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.utils.Utils;

/**
 * 扫描标签: shows the camera preview and decodes its frames one at a time on a worker thread
 * until one holds a code (QR or bar code); its text goes back as the "result" extra with
 * RESULT_OK. The camera is open only while the screen is in front.
 */
public class BarcodeCameraActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	private int previewWidth, previewHeight;

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private MultiFormatReader reader = new MultiFormatReader();

	/** Created on the main thread: the decode results and the focus timer come back here. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				Intent data = new Intent();
				// A success ends the loop, because no new preview callback is set after it.
				data.putExtra("result", (String) msg.obj);
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.decode_failed:
				// 下一帧
				if (camera != null) {
					camera.setOneShotPreviewCallback(BarcodeCameraActivity.this);
				}
				break;
			case R.id.auto_focus:
				if (camera != null) {
					camera.autoFocus(BarcodeCameraActivity.this);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_camera_activity);
		ExitApplication.getInstance().addActivity(this);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// A new thread and handler are created on every resume, because onPause quits the previous
		// looper.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		// After a pause the surface may still exist, and surfaceCreated would not come again, so
		// hasSurface decides whether to open the camera now or wait for the callback.
		if (hasSurface) {
			initCamera();
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(R.id.auto_focus);
		if (camera != null) {
			// The preview callback is cleared before release, so no frame is delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Quitting drops any queued frame. A decode that is already running may still post its
		// result, and the main handler then finds camera null.
		decodeThread.quit();
		// While a surface exists, the callback stays registered so that surfaceDestroyed can still
		// clear hasSurface.
		if (!hasSurface) {
			holder.removeCallback(this);
		}
	}

	private void initCamera() {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// The 90-degree turn affects only the on-screen preview; the frames passed to decode
			// keep the camera's own orientation.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			// The width and height are read once and sent with every frame, because the frame
			// bytes carry no size.
			previewWidth = parameters.getPreviewSize().width;
			previewHeight = parameters.getPreviewSize().height;
			camera.startPreview();
			// In one-shot mode the camera delivers a single frame, and the next one is requested
			// only after decode fails.
			camera.setOneShotPreviewCallback(this);
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				// Focusing starts only where auto focus is supported, and onAutoFocus keeps it
				// going from then on.
				camera.autoFocus(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.promptToast(this, "无法打开相机！");
			finish();
		}
	}

	/** A preview frame (NV21: the luminance plane first) goes to the decode thread. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// arg1 and arg2 carry the frame size, and the byte array is passed as it is.
		decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
	}

	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The whole frame is used as the crop area, the luminance plane is read directly, and
			// false means the image is not mirrored.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
		} catch (ReaderException e) {
			// 本帧没有条码
		} finally {
			// reset clears the reader's state between frames, whether decoding succeeded or threw.
			reader.reset();
		}
		if (result != null) {
			handler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} else {
			handler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/** Focuses again every 1.5 s while the screen is open. */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// This runs after every focus attempt, successful or not, so focusing repeats every 1.5 s
		// until onPause removes the pending message.
		handler.sendEmptyMessageDelayed(R.id.auto_focus, 1500);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
