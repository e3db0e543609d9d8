/*
 * Stand-in for the push service's analytics (ParseAnalytics): records each report that the app was
 * opened from a notification, so that a run can read it. Nothing is sent.
 */
package com.parse;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ParseAnalytics {

	private static final List<Intent> appOpened = new ArrayList<Intent>();

	public static void trackAppOpened(Intent intent) {
		synchronized (appOpened) {
			appOpened.add(intent);
		}
		Log.i("ParseAnalytics", "app opened: " + intent);
	}

	/** The intents reported so far, oldest first. */
	public static List<Intent> getAppOpenedIntents() {
		synchronized (appOpened) {
			return new ArrayList<Intent>(appOpened);
		}
	}
}
