/*
 * Drives the screen that finds a camera, opens a connection to it and waits for it to start
 * sending images. A tap on the connect button calls search(), which asks the shared ControlFFIR
 * instance to detect a camera. Every SDK event arrives as a Message that handleMessage dispatches,
 * and so do this activity's own connect success, failed and cancel events, which a background open
 * thread posts. m_Status, m_IsCancel, m_IsConnected, m_CallBackStatus and
 * m_RequestObjectHandleValue are shared by handleMessage, cancel() and that thread, and they
 * decide what a tap or a back press undoes. Once the add-image event arrives,
 * PhotoReceiverReceiveActivity takes over and this screen finishes.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;

import java.util.ArrayList;

public class PhotoReceiverConnectActivity extends Activity
	implements
		android.os.Handler.Callback,
		MemoryReleaseInterface {

	/* 画面上のUI部品 */
	private TextView m_TextViewStatus;
	private TextView m_TextViewCameraSSID;
	private ImageView m_CameraConnectButton;

	/**
	 * Process-wide SDK instance; onCreate points it at this activity and at m_FFIRSDKHandler, so
	 * SDK events reach handleMessage.
	 */
	private ControlFFIR m_FFIRSDK;
	private Handler m_FFIRSDKHandler;

	/**
	 * These codes share the msg.what space with the SDK event types in handleMessage, so a value
	 * equal to one of those would be a duplicate case label.
	 */
	private final int EVENTTYPE_CONNECT_SUCCESS = 101;
	private final int EVENTTYPE_CONNECT_FAILED = 102;
	private final int EVENTTYPE_CONNECT_CANCEL = 103;

	private final int ERRORTYPE_NO_FILE = 1;

	/**
	 * Three states for m_RequestObjectHandleValue: no image-receive event since the last search,
	 * the camera reported no files, or files are present; only the neutral camera-mode path reads
	 * it.
	 */
	private final int NO_REQUEST_OBJECT_HANDLE = -1;
	private final int NO_FILE_REQUEST_OBJECT_HANDLE = 0;
	private final int REQUEST_OBJECT_HANDLE = 1;

	private boolean m_IsConnected = false;
	private boolean m_IsCancel = false;

	/**
	 * Holds the last msg.what of any message, including 101-103, or 8 from the start of a search;
	 * cancel() uses it to pick which SDK step to cancel.
	 */
	private int m_CallBackStatus;

	private int m_RequestObjectHandleValue = NO_REQUEST_OBJECT_HANDLE;

	/**
	 * SEARCH_COMPLETE has no label in setStatus, so the status text keeps showing the previous
	 * state.
	 */
	private enum Status {
		STANDBY,
		SEARCHING,
		SEARCH_COMPLETE,
		WAIT_RECEIVED,
	}
	
	private Status m_Status = Status.STANDBY;
	
	/**
	 * One-shot flags that showErrorDialog() reads and clears to pick which analytics reason it
	 * sends.
	 */
	private boolean isCameraDisconnect = false;
	private boolean isSearchFailed = false;

	private void setStatus(Status status) {
		m_Status = status;
		switch(status) {
		case STANDBY:
			m_TextViewStatus.setText(R.string.COMMON_STANDBY);
			break;
		case SEARCHING:
			m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
			break;
		case WAIT_RECEIVED:
			m_TextViewStatus.setText(R.string.COMMON_WAIT_RECEIVED);
			break;
		default:
			break;
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		PhotoGateUtil.ctx_target = this.getApplicationContext();
		
		try {
			// A failed permission check finishes the screen and kills the whole process; the
			// return keeps setup from running on a dying activity.
			if(!PhotoGateUtil.permissionCheck(this.getApplicationContext())) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			
			setContentView(R.layout.photo_receiver_connect);

			m_TextViewCameraSSID = (TextView)this.findViewById(R.id.textViewCameraSSID);
			m_TextViewStatus = (TextView)this.findViewById(R.id.textViewStatus2);
			m_TextViewCameraSSID.setVisibility(View.INVISIBLE);
			
			// The Handler is built on the main thread, so handleMessage runs there, even for
			// messages the open thread sends.
			m_FFIRSDKHandler = new Handler(this);
			m_FFIRSDK = ControlFFIR.GetInstance();
			m_FFIRSDK.SetActivity(this);
			m_FFIRSDK.SetHandler(m_FFIRSDKHandler);
	
			ImageView backButton = (ImageView)this.findViewById(R.id.backTopPageButton);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
	
			m_CameraConnectButton = (ImageView)this.findViewById(R.id.buttonConnect);
			m_CameraConnectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same button starts a search only from STANDBY and shows the cancel
					// image; in any other state it cancels the current step.
					if(Status.STANDBY == m_Status) {
						m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
						setStatus(Status.SEARCHING);
						search();
					} else {
						cancel();
					}
				}
			});
			
			TextView textViewName = (TextView)this.findViewById(R.id.textViewName);
			textViewName.setText(PhotoGateUtil.getName());
			
			PhotoGateUtil.writeNativeHeapLog("PhotoReceiverConnectActivity onCreate");

		} catch(Exception e) {
			PhotoGateUtil.writeLog("フォトレシーバー", e);
		}
	}
	
	@Override
	public void onBackPressed() {
		close();
	}
		
	@Override
	public boolean handleMessage(Message msg) 
	{
		PhotoGateUtil.callbackWriteLog("フォトレシーバー", msg.what); 

		// Stored before dispatch for every message, unknown ones included, because cancel()
		// compares it with the search event to pick what to cancel.
		m_CallBackStatus = msg.what;

		switch (msg.what) {

		// カメラからのエラー通知
		case ControlFFIR.SDK_EVENTTYPE_ERROR:
			try
			{
			    long errcode = m_FFIRSDK.GetErrorNumber();

				PhotoGateUtil.writeLog("フォトレシーバー",
						String.format(
							"%s%s%s", "カメラからエラー発生のイベント受信(errcode:", String.valueOf(errcode), ")"
						)
				);

				// Closes the SDK connection first; showErrorDialog then returns the UI to STANDBY.
				m_FFIRSDK.Close();
				showErrorDialog();
			}
			catch (Exception e)
			{
				PhotoGateUtil.writeLog("エラー発生", e);
			}
			break;

		// 画像受信開始
		case ControlFFIR.SDK_EVENTTYPE_ADDIMAGE:
			PhotoGateUtil.writeLog("フォトレシーバー", "画像受信開始");
			try
			{
				Intent intent = new Intent(getApplication(), PhotoReceiverReceiveActivity.class);
				startActivity(intent);
				// Finishing after starting the receive screen takes this screen off the back stack
				// once images start arriving.
				finishActivity();
			}
			catch (Exception e)
			{
				PhotoGateUtil.writeLog("カメラ画像送信", e);
			}
			break;

		// カメラからのClose要求
		case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
			try {
				PhotoGateUtil.writeLog("フォトレシーバー", "カメラからのClose要求を受信");
				// The flag must be set before showErrorDialog, which reports the disconnect reason
				// and clears it.
				isCameraDisconnect = true;
				showErrorDialog();
			} catch(Exception e) {
				PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
			}
			break;

		// カメラ検索中
		case ControlFFIR.SDK_EVENTTYPE_SEARCHING:
			PhotoGateUtil.writeLog("フォトレシーバー", "カメラ検索中のイベント受信");
			// A new search resets the handle state, so file information from an earlier connection
			// is not reused in the camera-mode check.
			m_RequestObjectHandleValue = NO_REQUEST_OBJECT_HANDLE;
			break;

		// カメラ検出完了
		case ControlFFIR.SDK_EVENTTYPE_SEARCH_COMPLETE:
			try
			{
				PhotoGateUtil.writeLog("フォトレシーバー", "カメラ検出の完了イベント受信");

				// Completion events that arrive when not SEARCHING, such as after an error reset,
				// are ignored; the break here leaves the switch.
				if (m_Status != Status.SEARCHING) {
					PhotoGateUtil.writeLog("カメラビューアー", "サーチ中以外から通知 Status = " +  m_Status);
					break;
				}
				setStatus(Status.SEARCH_COMPLETE);
				
				// cancel() disabled the button during the search, so a cancelled search is thrown
				// away here and the button is enabled again.
				if(m_IsCancel) {
					m_IsCancel = false;
					m_CameraConnectButton.setEnabled(true);
					m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
					setStatus(Status.STANDBY);
					break;
				}
					
				// An arg1 of 0 is handled as a failed search; otherwise msg.obj is carried through
				// to the success event and shown as the camera SSID.
				if(0 == msg.arg1) {
					PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラが見つからない");
					isSearchFailed = true;
					showErrorDialog();
				} else {
					PhotoGateUtil.writeLog("フォトレシーバー", "カメラが見つかった");
					PhotoGateUtil.writeLog("フォトレシーバー", msg.obj.toString());

					final Object objCameraSSID = msg.obj;
					// Open runs off the main thread with CAMERA_CONNECT_TIMEOUT; its outcome comes back
					// as event 101, 102 or 103.
					new Thread(
						new Runnable() {
							// Open is tried up to CAMERA_CONNECT_TIMES times; with 3, attempts 1,
							// 2 and 3 run and the loop ends when openCount reaches 4.
							int openCount = 1;

							@Override
							public void run() {

								long ret = 0;
								// One Message is obtained and sent at most once, because every
								// send ends run().
								Message openMessage = Message.obtain();

								while (openCount <= PhotoGateUtil.CAMERA_CONNECT_TIMES) {
									PhotoGateUtil.writeLog("フォトレシーバー", "カメラ接続開始" + String.valueOf(openCount));

									ret = m_FFIRSDK.Open(PhotoGateUtil.getName(), PhotoGateUtil.CAMERA_CONNECT_TIMEOUT);

									// Cancel is only seen after a blocking Open returns; if that
									// Open succeeded, the connection is closed so a cancelled
									// attempt does not stay open.
									if (m_IsCancel) {
										openMessage.what = EVENTTYPE_CONNECT_CANCEL;
										m_FFIRSDKHandler.sendMessage(openMessage);

										if (0L == ret) {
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
									openCount++;
								}

								// After all attempts fail, the last return code picks the
								// analytics event: busy, in use or internal errors count as an
								// init failure, any other code as connect-failure reason "2".
								if ((ret == ControlFFIR.SDK_ERRCODE_BUSY) || (ret == ControlFFIR.SDK_ERRCODE_USING_CAMERA) || (ret == ControlFFIR.SDK_ERRCODE_INTERNAL)) {

									TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this,
											TraceDefinition.GACategory.DISCONNECT,
											TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
											TraceDefinition.GALabel.DISCONNECT_INIT_FAIL.getString());
								}
								else {
									TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this,
											TraceDefinition.GACategory.ERROR,
											TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "2");
								}

								openMessage.what = EVENTTYPE_CONNECT_FAILED;
								m_FFIRSDKHandler.sendMessage(openMessage);
							}
						}
					).start();
				}
			}
			catch (Exception e) {
				PhotoGateUtil.writeLog("カメラ検索終了", e);
			}
			break;

		// カメラモード取得
		case ControlFFIR.SDK_EVENTTYPE_GET_CAMERA_MODE:
		{
			try {
				PhotoGateUtil.writeLog("フォトレシーバー", "カメラモード取得");

				long ret = 0;
				
				// IMAGE_RECEIVE goes straight to setup. NEUTRAL goes on only when the camera
				// reported files. NEUTRAL20 and unknown modes are marked unknown, then closed with
				// an error. IMAGE_VIEW and GPS_SET close with an error but keep their mode.
				if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_RECEIVE) {
					if (msg.arg1 != ControlFFIR.SDK_MODE_NEUTRAL) {
						if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL20) {
							m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
							PhotoGateUtil.writeLog("フォトレシーバー", "【障害】ニュートラル20モードを受け取った");
							m_FFIRSDK.Close();
							showErrorDialog();
							break;
						}
						if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_VIEW && msg.arg1 != ControlFFIR.SDK_MODE_GPS_SET) {
							PhotoGateUtil.writeLog("フォトレシーバー", "【障害】未知のカメラモードを受け取った");
							m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
						}
						PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラモードに相違");
						m_FFIRSDK.Close();
						showErrorDialog();
						break;
					}

					// In neutral mode an image-receive event must have arrived since the last
					// search; without one the request cannot go on.
					if (m_RequestObjectHandleValue == NO_REQUEST_OBJECT_HANDLE) {
						PhotoGateUtil.writeLog("フォトレシーバー", "Handleが取得できない");
						m_FFIRSDK.Close();
						showErrorDialog();
						break;
					}

					if (m_RequestObjectHandleValue == NO_FILE_REQUEST_OBJECT_HANDLE) {
						PhotoGateUtil.writeLog("フォトレシーバー", "カメラ内に画像がない");
						m_FFIRSDK.Close();
						showErrorDialog(ERRORTYPE_NO_FILE);
						break;
					}
				}

				PhotoGateUtil.writeLog("フォトレシーバー", "カメラに\"１コマ送信／複数コマ送信\"を設定");
				
				// NEUTRAL is answered with the neutral image-receive mode; the default branch sets
				// nothing and leaves ret at 0.
				switch(msg.arg1) {
				case ControlFFIR.SDK_MODE_IMAGE_RECEIVE:
					PhotoGateUtil.writeLog("フォトレシーバー", "画像受信モードをカメラに通知");
					ret = m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_IMAGE_RECEIVE);
					break;
				case ControlFFIR.SDK_MODE_NEUTRAL:
					PhotoGateUtil.writeLog("フォトレシーバー", "画像受信Ver1.2モードをカメラに通知");
					ret = m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_NEUTRAL_IMAGE_RECEIVE);
					break;
				default:
					break;
				}

				PhotoGateUtil.writeLog("フォトレシーバー", "カメラモードを設定 " +  ret);

				if(0L == ret)
				{
	        		// After a successful mode set, the default branch (the neutral path) reports
	        		// the camera's photo-receive version and then sends the app's own version.
	        		switch(msg.arg1) {
	        		case ControlFFIR.SDK_MODE_IMAGE_RECEIVE:
					case ControlFFIR.SDK_MODE_IMAGE_VIEW:
	        			break;
	        		default:
					{
						// Element 0 is the result code and element 1 the version; the version is
						// traced in hex only when the result is 0.
						ArrayList<Long> retArray = m_FFIRSDK.GetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoReceive);

						ret = retArray.get(0);
						long version = retArray.get(1);

						if (ret == 0)
						{
							TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this,
									TraceDefinition.GACategory.INFO,
									TraceDefinition.GAAction.INFO_PHOTORECEIVER_VER,
									PhotoGateUtil.getLongToHexStr(version));
						}
						m_FFIRSDK.SetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoReceive, PhotoGateUtil.PHOTO_RECEIVER_VERSION);
						
	        		}
					break;
					}				
				} else {
					// When ControlFFIR already reports itself closed, the close and the error
					// dialog are skipped.
					if(!ControlFFIR.isClosedFlg()) {
						PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラモード設定失敗");
						m_FFIRSDK.Close();
						showErrorDialog();
					}
				}

			} catch(Exception e) {
				
				PhotoGateUtil.writeLog("カメラ接続通知", e);
				
			}

			break;
		}

		// 要求オブジェクトハンドル取得
		case ControlFFIR.SDK_EVENTTYPE_IMAGE_RECEIVE:
			if (msg.arg1 == 0)
			{
				// ファイルなし
				m_RequestObjectHandleValue = NO_FILE_REQUEST_OBJECT_HANDLE;
			}
			else
			{
				// ファイルあり
				m_RequestObjectHandleValue = REQUEST_OBJECT_HANDLE;
			}
			break;

		case EVENTTYPE_CONNECT_SUCCESS:
			try
			{
				PhotoGateUtil.writeLog("フォトレシーバー", "カメラ接続成功");
				// The button is enabled and still shows the cancel image from the tap, so the next
				// tap reaches cancel() with m_IsConnected true and closes the connection.
				m_IsCancel = false;
				m_CameraConnectButton.setEnabled(true);
				m_TextViewCameraSSID.setText(msg.obj.toString());
				m_TextViewCameraSSID.setVisibility(View.VISIBLE);
				m_IsConnected = true;
				setStatus(Status.WAIT_RECEIVED);
				TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this,
						TraceDefinition.GACategory.CONNECT,
						TraceDefinition.GAAction.CONNECT_CONNECT,
						null);
			}
			catch (Exception e)
			{
				PhotoGateUtil.writeLog("カメラ接続成功", e);
			}
			break;

		case EVENTTYPE_CONNECT_FAILED:
			try
			{
				PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラ接続失敗");
				m_IsCancel = false;
				m_CameraConnectButton.setEnabled(true);
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
				showErrorDialog();
			}
			catch (Exception e)
			{
				PhotoGateUtil.writeLog("カメラ接続失敗", e);
			}
			break;

		// cancel() already set the status; only the button, which it disabled, is restored here.
		case EVENTTYPE_CONNECT_CANCEL:
			try
			{
				PhotoGateUtil.writeLog("フォトレシーバー",  "キャンセル後処理");
				
				m_IsCancel = false;
				m_CameraConnectButton.setEnabled(true);
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
			}
			catch (Exception e)
			{
				PhotoGateUtil.writeLog("キャンセル後処理", e);
			}
			break;
			
		default:
			PhotoGateUtil.writeLog("フォトレシーバー", 
					String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:",	String.valueOf(msg.what), ")")
			);
			break;
		}

		// Returning false makes Handler also call its own handleMessage after this one.
		return false;
	}

	/**
	 * Shared reset after a failure: it sends at most one analytics reason (a failed search before
	 * a disconnect), shows ERROR1, returns to STANDBY with the connect image and hides the SSID.
	 */
	private void showErrorDialog()
	{
		if (isSearchFailed) {
			TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this,
					TraceDefinition.GACategory.ERROR,
					TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "1");
			isSearchFailed = false;
		} else if(isCameraDisconnect) {
			TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverConnectActivity.this,
					TraceDefinition.GACategory.ERROR,
					TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, 
					TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());
			isCameraDisconnect = false;
		}
		CustomDialog dlg = new CustomDialog(this,
				CustomDialog.DialogKey.ERROR1);
		dlg.show();
		
		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);

		m_TextViewCameraSSID.setVisibility(View.INVISIBLE);
	}

	/**
	 * Same reset as showErrorDialog(), but the error type picks the dialog and the analytics flags
	 * are neither read nor cleared.
	 */
	private void showErrorDialog(int errorType)
	{
		switch (errorType)
		{
		case ERRORTYPE_NO_FILE:
			// エラーダイアログを出す
			CustomDialog dlgNoFile = new CustomDialog(
					this, CustomDialog.DialogKey.NO_FILE);
			dlgNoFile.show();
			break;

		default:
			// エラーダイアログを出す
			CustomDialog dlg = new CustomDialog(
					this, CustomDialog.DialogKey.ERROR1);
			dlg.show();
			break;
		}

		m_IsConnected = false;
		m_IsCancel = false;
		m_Status = Status.STANDBY;
		m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
		setStatus(Status.STANDBY);

		m_TextViewCameraSSID.setVisibility(View.INVISIBLE);
	}

	private void search() {
		try {
			// A nonzero return means the search never started, so no event 9 will follow.
			// Until the search-in-progress event arrives, cancel still cancels the search.
			m_CallBackStatus = ControlFFIR.SDK_EVENTTYPE_SEARCHING;
			long ret = m_FFIRSDK.Detect( PhotoGateUtil.CAMERA_SSID_FILTER, PhotoGateUtil.CAMERA_SEARCH_TIMEOUT );
			if(0L !=ret) {
				PhotoGateUtil.writeLog("フォトレシーバー", "【障害】カメラ検索開始失敗");
				showErrorDialog();
			}
		} catch(Exception e) {
			PhotoGateUtil.writeLog("カメラ検索", e);
		}
	}

	/**
	 * Connected: closes and resets at once. Still searching: calls CancelDetect and leaves the
	 * status SEARCHING, so the search-complete handler passes its status check and sees
	 * m_IsCancel. Otherwise (opening): calls CancelCreateSocket and the open thread answers with
	 * the cancel event. In both unconnected cases the button stays disabled until that event
	 * arrives.
	 */
	private void cancel() {
		try {
			if(m_IsConnected) {

				m_FFIRSDK.Close();
				m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
				m_TextViewCameraSSID.setText("");
				m_TextViewCameraSSID.setVisibility(View.INVISIBLE);
				m_IsConnected = false;
				setStatus(Status.STANDBY);

			} else {

				// SDK_EVENTTYPE_SEARCHING: カメラ検索中
				if(ControlFFIR.SDK_EVENTTYPE_SEARCHING != m_CallBackStatus)
				{
					m_FFIRSDK.CancelCreateSocket();

					m_IsCancel = true;
					m_CameraConnectButton.setEnabled(false);
					m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
					// Only the opening case shows STANDBY right away, so a back press after it
					// finishes the screen even before the cancel event arrives.
					setStatus(Status.STANDBY);
				}
				else
				{
					PhotoGateUtil.writeLog("フォトレシーバー", "カメラ検索をキャンセル");
					m_FFIRSDK.CancelDetect();

					m_IsCancel = true;
					m_CameraConnectButton.setEnabled(false);
					m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
				}
			}
		} catch(Exception e) {
			PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", e);
		}
	}
	
	/**
	 * Back from STANDBY leaves the screen; from any other state it only cancels the current step
	 * and the screen stays.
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
		} catch(Exception e) {
			PhotoGateUtil.writeLog("カメラ検索中の処理をキャンセルして前の画面に戻る", e);
		}
	}
	
    private void finishActivity() {
    	// The view tree under the root layout is passed to cleanupView before finish().
    	PhotoGateUtil.cleanupView(this.findViewById(R.id.rootPhotoReceiverConnect));
    	finish();
    }
	
	@Override
	public void memoryRelease() {
		finishActivity();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with onStart to mark this screen's visible period in tracing.
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTORECEIVER_CONNECT_VIEW);
	}
	@Override
	protected void onStart(){
		super.onStart();
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTORECEIVER_CONNECT_VIEW);
	}

}
