/*
 * Builds one alert dialog per DialogKey for an activity and wraps its show, dismiss and showing
 * checks. The constructor picks a message, up to two buttons and a key listener by key, then
 * creates a non-cancelable dialog, so the back key does only what the chosen key listener does.
 * Depending on the key, the listeners cancel the dialog, set an OK result and ask the activity to
 * release memory, notify a handler shared by every instance, open the location settings, or wipe
 * preferences, cache and databases and then finish the activity.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.syreria.app.ga.TraceDefinition.GAAction;
import com.syreria.app.ga.TraceDefinition.GACategory;
import com.syreria.app.ga.TraceDefinition.GALabel;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.notification.ParseManager;

import java.io.File;

/**
 * クラス説明.
 * <ul>
 * <li>各アクティビティで使用するダイアログ</li>
 * </ul>
 */
public class CustomDialog {

    /**
     * Each key fixes the message and the listeners createDialog attaches. ERROR2 and ERROR2_2 show
     * the same text and differ only in whether closing also ends the activity.
     */
    public enum DialogKey {
        ERROR1,              // カメラとの接続に失敗しました。
        ERROR2,              // カメラとの接続が切断されました。（アクティビティも閉じる）
        ERROR2_2,            // カメラとの接続が切断されました。（アクティビティを閉じない）
        RESET_CONFIRM,       // リセットを実行するか再確認
        RECEIVE_COMPLETE,    // 画像をカメラから取り込みました。
        GPS_SERVICE_START,   // GPS機能は現在OFFになっています。
        MEMORY_FULL,         // メモリ不足
        OUTOFMEMORY,         // OUT OF MEMORY
        OUTOFMEMORY_THUMB,   // OUT OF MEMORY（ハンドラへ通知）
        NO_FILE              // ファイルがないダイアログ
    }
    // アクティビティ
    private Activity m_Activity;
    // コンテキスト
    private Context m_Context;
    // ダイアログ
    private AlertDialog m_Dlg;
    // テキスト置換用のオブジェクト
    private Object[] m_Obj;
    // ハンドラ
    private static Handler m_Handler = null;

    /**
     * カスタムダイアログコンストラクタ.
     * <ul>
     * <li>ダイアログの作成</li>
     * </ul>
     * @param activity アクティビティ
     * @param key      ダイアログキー
     */
    protected CustomDialog(Activity activity, DialogKey key) {
        // Passes no replacement objects, so this form suits every key except RECEIVE_COMPLETE,
        // which reads obj[0] and would throw NullPointerException here.
        this.createDialog(activity, key, null);
    }

    /**
     * カスタムダイアログコンストラクタ.
     * <ul>
     * <li>ダイアログの作成</li>
     * </ul>
     * @param activity アクティビティ
     * @param key      ダイアログキー
     * @param obj      テキスト置換用のオブジェクト
     */
    protected CustomDialog(Activity activity, DialogKey key, Object[] obj) {
        // For RECEIVE_COMPLETE, obj must hold at least one element, and obj[0].toString() replaces
        // the @SAVED marker in the message.
        this.createDialog(activity, key, obj);
    }

    /**
     * ダイアログ生成.
     * <ul>
     * <li>ダイアログキーに一致するダイアログを作成する</li>
     * </ul>
     * @param activity アクティビティ
     * @param key      ダイアログキー
     * @param obj      テキスト置換用のオブジェクト
     */
    private void createDialog(Activity activity, DialogKey key, Object[] obj) {
        // The activity is kept both as activity and as context. Listeners use it to set results,
        // finish, start the settings screen and open the databases.
        m_Activity = activity;
        m_Context = activity;
        m_Obj = obj;
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
        OnClickListener onClickListenerPositive = null;
        OnClickListener onClickListenerNegative = null;
        OnKeyListener onKeyListener = null;
        // Zero or null means "not set". Any id or listener left at its default causes the matching
        // builder call below to be skipped.
        int messageId = 0;
        int positiveButtonId = 0;
        int negativeButtonId = 0;

        switch (key) {
        case ERROR1: // カメラとの接続に失敗しました。
            messageId = R.string.DIALOG_CAN_NOT_CONNECT;
            positiveButtonId = R.string.COMMON_OK;
            onClickListenerPositive = new CloseDialogOnClickListener();
            onKeyListener = new CloseDialogOnKeyListener();
            break;
        case ERROR2: // カメラとの接続が切断されました。けどOKの場合はアクティビティも閉じる。
            // The disconnect trace event is sent when the dialog is built, not when it is shown,
            // so building it without showing it still records the event.
            TraceUtility.sendTraceCategoryWithEvent(m_Activity, GACategory.DISCONNECT,
                    GAAction.DISCONNECT_DISCONNECT_RESEASON, GALabel.DISCONNECT_DISCONNECT.getString());
            messageId = R.string.DIALOG_DISCONNECT;
            positiveButtonId = R.string.COMMON_OK;
            onClickListenerPositive = new CloseDialogAndActivityOnClickListener();
            onKeyListener = new CloseDialogAndActivityOnKeyListener();
            break;
        case ERROR2_2: // カメラとの接続が切断されました。アクティビティを閉じない場合
            TraceUtility.sendTraceCategoryWithEvent(m_Activity, GACategory.DISCONNECT,
                    GAAction.DISCONNECT_DISCONNECT_RESEASON, GALabel.DISCONNECT_DISCONNECT.getString());
            messageId = R.string.DIALOG_DISCONNECT;
            positiveButtonId = R.string.COMMON_OK;
            onClickListenerPositive = new CloseDialogOnClickListener();
            onKeyListener = new CloseDialogOnKeyListener();
            break;
        case RESET_CONFIRM: // リセットを実行しますか？
            messageId = R.string.SETTINGS_RESET_MESSAGE;
            positiveButtonId = R.string.COMMON_OK;
            negativeButtonId = R.string.COMMON_CANCEL;
            onClickListenerPositive = new ResetOnClickListener();
            onClickListenerNegative = new CloseDialogOnClickListener();
            onKeyListener = new CloseDialogOnKeyListener();
            break;
        case RECEIVE_COMPLETE: // 画像をカメラから取り込みました。
            // This key writes its message straight into the builder and leaves messageId at 0, so
            // the later setMessage does not overwrite it. It sets no buttons and no key listener.
            String message = m_Activity.getText(R.string.DIALOG_RECEIVE_COMPLETE_MESSAGE).toString();
            builder.setMessage(message.replace("@SAVED", m_Obj[0].toString()));
            break;
        case GPS_SERVICE_START: // GPS機能は現在OFFになっています。
            messageId = R.string.DIALOG_GPS_SERVICE_START_MESSAGE;
            positiveButtonId = R.string.SETTINGS_TITLE;
            negativeButtonId = R.string.COMMON_CANCEL;
            onClickListenerPositive = new OpenGPSSettingsOnClickListener();
            onClickListenerNegative = new CloseDialogOnClickListener();
            onKeyListener = new CloseDialogOnKeyListener();
            break;
        case MEMORY_FULL: // メモリ不足
            messageId = R.string.DLG_TEXT_MEMORY_FULL;
            positiveButtonId = R.string.COMMON_OK;
            onClickListenerPositive = new CloseDialogAndActivityOnClickListener();
            onKeyListener = new CloseDialogAndActivityOnKeyListener();
            break;
        case OUTOFMEMORY: // OUT OF MEMORY
            messageId = R.string.COMMON_MEMORY_ERROR;
            positiveButtonId = R.string.COMMON_OK;
            onClickListenerPositive = new CloseDialogAndActivityOnClickListener();
            onKeyListener = new CloseDialogAndActivityOnKeyListener();
            break;
        case OUTOFMEMORY_THUMB:
            messageId = R.string.COMMON_MEMORY_ERROR;
            positiveButtonId = R.string.COMMON_OK;
            onClickListenerPositive = new CloseDialogAndSendMessageOnClickListener();
            onKeyListener = new CloseDialogAndSendMessageOnKeyListener();
            break;
        case NO_FILE:
            messageId = R.string.DIALOG_CAMERA_NO_FILE;                     // メッセージID
            positiveButtonId = R.string.COMMON_OK;                          // POSITIVEボタン
            onClickListenerPositive = new CloseDialogOnClickListener();     // リスナー
            onKeyListener = new CloseDialogOnKeyListener();                 // リスナー
            break;
        default:
            break;
        }
        // メッセージID設定
        if (0 != messageId) {
            builder.setMessage(messageId);
        }
        // ポジティブボタン設定
        if (0 != positiveButtonId && null != onClickListenerPositive) {
            builder.setPositiveButton(positiveButtonId, onClickListenerPositive);
        }
        // ネガティブボタン設定
        if (0 != negativeButtonId && null != onClickListenerNegative) {
            builder.setNegativeButton(negativeButtonId, onClickListenerNegative);
        }
        // キーリスナー
        if (null != onKeyListener) {
            builder.setOnKeyListener(onKeyListener);
        }
        // With cancel disabled, back does not close the dialog on its own, and the key listeners
        // set above decide what back does.
        builder.setCancelable(false);
        m_Dlg = builder.create();
    }

    /**
     * m_Handler is static, so the handler set through any instance is the one every
     * OUTOFMEMORY_THUMB listener notifies, and it stays until another call replaces it.
     */
    public void setHandler(Handler handler) {
        m_Handler = handler;
    }

    /**
     * The isShowing guards make a repeated show or dismiss do nothing when the dialog is already
     * in that state.
     */
    public void show() {
        if (!m_Dlg.isShowing()) {
            m_Dlg.show();
        }
    }

    public void dismiss() {
        if (m_Dlg.isShowing()) {
            m_Dlg.dismiss();
        }
    }

    public boolean isShowing() {
        return m_Dlg.isShowing();
    }

    /**
     * クラス説明.
     * <ul>
     * <li>ボタンが押されたらActivityも終わらせる</li>
     * </ul>
     */
    private class CloseDialogAndActivityOnClickListener implements OnClickListener {
        /**
         * ボタンが押された時の処理.
         * <ul>
         * <li>ダイアログを閉じる</li>
         * <li>Activityを閉じる</li>
         * </ul>
         * @param dialog ダイアログ
         * @param which  処理を実行する
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Sets RESULT_OK with no data, then hands off to the activity's memoryRelease. The
            // activity must implement MemoryReleaseInterface, or the cast throws
            // ClassCastException. The activity is not finished here.
            dialog.dismiss();
            m_Activity.setResult(Activity.RESULT_OK, null);
            MemoryReleaseInterface itemImpl = (MemoryReleaseInterface) m_Activity;
            itemImpl.memoryRelease();
        }
    }

    /**
     * クラス説明.
     * <ul>
     * <li>戻るキーが押されたらダイアログもActivityも終了</li>
     * </ul>
     */
    private class CloseDialogAndActivityOnKeyListener implements OnKeyListener {
        /**
         * キーが押された時の処理.
         * <ul>
         * <li>戻るだったらActivityを閉じる</li>
         * <li>それ以外の場合は何もしない</li>
         * </ul>
         * @param dialog ダイアログ
         * @param keyCode キーコード
         * @param event イベント
         * @return 次のリスナーが処理する場合{@code false} それ以外 {@code true}
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returns false even after handling back, so the key event is not reported as
            // consumed.
            boolean result = false;
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.dismiss();
                m_Activity.setResult(Activity.RESULT_OK, null);
                MemoryReleaseInterface itemImpl = (MemoryReleaseInterface) m_Activity;
                itemImpl.memoryRelease();
            }
            return result;
        }
    }

    /**
     * クラス説明.
     * <ul>
     * <li>ボタンが押されたらダイアログをキャンセルするリスナー</li>
     * </ul>
     */
    private static class CloseDialogOnClickListener implements OnClickListener {
        /**
         * ボタンが押された時の処理.
         * <ul>
         * <li>ダイアログを破棄する</li>
         * </ul>
         * @param dialog ダイアログ
         * @param which  処理を実行する
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * クラス説明.
     * <ul>
     * <li>キーが押されたらダイアログをキャンセルするリスナー</li>
     * </ul>
     */
    private static class CloseDialogOnKeyListener implements OnKeyListener {
        /**
         * キーが押された時の処理.
         * <ul>
         * <li>戻るが押された場合ダイアログを破棄する</li>
         * <li>それ以外の場合は何もしない</li>
         * </ul>
         * @param dialog ダイアログ
         * @param keyCode キーコード
         * @param event イベント
         * @return 次のリスナーが処理する場合{@code false} それ以外 {@code true}
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean result = false;
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.cancel();
            }
            return result;
        }
    }
    /**
     * Declared static, so it can reach only the static m_Handler and none of the instance fields.
     * OUTOFMEMORY_THUMB uses it for the back key.
     */
    private static class CloseDialogAndSendMessageOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // As with the button, back cancels and tells the handler, when one has been set.
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.cancel();
                if (m_Handler != null) {
                    // APP_EVENTTYPE_RESTART is the message code that the thumbnail screen's
                    // handler receives for this memory error.
                    m_Handler.sendEmptyMessage(CameraViewerThumbnailActivity.APP_EVENTTYPE_RESTART);
                }
            }
            return false;
        }

    }
    /**
     * Button form of the listener above, used by OUTOFMEMORY_THUMB. With no handler set, it only
     * cancels the dialog.
     */
    private static class CloseDialogAndSendMessageOnClickListener implements OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            if (m_Handler != null) {
                // サムネイル取得エラーをハンドラへ通知
                m_Handler.sendEmptyMessage(CameraViewerThumbnailActivity.APP_EVENTTYPE_RESTART);
            }
        }
    }
    /**
     * クラス説明.
     * <ul>
     * <li>GPS設定画面を開くリスナー</li>
     * </ul>
     */
    private class OpenGPSSettingsOnClickListener implements OnClickListener {
        /**
         * ボタンが押された時の処理.
         * <ul>
         * <li>GPSの設定用の画面(インテント)を開く</li>
         * </ul>
         * @param dialog ダイアログ
         * @param which  処理を実行する
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ACTION_LOCATION_SOURCE_SETTINGS opens the system location settings screen. Because
            // it is started from the activity context, no new-task flag is needed.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            m_Context.startActivity(intent);

        }
    }

    /**
     * クラス説明.
     * <ul>
     * <li>リセットを実行するリスナー</li>
     * </ul>
     */
    private class ResetOnClickListener implements OnClickListener {
        /**
         * Created anew on each click and dismissed by startInitializeActivity once both the reset
         * and the minimum display time have passed.
         */
        private ProgressDialog resetProgress;
        /**
         * Minimum time, in milliseconds, that the progress dialog stays up, so a fast reset does
         * not merely flash it.
         */
        private int PROGRESS_TIME_MIN = 1000;
        /**
         * Set by whichever of the two posted runnables calls startInitializeActivity first; the
         * second call sees it true and finishes.
         */
        private volatile boolean isResetComplete = false;
        /**
         * ボタンが押された時の処理.
         * <ul>
         * <li>処理中ダイアログを表示する</li>
         * <li>設定・キャッシュ・データベースを初期化する</li>
         * </ul>
         * @param dialog ダイアログ
         * @param which  処理を実行する
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The progress dialog is shown before the confirmation is dismissed, so there is no
            // moment without a dialog on screen.
            resetProgress = new ProgressDialog(m_Context);
            resetProgress.setMessage(m_Context.getResources().getString(R.string.COMMON_PROCESSING));
            resetProgress.setCancelable(false);
            resetProgress.show();
            dialog.dismiss();
            // Both runnables go to a Handler on the thread running onClick, so they run one at a
            // time after this click returns. For example, the reset runnable runs at once and sets
            // the flag, and at 1000 ms the delayed one finds the flag set, dismisses the progress
            // and finishes. A reset that takes longer than 1000 ms holds the delayed runnable back
            // until the reset ends, since both share one queue.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    PhotoGateUtil.setFinishingResetFlag(true);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_Context);
                    Editor editor = sp.edit();
                    // commit writes the cleared preferences synchronously, before the cache and
                    // databases are wiped.
                    editor.clear().commit();

                    // Deletes the whole cache directory tree, including the directory itself when
                    // all of its contents are removed.
                    deleteDir(m_Context.getCacheDir());
                    CacheDataDB cacheDataDB = CacheDataDB.getInstance(m_Context);
                    cacheDataDB.deleteAll();

                    CopyHistoryDB copyHistoryDB = CopyHistoryDB.getInstance(m_Context);
                    copyHistoryDB.deleteAll();

                    //セーブしていたchannelIdをリセット
                    ParseManager.getInstance().resetSaveChannelInfo();
                    // Counts as the reset half of the two-part finish; the delayed runnable
                    // supplies the other half.
                    startInitializeActivity();
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInitializeActivity();
                }
            }, PROGRESS_TIME_MIN);
        }

        /**
         * synchronized guards the check-then-set of isResetComplete. The first call only sets the
         * flag, and the second dismisses the progress, returns RESULT_OK and finishes the
         * activity.
         */
        private synchronized void startInitializeActivity() {
            //リセット処理と最低表示時間の両方が終わった時点で終了し、それまではフラグを立てるだけ
            if (isResetComplete) {
                resetProgress.dismiss();
                m_Activity.setResult(Activity.RESULT_OK, null);
                m_Activity.finish();
            } else {
                isResetComplete = true;
            }
        }

        /**
         * Depth-first delete: children are removed before their directory. Returns false for a
         * null dir, or as soon as any child fails, leaving the remaining entries and the directory
         * in place. Otherwise it returns what File.delete reports for dir.
         */
        private boolean deleteDir(File dir) {
            boolean result = false;
            if (dir != null) {
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++) {
                        boolean success = deleteDir(new File(dir, children[i]));
                        if (!success) {
                            return result;
                        }
                    }
                }
                result = dir.delete();
            }
            return result;
        }
    }
}
