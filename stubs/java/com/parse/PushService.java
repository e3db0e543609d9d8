/*
 * Stand-in for the push service's client API (PushService): subscribing and unsubscribing channels
 * of the current installation. No server is contacted and no notification is shown.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls, int icon) {
		ParseInstallation.getCurrentInstallation().addChannel(channel);
	}

	public static void unsubscribe(Context context, String channel) {
		ParseInstallation.getCurrentInstallation().removeChannel(channel);
	}
}
