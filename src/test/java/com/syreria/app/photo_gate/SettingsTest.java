/*
 * Tests the settings screen, opened each time from a freshly shown main menu. The before-method
 * resets the app's statics and stores a known phone name. The settings helper taps the settings
 * icon, takes the activity the menu started, then pauses and stops the menu as if covered, so that
 * a test can restart it later. The tests cover the name field's filtering, saving and reverting,
 * the two-digit wait-time dialog, the full reset with its restart through InitializeActivity, and
 * the name prefix that turns on debug mode.
 */
package com.syreria.app.photo_gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private ActivityController<MainActivity> menu;
	private MainActivity main;

	@Before
	public void launch() {
		// A new process: the app's own statics start over.
		PhotoGateUtil.setFinishingResetFlag(false);
		PhotoGateUtil.setDebugMode(false);
		// This is the name that the tests which empty the field expect to get back.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PhotoGateUtil.NAME_KEY, "Phone-2024.0101").commit();
		menu = Robolectric.buildActivity(MainActivity.class);
		main = PhoneHost.show(menu);
	}

	private SettingsActivity settings() {
		main.findViewById(R.id.imageViewSettings).performClick();
		SettingsActivity settings = PhoneHost.next(main, SettingsActivity.class, 5);
		// The menu is stopped here so that a test can bring it back through restart and see the
		// name that settings changed.
		menu.pause().stop();
		return settings;
	}

	private static EditTextEx startEditing(SettingsActivity settings) {
		EditTextEx name = settings.findViewById(R.id.editTextName);
		// A click puts the field into editing, which getIsEditing then reports.
		name.performClick();
		return name;
	}

	@Test
	public void renamedPhoneShowsOnTheMainMenu() {
		SettingsActivity settings = settings();
		EditTextEx name = startEditing(settings);
		name.setText("Holiday-Phone");
		// Done with a non-empty name ends editing and keeps the new name.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(name.getIsEditing());
		settings.findViewById(R.id.backTopPageButton).performClick();

		assertEquals("Holiday-Phone", PhotoGateUtil.getName());
		menu.restart().start().resume();
		assertEquals("Holiday-Phone", ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
	}

	@Test
	public void nameFieldTakesPrintableCharactersUpTo26() {
		EditTextEx name = startEditing(settings());
		// Text holding a backslash or a space is refused as a whole, so the field stays empty.
		name.setText("A\\B C");
		assertEquals("", name.getText().toString());
		// Thirty characters go in, the 26 letters and 0123, and only the first 26 are kept.
		name.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", name.getText().toString());
	}

	@Test
	public void emptiedNameRevertsToTheOneBefore() {
		SettingsActivity settings = settings();
		EditTextEx name = startEditing(settings);
		name.setText("");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done on an empty name leaves the field in editing; going back then restores the name
		// from before.
		assertTrue(name.getIsEditing());
		settings.findViewById(R.id.backTopPageButton).performClick();

		assertEquals("Phone-2024.0101", PhotoGateUtil.getName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void emptiedNameRevertsOnTheSystemBackKeyToo() {
		SettingsActivity settings = settings();
		startEditing(settings).setText("");
		settings.onBackPressed();

		assertEquals("Phone-2024.0101", PhotoGateUtil.getName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void waitTimeSetInItsDialogIsStored() {
		// The pickers start at 6 and 0; one decrement of the tens and two increments of the units
		// give 5 and 2, that is 52.
		PhotoGateUtil.setWaitTime(60);
		SettingsActivity settings = settings();
		settings.findViewById(R.id.settingsItemWaitTime).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CustomTimePicker tens = dialog.findViewById(R.id.customTimePicker1);
		CustomTimePicker units = dialog.findViewById(R.id.customTimePicker2);
		tens.findViewById(R.id.decrement).performClick();
		units.findViewById(R.id.increment).performClick();
		units.findViewById(R.id.increment).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the OK button before the stored value and the label are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(52, PhotoGateUtil.getWaitTime());
		assertEquals("52", ((TextView) settings.findViewById(R.id.textViewWaitTime)).getText().toString());
	}

	@Test
	public void emptiedWaitTimeDigitCountsAsZero() {
		PhotoGateUtil.setWaitTime(45);
		settings().findViewById(R.id.settingsItemWaitTime).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.customTimePicker1).findViewById(R.id.timepicker_input)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(5, PhotoGateUtil.getWaitTime());
	}

	@Test
	public void resetClearsEverythingAndStartsTheAppAgain() throws Exception {
		// Seeds the copy history, the cache table, a cache file and the camera product; the key
		// checked below joins the file name, the date string and 900.
		PhotoGateUtil.updateImageStatusReceived(0, "DSCF0001.JPG", "20240501T102030", 900);
		CacheDataDB.getInstance(main).insert("DSCF0001.JPG20240501T102030900", "cached.jpg");
		File cached = new File(main.getCacheDir(), "cached.jpg");
		assertTrue(cached.createNewFile());
		PhotoGateUtil.setChannelCameraProduct("WiFiCam-100");

		SettingsActivity settings = settings();
		settings.findViewById(R.id.settingsItemReset).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.SETTINGS_RESET_MESSAGE), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settings finishes once the reset has run, so the checks below wait for that.
		PhoneHost.waitUntil(settings::isFinishing, 5);

		assertNull(PhotoGateUtil.getName());
		assertNull(PhotoGateUtil.getChannelCameraProduct());
		assertFalse(cached.exists());
		assertFalse(PhoneHost.exists(CopyHistoryDB.getInstance(main).exists("DSCF0001.JPG20240501T102030900")));
		assertFalse(PhoneHost.exists(CacheDataDB.getInstance(main).exists("DSCF0001.JPG20240501T102030900")));

		// The main menu opened settings for a result; the test hands back the code that settings
		// set, and the menu then starts InitializeActivity and finishes itself.
		Intent result = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(result, shadowOf(settings).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(InitializeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void nameStartingWithFfdbgTurnsDebugModeOnAtTheNextStart() {
		EditTextEx name = startEditing(settings());
		name.setText("ffdbg-phone");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Setup takes InitializeActivity through create to resume, the start at which the name's
		// prefix is checked.
		Robolectric.buildActivity(InitializeActivity.class).setup();
		try {
			assertTrue(PhotoGateUtil.getDebugMode());
		} finally {
			// Debug mode is turned back off whether or not the assertion holds.
			PhotoGateUtil.setDebugMode(false);
		}
	}
}
