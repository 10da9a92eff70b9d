/*
 * Saves an image of the home screen as Robolectric draws it natively. The test logs the seed user
 * in and clears the login flag, so the home frame logs in again by itself. It then starts the home
 * tab's activity by hand and moves that page's view tree into the frame's tab content. It clears
 * the guide overlay, waits for layout to settle and draws the frame's decor view into a PNG. Each
 * step waits on the one before it, so the picture shows the finished screen.
 */
package com.syvaro.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.syvaro.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the program from the launcher intent to its home screen, the seed user logged in, and saves
 * a picture of that screen as target/home.png (Robolectric's native graphics). Not part of the test
 * suite: run it with -Dtest=HomeScreenshot (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenshot extends AppTestBase {

	@Test
	public void saveTheHomeScreen() throws Exception {
		// a device where the seed user logged in before: the frame logs in again at start
		loginSeedUser();
		// The frame's own login sets this flag back to true, and the wait below relies on that to
		// know the login has finished.
		app.setSuccessfulLogin(false);
		locate("西安市", "029", "610113");
		final HomeFrameworkActivity frame = StartHomeTest.openHome(StartHomeTest.launch());
		// The image must not be taken under the shade, so the wait also needs the shade layout
		// gone.
		waitFor(() -> app.isSuccessfulLogin()
				&& frame.findViewById(R.id.home_framework_shade_layout).getVisibility() == View.GONE);

		// Robolectric's TabHost keeps a tab's intent without starting it: start the home tab's
		// activity and put its page into the tab content, as TabHost does
		Intent tab = shadowOf(shadowOf(frame.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		final Activity home = Robolectric.buildActivity(
				Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
		// A visible weather block shows that the page has loaded its data before its view is
		// moved.
		waitFor(() -> home.findViewById(R.id.llyWeather).getVisibility() == View.VISIBLE);
		ViewGroup page = (ViewGroup) home.findViewById(android.R.id.content);
		View content = page.getChildAt(0);
		// A view that still has a parent can't be added to another ViewGroup (Android throws
		// IllegalStateException), so it is detached first.
		page.removeView(content);
		((ViewGroup) frame.findViewById(android.R.id.tabcontent)).addView(content);

		// the location service's news of the fix puts the city into the title
		app.sendBroadcast(new Intent("com.syvaro.LocationState"));
		View guide = frame.findViewById(R.id.home_framework_guide_layout);
		// Clicks until the guide is hidden, however many clicks that takes.
		while (guide.getVisibility() == View.VISIBLE) {
			guide.performClick();
		}
		// No pending layout pass means the sizes read below include the moved content and the
		// title change.
		waitFor(() -> !frame.getWindow().getDecorView().isLayoutRequested());

		View screen = frame.getWindow().getDecorView();
		// The bitmap takes the decor view's size; with the xhdpi qualifier (2 pixels per dp) a
		// full 360x640 dp screen gives 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target", "home.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so Android ignores the quality value of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen saved to " + file);
	}
}
