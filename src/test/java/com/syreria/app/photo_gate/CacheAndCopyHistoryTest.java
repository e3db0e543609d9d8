/*
 * Exercises the thumbnail cache and the copy-history database. Each test clears both singletons
 * first so that it opens fresh databases. One test overfills the cache so that eviction runs past
 * an entry whose file no longer exists. The other shows that history can be written after close.
 */
package com.syreria.app.photo_gate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syreria.app.photo_receiver.ImageInformation;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheAndCopyHistoryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() {
		// The app's own statics start over: the helpers open this run's database.
		CacheDataDB.m_Instance = null;
		CopyHistoryDB.m_Instance = null;
		PhotoGateUtil.ctx_target = app;
	}

	@Test
	public void evictionPassesOverAThumbnailWhoseFileIsGone() throws Exception {
		CacheDataDB db = CacheDataDB.getInstance(app);
		// The file at this path is never created.
		db.insert("GONE", new File(app.getCacheDir(), "gone.jpg").getPath());
		// The short sleep keeps the two entries' insert times apart.
		Thread.sleep(5);
		ImageInformation info = new ImageInformation();
		info.strInternalName = "DSCF0001.JPG";
		info.strCaptureDateTime = "20240501T102030";
		info.dataSizeThumbnail = 900;
		// More than the cache's 30 MB at once.
		byte[] thumbnail = new byte[31 * 1024 * 1024];

		CacheImage.setImage(app, 1, info, thumbnail, thumbnail.length);

		assertFalse(PhoneHost.exists(db.exists("GONE")));
		// The expected key joins name, capture time and thumbnail size: "DSCF0001.JPG" +
		// "20240501T102030" + "900".
		assertFalse(PhoneHost.exists(db.exists("DSCF0001.JPG20240501T102030900")));
	}

	@Test
	public void copyHistoryWorksAgainAfterItIsClosed() {
		CopyHistoryDB history = CopyHistoryDB.getInstance(app);
		history.close();

		// The insert comes after close, on the same instance.
		history.insert("DSCF0001.JPG20240501T102030900");

		assertTrue(PhoneHost.exists(history.exists("DSCF0001.JPG20240501T102030900")));
	}
}
