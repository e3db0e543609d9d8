package com.syreria.app.photo_gate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import camera.CameraStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/** What the phone and its user do around the app in the tests: radio, storage, time and taps. */
final class PhoneHost {

	static final String CAMERA_SSID = PhotoGateUtil.CAMERA_SSID_FILTER + "TEST-1234";

	/** The activity on the screen, which the display draws. */
	private static Activity screen;

	/** The longest that the main thread took over one step of waitUntil, in milliseconds. */
	static long longestStepMillis;

	private PhoneHost() {
	}

	/** Wi-Fi on with the camera's network in the scan results, and free storage. */
	private static void nearCamera() {
		Application app = RuntimeEnvironment.getApplication();
		ScanResult camera = new ScanResult();
		camera.SSID = CAMERA_SSID;
		camera.level = -40;
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(camera));
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		for (Network network : connectivity.getAllNetworks()) {
			NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
			shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			shadowOf(connectivity).setNetworkCapabilities(network, wifi);
		}
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	/** Turns the camera on near the phone, opens a camera screen from the main menu and taps connect. */
	static <T extends Activity> T connect(CameraStandIn camera, int menuEntry, Class<T> screen) throws IOException {
		camera.start();
		nearCamera();
		MainActivity main = show(Robolectric.buildActivity(MainActivity.class));
		main.findViewById(menuEntry).performClick();
		T connect = next(main, screen, 5);
		connect.findViewById(R.id.buttonConnect).performClick();
		return connect;
	}

	/** Turns the camera off and lets the app handle the lost link before the test ends. */
	static void turnOff(CameraStandIn camera) throws IOException {
		camera.stop();
		long end = System.nanoTime() + 500_000_000L;
		waitUntil(() -> System.nanoTime() > end, 5);
	}

	/** Lets the main thread run until the condition holds. */
	static void waitUntil(BooleanSupplier condition, long seconds) {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			long start = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			longestStepMillis = Math.max(longestStepMillis, (System.nanoTime() - start) / 1_000_000);
			draw();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity that the screen asked for, once it has asked. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> expected, long seconds) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, seconds);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return show(Robolectric.buildActivity(expected, intent));
	}

	/** Shows the activity as the phone does: the window gets the focus once its views are laid out. */
	static <T extends Activity> T show(ActivityController<T> controller) {
		T activity = controller.create().start().postCreate(null).resume().get();
		ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				activity.onWindowFocusChanged(true);
			}
		});
		screen = controller.visible().get();
		return controller.get();
	}

	/** Draws the screen once, which runs the animations of its views. */
	private static void draw() {
		View decor = screen != null ? screen.getWindow().getDecorView() : null;
		if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Writes a JPEG whose EXIF date is the given "yyyy:MM:dd HH:mm:ss". */
	static File jpeg(File folder, String name, int width, int height, String exifDate) throws Exception {
		File file = new File(folder, name);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x3366cc);
		ImageIO.write(image, "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
		exif.saveAttributes();
		return file;
	}

	/** Whether the query found a row; the cursor is closed. */
	static boolean exists(Cursor cursor) {
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** The file of that name under external storage, or null. */
	static File saved(String name) {
		return find(Environment.getExternalStorageDirectory(), name);
	}

	private static File find(File dir, String name) {
		File[] files = dir.listFiles();
		for (File file : files != null ? files : new File[0]) {
			File found = file.isDirectory() ? find(file, name) : file.getName().equals(name) ? file : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
