/*
 * Stand-in for the analytics service's tracker (EasyTracker): keeps and logs the hits it is given
 * (screen starts and stops, events) so that a run can read what was sent. Nothing leaves the phone.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		send(screenHit("start", activity));
	}

	public void activityStop(Activity activity) {
		send(screenHit("stop", activity));
	}

	public void send(Map<String, String> hit) {
		synchronized (hits) {
			hits.add(hit);
		}
		Log.i("EasyTracker", "hit " + hit);
	}

	/** The hits sent so far, oldest first. */
	public List<Map<String, String>> getHits() {
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}

	private static Map<String, String> screenHit(String type, Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("type", type);
		hit.put("screen", activity.getClass().getName());
		return hit;
	}
}
