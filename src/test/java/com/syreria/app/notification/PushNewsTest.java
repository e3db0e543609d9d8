/*
 * Covers push-news handling with Robolectric. The main menu subscribes the installation to a
 * channel for the device language, adds a stored camera-product channel when it stops, and swaps
 * the language channel after a locale change. A push broadcast stores its URL in the default
 * preferences. Tapping the notification then opens that URL once and clears it; with nothing
 * stored, the tap starts the app instead.
 */
package com.syreria.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.syreria.app.photo_gate.InitializeActivity;
import com.syreria.app.photo_gate.MainActivity;
import com.syreria.app.photo_gate.PhotoGateUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNewsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	private static List<?> channels() {
		return ParseInstallation.getCurrentInstallation().getList("channels");
	}

	@Test
	public void mainMenuSubscribesTheLanguageThenTheCameraProductChannel() {
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(channels().contains("English"));

		// The camera product is written under the preference key that its channel entry supplies,
		// and the subscription is expected only once the menu stops.
		preferences.edit().putString(ParseManager.CHANNEL_KEY.CAMERA_PRODUCT.getChannel(), "TestCam-7").commit();
		menu.pause().stop();
		assertTrue(channels().contains("TestCam-7"));

		// Switching the qualifiers to Japanese before the restart makes the menu subscribe the
		// Japanese channel and drop the English one.
		RuntimeEnvironment.setQualifiers("ja");
		menu.restart().start();
		assertTrue(channels().contains("Japanese"));
		assertFalse(channels().contains("English"));
	}

	@Test
	public void resetClearsTheStoredCameraProduct() {
		// PhotoGateUtil's static context is set to the test application before its channel helpers
		// are used.
		PhotoGateUtil.ctx_target = app;
		PhotoGateUtil.setChannelCameraProduct("TestCam-7");
		ParseManager.getInstance().resetSaveChannelInfo();
		assertNull(PhotoGateUtil.getChannelCameraProduct());
	}

	@Test
	public void tappedPushOpensItsUrlOnce() {
		Intent push = new Intent("com.syreria.app.photo_gate.PUSH_NEWS").setPackage(app.getPackageName());
		push.putExtra("com.parse.Channel", "English");
		push.putExtra("com.parse.Data", "{\"alert\":\"News\",\"url\":\"https://www.example.com/news\"}");
		app.sendBroadcast(push);
		// Idling the main looper lets the receiver handle the broadcast before the stored URL is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://www.example.com/news", preferences.getString("introductionPageUrl", null));

		Intent tap = new Intent(app, NotificationReceiveActivity.class);
		// The tap intent carries no extras, so the URL can only come from the preferences filled
		// by the broadcast.
		NotificationReceiveActivity receiver = Robolectric.buildActivity(NotificationReceiveActivity.class, tap).setup().get();
		Intent view = shadowOf(receiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.example.com/news"), view.getData());
		assertTrue(ParseAnalytics.getAppOpenedIntents().contains(tap));
		// The stored URL is cleared after it is opened, so a later tap no longer finds it.
		assertNull(preferences.getString("introductionPageUrl", null));
		assertTrue(receiver.isFinishing());
	}

	@Test
	public void tapWithoutPendingPushStartsTheApp() {
		// With no URL stored, the receiver starts InitializeActivity and finishes itself.
		NotificationReceiveActivity receiver = Robolectric.buildActivity(NotificationReceiveActivity.class).setup().get();
		Intent start = shadowOf(receiver).getNextStartedActivity();
		assertEquals(InitializeActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(receiver.isFinishing());
	}
}
