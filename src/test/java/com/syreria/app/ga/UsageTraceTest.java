/*
 * Checks that usage events stored while the main menu runs are sent when the menu starts again.
 * Events stored before a restart must appear among the hits sent after it, with repeated events
 * summed into a count label. Afterwards the stored-event preferences must be empty.
 */
package com.syreria.app.ga;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.syreria.app.photo_gate.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UsageTraceTest {

	/**
	 * True when any hit has exactly this category, action and label. A hit that lacks a field
	 * gives null, and equals treats null as no match.
	 */
	private static boolean sent(List<Map<String, String>> hits, String category, String action, String label) {
		for (Map<String, String> hit : hits) {
			if (category.equals(hit.get("category")) && action.equals(hit.get("action")) && label.equals(hit.get("label"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void storedEventsGoOutWhenTheMainMenuStarts() {
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = menu.get();
		TraceUtility.storeTrace(main, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_ZOOM);
		TraceUtility.storeTrace(main, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_RECEIVENUM_PICTURE);
		TraceUtility.storeTrace(main, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_RECEIVENUM_PICTURE);
		EasyTracker tracker = EasyTracker.getInstance(main);
		// The hits are counted before the restart, so the checks look only at what the restart
		// sent and not at hits from the first start.
		int before = tracker.getHits().size();

		menu.pause().stop().restart().start();

		List<Map<String, String>> hits = tracker.getHits().subList(before, tracker.getHits().size());
		assertTrue(sent(hits, "PhotoGate", "PhotoGate_Zoom", ""));
		// The receive action was stored twice and is expected as one hit labelled with the count
		// 2, while the zoom action, stored once, carries an empty label.
		assertTrue(sent(hits, "PhotoGate", "PhotoGate_Receive_Num_Picture", "2"));
		assertTrue(main.getSharedPreferences("PhotoGate", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
