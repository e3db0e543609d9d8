/*
 * Checks start-up from the launcher intent. After its delay, the splash screen opens the main
 * menu, finishes itself and leaves the default wait time of 60. The generated name is the device
 * model plus the date and is cut to 26 characters. Without requested permissions, the splash
 * finishes without opening the menu or creating a name.
 */
package com.syreria.app.photo_gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private InitializeActivity launch() {
		// Uses the same intent that the launcher would send.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(InitializeActivity.class, launcher).setup().get();
	}

	@Test
	public void launchOpensMainMenuWithGeneratedName() {
		InitializeActivity splash = launch();
		// Advancing the main looper by 1.5 s lets the splash's delayed steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(60, PhotoGateUtil.getWaitTime());

		Calendar now = Calendar.getInstance();
		// For example, on 2024-05-01 the name is the model followed by "-2024.0501".
		String expected = String.format("%s-%04d.%02d%02d", Build.MODEL,
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(expected, ((TextView) main.findViewById(R.id.textViewName)).getText().toString());
	}

	@Test
	public void longModelNameIsCutTo26Characters() {
		String model = Build.MODEL;
		try {
			org.robolectric.shadows.ShadowBuild.setModel("ABCDEFGHIJKLMNOPQRSTUVWXY");
			launch();
			// The 25-letter model plus "-" already makes 26 characters, so the whole date part is
			// cut off.
			assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXY-", PhotoGateUtil.getName());
		} finally {
			// The model is restored so that later tests see the default model again.
			org.robolectric.shadows.ShadowBuild.setModel(model);
		}
	}

	@Test
	public void withoutPermissionsInitializeFinishesWithoutMainMenu() {
		// Clearing the requested permissions makes the splash stop before it creates a name.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;
		InitializeActivity splash = launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertNull(PhotoGateUtil.getName());
	}
}
