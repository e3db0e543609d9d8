/*
 * Stand-in for the push service's client API (ParseInstallation): the installation of this app on
 * this phone, holding the channels it is subscribed to. Kept in memory; nothing is sent anywhere.
 */
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParseInstallation {

	private static final ParseInstallation CURRENT = new ParseInstallation();

	private final List<String> channels = new ArrayList<String>();

	public static ParseInstallation getCurrentInstallation() {
		return CURRENT;
	}

	/** Only "channels" is held; any other key has no list. */
	public List<?> getList(String key) {
		synchronized (channels) {
			return "channels".equals(key) ? new ArrayList<String>(channels) : null;
		}
	}

	void addChannel(String channel) {
		synchronized (channels) {
			if (!channels.contains(channel)) {
				channels.add(channel);
			}
		}
	}

	void removeChannel(String channel) {
		synchronized (channels) {
			channels.remove(channel);
		}
	}
}
