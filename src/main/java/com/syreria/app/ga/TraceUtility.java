/*
 * Buffers Google Analytics events in one SharedPreferences file per category and later sends them
 * all in one pass, alongside calls that start or stop screen tracking and send a single event at
 * once. storeTrace and storeTraceWithlabel keep one string per action and count up "_Num_"
 * actions, while setRadioIntensity accumulates a Wi-Fi signal sum and a sample count as ints.
 * sendAllTrace reads every category file, turns each entry into an event through EasyTracker and
 * then clears the file. Counts and sums therefore cover only the time since the last send.
 */
package com.syreria.app.ga;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.syreria.app.ga.TraceDefinition.GAAction;
import com.syreria.app.ga.TraceDefinition.GACategory;
import com.syreria.app.ga.TraceDefinition.GAViewID;
import com.syreria.app.photo_gate.PhotoGateUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/***
 * Googleアナリティクスの送信機能の補助クラス
 * 今回は画面表示およびイベント発生のみの管理を行う
 * 取得情報をローカル保存し、まとめて情報送信を行う
 */
public class TraceUtility {

	public static String LOG_TAG = "TraceUtility";
	
	/*
	 * 画面表示回数のカウント
	 */
	public static void startTraceActivity(Activity activity, GAViewID view){
		// Meant to be paired with stopTraceActivity on the same activity; the view argument only
		// feeds the log line.
		EasyTracker.getInstance(activity).activityStart(activity);
		PhotoGateUtil.writeLog(LOG_TAG, String.format("StartTraceActivity[%s]", view.getString()));
	}
	
	/*
	 * 画面表示回数のカウント
	 */
	public static void stopTraceActivity(Activity activity, GAViewID view){
		EasyTracker.getInstance(activity).activityStop(activity);
		PhotoGateUtil.writeLog(LOG_TAG, String.format("StopTraceActivity[%s]", view.getString()));
	}
	
	/*
	 * イベント送信 : 即時送信
	 */
	public static void sendTraceCategoryWithEvent(Activity activity, GACategory category, GAAction action, String label){
		EasyTracker easyTracker = EasyTracker.getInstance(activity);
		// The event value is null, so any data travels in the label.
		easyTracker.send(MapBuilder.createEvent(category.getString(), action.getString(), label, null).build());
		PhotoGateUtil.writeLog(LOG_TAG, String.format("Send : Category[%s], Action[%s], label[%s]", category.getString(), action.getString(), label));
	}
	

	/**
	 * 保存しているデータを一括送信し、不要なデータを削除する
	 * @param activity　カテゴリ毎の関係するActivity
	 */
	@SuppressWarnings("unchecked")
	public static void sendAllTrace(Activity activity) {
		
		// 項目毎の保持
		HashMap<String, String> actionLists;
		
		//カテゴリ毎にData取得
		for ( GACategory category : GACategory.values() ) {
			// カテゴリ毎に保存データを取得する
			SharedPreferences sp = activity.getSharedPreferences(category.getString(), Context.MODE_PRIVATE);	 
			
			/***** 電波強度は平均を出して送信する内容なので特殊対応 *****/
			if ( category == GACategory.USERRESEARCH) {
				String key = GAAction.USERRESEARCH_AVERADIOINTENSITY.getString();
				// The -1 default marks that setRadioIntensity has stored no sum since the last
				// clear.
				int radioSum = sp.getInt(key, -1);
				// 保存情報ない場合はスキップ
				if ( radioSum != -1 ) {
					// The count defaults to 1, so the division can never be by zero when only the
					// sum exists.
					int value = sp.getInt(GAAction.USERRESEARCH_RELEASE_PUSH_CNT.getString(), 1);
					// Rounds half up, away from zero: a sum of -125 over 2 samples gives -62.5,
					// which is sent as "-63", and -150 over 3 gives "-50".
					value = new BigDecimal(radioSum / (double)value).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
					sendTraceCategoryWithEvent(activity, GACategory.USERRESEARCH, GAAction.USERRESEARCH_AVERADIOINTENSITY, String.valueOf(value));
				}
			} else {
				// カテゴリに所属する項目毎にアクションごとにData取得
				actionLists = (HashMap<String, String>)sp.getAll();
				Iterator<Entry<String, String>> iterator = actionLists.entrySet().iterator();
				
				while(iterator.hasNext()){
					Entry<String, String> entry = iterator.next();
					// Calls the String overload because the keys come back from the file as plain
					// strings, not as GAAction values.
					sendTraceCategoryWithEvent(activity, category.getString(), entry.getKey(), entry.getValue());
				}
			}
			// 送信し終わったデータを削除する
			sp.edit().clear().commit();
		}
	}
	
	/*
	 * 共通コードとして送信を行う関数
	 */
	private static void sendTraceCategoryWithEvent(Activity activity, String category, String action, String label){
		// Same as the public overload, but takes raw strings read back from storage.
		EasyTracker easyTracker = EasyTracker.getInstance(activity);
		easyTracker.send(MapBuilder.createEvent(category,action,label,null).build());
		PhotoGateUtil.writeLog(LOG_TAG, String.format("Send : Category[%s], Action[%s], label[%s]", category, action, label));
	}
	
	
	/*
	 * Googleアナリティクスへのデータ保存
	 * SharedPreferenceにデータを保存しておき、データ送信メソッドで送信する
	 */
	public static void storeTrace(Activity activity, GACategory category, GAAction action) {
		// An empty label: SharedPreferences would remove the action under a null one.
		storeTraceWithlabel(activity, category, action, "");
	}
	
	/*
	 * Googleアナリティクスへのデータ保存
	 * ラベルを定義するまでもないが、送信する値を指定したい時はラベル情報として保存する
	 */
	public static void storeTraceWithlabel(Activity activity, GACategory category, GAAction action, String label) {
		SharedPreferences sp = activity.getSharedPreferences(category.getString(), Context.MODE_PRIVATE);
		
		// Actionの文字列からNumが含まれていた場合はカウント加算する
		String keyActionString = action.getString();
		// For counted actions the caller's label is discarded and replaced by the new count.
		if ( keyActionString.contains("_Num_") ) {
			// 既に保存されているカウントを取得する（文字列の和で動作しないよう）
			String lavelStr = sp.getString(keyActionString, "0");
			// Treats an empty stored string as zero, since Integer.valueOf would throw on it.
			if (lavelStr == null || lavelStr.length() == 0 ) {lavelStr = "0";}
			
			// 今回送信分のカウントとして加算する
			int lavelInt = Integer.valueOf(lavelStr) + 1;
			label = String.valueOf(lavelInt);
		}
		
		// Overwrites any earlier label for the same action, so only the latest one is sent.
		sp.edit().putString(keyActionString, label).commit();
		PhotoGateUtil.writeLog(LOG_TAG, String.format("Store : Category[%s], Action[%s], label[%s]", category.getString(), keyActionString, label));
	}
	
	/*
	 * 保存しているデータを確認する
	 * 接続状態の確認など
	 */
	public static boolean isSavedparam(Activity activity, GACategory category, GAAction action) {
		SharedPreferences sp = activity.getSharedPreferences(category.getString(), Context.MODE_PRIVATE);
		// True once any value, even the empty label from storeTrace, has been stored for the
		// action since the last sendAllTrace.
		String param = sp.getString(action.getString(), null);
		return param == null ? false : true;
	}
	
	
	

	
	/*
	 * 電波強度の合計と回数を保存する（送信時に平均値を算出する）
	 */
	public static void setRadioIntensity(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences(GACategory.USERRESEARCH.getString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		// 接続中の電波強度を加算して保存
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi.getConnectionInfo();
		// Adds the current connection's RSSI in dBm to the stored sum; the first sample starts
		// from 0.
		int value = sp.getInt(GAAction.USERRESEARCH_AVERADIOINTENSITY.getString(), 0) + wifiinfo.getRssi();
		editor.putInt(GAAction.USERRESEARCH_AVERADIOINTENSITY.getString(), value);
		
		// 回数も保存
		int pushCnt = sp.getInt(GAAction.USERRESEARCH_RELEASE_PUSH_CNT.getString(), 0);
		// The count is written in the same commit as the sum, so sendAllTrace divides figures that
		// match.
		editor.putInt(GAAction.USERRESEARCH_RELEASE_PUSH_CNT.getString(), pushCnt + 1);
		editor.commit();
	}
}
