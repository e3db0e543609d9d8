/*
 * Base activity for screens opened from a push notification, wrapping reads and writes of the
 * default SharedPreferences and the choice of how to leave. The "isOpenedUrl" flag is reset to
 * false by NotificationBroadcastReceiver when a push arrives and tells a subclass whether the
 * stored URL still needs opening. finishNotificationReceiver reads that flag to either launch
 * InitializeActivity or set the flag to true and just close.
 */
package com.syreria.app.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syreria.app.photo_gate.InitializeActivity;
import com.syreria.app.photo_gate.R;
import com.parse.ParseAnalytics;

public class BaseNotificationReceiverActivity extends Activity {
	
	private final String OPENED_URL_KEY = "isOpenedUrl";
	
	/**
	 * Parseに対してアプリが開いたことをアナイリティクスに送る
	 */
	protected void sndAnalyticsToParse() {
		// Passes the launching intent so Parse can link this app open to the push that caused it.
		ParseAnalytics.trackAppOpened(getIntent());
	}
	
	/**
	 * SharedPreferenceから指定URLを取得する
	 * @param key Preferenceに保存しているURLのキー
	 * @return Preferenceに保存してあるURL
	 */
    protected String getStringValueFromPreference(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Storing null removes a key, so both a cleared URL and an empty stored string fall back
		// to the introduction page URL from resources.
		String value = sp.getString(key, getResources().getString(R.string.WEB_APP_INTRODUCTION_URL));
		// 長さチェック
		if ( value != null && value.length() == 0) {value = getResources().getString(R.string.WEB_APP_INTRODUCTION_URL);}
		return value;
	}
	
    /**
     * SharedPreferenceに対して指定URLを設定する
     * @param key Preferenceに保存しているキー
     * @param url Preferenceに保存したいURL
     */
	protected void putStringValueToPreference(String key, String url) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sp.edit().putString(key, url).commit();
	}
	
    /**
     * SharedPreferenceから指定キーにて保存されている値を取得する
     * @param key Preferenceに保存しているURLのキー
     * @return Preferenceに保存してある値
     */
	protected boolean getBooleanValueFromPreference(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to true, so with no flag stored the URL counts as already opened.
		boolean value = sp.getBoolean(key, true);
		return value;
	}
	
    /**
     * SharedPreferenceに対して指定キーに対して、boolean値を設定する
     * @param key Preferenceに保存しているキー
     * @param isExist 保存したい値
     */
	protected void putBooleanValueToPreference(String key, boolean isExist) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sp.edit().putBoolean(key, isExist).commit();
	}
	
    /**
     * 受信Activityをfinishメソッドを呼び出す処理
     */
	protected void finishNotificationReceiver() {
		boolean isOpenedUrl = getBooleanValueFromPreference(OPENED_URL_KEY);
    	if ( isOpenedUrl == true) {
    		// URLを開いた後は通常の起動を行う
			Intent intent = new Intent(getApplication(), InitializeActivity.class);
			// CLEAR_TOP reuses an existing InitializeActivity in the task and closes the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
    	} else {
    		// URLを開いていない場合はフラグを設定して終了する
    		putBooleanValueToPreference(OPENED_URL_KEY, true);
			finish();
    	}
	}
}
