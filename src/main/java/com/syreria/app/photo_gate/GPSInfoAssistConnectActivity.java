/*
 * Connects to a camera so that location assist can begin, then hands the camera off to
 * GPSInfoSenderActivity. Tapping the connect button calls search(), which starts
 * ControlFFIR.Detect. ControlFFIR events, and this class's own result messages, arrive through the
 * Handler registered in onCreate and are routed by handleMessage. When the search finishes, a
 * worker thread retries Open and posts the result back. The camera-mode event then sets the
 * function mode, records versions and starts the next screen without closing the connection. Any
 * failure shows an error dialog and resets m_Status, m_IsCancel and m_IsConnected to standby.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition.GAAction;
import com.syreria.app.ga.TraceDefinition.GACategory;
import com.syreria.app.ga.TraceDefinition.GALabel;
import com.syreria.app.ga.TraceDefinition.GAViewID;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;

import java.util.ArrayList;

public class GPSInfoAssistConnectActivity extends Activity implements Callback
														, MemoryReleaseInterface{
	private ControlFFIR m_FFIRSDK;
	private Handler m_FFIRSDKHandler;
	/**
	 * These local codes (101 to 104) are handled in the same handleMessage switch as ControlFFIR's
	 * SDK_EVENTTYPE codes, so the two sets share one message space.
	 */
	private final int EVENTTYPE_CONNECT_SUCCESS = 101;
	private final int EVENTTYPE_CONNECT_FAILED = 102;
	private final int EVENTTYPE_CONNECT_CANCEL = 103;
	private final int EVENTTYPE_FINISH_ACTIVITY = 104;
	/**
	 * Milliseconds between retries of finishActivity while the error dialog is still showing.
	 */
	private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;
	private final int NO_REQUEST_GPS = -1;
	private final int REQUEST_GPS = 1;
	/**
	 * Static, so the value outlives one instance of this activity. It is reset to NO_REQUEST_GPS
	 * on each searching event, set to REQUEST_GPS by the camera's GPS request event, and read only
	 * when the camera reports neutral mode.
	 */
	private static int m_GPSInfoValue = -1;
	/**
	 * Holds the last msg.what handled. cancel() reads it to choose between cancelling the search
	 * and cancelling the socket.
	 */
	private int m_CallBackStatus;

	private Bitmap m_BgBmp;
	private boolean m_IsConnected = false;
	/**
	 * Set by cancel() on the UI thread and read by the open worker thread after each Open attempt,
	 * as well as by the search-complete handling.
	 */
	private boolean m_IsCancel= false;
	private ImageView m_CameraConnectButton;
	private TextView m_TextViewStatus;
	private Status m_Status = Status.STANDBY;
	private String m_CameraSSID;
	private CustomDialog m_ErrorDlg = null;
	/**
	 * Makes finishActivity run its teardown at most once.
	 */
	private boolean m_IsFinished = false;
	/**
	 * Lets showErrorDialog send the "camera not found" trace reason once, then clears itself.
	 */
	private boolean isSearchFailed = false;

	private enum Status {
		STANDBY,
		SEARCHING,
		SEARCH_COMPLETE
	}

	/**
	 * Only STANDBY and SEARCHING change the label; SEARCH_COMPLETE updates m_Status and leaves the
	 * previous text in place.
	 */
	private void setStatus(Status status) {
		m_Status = status;

		switch (status) {
		case STANDBY:
			m_TextViewStatus.setText(R.string.COMMON_STANDBY);
			break;
		case SEARCHING:
			m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhotoGateUtil.ctx_target = getApplicationContext();
		try{
			// Without permission the process is killed, so none of the fields below are
			// initialised.
			if (!PhotoGateUtil.permissionCheck(getApplicationContext())) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				this.setContentView(R.layout.gps_info_connect);
				this.m_TextViewStatus = (TextView)findViewById(R.id.textViewStatus2);

				this.m_FFIRSDK = ControlFFIR.GetInstance();
				this.m_FFIRSDK.SetActivity(this);

				// The Handler is created on the main thread, so handleMessage always runs on the
				// UI thread, including for messages posted by the worker thread.
				this.m_FFIRSDKHandler = new Handler(this);
				this.m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
				ImageView backButton = (ImageView)this.findViewById(R.id.backTopPageButton);
				backButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						close();
					}
				});

				this.m_CameraConnectButton = (ImageView)this.findViewById(R.id.buttonConnect);
				this.m_CameraConnectButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						// The button toggles: in STANDBY it starts a search; in any other status
						// it acts as cancel.
						if(Status.STANDBY == m_Status) {
							m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
							setStatus(Status.SEARCHING);
							search();
						} else {
							cancel();
						}
					}
				});

				TextView textViewName = (TextView) findViewById(R.id.textViewName);
				textViewName.setText(PhotoGateUtil.getName());
			}
		}catch(Exception e){
			PhotoGateUtil.writeLog("位置情報アシスト", e);
		}
	}

	@Override
	public void onBackPressed() {
		// 画面左上の戻るボタンと同じ処理を行う
	close();
	}

	@Override
	public boolean handleMessage(Message msg) {

		PhotoGateUtil.callbackWriteLog("位置情報アシスト", msg.what);

		if (m_ErrorDlg != null && !m_ErrorDlg.isShowing()) {
			// 処理途中でダイアログを閉じた場合に非NULLで残っているため、
			// ここでNULLをセットする
			m_ErrorDlg = null;
		}
		// Recorded before the switch, so even unrecognised events overwrite the value that
		// cancel() inspects.
		m_CallBackStatus = msg.what;
		switch(msg.what) {
		case ControlFFIR.SDK_EVENTTYPE_ERROR: // エラー発生
			try {
				long errNum = this.m_FFIRSDK.GetErrorNumber();
				PhotoGateUtil.writeLog("位置情報アシスト",
						String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:", String.valueOf(errNum), ")"));
				this.m_FFIRSDK.Close();
				showErrorDialog();
			} catch (Exception e) {
				PhotoGateUtil.writeLog("エラー発生", e);
			}

			break;
		case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT: // カメラからのClose要求
			try {
				PhotoGateUtil.writeLog("位置情報アシスト",
						"カメラからのClose要求を受信");
		showErrorDialog();
			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
			}
			break;
		case ControlFFIR.SDK_EVENTTYPE_SEARCHING: // カメラ検索中
			PhotoGateUtil.writeLog("位置情報アシスト",
					"カメラ検索中のイベント受信");
		// GPS情報の要求状態初期化
		m_GPSInfoValue = NO_REQUEST_GPS;
			break;
		case ControlFFIR.SDK_EVENTTYPE_SEARCH_COMPLETE: // カメラ検出完了
		try {
			PhotoGateUtil.writeLog("位置情報アシスト",
					"カメラ検出の完了イベント受信");
				// A completion that arrives after the status has left SEARCHING (for example after
				// an error reset it to STANDBY) is only logged.
				if( m_Status == Status.SEARCHING ) {
				setStatus(Status.SEARCH_COMPLETE);
				// A cancel made during the search ends here: the button is re-enabled and the
				// screen returns to standby without connecting.
				if(m_IsCancel) {
				m_IsCancel = false;
					m_CameraConnectButton.setEnabled(true);
					m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
					setStatus(Status.STANDBY);
					break;
				}
				// The code treats arg1 == 0 as "no camera found" and otherwise assumes msg.obj
				// carries the SSID.
				if (!m_IsCancel && msg.arg1 == 0) {
					// カメラ見つからない場合
					PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラが見つからない");
					isSearchFailed = true;
					showErrorDialog();
					break;
				}
				// カメラがみつかれば、自動的にカメラに接続
				PhotoGateUtil.writeLog("位置情報アシスト", "カメラが見つかった");
				PhotoGateUtil.writeLog("位置情報アシスト", msg.obj.toString());
				final Object objCameraSSID = msg.obj;
				
				// Open blocks for up to CAMERA_CONNECT_TIMEOUT ms, so it runs off the UI thread. Results
				// go back through the handler so the UI is only touched on the main thread.
				Thread t = new Thread(new Runnable() {
					// Counts attempts from 1. For example, with CAMERA_CONNECT_TIMES of 3, Open
					// runs at most three times, and only the last failing ret decides which trace
					// reason is sent.
					int openCount = 1;
	
					@Override
					public void run() {
			
					Message openMessage = Message.obtain();
					long ret = 0;
					while (this.openCount <= PhotoGateUtil.CAMERA_CONNECT_TIMES) {
			
						PhotoGateUtil.writeLog("フォトレシーバー", "カメラ接続開始" + this.openCount);
		
						ret = m_FFIRSDK.Open(PhotoGateUtil.getName(), PhotoGateUtil.CAMERA_CONNECT_TIMEOUT);
			// Cancel is checked only after Open returns. If Open had just succeeded, the new
			// connection is closed before returning.
			if(m_IsCancel) {
							openMessage.what = EVENTTYPE_CONNECT_CANCEL;
				m_FFIRSDKHandler.sendMessage(openMessage);			
							if (0 == ret) {
								m_FFIRSDK.Close();
							}
							return;
			}
						if (0 == ret) {
							openMessage.what = EVENTTYPE_CONNECT_SUCCESS;
							openMessage.obj = objCameraSSID;
				m_FFIRSDKHandler.sendMessage(openMessage);
							return;
						}
			this.openCount += 1;
			}
					// Reached only when every attempt failed. Busy, in-use and internal codes are
					// traced as an init failure; anything else is traced as connect-failure reason
					// "2".
					if((ret == ControlFFIR.SDK_ERRCODE_BUSY)
							|| (ret == ControlFFIR.SDK_ERRCODE_USING_CAMERA)
							|| (ret == ControlFFIR.SDK_ERRCODE_INTERNAL)) {
				TraceUtility.sendTraceCategoryWithEvent(GPSInfoAssistConnectActivity.this, GACategory.DISCONNECT, GAAction.DISCONNECT_DISCONNECT_RESEASON, GALabel.DISCONNECT_INIT_FAIL.getString());
			}else {
				TraceUtility.sendTraceCategoryWithEvent(GPSInfoAssistConnectActivity.this, GACategory.ERROR, GAAction.ERROR_FAILED_CONNECT_RESESON, "2");
				}
		openMessage.what = EVENTTYPE_CONNECT_FAILED;
					m_FFIRSDKHandler.sendMessage(openMessage);
	
		}
				});
				t.start();// 接続開始
		} else {
				PhotoGateUtil.writeLog("位置情報アシスト", "サーチ中以外から通知 Status = " + m_Status);
			}
		} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラ検索終了", e);
		}
			break;
		case ControlFFIR.SDK_EVENTTYPE_GET_CAMERA_MODE: // カメラモード受信
		try {
			PhotoGateUtil.writeLog("位置情報アシスト",
					"カメラモード取得");

			long ret = 0;
			// Mode rules: GPS_SET goes straight to setup. NEUTRAL goes on only if the camera
			// requested GPS. NEUTRAL20 is marked unknown, closed and reported. IMAGE_RECEIVE and
			// IMAGE_VIEW are closed and reported. Any other mode is marked unknown, closed and
			// reported.
			if (msg.arg1 != ControlFFIR.SDK_MODE_GPS_SET) {
				if (msg.arg1 != ControlFFIR.SDK_MODE_NEUTRAL) {
					if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL20) {
						m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
						PhotoGateUtil.writeLog("位置情報アシスト",
								"【障害】ニュートラル20モードを受け取った");
						m_FFIRSDK.Close();
						showErrorDialog();
						break;
					}
					if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_RECEIVE && msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_VIEW) {
						PhotoGateUtil.writeLog("位置情報アシスト",
								"【障害】未知のカメラモードを受け取った");
						m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
					}
					// カメラモードに相違
					PhotoGateUtil.writeLog("位置情報アシスト",
							"【障害】カメラモードに相違");
					m_FFIRSDK.Close();
					showErrorDialog();
					break;
				}

				// Neutral mode needs a GPS request event to have arrived since the last searching
				// event; otherwise the connection is dropped.
				if (m_GPSInfoValue == NO_REQUEST_GPS) {
					PhotoGateUtil.writeLog("位置情報アシスト",
							"GPS情報設定要求通知がない");
					m_FFIRSDK.Close();
					showErrorDialog();
					break;
				}
			}
				PhotoGateUtil.writeLog("位置情報アシスト",
						"カメラに位置情報アシストモードを設定のイベント受信");

				if(msg.arg1 == ControlFFIR.SDK_MODE_GPS_SET){
					PhotoGateUtil.writeLog("位置情報アシスト",
							"位置情報アシストモードをカメラに通知");
					// カメラに位置情報アシストモードを通知
					ret = this.m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_GPS_SET);
				} else if(msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL){
					PhotoGateUtil.writeLog("位置情報アシスト",
							"位置情報アシストVer1.2モードをカメラに通知");
					// カメラに位置情報アシストVer1.2モードを通知
					ret = this.m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_NEUTRAL_GPS_SET);
				}

				// A nonzero ret means setting the mode failed. If ControlFFIR already reports
				// itself closed, no dialog is shown.
				if (0 != ret) {
					if (ControlFFIR.isClosedFlg() == false) {
						PhotoGateUtil.writeLog("位置情報アシスト",
								"【障害】カメラモード設定失敗");
						// カメラモード設定に失敗した場合
						m_FFIRSDK.Close();
						showErrorDialog();
					}
					break;
				}

				// Index 0 is the status code and index 1 the camera's version. The version is
				// stored whatever the status, but it is traced only when the status is 0.
				ArrayList<Long> retArray = m_FFIRSDK
						.GetFunctionVersion(ControlFFIR.Fpcsh_VersionGPSSet);				
				ret = retArray.get(0);
				long version = retArray.get(1);
				PhotoGateUtil.setCameraGPSSetVersion(version);
				if(ret == 0){
					TraceUtility.sendTraceCategoryWithEvent(this, GACategory.INFO, GAAction.INFO_GPSASSISTS_VER, PhotoGateUtil.getLongToHexStr(version));
				}
				// Reports this app's own GPS set version back to the camera before moving to the
				// sender screen.
				m_FFIRSDK.SetFunctionVersion(
						ControlFFIR.Fpcsh_VersionGPSSet,
						PhotoGateUtil.GPS_SET_VERSION);
				// 位置情報送信画面に遷移
				Intent intent = new Intent(getApplication(),
						GPSInfoSenderActivity.class);
				// カメラSSID名をIntentキーを使用して持ち渡す
				intent.putExtra(PhotoGateUtil.IntentKey.CAMERA_SSID.toString(), m_CameraSSID);

				startActivity(intent);

				// 次画面に遷移時にバックグラウンド（緯経度通知）で使用するためここではカメラとの接続を切らない
				finishActivity();

	} catch(Exception e) {
		PhotoGateUtil.writeLog("カメラモード取得", e);
	}

			break;
		case ControlFFIR.SDK_EVENTTYPE_CAMERA_REQUEST_GPS: // GPS情報設定要求
		m_GPSInfoValue = REQUEST_GPS;
			break;
		case EVENTTYPE_CONNECT_SUCCESS:
			try {
				PhotoGateUtil.writeLog("位置情報アシスト", "カメラ接続成功");
				PhotoGateUtil.setCameraSSID(msg.obj.toString());
				m_IsConnected = true;
				m_CameraSSID = msg.obj.toString();

				TraceUtility.sendTraceCategoryWithEvent(this, GACategory.CONNECT
						, GAAction.CONNECT_CONNECT, null);

			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラ接続成功", e);
			}

			break;
		case EVENTTYPE_CONNECT_FAILED:
			try {
				PhotoGateUtil.writeLog("位置情報アシスト", "【障害】カメラ接続失敗");
				showErrorDialog();
			} catch(Exception e) {
				PhotoGateUtil.writeLog("カメラ接続失敗", e);
			}

			break;
		case EVENTTYPE_CONNECT_CANCEL:
			try {
				PhotoGateUtil.writeLog("フォトレシーバー", "キャンセル後処理");
				m_IsCancel = false;
				m_CameraConnectButton.setEnabled(true);
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
			} catch(Exception e) {
				PhotoGateUtil.writeLog("キャンセル後処理", e);
			}

			break;
		// Retries of finishActivity queued by postFinishActivity arrive here.
		case EVENTTYPE_FINISH_ACTIVITY:
		finishActivity();
			break;
		default:
			PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:", String.valueOf(msg.what), ")"));
			break;
		}

		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	/**
	 * Every failure path ends here: it shows the dialog and returns all connection state to
	 * standby so the next tap starts a new search.
	 */
	private void showErrorDialog() {
		// カメラが見つからなかった場合は接続エラーを記録
		if (isSearchFailed) {
			TraceUtility.sendTraceCategoryWithEvent(this, GACategory.ERROR, GAAction.ERROR_FAILED_CONNECT_RESESON, "1");
			isSearchFailed = false;
		}

		m_ErrorDlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR1 );
		if( m_ErrorDlg != null )
		{
			m_ErrorDlg.show();
		}

		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);
	}

	private void search() {
		try {
			// Until the search-in-progress event arrives, cancel still cancels the search.
			m_CallBackStatus = ControlFFIR.SDK_EVENTTYPE_SEARCHING;
			// A nonzero return means detection never started; otherwise progress arrives later as
			// handler events.
			long ret = m_FFIRSDK.Detect(PhotoGateUtil.CAMERA_SSID_FILTER, PhotoGateUtil.CAMERA_SEARCH_TIMEOUT);
			if( 0 != ret ) {
				// カメラ検出開始に失敗
				PhotoGateUtil.writeLog("位置情報アシスト",
						"【障害】カメラ検索開始失敗");
				showErrorDialog();
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索", e);
		}
	}

	/**
	 * Three cases: if connected, close now; if still searching, cancel detection and wait for the
	 * search-complete event; otherwise cancel the socket and wait for EVENTTYPE_CONNECT_CANCEL.
	 */
	private void cancel() {
		try {
			if(m_IsConnected) {
				this.m_FFIRSDK.Close();
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
				m_IsConnected = false;
				setStatus(Status.STANDBY);
			} else {
				// Any last event other than SEARCHING means the search phase is over, so a
				// connection attempt may be running on the worker thread.
				if (m_CallBackStatus != ControlFFIR.SDK_EVENTTYPE_SEARCHING) {
					// カメラ接続処理をキャンセル
					this.m_FFIRSDK.CancelCreateSocket();
					// The button stays disabled until EVENTTYPE_CONNECT_CANCEL, or a
					// search-complete event with m_IsCancel set, re-enables it.
					m_IsCancel = true;
					m_CameraConnectButton.setEnabled(false);
					m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
					setStatus(Status.STANDBY);
				} else {
					// カメラ検索中のキャンセル処理
					PhotoGateUtil.writeLog("カメラビューアー", "カメラ検索をキャンセル");
					m_FFIRSDK.CancelDetect();
					m_IsCancel = true;
					m_CameraConnectButton.setEnabled(false);
					// Status is left as SEARCHING here; the search-complete handler resets it to
					// STANDBY once detection stops.
					m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
				}
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", e);
		}
	}

	/**
	 * Back leaves the screen only from STANDBY. In any other status it cancels the current step
	 * and stays on the screen.
	 */
	private void close() {
		try {
			switch(m_Status) {
			case STANDBY:
		finishActivity();
				break;
			default:
		cancel();
				break;
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ検索中の処理をキャンセルして前の画面に戻る", e);
		}
	}

	/**
	 * Can be called repeatedly (back, memoryRelease, mode success, retries). m_IsFinished and the
	 * dialog check keep the teardown single and keep it from running while the dialog is showing.
	 */
	private void finishActivity() {

		PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理開始");

		if (m_IsFinished) {
			PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理中止(finish済み)");
			return;
		}

		if (m_ErrorDlg != null) {
			if (m_ErrorDlg.isShowing() ) {
				PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
				// Re-queues itself every 300 ms. For example, a dialog left open for one second
				// causes about three or four deferred retries.
				postFinishActivity();
				PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理中止");
				return;
			} else {
				m_ErrorDlg = null;
			}
		}

		if (m_BgBmp != null && !m_BgBmp.isRecycled()) {
			m_BgBmp.recycle();
			m_BgBmp = null;
		}

		PhotoGateUtil.cleanupView(findViewById(R.id.rootGPSInfoAssistConnect));

		finish();
		m_IsFinished = true;
		PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity", "finishActivity:処理終了");
	}

	private void postFinishActivity() {
		// The Handler is created without an explicit looper, so it binds to the calling thread,
		// which is the UI thread here.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = EVENTTYPE_FINISH_ACTIVITY;
				PhotoGateUtil.writeLog("GPSInfoAssistConnectActivity","postFinishActivity");
				m_FFIRSDKHandler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
			}
		});
	}

	@Override
	public void memoryRelease() {
		// Uses the same deferral as other exits, so a showing error dialog delays the release.
		finishActivity();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Analytics
		TraceUtility.stopTraceActivity(this, GAViewID.GPS_ASSIST_CONNECT_VIEW);
	}

	@Override
	protected void onStart() {
		super.onStart();// Analytics
		TraceUtility.startTraceActivity(this, GAViewID.GPS_ASSIST_CONNECT_VIEW);
	}
}
