/*
 * Runs the camera browse flow end to end. The camera serves JPEGs and a movie from a temporary
 * folder, and the phone connects from the main menu and reaches the thumbnail grid. The tests read
 * grid cells and their bitmaps, tap cells, and watch the zoom and receive screens and the files
 * they save. ScalableView is driven with synthetic one-finger and two-finger gestures. Imported
 * files are compared byte for byte with the camera's originals. Each test assigns the camera
 * field, and the @After method turns that camera off.
 */
package com.syreria.app.photo_gate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Random;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraViewerTest {

	/**
	 * Camera images come after COLUMNS leading grid positions, so image n sits at adapter position
	 * COLUMNS + n.
	 */
	private static final int COLUMNS = 3;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CameraStandIn camera;

	@After
	public void cameraOff() throws Exception {
		PhoneHost.turnOff(camera);
	}

	private CameraViewerThumbnailActivity browse(boolean neutral) throws Exception {
		camera = new CameraStandIn(folder.getRoot(), CameraStandIn.Function.BROWSE, neutral);
		CameraViewerConnectActivity connect = PhoneHost.connect(camera, R.id.linearLayoutCameraViewer, CameraViewerConnectActivity.class);
		return PhoneHost.next(connect, CameraViewerThumbnailActivity.class, 40);
	}

	/** The grid cell of the camera's image at this 0-based position. */
	private static CustomItemView cell(Activity grid, int position) {
		GridView view = grid.findViewById(R.id.gridViewThumbnail);
		// getChildAt counts only the views on screen, so the first visible position is subtracted.
		// With nothing scrolled, image 1 is child 4. Positions off screen give null.
		return (CustomItemView) view.getChildAt(COLUMNS + position - view.getFirstVisiblePosition());
	}

	private static Bitmap thumbnail(Activity grid, int position) {
		CustomItemView cell = cell(grid, position);
		// Stays null until the cell exists and shows a bitmap, which is what the waitUntil polls
		// below depend on.
		return cell != null && cell.m_ImageView.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) cell.m_ImageView.getDrawable()).getBitmap() : null;
	}

	private static void tap(Activity grid, int position) {
		GridView view = grid.findViewById(R.id.gridViewThumbnail);
		// The adapter position is passed both as the position and as the id.
		view.performItemClick(cell(grid, position), COLUMNS + position, COLUMNS + position);
	}

	/** The grid's children from first to last stand side by side in one row, each with some width. */
	private static void assertSideBySide(GridView grid, int first, int last) {
		for (int child = first; child <= last; child++) {
			View cell = grid.getChildAt(child);
			assertTrue("cell " + child + " has no width", cell.getWidth() > 0);
			if (child > first) {
				// Each cell must begin at or after the right edge of the cell before it.
				assertTrue("cell " + child + " overlaps the one before", cell.getLeft() >= grid.getChildAt(child - 1).getRight());
			}
		}
	}

	@Test
	public void browsesTheCameraImagesAndDisconnects() throws Exception {
		PhoneHost.jpeg(folder.getRoot(), "DSCF0001.JPG", 640, 480, "2024:05:01 10:20:30");
		PhoneHost.jpeg(folder.getRoot(), "DSCF0002.JPG", 480, 640, "2024:05:02 10:20:30");
		PhoneHost.jpeg(folder.getRoot(), "DSCF0003.JPG", 640, 480, "2024:05:03 10:20:30");
		CameraViewerThumbnailActivity grid = browse(false);

		PhoneHost.waitUntil(() -> thumbnail(grid, 2) != null && thumbnail(grid, 1) != null && thumbnail(grid, 0) != null, 30);
		// The two widths match one height of 120 if the aspect ratio is kept: 640x480 scaled by
		// 1/4 and 480x640 scaled by 90/480.
		assertEquals(160, thumbnail(grid, 0).getWidth());
		assertEquals(90, thumbnail(grid, 1).getWidth());
		assertSideBySide(grid.findViewById(R.id.gridViewThumbnail), COLUMNS, COLUMNS + 2);
		// Removing the leading COLUMNS positions from the count leaves only the three camera
		// images.
		assertEquals(3, ((GridView) grid.findViewById(R.id.gridViewThumbnail)).getAdapter().getCount() - COLUMNS);

		grid.findViewById(R.id.buttonClose).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.DLG_TEXT_CAMERAVIEWER_DISCONNECT), shadowOf(confirm).getMessage().toString());
		// Confirming the dialog must end with the grid finishing.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PhoneHost.waitUntil(grid::isFinishing, 5);
	}

	@Test
	public void zoomsOneImageAndImportsItWhole() throws Exception {
		File image = PhoneHost.jpeg(folder.getRoot(), "DSCF0001.JPG", 2000, 1500, "2024:05:01 10:20:30");
		CameraViewerThumbnailActivity grid = browse(true);
		PhoneHost.waitUntil(() -> thumbnail(grid, 0) != null, 30);

		// With the mode switch clicked, tapping a cell opens the zoom screen. Without it, taps
		// select images, as in the import test.
		grid.findViewById(R.id.modeSWCheck).performClick();
		tap(grid, 0);
		CameraViewerZoomActivity zoom = PhoneHost.next(grid, CameraViewerZoomActivity.class, 5);
		ScalableView view = zoom.findViewById(R.id.imageViewContents);
		PhoneHost.waitUntil(() -> view.getDrawable() != null, 20);
		// The EXIF time 2024:05:01 10:20:30 is shown without seconds and with slashes.
		assertEquals("2024/05/01 10:20", ((TextView) zoom.findViewById(R.id.textViewPhotoDate)).getText().toString());

		// fit is the whole-image scale that ScalableView.initialize set, which is also its lowest
		// allowed scale.
		float fit = scale(view);
		pinch(view, 100, 200);
		assertTrue(scale(view) > fit);
		// Dragged far to the right, the enlarged image stops with its left edge at the view's.
		drag(view, 1000);
		assertEquals(0f, value(view, Matrix.MTRANS_X), 0.5f);
		// Bringing the fingers from 300 to 40 apart would shrink the scale far below fit, so the
		// clamp in onScale must stop it exactly at fit.
		pinch(view, 300, 40);
		assertEquals(fit, scale(view), 0.0001f);

		zoom.findViewById(R.id.buttonSave).performClick();
		PhoneHost.waitUntil(zoom::isFinishing, 20);
		// The saved copy must be the camera's file unchanged, under a name built from its capture
		// time.
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(PhoneHost.saved("2024_0501_10203000.jpg").toPath()));

		// Returning RESULT_OK to the grid is what lets it mark the zoomed image's cell as
		// received.
		shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		PhoneHost.waitUntil(() -> cell(grid, 0) != null && cell(grid, 0).m_IconView.isReceived(), 20);
	}

	private static float value(ScalableView view, int index) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[index];
	}

	private static float scale(ScalableView view) {
		return value(view, Matrix.MSCALE_X);
	}

	/** One finger on the view, moved to the right by dx. */
	private static void drag(View view, float dx) {
		float y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, 10 + dx * step / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 10 + dx, y, 0));
	}

	/** Two fingers on the view, moved from one distance apart to another. */
	private static void pinch(View view, float from, float to) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
		// Shifting 1 into the pointer-index bits marks pointer index 1 as the finger that goes
		// down here.
		view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(twoFingers(down + step * 20, MotionEvent.ACTION_MOVE, x, y, from + (to - from) * step / 10));
		}
		view.dispatchTouchEvent(twoFingers(down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, x - to / 2, y, 0));
	}

	private static MotionEvent twoFingers(long down, int action, float x, float y, float span) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		properties[0].id = 0;
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = x - span / 2;
		coords[0].y = y;
		coords[1].x = x + span / 2;
		coords[1].y = y;
		// Two pointers are placed symmetrically about (x, y), and the given time is used as both
		// the down time and the event time.
		return MotionEvent.obtain(down, down, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void importsTheChosenStillsAndMovie() throws Exception {
		File first = PhoneHost.jpeg(folder.getRoot(), "DSCF0001.JPG", 640, 480, "2024:05:01 10:20:30");
		File second = PhoneHost.jpeg(folder.getRoot(), "DSCF0002.JPG", 640, 480, "2024:05:02 10:20:30");
		File movie = new File(folder.getRoot(), "DSCF0003.MOV");
		byte[] movieBytes = new byte[1536 * 1024];
		// A fixed seed gives the same movie bytes on every run.
		new Random(3).nextBytes(movieBytes);
		Files.write(movie.toPath(), movieBytes);
		// The movie's modification time, 2024-05-03 09:30:00 in the default time zone, is what its
		// saved name is expected to follow.
		movie.setLastModified(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240503093000").getTime());
		CameraViewerThumbnailActivity grid = browse(true);
		PhoneHost.waitUntil(() -> thumbnail(grid, 0) != null && thumbnail(grid, 1) != null && thumbnail(grid, 2) != null, 30);
		assertEquals(View.VISIBLE, cell(grid, 2).m_MovieIconView.getVisibility());

		tap(grid, 0);
		tap(grid, 1);
		tap(grid, 2);
		// Three taps select the two stills and the movie.
		assertEquals("3 selected", ((TextView) grid.findViewById(R.id.textViewSelectImages)).getText().toString());
		grid.findViewById(R.id.buttonSave).performClick();
		CameraViewerReceiveActivity receive = PhoneHost.next(grid, CameraViewerReceiveActivity.class, 5);

		// The second bottom bar becoming visible is taken as the sign that the import has
		// finished.
		PhoneHost.waitUntil(() -> receive.findViewById(R.id.linearLayoutBottom2).getVisibility() == View.VISIBLE, 40);
		assertEquals("Imported  3 of 3", ((TextView) receive.findViewById(R.id.textViewSaveImages)).getText().toString());
		GridView imported = receive.findViewById(R.id.gridViewReceive);
		assertSideBySide(imported, 0, 2);
		for (int child = 0; child < 3; child++) {
			ImageView thumbnail = imported.getChildAt(child).findViewById(R.id.thumbnail_imageview);
			assertTrue("no thumbnail in cell " + child, thumbnail.getWidth() > 0 && thumbnail.getDrawable() instanceof BitmapDrawable);
		}
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(PhoneHost.saved("2024_0501_10203000.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(PhoneHost.saved("2024_0502_10203000.jpg").toPath()));
		assertArrayEquals(movieBytes, Files.readAllBytes(PhoneHost.saved("2024_0503_09300000.mov").toPath()));
	}

	/** The alert dialog showing over that screen, or null. */
	private static AlertDialog dialogOver(Activity screen) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void cameraGoneAsTheImportStartsShowsTheDisconnectDialog() throws Exception {
		PhoneHost.jpeg(folder.getRoot(), "DSCF0001.JPG", 640, 480, "2024:05:01 10:20:30");
		CameraViewerThumbnailActivity grid = browse(true);
		PhoneHost.waitUntil(() -> thumbnail(grid, 0) != null, 30);
		tap(grid, 0);
		grid.findViewById(R.id.buttonSave).performClick();
		// The camera is stopped right after the save click, before the receive screen has started.
		camera.stop();

		CameraViewerReceiveActivity receive = PhoneHost.next(grid, CameraViewerReceiveActivity.class, 5);
		// The disconnect dialog must be shown over the receive screen, not over the grid.
		PhoneHost.waitUntil(() -> dialogOver(receive) != null, 10);
		assertEquals(grid.getString(R.string.DIALOG_DISCONNECT), shadowOf(dialogOver(receive)).getMessage().toString());
	}

	@Test
	public void cameraDroppingTheLinkShowsTheDisconnectDialog() throws Exception {
		PhoneHost.jpeg(folder.getRoot(), "DSCF0001.JPG", 640, 480, "2024:05:01 10:20:30");
		CameraViewerThumbnailActivity grid = browse(false);
		PhoneHost.waitUntil(() -> thumbnail(grid, 0) != null, 30);

		camera.stop();
		PhoneHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10);
		assertEquals(grid.getString(R.string.DIALOG_DISCONNECT),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
