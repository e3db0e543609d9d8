/*
 * Handles a tap on a push notification. If the stored URL has not been opened yet, it reports the
 * open to Parse, shows the URL in a browser, clears the stored URL and removes the app's
 * notifications. finishNotificationReceiver runs in the finally block, so the activity closes even
 * after an exception.
 */
package com.syreria.app.notification;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syreria.app.photo_gate.PhotoGateUtil;

public class NotificationReceiveActivity extends BaseNotificationReceiverActivity {

	private final String LOG_TAG = "NotificationReceiveActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhotoGateUtil.writeLog(LOG_TAG, "Notificationタップ時の動作");
		
		try {
			// 既にPUSH通知起因のURLを開いている場合はPUSH通知動作自体を行わない
			if (getBooleanValueFromPreference("isOpenedUrl") == false) {
				// アナリティクス送信
				sndAnalyticsToParse();
				
				// 格納URLを開くIntentSend処理
				Uri uri = Uri.parse(getStringValueFromPreference(PhotoGateUtil.INTRODUCTION_PAGE_URL_KEY));
				Intent broseIntent;
				broseIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(broseIntent);
				
				// URLのPreferenceを初期化する
				putStringValueToPreference(PhotoGateUtil.INTRODUCTION_PAGE_URL_KEY, null);
				
				// タップ後でも通知自身が残っているので通知を消す
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			    // cancelAll removes every notification this app has posted, not only the one
			    // tapped.
			    notificationManager.cancelAll();
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog(LOG_TAG, "PUSH通知タップ時の動作中に例外発生", e, true);
		} finally {
			finishNotificationReceiver();
		}
	}
}
