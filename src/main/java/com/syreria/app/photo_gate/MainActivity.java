/*
 * Main menu screen that wires each menu row to another screen or a share action. onCreate first
 * checks permissions and kills the process if they are missing. It then inflates the layout and
 * attaches click listeners; every listener except the header image's re-assigns
 * PhotoGateUtil.ctx_target to the application context before acting. The GPS row is disabled when
 * the device has no GPS provider. Menu label sizes are set once, on first window focus, from
 * measured widths. A confirmed return from settings restarts the app through InitializeActivity,
 * and onStart/onStop open and close the MENU_VIEW analytics trace.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.notification.ParseManager;

public class MainActivity extends Activity {

	/** 初期化済み判断フラグ */
	private boolean m_IsInit = true;
	
	/** 英字のみの文字列（"abc"） */
	private final String ZENKAKU = "abc";
	
	/** 文字列長さ（文字数） */
	private final int CHAR_NUM = 6;
    /**
     * Request code matched in onActivityResult to recognise a return from SettingsActivity.
     */
    private final int REQUEST_SETTINGS = 1001;
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first so PhotoGateUtil's static context is populated before the log and permission
		// calls below.
		PhotoGateUtil.ctx_target = getApplicationContext();
		try {
			PhotoGateUtil.writeLog("MainActivity", "onCreate");
			TraceUtility.sendAllTrace(this);
            //permissionCheck
            if (!PhotoGateUtil.permissionCheck(getApplicationContext())) {
                // On a failed check the activity finishes and the process is killed; the return
                // keeps the rest of onCreate from running.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            setContentView(R.layout.main);
			
			// デバッグモードの場合のみBuild情報のVersion表示	
			if(PhotoGateUtil.getDebugMode()){
		        PackageInfo pInfo =
		        getPackageManager().getPackageInfo(getPackageName(), 0);
		        // Title is the app name, a fixed run of spaces, then "Ver:" and the installed
		        // versionName.
		        String titleName = getText(R.string.app_name) + "                                         Ver:" + pInfo.versionName;
		        setTitle(titleName);
			}
			
			// Fテレヘッダーマーク画像設定
			final ImageView imageViewMainHeader = (ImageView)findViewById(R.id.imageViewMainHeader);
			// Opens LoadWebPageActivity and records a MENU_OPENURL event; unlike the other rows it
			// does not touch ctx_target.
			imageViewMainHeader.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// WebViewAcvitity遷移
					Intent intent = new Intent(getApplication() , LoadWebPageActivity.class);
					startActivity( intent );
					// Analytics
					TraceUtility.sendTraceCategoryWithEvent(MainActivity.this
							, TraceDefinition.GACategory.MENU, TraceDefinition.GAAction.MENU_OPENURL, null);
				}
			});
			
			// PhotoReceverボタン設定
			LinearLayout linearLayoutPhotoReceiver = (LinearLayout)findViewById(R.id.linearLayoutPhotoReceiver);
			linearLayoutPhotoReceiver.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Re-assigned on each tap, as in the other rows, before the next screen
					// starts.
					PhotoGateUtil.ctx_target = getApplicationContext();
					Intent intent = new Intent(getApplication() , PhotoReceiverConnectActivity.class);
					startActivity( intent );

					PhotoGateUtil.writeNativeHeapLog("MainActivity PhotoReceiver");
				}
			});

			// CameraViewerボタン設定
			LinearLayout linearLayoutCameraViewer = (LinearLayout)findViewById(R.id.linearLayoutCameraViewer);
			linearLayoutCameraViewer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PhotoGateUtil.ctx_target = getApplicationContext();
					Intent intent = new Intent(getApplication() , CameraViewerConnectActivity.class);
					startActivity( intent );
				}
			});
			
			// GPSInfoAssistボタン設定
			final LinearLayout linearLayoutGPSInfoAssist = (LinearLayout)findViewById(R.id.linearLayoutGPSInfoAssist);
			linearLayoutGPSInfoAssist.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PhotoGateUtil.ctx_target = getApplicationContext();
					String CameraSSID = PhotoGateUtil.getCameraSSID();
					Intent intent = new Intent();
					// If location services are off, only the prompt dialog is shown and no
					// activity starts.
					if( false == PhotoGateUtil.isGpsServiceEffectively(MainActivity.this) )
					{
						// ローケーションサービスをONにするように促すメッセージと、その操作フォームを呼び出す
						new CustomDialog(MainActivity.this, CustomDialog.DialogKey.GPS_SERVICE_START).show();
					}
					else
					{
						// No saved camera SSID goes to the connect screen; otherwise the sender
						// screen opens directly with the SSID and REMEMBER_SSID set to true.
						if (CameraSSID == null) {
							intent.setClass(getApplication() , GPSInfoAssistConnectActivity.class);
						}else{
							// GPSInfoAssistSender画面呼び出し
							intent.putExtra(PhotoGateUtil.IntentKey.CAMERA_SSID.toString() , CameraSSID);
							intent.putExtra(PhotoGateUtil.IntentKey.REMEMBER_SSID.toString() , true);
							intent.setClass(getApplication() , GPSInfoSenderActivity.class);
						}
						startActivity( intent );
					}
				}
			});
			
			// GPS使用可否チェック
			LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
			LocationProvider lp = lm.getProvider(LocationManager.GPS_PROVIDER);
			// getProvider returns null when the device has no GPS provider; the row is then
			// disabled and its icon greyed, so its listener does not fire.
			if(lp==null){

				linearLayoutGPSInfoAssist.setEnabled(false);
				linearLayoutGPSInfoAssist.setBackgroundResource(R.drawable.btn_base_disable);
				
				ImageView imageViewLocationInfoAssist = (ImageView)findViewById(R.id.imageViewLocationInfoAssist);
				imageViewLocationInfoAssist.setImageResource(R.drawable.ico_geo_disable);
			}

			
			// Emailボタン設定
			LinearLayout linearLayoutEmail = (LinearLayout)findViewById(R.id.linearLayoutEmail);
			linearLayoutEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PhotoGateUtil.ctx_target = getApplicationContext();
					// メール送信
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// The message/rfc822 type narrows ACTION_SEND to apps that handle email
					// messages.
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_TEXT_TITLE));
					// Body is the message text, a newline, then the introduction URL.
					intent.putExtra(Intent.EXTRA_TEXT, 
							getResources().getString(R.string.MAIL_TEXT_MESSAGE)
									+ "\n" + getResources().getString(R.string.WEB_APP_INTRODUCTION_URL));
					startActivity(intent);

					// Analytics
					TraceUtility.sendTraceCategoryWithEvent(MainActivity.this
							,TraceDefinition.GACategory.MENU, TraceDefinition.GAAction.MENU_MAILTOFRIENDS, null);
				}
			});
			
			// 設定ボタンの押下
			ImageView imageViewSettings = (ImageView)findViewById(R.id.imageViewSettings);
			imageViewSettings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PhotoGateUtil.ctx_target = getApplicationContext();
					Intent intent = new Intent(getApplication() , SettingsActivity.class);
					// Started for a result so onActivityResult can react to REQUEST_SETTINGS.
					startActivityForResult(intent , REQUEST_SETTINGS);
				}
				
			});

            // 設定した名前を取得
            TextView tvSettings = (TextView)findViewById(R.id.textViewName);
            tvSettings.setText(PhotoGateUtil.getName());
		} catch (Exception e) {
			// Any exception during setup is logged and swallowed, so later steps after the failing
			// one are left unwired.
			PhotoGateUtil.writeLog("メイン", e);
		}
	}
	
	/**
	 * 処理復帰時
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		PhotoGateUtil.ctx_target = getApplicationContext();
		PhotoGateUtil.writeLog("MainActivity", "onRestart");
        // 設定した名前を取得
        TextView tvSettings = (TextView)findViewById(R.id.textViewName);
        // Refreshed here because the name may have been changed while another screen was on top.
        tvSettings.setText(PhotoGateUtil.getName());

		PhotoGateUtil.writeNativeHeapLog("MainActivity onRestart");
	}
	
	/**
	 * ウィンドウフォーカス変化時＝初回表示時
	 * 
	 * 初回フォーカス取得時のみ、画面サイズに合わせてフォントサイズを設定する
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only the first call does any work, including the super call.
		if (m_IsInit) {
			PhotoGateUtil.writeLog("MainActivity", "onWindowFocusChanged");
			// 初期化済み状態へ更新
			m_IsInit = false;
			super.onWindowFocusChanged(hasFocus);

			// ウィンドウサイズ取得インスタンス生成
			WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			// barMode画面サイズ
			LinearLayout linearLayoutMode = (LinearLayout)findViewById(R.id.linearLayoutCameraViewer);
			// View widths are only known after layout, which is why sizing runs on focus. spMargin
			// is sp per pixel: a 200px reference view gives 0.5, so a 600px mode row yields
			// modeWidth 300.
			float spMargin = (float)100 / (float)findViewById(R.id.view100SP).getWidth();
			int modeWidth = (int)(linearLayoutMode.getWidth() * spMargin);
			
			// barModeフォントサイズ取得
			int modeTextSize = PhotoGateUtil.fontTestXY(
					getLongestStr(CHAR_NUM) , modeWidth , display.getHeight() , new Paint(Paint.ANTI_ALIAS_FLAG));

			// ModeフォントサイズをbarMode内項目に適用
			TextView textViewPhotoReceiver = (TextView)findViewById(R.id.textViewPhotoReceiver);
			// setTextSize with a plain number uses sp units, matching modeWidth's sp scale.
			textViewPhotoReceiver.setTextSize(modeTextSize);
			TextView textViewCameraViewer = (TextView)findViewById(R.id.textViewCameraViewer);
			textViewCameraViewer.setTextSize(modeTextSize);
			TextView textViewLocationInfoAssist = (TextView)findViewById(R.id.textViewLocationInfoAssist);
			textViewLocationInfoAssist.setTextSize(modeTextSize);
			TextView textViewEmail = (TextView)findViewById(R.id.textViewEmail);
			textViewEmail.setTextSize(modeTextSize);

			PhotoGateUtil.writeNativeHeapLog("MainActivity onWindowFocusChanged");
		}
	}
	
	/**
	 * barMode長さ取得
	 * 
	 * @param charNum 繰り返し回数
	 * @return ZENKAKUをcharNum回連結した文字列
	 */
	private String getLongestStr(int charNum){
		// 空の文字列バッファ生成
		StringBuilder longestStr = new StringBuilder();
		
		// A charNum of zero or less returns an empty string.
		for(int i = 0; i < charNum; i++){
			longestStr.append(ZENKAKU);
		}
		
		return longestStr.toString();
	}
	
	@Override
	public void onBackPressed() {
		// Back exits the whole app by finishing and killing the process, as the failed permission
		// check does.
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from settings acts: it records SETTING_RESET, starts InitializeActivity
        // and finishes this screen; other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SETTINGS: {
                    try {
                        TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.SETTING, TraceDefinition.GAAction.SETTING_RESET, null);

                        Intent intent = new Intent(getApplicationContext(), InitializeActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        PhotoGateUtil.writeLog("onActivityResult", e);
                    } catch (OutOfMemoryError e) {
                        PhotoGateUtil.writeLog("onActivityResult", e);
                    }
                }
            }
        }
    }

	/**
	 * GoogleAnalyticsのtrace処理
	 */
	@Override
	protected void onStart() {
	    super.onStart();

	    // Starts the MENU_VIEW trace, sets notification channels, then sends all queued traces.
	    TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);
	    ParseManager.getInstance().setChannels(getApplicationContext());
	    TraceUtility.sendAllTrace(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // Closes the trace opened in onStart; setChannels runs on both start and stop.
	    TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.MENU_VIEW);
	    ParseManager.getInstance().setChannels(getApplicationContext());
	}
}
