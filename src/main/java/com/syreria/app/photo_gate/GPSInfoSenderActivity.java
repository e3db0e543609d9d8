/*
 * Runs a screen that sends the phone's position to a camera picked by SSID, and keeps sending
 * until the user stops it, a countdown of minutes runs out, or a memory release request arrives.
 * Camera events from ControlFFIR and the screen's own UI events arrive as Messages on one Handler
 * bound to this activity, and handleMessage switches on msg.what to update buttons, dialogs and
 * flags. Starting calls StartGPSAssist, arms a one-minute countdown and posts the stop-state
 * redraw. Stopping cancels the countdown, shows a progress dialog and runs StopGPSAssist on a
 * worker thread, which then posts either the start-state redraw or a finish request. The flags
 * m_IsStart, m_DisableSenderButton and m_DisableBackTopPageButton are shared by the click
 * listeners, dialogs and handler, so repeated taps cannot start overlapping work.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.GPSInformation;

/**
 * 位置情報アシスト画面
 * 
 */
public class GPSInfoSenderActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {
    /**
     * Intent extra that only drawNotification's PendingIntent sets; onCreate reads it to tell a
     * notification tap from a normal launch.
     */
    private static final String KEYNAME_IS_CALL_FROM_NOTIFICATION = "IS_CALL_FROM_NOTIFICATION";                                         // 通知バーから呼び出されたか
    /**
     * One minute in milliseconds. The wait time shown on screen is read as minutes and drops by
     * one each time this interval passes.
     */
    private static final int GPS_INFO_TIMER_INTERVAL = 60000;                                                                               // 待機時間削減の間隔(ミリ秒)

    /**
     * Set while the notification is posted; cancelNotification sets it back to null, so a second
     * cancel does nothing.
     */
    private NotificationManager m_NotificationManager = null;                                                                              // 通知バーマネージャ
    private ControlFFIR m_Camera = null;                                                                                                   // カメラ制御クラス
    private Handler m_Handler = null;                                                                                                            // ハンドラ
    /**
     * This handler and m_GPSInfoRunnable are created together by remainGPSInfoAssistTime and
     * cleared together by stopRemainGPSInfoAssistTime; the runnable re-posts itself on this
     * handler.
     */
    private Handler m_GPSInfoHandler = null;                                                                                                     // 待機時間削減用ハンドラ
    private String m_CameraSSID = null;                                                                                                          // カメラSSID
    private Runnable m_GPSInfoRunnable = null;                                                                                               // 待機時間削減用
    /**
     * Becomes true when the handler processes APP_EVENTTYPE_STARTBUTTON_OFF and false when it
     * processes APP_EVENTTYPE_STARTBUTTON_ON, not when start or stop is called. The sender button
     * and backTopPage branch on it.
     */
    private boolean m_IsStart = false;                                                                                                                   // 位置情報を送信中か（true:送信中）
    private ProgressDialog m_StopGPSProgress = null;                                                                                    // プログレス
    private AlertDialog m_GPSInfoSendStopDlg = null;                                                                                          // 位置情報送信中断のダイアログ
    private CustomDialog m_ErrorDlg = null;                                                                                                                // エラーダイアログ

    /**
     * Set by backTopPage, and cleared by the stop dialog's Cancel and cancel paths or by the
     * start-state redraw, so back presses are ignored while a dialog or a finish is pending.
     */
    private boolean m_DisableBackTopPageButton = false;                                                                                 // 戻るボタン押下可否フラグ
    /**
     * Mirrors the sender button's disabled state and is checked in its click listener; only the
     * two button-state redraw messages clear it.
     */
    private boolean m_DisableSenderButton = false;                                                                                             // GPS位置情報送信/停止ボタンの押下可否フラグ
    /**
     * Set after finish() so the cleanup in finishActivity runs once, even when both a handler
     * message and a direct call reach it.
     */
    private boolean m_IsFinished = false;                                                                                                            // このアクティビティが終了したか
    private ImageView m_SenderButton;                                                                                                              // 位置情報提供開始/停止ボタン

    /**
     * Message codes the activity posts to its own handler. They share the msg.what switch in
     * handleMessage with ControlFFIR's event codes.
     */
    private final int APP_EVENTTYPE_STARTBUTTON_ON = 101;                                                                                  // 画面表示を開始ボタン表示に切り替えるイベント
    private final int APP_EVENTTYPE_STARTBUTTON_OFF = 103;                                                                               // 画面表示を停止ボタン表示に切り替えるイベント
    private final int APP_EVENTTYPE_SHOW_PROCESSING_PROGRESS_DLG = 104;                                                           // 処理中プログレス表示イベント
    private final int EVENTTYPE_FINISH_ACTIVITY = 105;                                                                                     // finishActivity呼び出しイベント
    private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;                                                                  // finishActivity呼び出しの遅延時間

    /**
     * m_GPSInfoValue is static, so every instance of this activity shares it. A searching event
     * resets it to NO_REQUEST_GPS and SDK_EVENTTYPE_CAMERA_REQUEST_GPS sets it to REQUEST_GPS. The
     * neutral-mode branch closes the connection unless it holds REQUEST_GPS.
     */
    private final int NO_REQUEST_GPS = -1;                                                                                                        // 位置情報アシスト、Ver1.2モードをカメラに通知していない
    private final int REQUEST_GPS  = 1;                                                                                                             // 位置情報アシスト、Ver1.2モードをカメラに通知済み
    private static int m_GPSInfoValue = -1;                                                                                      // 位置情報アシスト、Ver1.2モードに設定したかを保持

    /**
     * Delay before the handler redraws the stop state after the stop dialog is closed with Cancel
     * or cancelled.
     */
    private static final long ENABLE_STOP_BUTTON_DELAY_TIME = 500;                                                                 // 停止ボタン押下可遅延時間

    /**
     * オンクリエイト
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Contextを設定
        PhotoGateUtil.ctx_target = getApplicationContext();
        // Without the permissions the activity finishes and the whole process is killed, so none
        // of the setup below runs.
        try {
            // 必要なマニフェストパーミッションが付与されているか確認
            // 付与されていない場合、常駐開始しない
            if (!PhotoGateUtil.permissionCheck(getApplicationContext())) {
                //アプリ終了
                finish();
                //プロセス終了
                android.os.Process.killProcess(android.os.Process.myPid());

            } else {
                // 通知バーから本Activityが呼び出されたらtrue
                // 位置情報アシストトップに呼び出されたら、新しいアクティビティが作成されてしまうので、このActiviiyを即破棄する
                boolean isCallFromNotification = getIntent().getBooleanExtra(KEYNAME_IS_CALL_FROM_NOTIFICATION, false);
                // An instance created by a notification tap finishes at once, with no layout,
                // handler or camera wiring set up.
                if (isCallFromNotification) {
                    PhotoGateUtil.writeLog("位置情報アシスト",
                            "通知バーから呼び出された場合は、新しいアクティビティが作成されてしまうので、即破棄する");
                    finish();
                } else {
                    setContentView(R.layout.gps_info_sender);

                    // 上位から渡された接続するカメラのSSID
                    m_CameraSSID = "";
                    // getStringExtra returns null when the extra is absent rather than throwing,
                    // so m_CameraSSID can end up null despite the empty default.
                    try {
                        m_CameraSSID = getIntent().getStringExtra(PhotoGateUtil.IntentKey.CAMERA_SSID.toString());
                    } catch (Exception e) {
                        PhotoGateUtil.writeLog("接続するカメラのSSIDが指定されていない", e);
                    }
                    PhotoGateUtil.writeLog("上位より渡された接続するカメラのSSID", m_CameraSSID);

                    // SSIDを画面に表示
                    TextView textViewConnectCamera = (TextView) this.findViewById(R.id.connectCameraSSIDTextView);
                    textViewConnectCamera.setText(m_CameraSSID);

                    // カメラ制御クラスのインスタンス化
                    m_Camera = ControlFFIR.GetInstance();
                    m_Camera.SetActivity(this);
                    m_Handler = new Handler(this);
                    // カメラ制御クラスにハンドラを設定
                    m_Camera.SetHandler(m_Handler);

                    // 接続するカメラの変更ボタン
                    Button connectChangeButton = (Button) findViewById(R.id.connectCameraChangeButton);
                    connectChangeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // 通知バーを消去
                            cancelNotification();

                            // 接続するカメラアクセス指定変更ボタンを押すと、一度位置情報アシストを終了するので、カメラ検索画面に遷移する
                            connectCameraChange();
                        }
                    });

                    // 位置情報提供開始/停止ボタン
                    m_SenderButton = (ImageView) findViewById(R.id.GPSInfoSenderButton);
                    m_SenderButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // 位置情報提供の開始／停止を切り替える
                            PhotoGateUtil.writeLog("位置情報アシスト", "GPS測位情報の提供開始／停止ボタンが押された");

                            // The button is disabled and the flag set before start or stop runs.
                            // Both are restored only when the handler processes a button-state
                            // redraw message.
                            if (m_DisableSenderButton) {
                                PhotoGateUtil.writeLog("位置情報アシスト", "何も行わない（現在、GPS測位情報の提供開始／停止ボタンの処理を実行中）");
                            } else {
                                // ボタンを無効化
                                m_SenderButton.setEnabled(false);
                                m_DisableSenderButton = true;

                                // startGPSInfo posts STARTBUTTON_OFF, and stopGPSInfo posts
                                // STARTBUTTON_ON from its worker thread; either message re-enables
                                // this button.
                                if (!m_IsStart) {
                                    // 位置情報提供を開始していないなら、提供を開始する
                                    startGPSInfo();
                                } else {
                                    // 位置情報を提供しているなら、提供を停止する
                                    stopGPSInfo(false);
                                }
                            }
                        }
                    });

                    // 戻るボタン
                    ImageView backTopPageButton = (ImageView) findViewById(R.id.backTopPageButton);
                    backTopPageButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // 戻るボタンが押されたイベントが発生した場合、戻るボタン処理を行う
                            backTopPage();

                        }
                    });

                    // 待機時間を取得し、画面に表示
                    TextView remainTimeValue = (TextView) findViewById(R.id.RemainTimeValue);
                    // Initial countdown in minutes. The countdown runnable and the analytics code
                    // in handleMessage both parse this TextView's text back to an int.
                    remainTimeValue.setText(String.valueOf(PhotoGateUtil.getWaitTime()));

                    // ユーザ名を表示
                    TextView textViewName = (TextView) findViewById(R.id.textViewName);
                    textViewName.setText(PhotoGateUtil.getName());

                    // 前回の接続先カメラを記憶している場合、自動的に位置情報アシストを開始する
                    boolean isRememberSSID = getIntent().getBooleanExtra(PhotoGateUtil.IntentKey.REMEMBER_SSID.toString(), false);
                    // When the caller marks the SSID as remembered, sending starts at once without
                    // a tap.
                    if (isRememberSSID) {
                        // 位置情報提供を開始する
                        startGPSInfo();
                    }
                    // The ongoing notification is posted whether or not sending has started.
                    drawNotification();
                }
            }

        } catch (Exception ex) {
            // An exception during setup is only logged, and the activity stays open in whatever
            // state setup reached.
            PhotoGateUtil.writeLog("位置情報アシスト", ex);
        }
    }

    /**
     * 接続するカメラアクセス指定変更ボタンを押すと、一度位置情報アシストを終了するので、カメラ検索画面に遷移する
     */
    private void connectCameraChange() {
        PhotoGateUtil.writeLog("位置情報アシスト", "接続するカメラ検索画面に遷移");
        // Intent設定
        Intent intent = new Intent();
        // The stop-state redraw disables the change button, so this path normally runs while not
        // sending; it does not call StopGPSAssist itself.
        intent.setClass(getApplication(), GPSInfoAssistConnectActivity.class);
        // インテント開始
        startActivity(intent);

        // 自アクティビティ終了
        finishActivity();
    }

    /**
     * 戻るを押下したときの挙動
     */
    @Override
    public void onBackPressed() {
        // 戻るボタンが押されたイベントが発生した場合、戻るボタン処理を行う
        backTopPage();
    }

    /**
     * メッセージハンドラ
     */
    public boolean handleMessage(Message msg) {
        
        // エラーダイアログが閉じられている場合は参照を破棄する
        if ((m_ErrorDlg != null) && !m_ErrorDlg.isShowing()) {
            // Dropping the reference to a closed error dialog lets finishActivity go ahead without
            // waiting for it.
            m_ErrorDlg = null;
        }
        
        switch (msg.what) {
        // A disconnect request from the camera is only logged; the screen state is not changed
        // here.
        case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT: // カメラから通信終了要求通知のイベント
        	PhotoGateUtil.writeLog("位置情報アシスト", "カメラからのClose要求のイベント受信");
            break;
        case ControlFFIR.SDK_EVENTTYPE_SEARCHING: // カメラ検出中のイベント
        	PhotoGateUtil.writeLog("位置情報アシスト", "カメラ検索中のイベント受信");
            // A new search clears any earlier position request, so a neutral-mode reply counts as
            // unrequested until SDK_EVENTTYPE_CAMERA_REQUEST_GPS arrives again.
            m_GPSInfoValue = NO_REQUEST_GPS;
            break;
        case ControlFFIR.SDK_EVENTTYPE_SEARCH_COMPLETE: // カメラ検出の完了イベント
        	PhotoGateUtil.writeLog("位置情報アシスト", "カメラ検出の完了イベント受信");
            // arg1 of 0 means the requested SSID was not found, and obj carries an SSID in both
            // cases. Both outcomes are only logged here.
            if (msg.arg1 == 0) {
                // 指定されたSSIDのカメラが見つからなかった
                String strTargetSSID = (String) msg.obj;
                PhotoGateUtil.writeLog("【障害】上位から指定されたSSIDのカメラが見つからない", strTargetSSID);
            } else {
                // カメラが見つかった
                String strTargetSSID = (String) msg.obj;
        		PhotoGateUtil.writeLog("位置情報アシスト", "カメラが見つかった");
                if (!m_CameraSSID.equals(strTargetSSID)) {
                    PhotoGateUtil.writeLog("【障害】上位から指定されたSSIDと異なるカメラに接続した", strTargetSSID);
                }
            }
            break;
        case ControlFFIR.SDK_EVENTTYPE_GET_CAMERA_MODE: // カメラのモード取得完了のイベント
            long ret = 0;
            PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "カメラモード取得");

            // Branches on the mode the camera reports. GPS_SET is confirmed back to the camera.
            // NEUTRAL is answered with NEUTRAL_GPS_SET only after a position request. NEUTRAL20,
            // the two image modes and unknown codes close the connection and show the error
            // dialog.
            if (msg.arg1 == ControlFFIR.SDK_MODE_GPS_SET) {
                // 位置情報アシストモード
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "カメラに位置情報アシストモードを設定のイベント受信");
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "位置情報アシストモードをカメラに通知");
                ret = m_Camera.SetFunctionMode(ControlFFIR.SDK_MODE_GPS_SET);

                // A non-zero return counts as failure. It is ignored when ControlFFIR already
                // reports the connection closed, so no second Close or error dialog follows.
                if ((0 != ret) && !ControlFFIR.isClosedFlg()) {
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "【障害】カメラモード設定失敗");
                    m_Camera.Close();
                    this.showErrorDialog();
                }
            } else if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL) {
                // 位置情報アシストVer1.2モード
                if (m_GPSInfoValue == NO_REQUEST_GPS) {
                    // 位置情報設定要求通知がない
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "GPS情報設定要求通知がない");
                    // With no earlier position request the connection is closed without setting
                    // any mode.
                    m_Camera.Close();
                    this.showErrorDialog();
                    
                } else {
                    // 位置情報アシストモードを設定のイベント受信
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "カメラに位置情報アシストモードを設定のイベント受信");
                    PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "位置情報アシストVer1.2モードをカメラに通知");
                    ret = m_Camera.SetFunctionMode(ControlFFIR.SDK_MODE_NEUTRAL_GPS_SET);

                    if ((0 != ret) && !ControlFFIR.isClosedFlg()) {
                        PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "【障害】カメラモード設定失敗");
                        m_Camera.Close();
                        this.showErrorDialog();
                    }
                }
            } else if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL20) {
                // SDK_MODE_UNKNOWN is sent to the camera before closing, for this code and for unknown
                // codes, but not for codes 1 and 2.
                m_Camera.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "【障害】ニュートラル20モードを受け取った");
                m_Camera.Close();
                this.showErrorDialog();
                
            } else if ((msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_RECEIVE) || (msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_VIEW)) {
                // 位置情報アシスト以外のモード
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "【障害】カメラモードに相違");
                m_Camera.Close();
                this.showErrorDialog();
                
            } else {
                // 不明なコードを受け取った
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "【障害】未知のカメラモードを受け取った");
                m_Camera.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
                PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "【障害】カメラモードに相違");
                m_Camera.Close();
                this.showErrorDialog();
            }
            break;
        case ControlFFIR.SDK_EVENTTYPE_ERROR: // カメラから例外発生通知（内部エラーの原因発生）のイベント
            // The countdown is cancelled and the start-state redraw is posted, not run inline.
            // That redraw is handled after this case returns, so Close runs before the buttons
            // reset.
            long errNum = m_Camera.GetErrorNumber();
            PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:", String.valueOf(errNum), ")"));
            this.stopRemainGPSInfoAssistTime();
            this.changeDisplayToStartGPSInfo();
            m_Camera.Close();
            break;
        case ControlFFIR.EVENTTYPE_FAILED_SET_GPSINFO: // 位置情報提供設定失敗
            Toast.makeText(getApplicationContext(), R.string.ERROR_FAILED_TO_SEND_GPSINFO, Toast.LENGTH_SHORT).show();
            break;
        case ControlFFIR.SDK_EVENTTYPE_SET_GPSINFO: // 位置情報提供設定成功
        	PhotoGateUtil.writeLog("位置情報アシスト常駐画面", "カメラに位置情報の設定成功のイベント受信");
        	Toast.makeText(getApplicationContext(), R.string.GPS_SENDER_END, Toast.LENGTH_SHORT).show();
        
            // GetGPSInfo may return null. The position fields are only logged, never shown.
            GPSInformation gpsInfo = m_Camera.GetGPSInfo();
            if (gpsInfo != null) {
                PhotoGateUtil.writeLog("位置情報アシスト Latitude", gpsInfo.Latitude);
                PhotoGateUtil.writeLog("位置情報アシスト Longitude", gpsInfo.Longitude);
                PhotoGateUtil.writeLog("位置情報アシスト Altitude", gpsInfo.Altitude);
                PhotoGateUtil.writeLog("位置情報アシスト Speed", gpsInfo.Speed);
                PhotoGateUtil.writeLog("位置情報アシスト DateStamp", gpsInfo.DateStamp);
                PhotoGateUtil.writeLog("位置情報アシスト TimeStamp", gpsInfo.TimeStamp);
            }
            
            // GoogleAnalytics送信処理
            int remainTime = PhotoGateUtil.getWaitTime();
            if (remainTime < 0) {
                remainTime = PhotoGateUtil.WAIT_TIME_DEFAULT;
            }
            TextView textViewRemain = (TextView) this.findViewById(R.id.RemainTimeValue);
            remainTime -= Integer.parseInt(textViewRemain.getText().toString());
            TraceUtility.sendTraceCategoryWithEvent(
            		this,
            		TraceDefinition.GACategory.GPS,
            		TraceDefinition.GAAction.GPS_PROVIDE,
            		String.valueOf(remainTime));
            break;
            
        case ControlFFIR.SDK_EVENTTYPE_CAMERA_REQUEST_GPS: // 位置情報設定要求通知のイベント受信
            // The neutral-mode branch reads this static flag, so this request event must arrive
            // before the mode event for the neutral case to succeed.
            m_GPSInfoValue = REQUEST_GPS;
            break;
        	
        // Start-state redraw: closes the progress and stop dialogs, re-enables the change and back
        // buttons, resets the countdown text to the full wait time, and clears m_IsStart.
        case APP_EVENTTYPE_STARTBUTTON_ON: // 開始ボタン表示への切り替え
            // プログレスダイアログを解除
            this.dismissProcessingProgressDialog();
            // 停止確認ダイアログを解除
            this.dismissGPSInfoSendStopDialog();
            TextView textViewStart = (TextView) findViewById(R.id.GPSSenderTextView);
            textViewStart.setText(R.string.GPS_SENDER_STATUS_TEXT_OFF);

            Button buttonConnecChangeEnabled = (Button) findViewById(R.id.connectCameraChangeButton);
            buttonConnecChangeEnabled.setEnabled(true);
            buttonConnecChangeEnabled.setBackgroundResource(R.drawable.btmcmngrd);

            // 待機時間を取得し、画面に表示
            TextView remainTimeValue = (TextView) this.findViewById(R.id.RemainTimeValue);
            // Unlike the analytics code, this shows the stored wait time as it is, with no
            // fallback for a negative value.
            remainTimeValue.setText(String.valueOf(PhotoGateUtil.getWaitTime()));

            // 戻るボタン押下を可能にする
            m_DisableBackTopPageButton = false;

            // 位置情報送信/停止ボタンをリセットして押下可に変更する
            m_SenderButton.setImageResource(R.drawable.btn_start);
            m_SenderButton.setEnabled(true);
            m_DisableSenderButton = false;

            // 位置情報の提供ステータスを更新
            m_IsStart = false;

            break;
        // Stop-state redraw. It leaves m_DisableBackTopPageButton alone, because the stop dialog's
        // paths clear that flag themselves.
        case APP_EVENTTYPE_STARTBUTTON_OFF: // 停止ボタン表示への切り替え
            // ステータス表示を実行中に変更する
            TextView textViewSenderStatus = (TextView) findViewById(R.id.GPSSenderTextView);
            textViewSenderStatus.setText(R.string.GPS_SENDER_STATUS_TEXT_ON);

            // 接続カメラ変更ボタンを押下不可、色を変更する
            Button buttonConnecChangeDisabled = (Button) findViewById(R.id.connectCameraChangeButton);
            buttonConnecChangeDisabled.setEnabled(false);
            buttonConnecChangeDisabled.setBackgroundResource(R.drawable.btmcmngrd_disable);

            // 位置情報送信/停止ボタンを更新して押下可にする
            m_SenderButton.setImageResource(R.drawable.btn_stop);
            m_SenderButton.setEnabled(true);
            m_DisableSenderButton = false;

            // 位置情報の提供ステータスを更新
            m_IsStart = true;
            break;
        case APP_EVENTTYPE_SHOW_PROCESSING_PROGRESS_DLG: // 処理中プログレスダイアログ表示要求
            this.showProcessingProgressDialog();
            break;
        // Sent by stopGPSInfo(true)'s worker thread and by postFinishActivity while an error
        // dialog is still showing.
        case EVENTTYPE_FINISH_ACTIVITY: // finishActivity関数の呼び出し
            this.finishActivity();
            break;
        default:
        	PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:", String.valueOf(msg.what), ")"));
            break;
        }
        // Returning false makes Handler fall through to its own handleMessage, which does nothing
        // for a plain Handler.
        return false;
    }

    /**
     * 例外発生のエラーダイアログ表示
     */
    private void showErrorDialog() {
        // Stored so that handleMessage and finishActivity can check whether it is still showing;
        // finishActivity waits while it is.
        m_ErrorDlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
        if (m_ErrorDlg != null) {
            m_ErrorDlg.show();
        }
    }

    /**
     * GPS情報提供を開始用の画面表示に切り替える
     */
    private void changeDisplayToStartGPSInfo() {
        // Posting the redraw as a message runs it after the current handler case ends, as in the
        // error case where Close runs first.
        Message msg = Message.obtain();
        msg.what = APP_EVENTTYPE_STARTBUTTON_ON;
        m_Handler.sendMessage(msg);
    }

    /**
     * GPS情報提供を停止用に切り替える
     */
    private void changeDisplayToStopGPSInfo() {
        Message msg = Message.obtain();
        msg.what = APP_EVENTTYPE_STARTBUTTON_OFF;
        m_Handler.sendMessage(msg);
    }

    /**
     * 位置情報提供開始
     */
    private void startGPSInfo() {
        // Order: start the assist, arm the countdown, save the SSID, post the redraw. m_IsStart
        // turns true only when that redraw is handled.
        PhotoGateUtil.writeLog("位置情報アシスト", "位置情報の提供を開始");
        // 位置情報の提供を開始
        m_Camera.StartGPSAssist(m_CameraSSID, PhotoGateUtil.getName());
        
        // 待機時間削減用処理を生成
        this.remainGPSInfoAssistTime();
        
        // 接続カメラのSSIDを保存
        PhotoGateUtil.setCameraSSID(m_CameraSSID);

        // 画面表示切替
        changeDisplayToStopGPSInfo();
    }

    /**
     * 位置情報提供停止
     * 
     * @param isFinish trueの場合、画面終了します
     */
    private void stopGPSInfo(final boolean isFinish) {
        // The countdown is cancelled first so it cannot trigger a second stop while this one is in
        // progress. The progress dialog is shown through a message.
        PhotoGateUtil.writeLog("位置情報アシスト", "位置情報の提供を停止");

        // 待機時間削減処理を削除
        stopRemainGPSInfoAssistTime();
        // プログレスダイアログを表示
        m_Handler.sendEmptyMessage(APP_EVENTTYPE_SHOW_PROCESSING_PROGRESS_DLG);
        // 別スレッドで位置情報情報提供停止呼び出し
        new Thread(new Runnable() {
            // StopGPSAssist runs off the UI thread, so the handler stays free to show the progress
            // dialog and handle events while it runs.
            @Override
            public void run() {
                // 位置情報提供停止を要求
                m_Camera.StopGPSAssist();

                // 終了フラグが立っていれば、画面終了
                int event = isFinish ? EVENTTYPE_FINISH_ACTIVITY : APP_EVENTTYPE_STARTBUTTON_ON;
                // 画面の表示切替
                // このスレッド終了後に表示切替を行うため、メッセージで処理を行う
                m_Handler.sendEmptyMessage(event);
            }
        }).start();
    }

    /**
     * 通知バー表示
     */
    private void drawNotification() {
        PhotoGateUtil.writeLog("位置情報アシスト", "常駐開始の通知バーを表示");
        // 通知バー表示
        m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // FLAG_ONGOING_EVENT replaces all other flags and keeps the user from clearing the
        // notification.
        Notification notification = new Notification(
                R.drawable.ico_app,
                getString(R.string.GPS_SENDER_NOTIFICATION_START),
                System.currentTimeMillis());

        // 実行中の通知として表示する
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // 通知から位置情報アシストTOP画面を呼び出すためのIntent設定
        Intent intent = new Intent(getApplicationContext(), GPSInfoSenderActivity.class);
        // 通知バーから呼び出されたことが分かるように、フラグを設定
        intent.putExtra(KEYNAME_IS_CALL_FROM_NOTIFICATION, true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras with the notification flag.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(
                getApplicationContext(),
                getString(R.string.app_name),
                getString(R.string.GPS_SENDER_STATUS_TEXT_ON),
                contentIntent);

        // The app_name resource id serves as the notification id, and cancelNotification cancels
        // that same id.
        m_NotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * 通知バーを消去する
     */
    private void cancelNotification() {
        PhotoGateUtil.writeLog("位置情報アシスト", "常駐開始の通知バーを消去");
        // キャンセル
        if (m_NotificationManager != null) {
            m_NotificationManager.cancel(R.string.app_name);
            m_NotificationManager = null;
        }
    }

    /**
     * 残り時間を一分間毎に減らし、画面に表示を行う
     */
    private void remainGPSInfoAssistTime() {
        // Each call makes a new handler on the calling thread's looper, here the UI thread. For
        // example, with 3 on screen the text shows 2 after one minute and 1 after two. After three
        // minutes the value reaches 0 and sending stops, so sending lasts the displayed number of
        // minutes.
        m_GPSInfoHandler = new Handler();
        m_GPSInfoRunnable = new Runnable() {
            @Override
            public void run() {

                // 現在の残り時間を取り出し、数値変換
                TextView textViewRemain = (TextView) GPSInfoSenderActivity.this.findViewById(R.id.RemainTimeValue);

                // If parsing fails, the exception is logged and the runnable is not re-posted, so
                // the countdown ends without stopping the sending.
                try {
                    String strValue = textViewRemain.getText().toString();
                    int value = Integer.parseInt(strValue) - 1;

                    if (value > 0) {
                        // 残り時間を更新
                        textViewRemain.setText(String.valueOf(value));
                        // 一分後に再びこの処理を実行する
                        m_GPSInfoHandler.postDelayed(m_GPSInfoRunnable, GPS_INFO_TIMER_INTERVAL);
                        PhotoGateUtil.writeLog("位置情報アシスト", String.format("%s%s%s", "待機時間の残り時間を更新(残り：", String.valueOf(value), "分)"));
                    } else {
                        PhotoGateUtil.writeLog("位置情報アシスト", "待機の時間を経過したので終了");
                        // ハンドラ削除
                        m_GPSInfoHandler.removeCallbacks(m_GPSInfoRunnable);

                        // 終了処理実行
                        // 画面表示変更
                        stopGPSInfo(false);
                    }
                } catch (Exception ex) {
                    PhotoGateUtil.writeLog("位置情報アシスト", ex);
                }
            }
        };
        m_GPSInfoHandler.postDelayed(m_GPSInfoRunnable, GPS_INFO_TIMER_INTERVAL);
    }

    /**
     * 待機時間削減用処理を終了する
     */
    private void stopRemainGPSInfoAssistTime() {
        // 待機時間削減用ハンドラがまだ生成されている場合
        if ((m_GPSInfoHandler != null) && (m_GPSInfoRunnable != null)) {
            m_GPSInfoHandler.removeCallbacks(m_GPSInfoRunnable);
            m_GPSInfoHandler = null;
            m_GPSInfoRunnable = null;
        }
    }

    /**
     * 戻るボタン処理
     * 
     * 位置情報提供を行っている場合はダイアログを表示させる
     * 行っていない場合は通知バーを消去して、メイン画面に戻る
     * 
     * @see #showGPSInfoSendStopDialog()
     */
    private void backTopPage() {
        PhotoGateUtil.writeLog("位置情報アシスト", "戻るボタンが押された");

        // Stays set through the confirm dialog, so a back press while it is showing does nothing.
        if (m_DisableBackTopPageButton) {
            // 戻るボタンの処理中に再度押された場合、何も行わない
            PhotoGateUtil.writeLog("位置情報アシスト", "何も行わない（現在、戻るボタンの処理を実行中）");
        } else {
            // 2度目以降の押下では何もしないようにする
            m_DisableBackTopPageButton = true;

            // While sending, the user must confirm before stopping. When not sending, the
            // notification is removed and the screen closes at once.
            if (m_IsStart) {
                // 位置情報を提供している場合、位置情報提供の停止確認をユーザに求める
                PhotoGateUtil.writeLog("位置情報アシスト", "位置情報提供終了の確認ダイアログ表示");
                showGPSInfoSendStopDialog();
            } else {
                // 位置情報を提供していない場合
                // 通知バーを削除して、メイン画面へ戻る
                cancelNotification();
                PhotoGateUtil.writeLog("位置情報アシスト", "位置情報は未提供中なのでメイン画面に遷移");

                finishActivity();
            }
        }
    }

    /**
     * 位置情報送信停止ダイアログ表示
     */
    private void showGPSInfoSendStopDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            String message = getString(R.string.GPS_SENDER_STOP_MESSAGE);
            dialog.setMessage(message);

            // OKボタン：位置情報提供を終了して画面を閉じる
            dialog.setPositiveButton(getText(R.string.COMMON_OK).toString(), new DialogInterface.OnClickListener() {
                // Each button listener has its own one-shot flag, so a repeated tap on the same
                // button is only logged.
                private Boolean m_NawOnClick = false;

                public void onClick(DialogInterface dialog, int whichButton) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "OKボタンが押された");
                    if (m_NawOnClick) {
                        PhotoGateUtil.writeLog("位置情報アシスト", "何も行わない（現在、OKボタンの処理を実行中）");
                    } else {
                        // 初めて、OKボタンが押された場合の動作
                        m_NawOnClick = true;

                        // 位置情報アシスト提供停止
                        PhotoGateUtil.writeLog("位置情報アシスト", "位置情報提供を終了してメイン画面に遷移");
                        dialog.dismiss();
                        // stopGPSInfo(true) ends in finishActivity through the worker thread. The
                        // back flag stays set, so further back presses are ignored until then.
                        stopGPSInfo(true);

                        // 通知バーを消去する
                        cancelNotification();
                    }
                }
            });

            // キャンセルボタン：位置情報提供画面に留まる
            dialog.setNegativeButton(getText(R.string.COMMON_CANCEL).toString(), new DialogInterface.OnClickListener() {
                private Boolean m_NawOnClick = false;

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "キャンセルボタンが押された");
                    if (m_NawOnClick) {
                        PhotoGateUtil.writeLog("位置情報アシスト", "何も行わない（現在、キャンセルボタンの処理を実行中）");
                    } else {
                        // 初めて、キャンセルボタンが押された場合の動作
                        m_NawOnClick = true;

                        // 位置情報提供画面に戻る
                        PhotoGateUtil.writeLog("位置情報アシスト", "位置情報提供画面に留まる");
                        dialog.dismiss();
                        // 停止ボタンをUIHandleにて有効化
                        m_Handler.sendEmptyMessageDelayed(APP_EVENTTYPE_STARTBUTTON_OFF, ENABLE_STOP_BUTTON_DELAY_TIME);

                        // 戻るボタン処理を完了
                        m_DisableBackTopPageButton = false;
                    }
                }
            });

            // キャンセル用のダイアログも停止ボタンを有効にする
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PhotoGateUtil.writeLog("位置情報アシスト", "onCancel：処理開始");
                    // 位置情報提供画面に戻る
                    // 停止ボタンをUIHandleにて有効化
                    m_Handler.sendEmptyMessageDelayed(APP_EVENTTYPE_STARTBUTTON_OFF, ENABLE_STOP_BUTTON_DELAY_TIME);

                    // 戻るボタン処理を完了
                    m_DisableBackTopPageButton = false;

                    PhotoGateUtil.writeLog("位置情報アシスト", "onCancel：処理終了");
                }
            });

            // ダイアログを生成して表示
            m_GPSInfoSendStopDlg = dialog.create();
            m_GPSInfoSendStopDlg.show();

            // 位置情報送信/停止ボタンを押下不可にする
            m_SenderButton.setEnabled(false);
            m_DisableSenderButton = true;

        } catch (Exception e) {
            PhotoGateUtil.writeLog("位置情報提供終了の確認ダイアログ", e);

        } catch (OutOfMemoryError e) {
            PhotoGateUtil.writeLog("位置情報提供終了の確認ダイアログ", e);
        }
    }

    /**
     * 位置情報送信停止ダイアログを解除
     */
    private void dismissGPSInfoSendStopDialog() {
        if (m_GPSInfoSendStopDlg != null) {
            m_GPSInfoSendStopDlg.dismiss();
            m_GPSInfoSendStopDlg = null;
        }

    }

    /**
     * 処理中のプログレスダイアログ表示
     * 
     * GPS情報アシストを停止時に表示
     */
    private void showProcessingProgressDialog() {
        // プログレスダイアログインスタンスの生成
        m_StopGPSProgress = new ProgressDialog(this);

        if (m_StopGPSProgress != null) {
            // プログレスダイアログのメッセージを文字列リソースより取得
            m_StopGPSProgress.setMessage(getResources().getString(R.string.COMMON_PROCESSING));
            // ダイアログはキャンセル不可
            m_StopGPSProgress.setCancelable(false);

            m_StopGPSProgress.show();
        }
    }

    /**
     * プログレスダイアログを解除
     */
    private void dismissProcessingProgressDialog() {
        if (m_StopGPSProgress != null) {
            m_StopGPSProgress.dismiss();
            m_StopGPSProgress = null;
        }
    }

    /**
     * Activityの終了処理
     */
    // ダイアログを閉じ、子Viewを解放してから終了する（多重呼び出しは無視する）
    private void finishActivity() {
        if (m_IsFinished) {
            // finish()済みの場合は何もしない
            PhotoGateUtil.writeLog("GPSInfoSenderActivity", "finishActivity:処理中止(finish済み)");
        } else {
            dismissProcessingProgressDialog(); // 表示中のダイアログを閉じる
            dismissGPSInfoSendStopDialog(); // 表示中のダイアログを閉じる
            if (m_ErrorDlg != null) {
                // While the error dialog is showing, the finish request is re-posted every 300 ms.
                // Each retry closes the other two dialogs again and checks the error dialog, until
                // it is closed.
                if (m_ErrorDlg.isShowing()) {
                    // エラーダイアログ表示中は、閉じられるまで終了を遅延する
                    PhotoGateUtil.writeLog("GPSInfoSenderActivity", "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
                    postFinishActivity();
                    PhotoGateUtil.writeLog("GPSInfoSenderActivity", "finishActivity:処理中止");
                    return;
                } else {
                    m_ErrorDlg = null;
                }
            }
            // The root view's children are released before finish() so the layout is not held
            // after the screen closes.
            PhotoGateUtil.cleanupView(this.findViewById(R.id.rootGPSInfoSender));
            finish();
            m_IsFinished = true;
            PhotoGateUtil.writeLog("GPSInfoSenderActivity", "finishActivity:処理終了");
        }
    }

    /**
     * finishActivityの呼び出し要求を遅延してポストする
     */
    private void postFinishActivity() {
        // The Runnable runs on the calling thread's looper, and the finish message it sends adds
        // another 300 ms delay.
        new android.os.Handler().post(new Runnable() {
            public void run() {
            Message msg = Message.obtain();
            msg.what = EVENTTYPE_FINISH_ACTIVITY;
            PhotoGateUtil.writeLog("GPSInfoSenderActivity", "postFinishActivity");
            m_Handler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
            }
        });
    }

    /**
     * メモリリリースの通知を受け取った時に、本Activityに関する処理を行う
     */
    @Override
    public void memoryRelease() {
        // A memory release request closes the screen through the same guarded paths as the back
        // button, stopping the sending first without asking.
        cancelNotification();
        if (m_IsStart) {
            // The finish arrives later through the worker thread's message, after StopGPSAssist
            // returns.
            stopGPSInfo(true);
        } else {
            finishActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends analytics tracking of this view, paired with the start in onStart.
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.GPS_ASSIST_PROVIDE_VIEW);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.GPS_ASSIST_PROVIDE_VIEW);
    }
}
