/*
 * Acts as the launch screen. After a permission check, it stores the application context for later
 * database and cache use and fills in any missing app name, debug mode and wait time. Once per
 * install it also corrects the MIME type of received JPEGs in MediaStore. A delayed SplashRunnable
 * then starts MainActivity after SPLASH_TIME and finishes this activity.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;

/**
 * 初期化.スプラッシュ表示、アプリ名・設定の初期化を行う
 */
public class InitializeActivity extends Activity {

	/** 表示時間1.5秒 */
	private final int SPLASH_TIME = 1500;

	/**
	 * Applied only when the stored wait time is negative, so a stored 0 is kept.
	 */
	public static final int DEFAULT_WAIT_TIME = 60;	// 転送確認のデフォルト判断時間

	private final String FUJIFILM_FOLDER = "/fujifilm";
	private final String RECEIVE_FOLDER = "/Photo Receiver";
	private final String MIMETYPE_CHECKED_FILE = "MimeTypeChecked.txt";

	private static final String EXECUTE_DATE = "-%04d.%02d%02d";

	/**
	 * The % is the SQL LIKE wildcard, so the pattern covers any path under the receive folder that
	 * ends in .jpg.
	 */
	private final String JPEG_KEYWORD = "/%.jpg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first because the database and image cache helpers read this shared context, for
		// example from DrawImageThread.
		PhotoGateUtil.ctx_target = getApplicationContext();	// DB操作用application context

		try {
			//アプリケーション起動時にパーミッションがOFFの場合はここで設定画面が開く　OFFの場合falseが戻るのでここでfinish
			if (!PhotoGateUtil.permissionCheck(this)) {
				//アプリの終了
				finish();
				// Killing the process after finish() stops the whole app, not just this screen;
				// the return skips the rest of onCreate.
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}

			setContentView(R.layout.initialize);

			//スプラッシュタイム
			Handler handler = new Handler();
			// The delay is posted before the settings below run, so they are done while the splash
			// is still on screen.
			handler.postDelayed(new SplashRunnable(), SPLASH_TIME);

			// アプリケーション名の生成（スマートフォン名）
			if (PhotoGateUtil.getName() == null) {
				// A name is generated only when none is stored, so later launches keep the first
				// one.
				PhotoGateUtil.setName(createSmartPhoneName());
			}
			// デバッグログ設定
			if (!PhotoGateUtil.getFinishingResetFlag()) {
				// Only a name starting with ffdbg turns debug logging on. When
				// getFinishingResetFlag() is true, the current mode is left as it is.
				if (PhotoGateUtil.getName().startsWith("ffdbg")) {
					PhotoGateUtil.setDebugMode(true);
				} else {
					PhotoGateUtil.setDebugMode(false);
				}
			}
			// 転送確認クラス・秒数設定
			if (PhotoGateUtil.getWaitTime() < 0) {
				PhotoGateUtil.setWaitTime(DEFAULT_WAIT_TIME);
			}

			// fujifilmフォルダの保存格納場所
			File savePosition = new File(Environment.getExternalStorageDirectory().toString(), FUJIFILM_FOLDER);
			if (savePosition.exists()) {
				// 1行ファイルの存在をチェック
				File savefile = new File(savePosition.getPath(), MIMETYPE_CHECKED_FILE);
				// createNewFile returns true only when the marker file did not exist yet, so the
				// update runs once. The marker is made before the update, so a failed update is
				// not tried again.
				boolean isCreated = savefile.createNewFile();
				if (isCreated == true) {
					// 1行ファイルが存在しない場合、1回だけMIMETYPE変更を行う.
					ContentResolver cr = getContentResolver();
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String jpegReceiverFolderPath = savePosition.getPath() + RECEIVE_FOLDER + JPEG_KEYWORD;
					ContentValues updateJpegValue = new ContentValues();
					updateJpegValue.put(MediaStore.Images.Media.MIME_TYPE, PhotoGateUtil.JPG_MIME_TYPE);
					// 受信フォルダ内のJPEGでMIMETYPEが"image/*"のものを"image/jpeg"に変更する
					int rowCountJpeg = cr.update(uri, updateJpegValue, MediaStore.Images.Media.DATA + " like ? AND " + MediaStore.Images.Media.MIME_TYPE + " = ?", new String[]{jpegReceiverFolderPath, PhotoGateUtil.INTENT_MIME_TYPE});
					PhotoGateUtil.writeLog("InitializeActivity MIMETYPE変更数", String.valueOf(rowCountJpeg));
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged; if the splash was already posted, MainActivity still
			// starts.
			PhotoGateUtil.writeLog("初期化",e);
		}
	}

	@Override
    // Activty終了要求
	public void onBackPressed() {

        //アプリの終了
        finish();
        // Ends the process rather than returning to any earlier screen.
        android.os.Process.killProcess(android.os.Process.myPid());

        //親クラス
        super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Viewに登録された全てのイベントを削除する（キーイベントなど）
		PhotoGateUtil.cleanupView(findViewById(R.id.rootInitialize));
	}

	/**
	 * スマートフォン名を生成して返却する
	 * @return スマートフォン名（アプリ名）
	 */
	private String createSmartPhoneName() {

		// Example: a 20-character model plus the 10-character suffix gives 30 characters, so the
		// last 4 characters of the suffix are cut off.
		StringBuilder smartPhoneName = new StringBuilder();
		// スマートフォン名の自動生成
		smartPhoneName.append(Build.MODEL);
		// 現在時刻「-yyyy.MMdd」を付加
		smartPhoneName.append(PhotoGateUtil.dateStringFormat(EXECUTE_DATE));
		// 26文字までに自動カットする
		if (smartPhoneName.length() > SettingsActivity.NAME_LIMIT) {
			// Keeps the first NAME_LIMIT (26) characters, so a long model name loses the date suffix
			// first.
			smartPhoneName.delete(SettingsActivity.NAME_LIMIT, smartPhoneName.length());
		}
		PhotoGateUtil.writeLog("Application Name", smartPhoneName.toString());
		return smartPhoneName.toString();
	}

	/**
	 * finish() runs even when startActivity throws, so the splash never stays on screen.
	 */
	private class SplashRunnable implements Runnable {
		@Override
		public void run() {

			try {
				// メインアクティビティ起動準備
				Intent intent = new Intent(getApplication(), MainActivity.class);
				// メインアクティビティ起動
				startActivity(intent);
			} catch (Exception e) {
				PhotoGateUtil.writeLog("スプラッシュ",e);
			}

			//クラスの終了
			finish();
		}
	}

}
