/*
 * Runs a screen that searches for a camera over Wi-Fi, opens a connection to it and switches it
 * into an image-viewing mode, then moves on to CameraViewerThumbnailActivity. The connect button,
 * or an automatic start in onCreate, calls search(). Each later step is driven by messages that
 * handleMessage receives on the main thread. These are SDK events and the activity's own connect
 * results, which a background thread posts after retrying Open. The fields m_Status, m_IsCancel,
 * m_IsConnected and m_SuccessSetFuncMode carry state between those callbacks, cancel() and the two
 * showErrorDialog variants, which reset the screen to standby.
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

/**
 * Implements Handler.Callback so that m_FFIRSDKHandler delivers its messages to handleMessage.
 * Implements MemoryReleaseInterface so that memoryRelease() can close the screen through
 * finishActivity().
 */
public class CameraViewerConnectActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {

    /**
     * Written only by setStatus, which shows either the standby or the searching text.
     */
    private TextView m_TextViewStatus;

    private ControlFFIR m_FFIRSDK;
    private Handler m_FFIRSDKHandler;
    // callbackで受け取ったメッセージ
    private int m_CallBackStatus;
    /**
     * One button serves as both connect and cancel. Its image switches between btn_connect,
     * btn_cancel and btn_connect_disable. It is disabled while a cancel is pending, until the
     * search-complete or cancel message enables it again.
     */
    private ImageView m_CameraConnectButton;
    // 接続イベント
    private final int EVENTTYPE_CONNECT_SUCCESS = 101;
    private final int EVENTTYPE_CONNECT_FAILED = 102;
    private final int EVENTTYPE_CONNECT_CANCEL = 103;
    /**
     * Passed to showErrorDialog(int) to choose the NO_FILE dialog; any other value shows the
     * common ERROR1 dialog.
     */
    private final int ERRORTYPE_NO_FILE = 1;

    // 画像なしの場合
    private final int NO_STORAGE_OBJECT_HANDLE = -1;
    /**
     * m_ObjectCountValue is -1 while no image count is known, which is set on the searching event,
     * and 0 when the camera reported no images. In neutral mode both values block the move to the
     * thumbnail screen.
     */
    private final int NO_FILE_REQUEST_OBJECT_HANDLE = 0;
    private final int REQUEST_OBJECT_HANDLE = 1;

    /**
     * Set only after the Open thread's success reaches the main thread. From then on cancel()
     * closes the connection instead of cancelling a search or a socket.
     */
    private boolean m_IsConnected = false;

    /**
     * Raised by cancel() and read by the search-complete handler, the Open thread and the
     * connect-success handler, each of which abandons the attempt when it sees it. Cleared once
     * the cancel has been carried out or an error dialog resets the screen.
     */
    private boolean m_IsCancel = false;

    /**
     * True after SetFunctionMode succeeds. While it is true, showErrorDialog() shows ERROR2 and
     * leaves the screen state as it is instead of resetting to standby.
     */
    private boolean m_SuccessSetFuncMode = false;

    /**
     * Image count passed to the thumbnail screen as THUMBNAIL_NUM; it starts at -1, which means
     * unknown.
     */
    private int m_ObjectCountValue = -1;

    /**
     * Holds the what of the last image-view event, or 0 before one arrives. The camera-mode
     * handler compares it with SDK_EVENTTYPE_IMAGE_VIEW, and it is sent to the thumbnail screen as
     * EVENTTYPE.
     */
    private int m_CameraEvent = 0;
    /**
     * Decides which handler starts the thumbnail screen: the camera-mode handler when true, the
     * image-view handler when false.
     */
    private boolean m_isNeutralMode = true;
    /**
     * Only STANDBY lets the connect button start a search and lets back leave the screen;
     * SEARCHING and SEARCH_COMPLETE send both to cancel().
     */
    private Status m_Status = Status.STANDBY;

    /**
     * Set when the search finds no camera, so that showErrorDialog() sends the search-failure
     * trace with label 1 once and then clears it.
     */
    private boolean isSearchFailed = false;

    private enum Status {
        STANDBY,
        SEARCHING,
        SEARCH_COMPLETE,
    }

    /**
     * Stores the status and updates the label. SEARCH_COMPLETE keeps whatever text was shown, so
     * the label still reads searching while the connection is being opened.
     */
    private void setStatus(Status status) {
        m_Status = status;
        switch (m_Status) {
            case STANDBY:
                m_TextViewStatus.setText(R.string.COMMON_STANDBY);
                break;
            case SEARCHING:
                m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the permission check, so PhotoGateUtil already holds the application
        // context when permissionCheck and the later calls run.
        PhotoGateUtil.ctx_target = getApplicationContext();
        try {
            // Without the permissions the screen finishes and the whole process is killed, so none
            // of the setup below runs.
            if (!PhotoGateUtil.permissionCheck(getApplicationContext())) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                setContentView(R.layout.camera_viewer_connect);

                m_TextViewStatus = (TextView) findViewById(R.id.textViewStatus2);

                // Created on the thread running onCreate, so handleMessage runs on the main
                // thread's looper. This is why the Open thread posts its results here instead of
                // touching views.
                m_FFIRSDKHandler = new Handler(this);
                // Every SDK call in this class goes through this instance, which is given this
                // activity and the handler whose callback is handleMessage.
                m_FFIRSDK = ControlFFIR.GetInstance();
                m_FFIRSDK.SetActivity(this);
                m_FFIRSDK.SetHandler(m_FFIRSDKHandler);

                // 戻るボタン
                ImageView backButton = (ImageView) findViewById(R.id.backTopPageButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });

                // カメラ接続ボタン
                m_CameraConnectButton = (ImageView) findViewById(R.id.buttonConnect);
                m_CameraConnectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In standby, a tap starts a search and turns the button into cancel. In
                        // any other status the same button cancels the search, the Open attempt or
                        // the connection.
                        if (Status.STANDBY == m_Status) {
                            m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
                            setStatus(Status.SEARCHING);
                            search();
                        } else {
                            cancel();
                        }
                    }
                });

                // カメラSSIDの表示
                TextView textViewCameraSSID = (TextView) findViewById(R.id.textViewCameraSSID);
                String cameraSSID = PhotoGateUtil.getCameraSSID();
                // A null SSID hides the label and skips the automatic search, so the user must tap
                // connect.
                if (null == cameraSSID) {
                    // SSIDは表示しない
                    textViewCameraSSID.setVisibility(View.INVISIBLE);
                } else {
                    textViewCameraSSID.setText(cameraSSID);
                    long cameraPhotoViewerVersion = PhotoGateUtil.getCameraPhotoViewerVersion();
                    long cameraGPSSetVersion = PhotoGateUtil.getCameraGPSSetVersion();

                    //PhotoGateバージョンの判定
                    if (((cameraPhotoViewerVersion == PhotoGateUtil.PHOTO_VIEWER_VERSION)
                            || (cameraGPSSetVersion == PhotoGateUtil.GPS_SET_VERSION))
                            && (Status.STANDBY == m_Status)) {
                        // PhotoGateバージョンが一致していれば自動で検索を開始する
                        m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
                        setStatus(Status.SEARCHING);
                        search();
                    }
                }

                // カメラのデバイス名称表示
                TextView textViewName = (TextView) findViewById(R.id.textViewName);
                textViewName.setText(PhotoGateUtil.getName());
            }
        } catch (Exception e) {
            // A failure during setup is only logged; the screen stays open with whatever was set
            // up before the exception.
            PhotoGateUtil.writeLog("カメラビューアー", e);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key behaves like the on-screen back button: it leaves only in standby
        // and otherwise cancels.
        close();
    }

    @Override
    public boolean handleMessage(Message msg) {

        PhotoGateUtil.callbackWriteLog("カメラビューアー", msg.what);
        // Every message, including the activity's own connect codes, overwrites m_CallBackStatus.
        // cancel() reads it to tell a running search apart from an Open attempt.
        m_CallBackStatus = msg.what;
        switch (msg.what) {

            // カメラからデバイスエラーの通知
            case ControlFFIR.SDK_EVENTTYPE_ERROR:
                try {
                    // Logs the SDK's error number, closes the connection and resets the screen
                    // through the error dialog.
                    long errNum = m_FFIRSDK.GetErrorNumber();
                    PhotoGateUtil.writeLog("カメラビューアー",
                            String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:",
                                    errNum, ")")
                    );
                    m_FFIRSDK.Close();
                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("エラー発生", e);
                }
                break;

            // カメラからのClose要求
            case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラからのClose要求を受信");
                    // Unlike the error event, the camera's close request does not call Close here;
                    // only the dialog and its reset follow.
                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
                }
                break;

            // カメラ検索中の通知
            case ControlFFIR.SDK_EVENTTYPE_SEARCHING:
                PhotoGateUtil.writeLog("カメラビューアー", "カメラ検索中のイベント受信");
                // ステータスを変更 (中立モード）
                m_ObjectCountValue = NO_STORAGE_OBJECT_HANDLE;
                m_isNeutralMode = true;
                break;

            // カメラ検出の完了
            case ControlFFIR.SDK_EVENTTYPE_SEARCH_COMPLETE:
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ検出の完了イベント受信");
                    // Only a search this screen is still running is handled. The status moves to
                    // SEARCH_COMPLETE at once, so a repeated completion event is logged and
                    // ignored.
                    if (m_Status == Status.SEARCHING) {
                        setStatus(Status.SEARCH_COMPLETE);
                        // A cancel tapped during the search waits until here, because cancel()
                        // left the status at SEARCHING. Now the button is enabled again and the
                        // screen returns to standby.
                        if (m_IsCancel) {
                            // カメラ検出中に「キャンセル」をタップした場合
                            m_IsCancel = false;
                            m_CameraConnectButton.setEnabled(true);
                            m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
                            setStatus(Status.STANDBY);
                        } else {
                            // An arg1 of 0 means no camera matched; isSearchFailed makes
                            // showErrorDialog() record the search-failure trace.
                            if (!m_IsCancel && 0 == msg.arg1) {
                                // カメラが見つからなかった
                                PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラが見つからない");
                                isSearchFailed = true;
                                showErrorDialog();
                            } else {
                                // カメラが見つかった
                                PhotoGateUtil.writeLog("カメラビューアー", "カメラが見つかった");
                                PhotoGateUtil.writeLog("カメラビューアー", msg.obj.toString());
                                // The found SSID travels through the Open thread into the success
                                // message, where setCameraSSID saves it. The repeated Open calls,
                                // each given CAMERA_CONNECT_TIMEOUT, run off the main thread.
                                final Object objCameraSSID = msg.obj;

                                // カメラwifi接続
                                Thread threadCameraOpen = new Thread(new Runnable() {
                                    // 接続試行回数
                                    int openCount = 1;

                                    @Override
                                    public void run() {

                                        // One message is obtained per thread and sent once, on
                                        // whichever path (cancel, success or failure) ends the
                                        // thread.
                                        Message openMessage = Message.obtain();
                                        long ret = 0;

                                        // Retries Open up to CAMERA_CONNECT_TIMES attempts and
                                        // stops at the first result of 0. For example, with a
                                        // limit of 3 and results nonzero, nonzero, 0, it connects
                                        // on the third attempt. Three nonzero results leave the
                                        // last error code in ret.
                                        while (openCount <= PhotoGateUtil.CAMERA_CONNECT_TIMES) {
                                            PhotoGateUtil.writeLog("カメラビューアー", "カメラ接続開始" + openCount);
                                            ret = m_FFIRSDK.Open(PhotoGateUtil.getName(), PhotoGateUtil.CAMERA_CONNECT_TIMEOUT);

                                            // Cancel is checked after each Open returns. If that
                                            // Open succeeded, the new connection is closed, and
                                            // the cancel message enables the button again on the
                                            // main thread.
                                            if (m_IsCancel) {
                                                // カメラ接続中に「キャンセル」をタップした場合
                                                openMessage.what = EVENTTYPE_CONNECT_CANCEL;
                                                m_FFIRSDKHandler.sendMessage(openMessage);
                                                if (0 == ret) {
                                                    m_FFIRSDK.Close();
                                                }
                                                return;
                                            }

                                            if (0 == ret) {
                                                break;
                                            }
                                            openCount++;
                                        }

                                        if (0 == ret) {
                                            openMessage.what = EVENTTYPE_CONNECT_SUCCESS;
                                            openMessage.obj = objCameraSSID;
                                            m_FFIRSDKHandler.sendMessage(openMessage);
                                        } else {
                                            // These three codes are traced as a disconnect with
                                            // the init-fail label. Any other failure code is
                                            // traced as a connect error with label 2, and both
                                            // paths then post the failure message.
                                            if (ret == ControlFFIR.SDK_ERRCODE_BUSY
                                                    || ret == ControlFFIR.SDK_ERRCODE_USING_CAMERA
                                                    || ret == ControlFFIR.SDK_ERRCODE_INTERNAL) {
                                                TraceUtility.sendTraceCategoryWithEvent(CameraViewerConnectActivity.this, TraceDefinition.GACategory.DISCONNECT, TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON, TraceDefinition.GALabel.DISCONNECT_INIT_FAIL.getString());
                                            } else {
                                                TraceUtility.sendTraceCategoryWithEvent(CameraViewerConnectActivity.this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "2");
                                            }
                                            openMessage.what = EVENTTYPE_CONNECT_FAILED;
                                            m_FFIRSDKHandler.sendMessage(openMessage);
                                        }
                                    }
                                });
                                threadCameraOpen.start();
                            }
                        }
                    } else {
                        PhotoGateUtil.writeLog("カメラビューアー", "サーチ中以外から通知 Status = " + m_Status);
                    }
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ検索終了", e);
                }
                break;

            // カメラモード取得
            case ControlFFIR.SDK_EVENTTYPE_GET_CAMERA_MODE:
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラモード取得");
                    long ret = 0;
                    // Only the IMAGE_VIEW and NEUTRAL modes continue. NEUTRAL20, IMAGE_RECEIVE,
                    // GPS_SET and any unknown mode close the connection and show the error;
                    // NEUTRAL20 and unknown modes first set SDK_MODE_UNKNOWN.
                    if (msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_VIEW) {
                        m_isNeutralMode = false;
                        // If the image-view event has already arrived, this handler makes the
                        // thumbnail move below instead of waiting for another event, so neutral is
                        // set back to true.
                        if (m_CameraEvent == ControlFFIR.SDK_EVENTTYPE_IMAGE_VIEW) {
                            m_isNeutralMode = true;
                        }
                    } else if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL) {
                        m_isNeutralMode = true;
                        // In neutral mode the count must come from an earlier image-view event. A
                        // value of -1 means none arrived and shows the common error; 0 means the
                        // camera has no images and shows the no-file dialog.
                        if (m_ObjectCountValue == NO_STORAGE_OBJECT_HANDLE) {
                            PhotoGateUtil.writeLog("カメラビューアー", "ObjectHandleが無い");
                            m_FFIRSDK.Close();
                            showErrorDialog();
                            return false;
                        } else if (m_ObjectCountValue == NO_FILE_REQUEST_OBJECT_HANDLE) {
                            PhotoGateUtil.writeLog("カメラビューアー", "カメラ内に画像がない");
                            m_FFIRSDK.Close();
                            showErrorDialog(ERRORTYPE_NO_FILE);
                            return false;
                        }
                    } else if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL20) {
                        //カメラでニュートラル２０モードを取得
                        m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
                        PhotoGateUtil.writeLog("カメラビューアー", "【障害】ニュートラル20モードを受け取った");
                        m_FFIRSDK.Close();
                        showErrorDialog();
                        return false;
                    } else {
                        if (msg.arg1 != ControlFFIR.SDK_MODE_IMAGE_RECEIVE && msg.arg1 != ControlFFIR.SDK_MODE_GPS_SET) {
                            //カメラで想定外のモードを取得
                            PhotoGateUtil.writeLog("カメラビューアー", "【障害】未知のカメラモードを受け取った");
                            m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_UNKNOWN);
                        }
                        PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラモードに相違");
                        m_FFIRSDK.Close();
                        showErrorDialog();
                        return false;
                    }

                    PhotoGateUtil.writeLog("カメラビューアー", "カメラに\"スマートフォンから見るモード\"を設定");
                    // The mode sent back depends on the mode read: IMAGE_VIEW is confirmed as
                    // IMAGE_VIEW, while NEUTRAL is answered with NEUTRAL_IMAGE_VIEW.
                    if (msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_VIEW) {
                        //カメラに\"スマートフォンから見るモード\"を設定
                        PhotoGateUtil.writeLog("カメラビューアー", "カメラ内閲覧モードをカメラに通知");
                        ret = m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_IMAGE_VIEW);
                    } else if (msg.arg1 == ControlFFIR.SDK_MODE_NEUTRAL) {
                        //カメラ内閲覧Ver1.2モードを設定
                        PhotoGateUtil.writeLog("カメラビューアー", "カメラ内閲覧Ver1.2モードをカメラに通知");
                        ret = m_FFIRSDK.SetFunctionMode(ControlFFIR.SDK_MODE_NEUTRAL_IMAGE_VIEW);
                    }

                    if (0 != ret) {
                        // If the SDK reports it is already closed, no further Close or dialog is
                        // issued, and the handler simply returns.
                        if (!ControlFFIR.isClosedFlg()) {
                            PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラモード設定失敗");
                            m_FFIRSDK.Close();
                            showErrorDialog();
                        }
                        return false;
                    } else {
                        // From here on, an error shows ERROR2 without resetting the screen.
                        m_SuccessSetFuncMode = true;
                    }

                    // The returned list holds a result code at index 0 and the version at index 1.
                    // The version is stored even when the code is nonzero, but it is traced, as a
                    // hex string, only when the code is 0.
                    ArrayList<Long> retArray = m_FFIRSDK.GetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoView);
                    long version;
                    ret = retArray.get(0);
                    version = retArray.get(1);
                    PhotoGateUtil.setCameraPhotoViewerVersion(version);

                    if (ret == 0) {
                        TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.INFO, TraceDefinition.GAAction.INFO_PHOTOGATE_VER, PhotoGateUtil.getLongToHexStr(version));
                    }
                    // The IMAGE_VIEW mode is given PHOTO_VIEWER_VERSION_2, and the neutral mode is
                    // given PHOTO_VIEWER_VERSION.
                    if (msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_VIEW || msg.arg1 == ControlFFIR.SDK_MODE_IMAGE_RECEIVE) {
                        //Photo Viewerバージョンを設定
                        m_FFIRSDK.SetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoView, PhotoGateUtil.PHOTO_VIEWER_VERSION_2);
                    } else {
                        m_FFIRSDK.SetFunctionVersion(ControlFFIR.Fpcsh_VersionPhotoView, PhotoGateUtil.PHOTO_VIEWER_VERSION);
                    }

                    // 中立モードであればサムネイル画面へ遷移
                    if (m_isNeutralMode) {
                        // In neutral mode this handler opens the thumbnail screen with the event
                        // and count gathered so far; in image-view mode the image-view handler
                        // does this instead. Either way, the screen finishes after starting it.
                        Intent intent = new Intent(getApplication(), CameraViewerThumbnailActivity.class);
                        intent.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), m_CameraEvent);
                        intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), m_ObjectCountValue);
                        startActivity(intent);
                        finishActivity();
                    }
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ接続通知", e);
                }
                break;

            // ビューアー開始
            case ControlFFIR.SDK_EVENTTYPE_IMAGE_VIEW:
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "ビューアー開始");
                    // This event can arrive before or after the camera-mode event. Arriving first,
                    // while neutral is still true, it records the count and the event for the mode
                    // handler. Arriving after an IMAGE_VIEW mode, with neutral false, it opens the
                    // thumbnail screen itself. A count of 0 in neutral mode only records that
                    // there are no images.
                    if (m_isNeutralMode
                            && (msg.arg1 == NO_FILE_REQUEST_OBJECT_HANDLE)) {
                        // カメラ内に画像オブジェクトがなければ　
                        // カメラ側のオブジェクト数０で渡されてくるので、カメラ側と統一しておく
                        m_ObjectCountValue = NO_FILE_REQUEST_OBJECT_HANDLE;
                    } else {
                        // カメラからのビューアー開始イベント
                        m_ObjectCountValue = msg.arg1;
                        m_CameraEvent = msg.what;
                        // サムネイル画面へ遷移
                        if (!m_isNeutralMode) {
                            Intent intent = new Intent(getApplication(), CameraViewerThumbnailActivity.class);
                            intent.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), m_CameraEvent);
                            intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), m_ObjectCountValue);
                            startActivity(intent);
                            finishActivity();
                        }
                    }
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("SDK_EVENTTYPE_IMAGE_VIEW", e);
                }
                break;

            // カメラ接続成功
            case EVENTTYPE_CONNECT_SUCCESS:
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ接続成功");
                    // A cancel tapped after the open thread's own check still cancels.
                    if (m_IsCancel) {
                        // Closes the new connection and posts the cancel message, so the button is
                        // enabled again through the same path as other cancels.
                        m_FFIRSDK.Close();
                        m_FFIRSDKHandler.sendEmptyMessage(EVENTTYPE_CONNECT_CANCEL);
                        break;
                    }
                    // Saves the found SSID and marks the connection open. The status stays
                    // SEARCH_COMPLETE, so the button keeps the cancel image and a tap closes the
                    // connection.
                    PhotoGateUtil.setCameraSSID(msg.obj.toString());
                    m_IsConnected = true;
                    TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.CONNECT, TraceDefinition.GAAction.CONNECT_CONNECT, null);
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ接続成功", e);
                }
                break;

            // カメラ接続失敗
            case EVENTTYPE_CONNECT_FAILED:
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラ接続失敗");
                    // Failed Open attempts get the common error dialog. With no function mode set
                    // yet, it resets the button and the status.
                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ接続失敗", e);
                }
                break;

            // カメラ接続の中断
            case EVENTTYPE_CONNECT_CANCEL:
                try {
                    PhotoGateUtil.writeLog("フォトレシーバー", "キャンセル後処理");
                    // Completes a cancel begun in cancel() by clearing the flag and enabling the
                    // button again. The status is not touched here, because cancel() already set
                    // it.
                    m_IsCancel = false;
                    m_CameraConnectButton.setEnabled(true);
                    m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("キャンセル後処理", e);
                }
                break;

            default:
                PhotoGateUtil.writeLog("カメラビューアー", String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:", msg.what, ")"));
                break;
        }

        // Returning false lets the Handler also run its own handleMessage, which a plain Handler
        // like this one leaves empty.
        return false;
    }

    /**
     * If a function mode is already set, it shows ERROR2 and changes no state. Otherwise it shows
     * ERROR1, sends the pending search-failure trace, and resets every connection flag, the button
     * and the status to standby.
     */
    private void showErrorDialog() {
        if (m_SuccessSetFuncMode) {
            // SetFunctionMode()が成功していたらエラー制御
            CustomDialog dlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR2);
            dlg.show();
        } else {
            if (isSearchFailed) {
                TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.ERROR, TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON, "1");
                isSearchFailed = false;
            }
            CustomDialog dlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
            dlg.show();

            m_IsConnected = false;
            m_IsCancel = false;
            m_Status = Status.STANDBY;
            m_SuccessSetFuncMode = false;

            m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
            setStatus(Status.STANDBY);
        }
    }

    /**
     * Always resets to standby after the dialog, whatever m_SuccessSetFuncMode was, unlike
     * showErrorDialog().
     */
    private void showErrorDialog(int errorType) {

        switch (errorType) {
            case ERRORTYPE_NO_FILE:
                // カメラ内に画像がない場合のエラー制御
                CustomDialog dlgNoFile = new CustomDialog(this, CustomDialog.DialogKey.NO_FILE);
                dlgNoFile.show();
                break;

            default:
                //共通のエラー制御
                CustomDialog dlg = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
                dlg.show();
                break;

        }

        m_IsConnected = false;
        m_IsCancel = false;
        m_Status = Status.STANDBY;
        m_SuccessSetFuncMode = false;

        m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
        setStatus(Status.STANDBY);
    }

    /**
     * カメラ検索
     */
    private void search() {

        try {
            // Detect only starts the search, and the result arrives later as event 9. A nonzero
            // return means the search never started, so the screen resets through the error
            // dialog.
            // Until the search-in-progress event arrives, cancel still cancels the search.
            m_CallBackStatus = ControlFFIR.SDK_EVENTTYPE_SEARCHING;
            long ret = m_FFIRSDK.Detect(PhotoGateUtil.CAMERA_SSID_FILTER, PhotoGateUtil.CAMERA_SEARCH_TIMEOUT);
            if (0 != ret) {
                PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラ検索開始失敗");
                showErrorDialog();
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("カメラ検索", e);
        }
    }

    /**
     * Chooses what to cancel from the current state. An open connection is closed at once.
     * Otherwise m_CallBackStatus separates a search, still SEARCHING even before its first event,
     * from the Open attempt that follows a completed search.
     */
    private void cancel() {
        try {
            if (m_IsConnected) {
                m_FFIRSDK.Close();
                m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
                m_IsConnected = false;
                m_SuccessSetFuncMode = false;
                setStatus(Status.STANDBY);
            } else {
                if (m_CallBackStatus != ControlFFIR.SDK_EVENTTYPE_SEARCHING) {
                    // Open処理をキャンセル
                    PhotoGateUtil.writeLog("カメラビューアー", "OPen処理をキャンセル");
                    // Cancelling socket creation sets standby at once, but the button stays
                    // disabled until the Open thread or the success handler posts the cancel
                    // message.
                    m_FFIRSDK.CancelCreateSocket();
                    //ソケット作成中の処理
                    m_IsCancel = true;
                    m_SuccessSetFuncMode = false;
                    m_CameraConnectButton.setEnabled(false);
                    m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
                    setStatus(Status.STANDBY);
                } else {
                    // カメラ検索をキャンセル
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ検索をキャンセル");
                    // The status stays SEARCHING here, so that the search-complete event sees
                    // m_IsCancel and restores the button and standby.
                    m_FFIRSDK.CancelDetect();
                    m_IsCancel = true;
                    m_SuccessSetFuncMode = false;
                    m_CameraConnectButton.setEnabled(false);
                    m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
                }
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", e);
        }
    }

    /**
     * Leaves the screen only in standby. During a search or a connection it only cancels, so
     * leaving takes another press once standby is reached.
     */
    private void close() {
        try {
            switch (m_Status) {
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

    private void finishActivity() {
        // Cleans up the root view tree before finishing. Every exit except the permission failure
        // goes through here, including the thumbnail move and memoryRelease.
        PhotoGateUtil.cleanupView(findViewById(R.id.rootCameraViewerConnect));
        finish();
    }

    public void memoryRelease() {
        finishActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tracing for this view starts in onStart and stops here, so each visible period is
        // recorded as one span.
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_CONNECT_VIEW);
    }

    @Override
    protected void onStart(){
        super.onStart();
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_CONNECT_VIEW);
    }
}
