/*
 * Receives the push broadcast, reads the Parse channel and JSON payload from the extras, and
 * stores the payload's "url" in the default preferences. It also resets "isOpenedUrl" to false so
 * that the next notification tap opens that URL. Any failure is only logged, and the earlier
 * stored values stay.
 */
package com.syreria.app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.syreria.app.photo_gate.PhotoGateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUSH通知のBROADCASTを常駐して受け取るクラス
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "NotificationBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PhotoGateUtil.writeLog(LOG_TAG, String.format("PUSH通知を受信 [Action: %s]", intent.getAction()));
		
		// Extras can be null; in that case channel and jsonData keep their empty-string starting
		// values.
		Bundle bundle = intent.getExtras();
		
		// PARSEで指定したChannel名を取得する
		String channel = "";
		if ( bundle != null ) {
			channel = bundle.getString("com.parse.Channel");
		}
		
		// 設定されているJSONデータを解析する
		String jsonData = "";
		if ( bundle != null ) {
			jsonData = bundle.getString("com.parse.Data");
		}
		
		try {
			// JSONオブジェクトからURLデータを取得する
			JSONObject jsonObject = new JSONObject(jsonData);
			// optString yields "" when "url" is absent; that empty value is stored and later
			// replaced by the introduction page URL on read.
			String url = jsonObject.optString("url");

			// 言語設定の取得
			String preferenceKey;
			if ( channel != null && channel.length() != 0) {
				preferenceKey = PhotoGateUtil.isLanguageChnnel(channel) ? PhotoGateUtil.INTRODUCTION_PAGE_URL_KEY : PhotoGateUtil.INTRODUCTION_PAGE_URL_KEY;
			} else {
					preferenceKey = PhotoGateUtil.INTRODUCTION_PAGE_URL_KEY;
			}
			
			// URLをPreferenceに保存する
			SharedPreferences sp;
			sp = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(preferenceKey, url);
			// Written in the same commit as the URL, so the flag and the URL change together.
			editor.putBoolean("isOpenedUrl", false);
			editor.commit();
			
			
		} catch(JSONException e) {
			PhotoGateUtil.writeLog(LOG_TAG, "PUSH通知受信時に例外発生（JSONオブジェクトの解析中に例外発生）", e, true);
		} catch(Exception e) {
			PhotoGateUtil.writeLog(LOG_TAG, "PUSH通知受信時に例外発生", e, true);
		}

	}
}
