/*
 * Drives the bicycle register screen end to end against the test server. `open` logs in the seed
 * user at a Xi'an fix and waits for the screen to settle. `scan` fills the tag by feeding the
 * barcode screen a generated QR preview frame. `photograph` acts as the camera app for each
 * capture intent, and `fill` types the remaining fields. `scan` and `photograph` each consume the
 * next activity started by the screen they are given, so each must come right after the click that
 * started it. The other tests check that typed text survives recreation, that a short scanned tag
 * is refused, and the order of the submit refusals.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvaro.AppTestBase;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.utils.Utils;
import com.syvaro.utils.zxing.activity.BarcodeCameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class BicycleRegisterActivityTest extends AppTestBase {

	/**
	 * The six image views of the photos screen, in the order the main test photographs them.
	 * `SLOTS[0]` is the bicycle photo that is later reopened big, and `SLOTS[5]` is the last slot
	 * filled, which the test waits on.
	 */
	private static final int[] SLOTS = { R.id.bicycle_photos_bicycle_image, R.id.bicycle_photos_brand_image,
			R.id.bicycle_photos_battery_image, R.id.bicycle_photos_idcard_positive_image,
			R.id.bicycle_photos_idcard_reverse_image, R.id.bicycle_photos_invoice_image };

	/**
	 * The platform's media provider as far as a camera intent meets it: asked to scan the
	 * EXTRA_OUTPUT file, it hands back a URI for that file (here the file URI itself).
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Ignores the method name and extras. It wraps the path argument as a file URI under
		 * `EXTRA_STREAM`, so a caller scanning a path gets back a URI for that same file.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * Returning true lets the provider register. Every other operation answers null or zero,
		 * so only `call` has any effect.
		 */
		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The seed user, logged in at a fix in Xi'an, on the register screen (plate shown there). */
	private ActivityController<BicycleRegisterActivity> open() throws Exception {
		// Registered before the activity is built, so the screen finds a provider under the media
		// authority from its first request.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		loginSeedUser();
		locate("西安市", "029", "610113");
		// `setup` runs create, start and resume. The plate layout only shows once the screen has
		// finished its asynchronous start, so the returned screen is ready to use.
		final ActivityController<BicycleRegisterActivity> c = Robolectric.buildActivity(BicycleRegisterActivity.class).setup();
		waitFor(() -> c.get().findViewById(R.id.bicycle_register_carnum_layout).isShown());
		return c;
	}

	/** A camera preview frame (NV21) with the text as a QR code in its top left corner. */
	static byte[] frame(String text, int width, int height) throws Exception {
		// The QR matrix is 240 by 240 modules of output pixels, so the preview must be at least
		// that large in both directions or the code is clipped.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// An NV21 frame is a full `width*height` luma plane followed by a half-size interleaved
		// chroma plane. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			int x = i % width, y = i / width;
			// Only luma bytes can be dark, and only those whose raster position falls inside the
			// matrix's top-left square. `x` and `y` are meaningless for the chroma bytes, which
			// the first test excludes.
			boolean dark = i < width * height && x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y);
			// Chroma bytes get 128, the neutral value, so the frame is pure grey scale: 0 for a
			// dark module, 255 elsewhere. For example, index `width*height` is the first chroma
			// byte and gets 128.
			frame[i] = (byte) (i >= width * height ? 128 : dark ? 0 : 255);
		}
		return frame;
	}

	/** Taps the tag field and scans the text: the preview surface comes up and the camera hands on frames. */
	static void scan(Activity register, String text) throws Exception {
		register.findViewById(R.id.bicycle_register_rfid).performClick();
		Intent started = shadowOf(register).getNextStartedActivity();
		assertEquals(BarcodeCameraActivity.class.getName(), started.getComponent().getClassName());
		final BarcodeCameraActivity scanner = Robolectric.buildActivity(BarcodeCameraActivity.class, started).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		// Iterates over a copy, so callbacks added or removed while `surfaceCreated` runs don't
		// disturb the loop over the holder's live list.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The scanner keeps its camera in a private field named `camera`. Reading it by reflection
		// lets the frame match the preview size the screen set; a renamed field makes
		// `getDeclaredField` throw.
		Field field = BarcodeCameraActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		// The scanner finishes on its own once it has decoded a frame. Its result is then handed
		// to the register screen as the reply to the intent that started the scanner.
		waitFor(scanner::isFinishing);
		ShadowActivity result = shadowOf(scanner);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		shadowOf(register).receiveResult(started, result.getResultCode(), result.getResultIntent());
	}

	/** What the camera app does with ACTION_IMAGE_CAPTURE: writes a JPEG where EXTRA_OUTPUT says. */
	static Intent photograph(Activity a, int color) throws Exception {
		// Consumes the next started activity, which must be the capture intent. It writes a 120x90
		// JPEG of one colour to the `EXTRA_OUTPUT` path and replies `RESULT_OK` with no data. It
		// returns the intent so callers can check the output URI.
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		return camera;
	}

	/**
	 * Delegates to the security application tests' typing helper, so both test classes enter text
	 * the same way.
	 */
	static void type(Activity a, int id, String text) {
		SecurityApplicationActivityTest.type(a, id, text);
	}

	/**
	 * Sets the tag plus fixed plate, colour, frame, motor and battery numbers. Photos and owner
	 * name are left to the caller and the screen.
	 */
	private static void fill(Activity a, String tag) {
		type(a, R.id.bicycle_register_rfid, tag);
		type(a, R.id.bicycle_register_carnum, "陕A20001");
		type(a, R.id.bicycle_register_main_color, "蓝");
		type(a, R.id.bicycle_register_framenum, "VIN2001");
		type(a, R.id.bicycle_register_motornum, "MOT2001");
		type(a, R.id.bicycle_register_batterynum, "BAT2001");
	}

	@Test
	public void registersAndInstallsABicycleWithAScannedTagAndSixPhotosThenSyncsIt() throws Exception {
		ActivityController<BicycleRegisterActivity> c = open();
		final BicycleRegisterActivity register = c.get();
		// The owner name is already filled from the logged-in seed user before anything is typed.
		assertEquals("张三", ((EditText) register.findViewById(R.id.bicycle_register_name)).getText().toString());
		scan(register, "1000000009");
		assertEquals("1000000009", ((EditText) register.findViewById(R.id.bicycle_register_rfid)).getText().toString());

		// six photos taken; one of them viewed big and taken again
		register.findViewById(R.id.bicycle_register_layoutImage).performClick();
		final BicycleRegisterImagesActivity photos = Robolectric
				.buildActivity(BicycleRegisterImagesActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
		for (int slot : SLOTS) {
			photos.findViewById(slot).performClick();
			photograph(photos, Color.GREEN);
		}
		// Waits until the last slot shows its picture before the first slot is reopened big.
		waitFor(() -> ((ImageView) photos.findViewById(SLOTS[5])).getDrawable() != null);
		photos.findViewById(SLOTS[0]).performClick();
		Intent big = shadowOf(photos).getNextStartedActivity();
		// The big-picture screen gets the photo's file name. Retaking writes to the same
		// `register_bicycle_photo.jpg`, so the retake replaces the earlier photo rather than
		// adding one.
		assertEquals("register_bicycle_photo", big.getStringExtra("PHOTO_NAME"));
		BigPictureActivity picture = Robolectric.buildActivity(BigPictureActivity.class, big).setup().get();
		picture.findViewById(R.id.big_picture_button).performClick();
		assertTrue(photograph(picture, Color.RED).getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()
				.endsWith("/register_bicycle_photo.jpg"));
		// An `ACTION_UP` touch on the picture layout closes the big-picture screen.
		picture.findViewById(R.id.big_picture_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(picture.isFinishing());
		photos.findViewById(R.id.feedback_complete_button).performClick();
		assertTrue(photos.isFinishing());
		// Pausing and resuming the register screen exercises its return from the photos screen
		// before the thumbnail row's children are counted.
		c.pause().resume();
		assertEquals(4, ((LinearLayout) register.findViewById(R.id.bicycle_register_Images)).getChildCount());

		fill(register, "1000000009");
		register.findViewById(R.id.bicycle_register_submitBtn).performClick();
		// Submitting asks whether to apply for the anti-theft installation. Answering yes leads to
		// the register screen finishing after the data sync toast.
		assertEquals("是否立即申请安装防盗系统？", SecurityApplicationActivityTest.question());
		SecurityApplicationActivityTest.yes();
		waitFor(register::isFinishing);
		assertEquals("车辆数据同步完成！", ShadowToast.getTextOfLatestToast());

		// The seed server state holds two bicycles, so the new one is at index 2 on the server and
		// has local id "3". The colour comes back as the typed main colour with a trailing `*`.
		JsonObject bike = server.state().getAsJsonArray("bicycles").get(2).getAsJsonObject();
		assertEquals("1000000009", bike.get("RFID1").getAsString());
		assertEquals("蓝*", bike.get("Color").getAsString());
		// Six photo entries, one per slot: the retake counts as a replacement, not a seventh
		// photo.
		assertEquals(6, bike.getAsJsonObject("Photos").size());
		assertNotNull(new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyleByID("3"));
		// the stored login still reads back after the sync rewrote it
		assertEquals("13800000001", Utils.DcodeBase64ToString(app.getLoginInfo().getUserName()));
		// The stored login fields are Base64-encoded, so they are decoded before comparing with
		// the seed user's phone and ID card.
		assertEquals("610113199001011234", Utils.DcodeBase64ToString(app.getLoginInfo().getIDCard()));
	}

	@Test
	public void aTypedColourOutlivesARotation() throws Exception {
		ActivityController<BicycleRegisterActivity> c = open();
		type(c.get(), R.id.bicycle_register_main_color, "蓝");
		// `recreate` destroys and rebuilds the activity as a rotation would, so the colour must
		// come through the saved instance state.
		c.recreate();
		assertEquals("蓝", ((EditText) c.get().findViewById(R.id.bicycle_register_main_color)).getText().toString());
	}

	@Test
	public void refusesATagThatIsNotTenDigits() throws Exception {
		BicycleRegisterActivity register = open().get();
		// Five digits are refused after the scan: the toast shows and the tag field stays empty.
		scan(register, "12345");
		waitFor(() -> "标签号码格式不正确，请重新扫描！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) register.findViewById(R.id.bicycle_register_rfid)).getText().toString());
	}

	@Test
	public void missingPhotosTypedTagUsedTagAndNoPlateInHandan() throws Exception {
		BicycleRegisterActivity register = open().get();
		// Nine digits with no photos yet: the first refusal is for missing required items, so the
		// photo check comes before the tag format check.
		fill(register, "100000009");
		register.findViewById(R.id.bicycle_register_submitBtn).performClick();
		waitFor(() -> "必填项请填写完整！".equals(ShadowToast.getTextOfLatestToast()));

		// Writes six JPEGs straight into the register photo cache so the photo check passes
		// without going through the photos screen.
		new File(Utils.REGISTER_PHOTO_CACHE_PATH).mkdirs();
		for (String name : new String[] { "a", "b", "c", "d", "e", "f" }) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
					new FileOutputStream(Utils.REGISTER_PHOTO_CACHE_PATH + name + ".jpg"));
		}
		register.findViewById(R.id.bicycle_register_submitBtn).performClick();
		waitFor(() -> "请填写正确的标签号！".equals(ShadowToast.getTextOfLatestToast()));

		// A well-formed ten-digit tag that the seed data already uses. The server refuses it after
		// the installation question, the screen stays open and the server still holds two
		// bicycles.
		type(register, R.id.bicycle_register_rfid, "1000000001");
		register.findViewById(R.id.bicycle_register_submitBtn).performClick();
		SecurityApplicationActivityTest.yes();
		waitFor(() -> "该标签号已被使用！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());
		assertEquals(2, server.state().getAsJsonArray("bicycles").size());

		// Handan hides the plate (and does not ask for it)
		locate("邯郸市", "0310", "130402");
		// Resetting the dialogs makes the latest dialog the new screen's own. Waiting until it has
		// shown and closed marks that screen's load as finished before the plate layout is
		// checked.
		ShadowDialog.reset();
		BicycleRegisterActivity handan = Robolectric.buildActivity(BicycleRegisterActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(handan.findViewById(R.id.bicycle_register_carnum_layout).isShown());
	}
}
