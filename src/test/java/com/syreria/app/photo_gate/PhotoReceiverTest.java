package com.syreria.app.photo_gate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoReceiverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CameraStandIn camera;

	@After
	public void cameraOff() throws Exception {
		// Stop closes the server and each open connection, then the main thread is pumped for
		// about half a second so the app handles the lost link.
		PhoneHost.turnOff(camera);
	}

	private PhotoReceiverConnectActivity connect(CameraStandIn.Function function, boolean neutral) throws Exception {
		camera = new CameraStandIn(folder.getRoot(), function, neutral);
		return PhoneHost.connect(camera, R.id.linearLayoutPhotoReceiver, PhotoReceiverConnectActivity.class);
	}

	@Test
	public void receivesTheImagesTheCameraSends() throws Exception {
		File first = PhoneHost.jpeg(folder.getRoot(), "DSCF0001.JPG", 640, 480, "2024:05:01 10:20:30");
		File second = PhoneHost.jpeg(folder.getRoot(), "DSCF0002.JPG", 480, 640, "2024:05:02 11:22:33");
		PhotoReceiverConnectActivity connect = connect(CameraStandIn.Function.SEND, false);

		// The field is static, so it is cleared here to measure only the wait for the receive
		// screen.
		PhoneHost.longestStepMillis = 0;
		PhotoReceiverReceiveActivity receive = PhoneHost.next(connect, PhotoReceiverReceiveActivity.class, 40);
		// The search waits 5 s before it scans again, and the screen must go on meanwhile.
		assertTrue("main thread held for " + PhoneHost.longestStepMillis + " ms", PhoneHost.longestStepMillis < 4000);
		TextView count = receive.findViewById(R.id.textViewReceiveComplete);
		PhoneHost.waitUntil(() -> count.getText().toString().equals("2 images received"), 30);

		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(PhoneHost.saved("2024_0501_10203000.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(PhoneHost.saved("2024_0502_11223300.jpg").toPath()));
		// The label shows the date of the last image received, 2024:05:02.
		assertEquals("Taken on 2024.05.02", ((TextView) receive.findViewById(R.id.textViewDateTaken)).getText().toString());

		// The camera has sent all it had and ends the session.
		PhoneHost.waitUntil(() -> receive.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE, 10);
		assertEquals(View.GONE, receive.findViewById(R.id.buttonConnectionTermination).getVisibility());
		assertEquals("2 images were saved on the phone.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void neutralCameraWithoutFilesShowsTheNoFileDialog() throws Exception {
		PhotoReceiverConnectActivity connect = connect(CameraStandIn.Function.SEND, true);

		PhoneHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 40);
		assertEquals(connect.getString(R.string.DIALOG_CAMERA_NO_FILE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(connect.getString(R.string.COMMON_STANDBY),
				((TextView) connect.findViewById(R.id.textViewStatus2)).getText().toString());
	}
}
