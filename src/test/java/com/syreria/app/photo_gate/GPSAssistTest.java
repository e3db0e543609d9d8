/*
 * Checks the GPS assist, which sends the phone's last known location to the camera. startAssist
 * connects from the main menu and starts sending, then waits for the toast that follows the
 * camera's first request; stopAssist turns sending off and waits for the off status. The tests
 * cover the camera's text formats, a fix that is too old and goes out as empty fields, memory
 * release, and the prompt shown when location services are off.
 */
package com.syreria.app.photo_gate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPSAssistTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CameraStandIn camera;

	@After
	public void cameraOff() throws Exception {
		// Only startAssist creates a camera; the location-service test never does.
		if (camera != null) {
			PhoneHost.turnOff(camera);
		}
	}

	private static LocationManager locations() {
		return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
	}

	private static void locationService(boolean on) {
		// Both the overall location switch and the GPS provider are set, so the app sees the same
		// state through either check.
		shadowOf(locations()).setLocationEnabled(on);
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Connects to the camera from the main menu, starts the assist and lets the camera ask once. */
	private GPSInfoSenderActivity startAssist() throws Exception {
		camera = new CameraStandIn(folder.getRoot(), CameraStandIn.Function.GPS, false);
		locationService(true);
		GPSInfoAssistConnectActivity connect = PhoneHost.connect(camera, R.id.linearLayoutGPSInfoAssist, GPSInfoAssistConnectActivity.class);
		GPSInfoSenderActivity sender = PhoneHost.next(connect, GPSInfoSenderActivity.class, 40);
		assertEquals(PhoneHost.CAMERA_SSID, ((TextView) sender.findViewById(R.id.connectCameraSSIDTextView)).getText().toString());
		sender.findViewById(R.id.GPSInfoSenderButton).performClick();
		// The toast appears once the first send attempt is over, so its text tells whether that
		// attempt succeeded.
		PhoneHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 40);
		return sender;
	}

	private static void stopAssist(GPSInfoSenderActivity sender) {
		sender.findViewById(R.id.GPSInfoSenderButton).performClick();
		TextView status = sender.findViewById(R.id.GPSSenderTextView);
		PhoneHost.waitUntil(() -> status.getText().toString().equals(sender.getString(R.string.GPS_SENDER_STATUS_TEXT_OFF)), 30);
	}

	@Test
	public void sendsThePhonesLocationInTheCameraFormats() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.75);
		fix.setAltitude(12.5);
		fix.setSpeed(10);
		// A fix one minute old is well within the two-hour limit.
		fix.setTime(System.currentTimeMillis() - 60_000);
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		GPSInfoSenderActivity sender = startAssist();

		assertEquals(sender.getString(R.string.GPS_SENDER_END), ShadowToast.getTextOfLatestToast());
		SimpleDateFormat date = new SimpleDateFormat("yyyy:MM:dd");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Expected fields, worked out: 35.5° is 35° 30', giving "3530.000000,N"; 139.75° is 139°
		// 45', giving "13945.000000,E"; the altitude of 12.5 gives "00012.50,M"; and 10 m/s × 3.6
		// = 36 km/h, giving "036.0,K". Date and time are the fix time in UTC.
		assertArrayEquals(new String[] {"3530.000000,N", "13945.000000,E", "00012.50,M", "036.0,K",
				date.format(new Date(fix.getTime())), time.format(new Date(fix.getTime()))}, camera.getLocations().get(0));
		// While sending, the remaining-time field shows the configured wait time.
		assertEquals(String.valueOf(PhotoGateUtil.getWaitTime()), ((TextView) sender.findViewById(R.id.RemainTimeValue)).getText().toString());
		// A notification must be posted while the assist runs.
		assertTrue(shadowOf(sender.getSystemService(android.app.NotificationManager.class)).size() > 0);
		stopAssist(sender);
	}

	@Test
	public void aFixOlderThanTwoHoursIsNotSent() throws Exception {
		Location old = new Location(LocationManager.GPS_PROVIDER);
		old.setLatitude(35.5);
		old.setLongitude(139.75);
		// One millisecond older than two hours, just past the limit.
		old.setTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000 - 1);
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, old);

		GPSInfoSenderActivity sender = startAssist();

		assertEquals(sender.getString(R.string.ERROR_FAILED_TO_SEND_GPSINFO), ShadowToast.getTextOfLatestToast());
		// The camera still gets a reply, with all six fields empty.
		assertArrayEquals(new String[] {"", "", "", "", "", ""}, camera.getLocations().get(0));
		stopAssist(sender);
	}

	@Test
	public void memoryReleaseWhileSendingStopsTheAssistAndItsNotification() throws Exception {
		// Any fix will do here; only the stopping is checked.
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
		GPSInfoSenderActivity sender = startAssist();

		sender.memoryRelease();

		PhoneHost.waitUntil(sender::isFinishing, 30);
		// The assist's notification must be removed when memory is released.
		assertEquals(0, shadowOf(sender.getSystemService(android.app.NotificationManager.class)).size());
	}

	@Test
	public void locationServiceOffAsksToTurnItOn() {
		locationService(false);
		MainActivity main = PhoneHost.show(Robolectric.buildActivity(MainActivity.class));
		main.findViewById(R.id.linearLayoutGPSInfoAssist).performClick();

		assertEquals(main.getString(R.string.DIALOG_GPS_SERVICE_START_MESSAGE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With location services off, the menu shows the prompt and opens no screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
