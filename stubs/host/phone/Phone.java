/*
 * Stand-in for the phone that hosts the app, used by the README's start command. Robolectric plays
 * the phone: with the camera stand-in running on the folder -Dcamera.folder (default target/camera)
 * in the function -Dcamera.function (default send), it launches the app from its launcher intent,
 * lets the splash screen's time pass and prints what each screen shows. It does the phone's part
 * and no more.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() throws Exception {
		File folder = new File(System.getProperty("camera.folder", "target/camera"));
		folder.mkdirs();
		CameraStandIn camera = new CameraStandIn(folder,
				CameraStandIn.Function.valueOf(System.getProperty("camera.function", "send").toUpperCase()), false);
		camera.start();
		try {
			launch();
		} finally {
			camera.stop();
		}
	}

	private static void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = open(intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			System.out.println("The app closed without opening a next screen.");
			return;
		}
		open(next);
	}

	/** Starts the activity that the intent names and prints its screen. */
	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("=== " + cls.getSimpleName() + " ===");
		print(activity.getWindow().getDecorView(), "");
		return activity;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "[text] " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println(indent + "[image] " + (res > 0 ? view.getResources().getResourceEntryName(res) : "bitmap"));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + (view.isClickable() ? "  " : ""));
			}
		}
	}
}
