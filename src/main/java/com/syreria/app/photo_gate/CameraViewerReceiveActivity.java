/*
 * Receives the images picked on the previous screen from a connected camera, one at a time,
 * through the ControlFFIR singleton. It shows each thumbnail in a grid, saves each file and
 * registers it with the media scanner, then offers gallery, share, disconnect and receive-more
 * actions. Control moves as a chain of messages on m_FFIRSDKHandler, whose callback is
 * handleMessage: READ_START reads info and thumbnail on a worker thread, RECEIVE_START shows the
 * thumbnail and starts the full read, the SDK receive-complete event starts a save thread, and
 * SAVE_COMPLETE advances m_ReceivedImageCount and loops to READ_START or ends with
 * RECEIVE_COMPLETE. The worker threads and the main thread share the current-image fields without
 * locking; each step hands off to the next only by posting a message. The first READ_START is sent
 * on first window focus, and ending goes through finishActivity, which runs once and waits while
 * an error dialog is showing.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syreria.app.ga.TraceDefinition.GAAction;
import com.syreria.app.ga.TraceDefinition.GACategory;
import com.syreria.app.ga.TraceDefinition.GALabel;
import com.syreria.app.ga.TraceDefinition.GAViewID;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_gate.CustomDialog.DialogKey;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * As Handler.Callback, this activity is the callback of m_FFIRSDKHandler, so every SDK, view-error
 * and worker-thread event is handled by handleMessage on the main thread. memoryRelease from
 * MemoryReleaseInterface ends the screen through finishActivity.
 */
public class CameraViewerReceiveActivity extends Activity implements
		Handler.Callback, MemoryReleaseInterface {

	/** 受信枚数制限 */
	private final int RECEIVE_LIMIT = 30;

	/** サムネイルの横の間隔(dp) */
	private final float GRIDVIEW_HORIZONTAL_SPACING = 42;
	/** サムネイルの横の列数 */
	private final int GRIDVIEW_NUM_COLUMNS = 5;

	/**
	 * Placeholder replaced with the received count in the counter text, the completion toast and
	 * the final saved label.
	 */
	private final String REPLACE_SAVED = "@SAVED";
	/**
	 * Placeholder replaced only once, in onCreate, with the total number to receive; the counter
	 * template keeps REPLACE_SAVED for later updates.
	 */
	private final String REPLACE_MAX = "@MAX";

	/** 読込起動イベント */
	private final int EVENTTYPE_READ_START = 101;
	/** 受信開始イベント */
	private final int EVENTTYPE_RECEIVE_START = 102;
	/** 保存完了イベント */
	public static final int EVENTTYPE_SAVE_COMPLETE = 103;
	/** 受信完了イベント */
	public static final int EVENTTYPE_RECEIVE_COMPLETE = 104;
	/** カメラクローズイベント */
	private final int EVENTTYPE_CLOSE = 105;
	/** アクティビティ終了イベント */
	private final int EVENTTYPE_FINISH_ACTIVITY = 106;
	/** アクティビティ終了遅延時間 */
	private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;

	/** アプリケーションエラーイベント */
	private final int EVENTTYPE_APP_ERROR = -101;
	/** メモリフルエラーイベント */
	private final int EVENTTYPE_MEMORYFULL_ERROR = -102;
	/** OutOfMemoryエラーイベント */
	private final int EVENTTYPE_OUTOFMEMORY_ERROR = -103;

	/**
	 * Prefix for file URIs. It is joined with the external storage root and RECEIVE_FOLDER for the
	 * gallery intents, and with m_ImageFilePath for sharing.
	 */
	private final String URI_FILE = "file://";
	/**
	 * Subfolder under the external storage root that both gallery launch paths point their data
	 * URI at.
	 */
	private final String RECEIVE_FOLDER = "/fujifilm/Photo Receiver";
	/** ギャラリーアプリ選択画面の要求コード */
	private final int REQUEST_CHOOSER = 1001;

	/** サムネイル保持 */
	private Bitmap[] m_BmpThumbList;
	/** 現在受信済み枚数 */
	private int m_ReceivedImageCount = 0;
	/** 受信枚数 */
	private int m_ReceiveImageNum = 0;
	/** 画像情報保持 */
	private ImageInformation m_ReceivedImageInfo;
	/** 画像保持 */
	private byte[] m_ReceivedImageData;
	/** 受信する画像のサイズ保持 */
	private long m_ReceivedImageSize;
	/** 受信済み画像位置保持 */
	private int m_ReceivedImagePos;
	/** 受信済み画像のパス保持 */
	private String m_ImageFilePath;
	/** サムネイルの横幅 */
	private int m_ThumbWidth = 0;
	/** 受信キャンセル可能フラグ true:受信中 false:受信外 */
	private boolean m_IsEnableCancel = false;
	/** 切断ボタン制御フラグ true:切断済み false:切断未 */
	private boolean m_IsDisconnect = false;
	/** 受信停止状態フラグ true:受信停止 false:受信継続 */
	private boolean m_IsStop = false;
	/** 受け取り済み写真上書き文字列 */
	private String m_SaveImageStr;
	/** 初回受信開始フラグ true:未開始 false:開始済み */
	private boolean m_IsInit = true;

	/**
	 * Grid cells are looked up by position with getChildAt in RECEIVE_START and SAVE_COMPLETE, and
	 * their tags are the ViewHolder objects set by ThumbnailAdapter.
	 */
	private GridView m_GridView;
	private ProgressBar m_ProgressBar;
	private TextView m_TextViewSaveImage;
	private Button m_StopButton;
	private Button m_GetNextButton;
	/**
	 * While linearLayoutBottom1 is visible the screen counts as still receiving. RECEIVE_COMPLETE
	 * swaps it for linearLayoutBottom2, and onBackPressed, the disconnect case and the error case
	 * all branch on this visibility.
	 */
	private LinearLayout linearLayoutBottom1;
	private LinearLayout linearLayoutBottom2;
	/**
	 * While this dialog is showing, finishActivity defers itself. handleMessage drops the
	 * reference once the dialog is no longer showing.
	 */
	private CustomDialog m_ErrorDlg = null;
	/**
	 * Blocking dialog shown by the close button and by back before EVENTTYPE_CLOSE is posted; that
	 * case dismisses it and sets it to null.
	 */
	private ProgressDialog m_Progress;

	/**
	 * 受信アクティビティ終了フラグ
	 */
	private boolean m_IsFinished = false;

	/**
	 * Created on the main thread with this activity as its callback. The SDK, the view error
	 * handler and the worker threads all post here, so all state changes in handleMessage run on
	 * the main thread.
	 */
	private Handler m_FFIRSDKHandler;
	/**
	 * Shared singleton from ControlFFIR.GetInstance. Close is called on it from several paths:
	 * errors, share, close and size mismatch.
	 */
	private ControlFFIR m_FFIRSDK;

	// 選択情報
	/** 選択サムネイル位置 */
	private Integer[] m_SelectedIndexes;

	/**
	 * Checks permissions, or ends the process if they are missing. It binds the views, points the
	 * SDK and the view error handler at this activity's handler, and computes the thumbnail width.
	 * It reads the count and the indexes to receive from the intent extras, then wires the
	 * buttons. Receiving does not start here; onWindowFocusChanged sends the first READ_START.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the try block, so it is assigned even when the permission check fails.
		PhotoGateUtil.ctx_target = this.getApplicationContext();
		// Any exception thrown during setup is only written to the log; no dialog or finish
		// follows it.
		try {
			PhotoGateUtil
					.writeNativeHeapLog("CameraViewerReceiveActivity.onCreate");
			// 権限DENY対応
			if (PhotoGateUtil.permissionCheck(this.getApplicationContext())) {
				// コンテンツ設定
				setContentView(R.layout.camera_viewer_receive);

				// 画面部品の取得
				m_TextViewSaveImage = (TextView) this
						.findViewById(R.id.textViewSaveImages);
				m_GridView = (GridView) this
						.findViewById(R.id.gridViewReceive);
				m_ProgressBar = (ProgressBar) this
						.findViewById(R.id.progressBarReceive);
				m_StopButton = (Button) this.findViewById(R.id.buttonStop);
				m_GetNextButton = (Button) this
						.findViewById(R.id.buttonGetNext);
				linearLayoutBottom1 = (LinearLayout) this
						.findViewById(R.id.linearLayoutBottom1);
				linearLayoutBottom2 = (LinearLayout) this
						.findViewById(R.id.linearLayoutBottom2);
				// The after-receive button bar stays hidden until EVENTTYPE_RECEIVE_COMPLETE makes
				// it visible.
				linearLayoutBottom2.setVisibility(View.GONE);

				// FFIR SDKのインスタンスを取得
				m_FFIRSDKHandler = new Handler(this);
				m_FFIRSDK = ControlFFIR.GetInstance();
				m_FFIRSDK.SetActivity(this);
				// After this call, ControlFFIR events such as receiving, receive complete, camera
				// disconnect and error are dispatched to handleMessage.
				m_FFIRSDK.SetHandler(m_FFIRSDKHandler);

				// ViewエラーハンドラをFFIRSDKのハンドラに変更する
				ControlViewErrorEvent controlViewErrorEvent = ControlViewErrorEvent
						.GetInstance();
				// View errors share the same handler. onBackPressed and finishActivity set it back
				// to null.
				controlViewErrorEvent.setHandler(m_FFIRSDKHandler);

				WindowManager wm = (WindowManager) this
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				// サムネイル幅の計算
				float scale = this.getResources().getDisplayMetrics().density;
				// Converts the dp spacing to pixels with rounding, e.g. density 3.0 gives 42 × 3 +
				// 0.5 = 126.5, cast to 126 px.
				int horizontalSpace = (int) (GRIDVIEW_HORIZONTAL_SPACING
						* scale + 0.5f);
				// Width per column after removing the spacing, using integer division. For a 1080
				// px wide display at density 3.0: (1080 − 126) / 5 = 954 / 5 = 190 px.
				m_ThumbWidth = (display.getWidth() - horizontalSpace)
						/ GRIDVIEW_NUM_COLUMNS;

				// 前画面から選択サムネイル数を取得
				m_ReceiveImageNum = Integer.valueOf(getIntent().getExtras()
						.get(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString())
						.toString());
				// 選択された数分サムネイル領域を保持
				m_BmpThumbList = new Bitmap[m_ReceiveImageNum];
				// 前画面から選択サムネイルの位置を取得
				Object[] objIndex = (Object[]) getIntent()
						.getExtras().get(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEXES.toString());
				// The indexes extra arrives as an Object array and each element is converted
				// through its string form. It must hold at least m_ReceiveImageNum entries, since
				// both it and m_BmpThumbList are indexed by m_ReceivedImageCount while it counts
				// up to m_ReceiveImageNum.
				m_SelectedIndexes = new Integer[objIndex.length];
				for(int i=0;i<objIndex.length;i++){
					m_SelectedIndexes[i] = Integer.valueOf(objIndex[i].toString());
				}

				// ThumbnailAdapterのインスタンス化
				ThumbnailAdapter adapter = new ThumbnailAdapter(this
						.getApplicationContext(), RECEIVE_LIMIT, m_ThumbWidth);
				// The adapter gets RECEIVE_LIMIT cells, not m_ReceiveImageNum, so the grid holds
				// 30 cells and only the first m_ReceiveImageNum ever receive a thumbnail.
				m_GridView.setAdapter(adapter);
				// Disabled so that cells do not react to taps; the grid only displays progress.
				m_GridView.setEnabled(false);
				// 「受け取り済み写真数」の画像数変更
				m_SaveImageStr = m_TextViewSaveImage.getText().toString();
				// Only the total is filled in here. m_SaveImageStr keeps the REPLACE_SAVED token
				// so that setSaveImageNum can rebuild the text from it on each update.
				m_SaveImageStr = m_SaveImageStr.replace(REPLACE_MAX,
						Integer.toString(m_ReceiveImageNum));

				// Shows the initial count, which setSaveImageNum pads to " 0".
				setSaveImageNum();

				// The stop button cancels the in-flight image read only when m_IsEnableCancel is
				// set. It then sets m_IsStop, so the next message of any kind makes handleMessage
				// call finishActivity instead of continuing the chain.
				m_StopButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (m_IsEnableCancel) {
								m_FFIRSDK.CancelReadImage();
							}
							// Disabled at once so that a second tap cannot repeat the cancel.
							v.setEnabled(false);
							m_IsStop = true;
						} catch (Exception e) {
							sendMessage(EVENTTYPE_APP_ERROR);
							PhotoGateUtil.writeLog(
									"カメラビューアー中止", e);
						} finally {
							// Runs in finally, so the partly written file is closed even when the
							// cancel threw.
							PhotoGateUtil.closeSaveImageFile();
							PhotoGateUtil
									.writeLog("カメラビューアー中止",
											"作成途中のファイルを削除");
						}

					}
				});

				// 切断ボタンの設定
				Button closeButton = (Button) this
						.findViewById(R.id.buttonClose);
				// If the camera is still connected, the button shows a non-cancelable progress
				// dialog and then posts EVENTTYPE_CLOSE through a fresh Handler, so the close runs
				// on a later pass of the message loop after the dialog is shown. If the camera is
				// already disconnected, it only finishes.
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "アプリ終了ボタン押下");
						// カメラとの接続状態を確認する
						if (false == m_IsDisconnect) {
							// ブロッキングダイアログの設定
							m_Progress = new ProgressDialog(
									CameraViewerReceiveActivity.this);
							m_Progress.setMessage(getResources().getString(
									R.string.COMMON_PROCESSING));
							m_Progress.setCancelable(false);
							m_Progress.show();
							// 切断ボタン、戻るボタンの処理を行う
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									Message msg = Message.obtain();
									msg.what = EVENTTYPE_CLOSE;
									m_FFIRSDKHandler.sendMessage(msg);

								}
							});
						} else {
							// Matches what EVENTTYPE_CLOSE does after it closes the SDK; there is
							// no connection left to close here.
							CameraViewerThumbnailActivity.setFinishOn();
							finishActivity();
						}
					}
				});

				// ギャラリーボタンの設定
				Button galleryButton = (Button) this
						.findViewById(R.id.buttonGallery);
				// Finds installed apps that answer ACTION_PICK for PhotoGateUtil.INTENT_MIME_TYPE.
				// With none, it only logs. With exactly one, it opens that app on the receive
				// folder, preferring the launcher activity of the same package. With several, it
				// shows the system chooser, whose pick onActivityResult handles.
				galleryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "ギャラリーボタン押下");
						try {
							// GAトラックボタン
							TraceUtility.storeTrace(
									CameraViewerReceiveActivity.this,
									GACategory.PHOTOGATE,
									GAAction.PHOTOGATE_PICTURE);
							Intent actionPickintent = new Intent(
									Intent.ACTION_PICK);
							actionPickintent.setType(PhotoGateUtil.INTENT_MIME_TYPE);
							// ACTION_PICKのインテントフィルタを持つアプリの数を取得
							List<ResolveInfo> resolvePick = getPackageManager()
									.queryIntentActivities(actionPickintent,
											PackageManager.MATCH_DEFAULT_ONLY);
							Intent actionMainIntent = new Intent(
									Intent.ACTION_MAIN);
							actionMainIntent
									.addCategory(Intent.CATEGORY_LAUNCHER);
							// ACTION_MAINのインテントフィルタを持つアプリの数を取得
							List<ResolveInfo> resolveMain = getPackageManager()
									.queryIntentActivities(actionMainIntent,
											PackageManager.MATCH_DEFAULT_ONLY);
							// ACTION_PICKのインテントフィルタとACTION_MAINのインテントフィルタを持つアプリのintentを格納するリスト
							List<ResolveInfo> resolveGallery = new ArrayList<ResolveInfo>();
							// ACTION_PICKとACTION_MAINのインテントフィルタを持つアプリのリスト生成
							for (ResolveInfo rMain : resolveMain) {
								// Nested match by package name. A package with several matching
								// entries is added more than once, but only index 0 is used later.
								for (ResolveInfo rPick : resolvePick) {
									// パッケージ名が同じものALL取得。
									if (rMain.activityInfo.packageName
											.equals(rPick.activityInfo.packageName)) {
										resolveGallery.add(rMain);
									}
								}
							}
							// ACTION_PICKのインテントフィルタを持つアプリが存在しない
							if (resolvePick.size() == 0) {
								PhotoGateUtil.writeLog(
										"ギャラリー", "ギャラリーアプリがインストールされていません");
							}
							// ACTION_PICKのインテントフィルタを持つアプリが一つ存在した場合はそのアプリからフォルダを開く
							else if (resolvePick.size() == 1) {
								Intent newIntent = new Intent();

								// ACTION_MAINかつACTION_PICKを持つアプリが存在する場合
								if (0 < resolveGallery.size()) {
									newIntent.setClassName(
											// アプリケーションパッケージ
											resolveGallery.get(0).activityInfo.packageName,
											// アプリケーションクラス名
											resolveGallery.get(0).activityInfo.name);
								}
								// ACTION_MAINとACTION_PICKを持つアプリが存在しない場合
								else {
									newIntent
											.setClassName(
													// アプリケーションパッケージ
													resolvePick.get(0).activityInfo.packageName,
													// アプリケーションクラス名
													resolvePick.get(0).activityInfo.name);
								}
								// The action is set after the explicit class name, so the named
								// component receives ACTION_PICK_ACTIVITY.
								newIntent
										.setAction(Intent.ACTION_PICK_ACTIVITY);
								// 参照フォルダの設定
								try {
									newIntent.setData(Uri
											.parse(URI_FILE
													+ Environment
															.getExternalStorageDirectory()
															.toString()
													+ RECEIVE_FOLDER));
									// ギャラリーフォルダを開く
									startActivity(newIntent);
								}
								// Intent.setData()の例外処理
								catch (Exception e) {
									// Retries the launch after any exception in the try, including
									// one from startActivity itself. A second throw reaches the
									// outer catch and posts EVENTTYPE_APP_ERROR.
									startActivity(newIntent);
								}
							}
							// ACTION_PICKのインテントフィルタを持つアプリが複数存在する場合は選択ダイアログを表示
							else if (1 < resolvePick.size()) {
								// Wraps the pick intent so that the system lists every picker. The
								// result comes back with REQUEST_CHOOSER.
								Intent chooser = new Intent(
										Intent.ACTION_PICK_ACTIVITY);
								chooser.putExtra(Intent.EXTRA_INTENT,
										actionPickintent);
								// ギャラリーアプリが複数存在している場合のダイアログ表示
								startActivityForResult(chooser, REQUEST_CHOOSER);
							}
						} catch (Exception e) {
							// The APP_ERROR path goes through showErrDlg, which closes the SDK
							// connection, so a gallery failure also disconnects the camera.
							sendMessage(EVENTTYPE_APP_ERROR);
							PhotoGateUtil.writeLog("ギャラリー", e);
						}
					}
				});

				// 共有ボタンの設定
				Button shareButton = (Button) this
						.findViewById(R.id.buttonShare);
				// Shares only m_ImageFilePath, which is the most recently saved file, and then
				// closes the camera connection. It sets m_IsDisconnect so that close and back
				// later finish without calling Close, and it disables the receive-more button
				// because there is no connection left.
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "共有ボタン押下");
						try {
							// 画像呼び出し
							Intent intent = new Intent();
							intent.setType(PhotoGateUtil.INTENT_MIME_TYPE);
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_STREAM, Uri
									.parse(URI_FILE + m_ImageFilePath));
							startActivity(intent);
							PhotoGateUtil.writeLog(
									"CameraViewerReceiveActivity",
									"共有ボタン押下 Close Start");
							// Close is called right after startActivity, so sharing always ends
							// the camera session when both calls succeed.
							m_FFIRSDK.Close();
							PhotoGateUtil.writeLog(
									"CameraViewerReceiveActivity",
									"共有ボタン押下 Close End");
							m_IsDisconnect = true;
							// さらに取込ボタンを無効化
							m_GetNextButton.setEnabled(false);
							m_GetNextButton
									.setBackgroundResource(R.drawable.btmcmngrd_disable);
							// GA共有ボタン
							TraceUtility.sendTraceCategoryWithEvent(
									CameraViewerReceiveActivity.this,
									GACategory.PHOTOGATE,
									GAAction.PHOTOGATE_SHARE, null);
							// GAアプリ終了通知
							TraceUtility.sendTraceCategoryWithEvent(
									CameraViewerReceiveActivity.this,
									GACategory.DISCONNECT,
									GAAction.DISCONNECT_DISCONNECT_RESEASON,
									GALabel.DISCONNECT_DISCONNECT_APP
											.getString());
							// GAデータに対する送信をリクエスト
							TraceUtility
									.sendAllTrace(CameraViewerReceiveActivity.this);
						} catch (Exception e) {
							sendMessage(EVENTTYPE_APP_ERROR);
							PhotoGateUtil.writeLog("共有", e);
						}
					}
				});

				// さらに取込ボタンの設定
				m_GetNextButton.setOnClickListener(new View.OnClickListener() {

					// Only finishes, which sets RESULT_OK for the caller; the camera connection is
					// not closed here.
					@Override
					public void onClick(View arg0) {
						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "さらに取込ボタン押下");
						finishActivity();
					}

				});
			} else {
				// 権限がないとき強制終了
				finish();
				// After finish, the process itself is killed, so nothing after this branch runs.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラビューアー受信中", e);
		}

	}

	/**
	 * The m_IsInit guard makes only the first focus gain start the chain. Later focus changes,
	 * such as after dialogs or after returning from the gallery, do not restart receiving.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (m_IsInit) {
			m_IsInit = false;
			sendMessage(EVENTTYPE_READ_START);
		}
	}

	/**
	 * 戻るボタン押下時に画像取得中の場合をキャンセル
	 */
	@Override
	public void onBackPressed() {
		// Never calls super, so back never finishes by default. During a read it cancels like the
		// stop button. On the completed screen it behaves like the close button. Between those
		// states, such as while a thumbnail is being read or a file is being saved, the press is
		// ignored.
		PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
				"端末の戻るボタン押下");

		// Viewエラーハンドラを解除する
		ControlViewErrorEvent controlViewErrorEvent = ControlViewErrorEvent
				.GetInstance();
		// The view error handler is cleared on every back press, including presses that are
		// otherwise ignored.
		controlViewErrorEvent.setHandler(null);

		if (m_IsEnableCancel) {
			m_FFIRSDK.CancelReadImage();
			// The cancel alone does not end the screen; m_IsStop makes the next handled message
			// call finishActivity.
			m_IsStop = true;
			PhotoGateUtil.closeSaveImageFile();
		}
		// 「受け取り済み写真」表示時のみ戻る可能
		else if (View.VISIBLE == linearLayoutBottom2.getVisibility()) {
			// 切断ボタンと同じ処理を行う
			if (false == m_IsDisconnect) {
				m_Progress = new ProgressDialog(
						CameraViewerReceiveActivity.this);
				m_Progress.setMessage(getResources().getString(
						R.string.COMMON_PROCESSING));
				m_Progress.setCancelable(false);
				m_Progress.show();
				// 切断ボタン、戻るボタンの処理を行う
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Message msg = Message.obtain();
						msg.what = EVENTTYPE_CLOSE;
						m_FFIRSDKHandler.sendMessage(msg);
					}
				});
			} else {
				CameraViewerThumbnailActivity.setFinishOn();
				finishActivity();
			}
		}
	}

	/**
	 * Main state machine, called on the main thread for every message on m_FFIRSDKHandler. It
	 * returns false, so Handler falls through to its own handleMessage, which does nothing for a
	 * plain Handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		PhotoGateUtil.callbackWriteLog(
				"カメラビューワー受信中", msg.what);

		// Drops a dismissed dialog so that it no longer makes finishActivity defer.
		if (m_ErrorDlg != null) {
			if (!m_ErrorDlg.isShowing()) {
				m_ErrorDlg = null;
			}
		}

		// Once stopped, every message, errors included, only tries to finish the activity.
		if (m_IsStop) {
			finishActivity();
		} else {

			switch (msg.what) {

			// On a worker thread: starts image view mode, reads the info and the thumbnail for
			// m_SelectedIndexes[m_ReceivedImageCount], resizes and rotates the thumbnail, stores
			// it in the current slot, then posts RECEIVE_START. Each early return ends the chain.
			case EVENTTYPE_READ_START:
				PhotoGateUtil
						.writeNativeHeapLog("CameraViewerReceiveActivity 画像受信開始");
				// 画像情報&サムネイル受信
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							PhotoGateUtil.writeLog(
									"CameraViewerReceiveActivity",
									"StartImageView Start");
							// Called once per image; the receive-complete case calls the matching
							// StopImageView.
							long retStartImage = m_FFIRSDK.StartImageView();
							PhotoGateUtil.writeLog(
									"CameraViewerReceiveActivity", "StartImageView End");
							// The error is posted before the finish request. The error handling
							// shows a dialog while the screen is still receiving, and the queued
							// finish then keeps re-posting itself until that dialog is dismissed.
							if (0 != retStartImage) {
								PhotoGateUtil.writeLog(
										"CameraViewerReceiveActivity", "StartImageView "+retStartImage);
								PhotoGateUtil.writeLog(
										"CameraViewerReceiveActivity", "Close Start");
								m_FFIRSDK.Close();
								PhotoGateUtil.writeLog(
										"CameraViewerReceiveActivity", "Close End");
								// エラー発生
								sendMessage(ControlFFIR.SDK_EVENTTYPE_ERROR);

								// 画像受信終了
								sendMessage(EVENTTYPE_FINISH_ACTIVITY);

								return;
							}

							// 画像情報を取得
							m_ReceivedImageInfo = new ImageInformation();
							PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
									"ReadImageInfo Start");
							long ret = m_FFIRSDK
									.ReadImageInfo(m_SelectedIndexes[m_ReceivedImageCount],
											null, m_ReceivedImageInfo);
							PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
									"ReadImageInfo End");
							// Returns without posting RECEIVE_START, so receiving stops at this
							// image and only the error handling runs.
							if (0 != ret) {
								sendMessage(ControlFFIR.SDK_EVENTTYPE_ERROR);
								return;
							}

							// サムネイルを取得
							int size = m_ReceivedImageInfo.dataSizeThumbnail;
							// Buffer sized from the info just read. A size of 0 gives an empty
							// array.
							byte[] thumbnailData = new byte[size];
							PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
									"ReadThumbnail Start");
							long ret2 = m_FFIRSDK.ReadThumbnail(
									m_SelectedIndexes[m_ReceivedImageCount],
									thumbnailData, size);
							PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
									"ReadThumbnail End");
							if (0 != ret2) {
								sendMessage(ControlFFIR.SDK_EVENTTYPE_ERROR);
								return;
							}

							// Scaled using the thumbnail pixel width reported in the image info.
							Bitmap bmpThumb = PhotoGateUtil.resizedImage(
									thumbnailData,
									size,
									m_ReceivedImageInfo.pixelWidthThumbnail);

							// 画像の回転角取得
							int rotateAngle = PhotoGateUtil
									.getRotate(m_ReceivedImageInfo.orientation);
							PhotoGateUtil.writeLog(
									"画像回転", "回転角度 " + rotateAngle
											+ "度");

							Matrix matrix = new Matrix();
							// The angle comes from PhotoGateUtil.getRotate on the orientation
							// value. For 90 or 270 degrees, createBitmap below swaps the width and
							// height.
							matrix.postRotate(rotateAngle);

							Bitmap flippedBmp = Bitmap.createBitmap(bmpThumb, 0,
									0, bmpThumb.getWidth(),
									bmpThumb.getHeight(), matrix, false);

							// Stored in the slot of the current image. finishActivity recycles
							// every non-null slot.
							m_BmpThumbList[m_ReceivedImageCount] = flippedBmp;
							// 受け取り開始
							sendMessage(EVENTTYPE_RECEIVE_START);
						} catch (Exception e) {
							sendMessage(EVENTTYPE_APP_ERROR);
							PhotoGateUtil.writeLog(
									"画像情報＆サムネイル受信", e);

						} catch (OutOfMemoryError e) {
							// OutOfMemoryError is an Error, not an Exception, so the catch above
							// does not take it; this catch posts its own event.
							sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
							PhotoGateUtil.writeLog(
									"画像情報＆サムネイル受信", e);
						}
					}
				}).start();

				break;
			// On the main thread, puts the stored thumbnail into the grid cell for the current
			// count. It then starts a worker thread that allocates the receive buffer and calls
			// ReadImage. The buffer is filled while ControlFFIR reports receiving and receive
			// complete.
			case EVENTTYPE_RECEIVE_START:
				try {
					// 画像インスタンスの取得
					View view = m_GridView
							.getChildAt(m_ReceivedImageCount);
					// getChildAt returns null for a position that is not a current child. The
					// resulting exception is caught and posts EVENTTYPE_APP_ERROR.
					ViewHolder holder = (ViewHolder) view.getTag();

					// サムネイル表示
					holder.imageView
							.setImageBitmap(m_BmpThumbList[m_ReceivedImageCount]);

					// 動画処理でアイコン処理
					if (PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
						// Only movies show this icon; ThumbnailAdapter hides it when it binds each
						// cell.
						holder.movieIconView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					sendMessage(EVENTTYPE_APP_ERROR);
					PhotoGateUtil.writeLog("画像受信開始", e);
				} catch (OutOfMemoryError e) {
					showErrDlg(DialogKey.OUTOFMEMORY);
					PhotoGateUtil.writeLog("画像受信開始", e);
				}

				// 本画像データ受信
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							// Saved for the length check on receive complete and for the remainder
							// calculation of movies.
							m_ReceivedImageSize = m_ReceivedImageInfo.dataSize;
							// The previous buffer is replaced with a two-byte array before the new
							// one is allocated. The save thread and finishActivity use the same
							// pattern.
							m_ReceivedImageData = new byte[2];
							m_ReceivedImageData[0] = ((byte) 0xf8);
							m_ReceivedImageData[1] = ((byte) 0x9f);
							// Counts the movie bytes already appended by the receiving case. It
							// starts at 0 for each image.
							m_ReceivedImagePos = 0;

							// 動画の場合
							if (PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
								// Movies are received in chunks of RECEIVE_FILE_SIZE bytes (1 MiB) into this
								// one reused buffer. The file is opened here, chunks are appended
								// on message 5, and the remainder is written on message 6.
								m_ReceivedImageData = new byte[PhotoGateUtil.RECEIVE_FILE_SIZE];

								// Opens the output file with the total size and format before any
								// chunk arrives; false ends this image with the memory-full error.
								if (false == PhotoGateUtil.saveImageCreate(
										m_ReceivedImageSize,
										m_ReceivedImageInfo.format)) {
									sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
									PhotoGateUtil
											.writeLog(
													"画像受信開始",
													"saveImageCreate");
									return;
								}
							} else {
								// A still image is read whole into an array of exactly dataSize
								// bytes. The long is cast to int, so the size must fit in an int.
								m_ReceivedImageData = new byte[(int) m_ReceivedImageSize];
							}
							PhotoGateUtil.writeLog(
									"CameraViewerReceiveActivity",
									"ReadImage Start index="+String.valueOf(m_SelectedIndexes[m_ReceivedImageCount])
											+ "," + "size="
											+ m_ReceivedImageData.length
											+ "," + "size="
											+ m_ReceivedImageSize);
							// For movies the buffer is the reused chunk buffer while the size
							// passed is the whole movie size; for stills the two match.
							long ret = m_FFIRSDK.ReadImage(m_SelectedIndexes[m_ReceivedImageCount],
									m_ReceivedImageData,
									(int) m_ReceivedImageSize);

							PhotoGateUtil.writeLog(
									"CameraViewerReceiveActivity", "ReadImage End");

							if (0 != ret) {
								sendMessage(ControlFFIR.SDK_EVENTTYPE_ERROR);
							}

							// From here until receive complete, the stop button and back cancel
							// the read instead of being ignored.
							m_IsEnableCancel = true;
						} catch (Exception e) {
							sendMessage(EVENTTYPE_APP_ERROR);
							PhotoGateUtil.writeLog(
									"画像受信開始", e);
						} catch (OutOfMemoryError e) {
							sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
							PhotoGateUtil.writeLog(
									"画像受信開始", e);
						}
					}
				}).start();
				break;

			case ControlFFIR.SDK_EVENTTYPE_RECEIVING:
				// 動画受信中はバッファ分ずつファイルに追記する
				// The chunk is appended here, in the order of the messages and before message 6
				// computes the remainder.
				if (PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
					try {
						if (PhotoGateUtil.saveImageAppend(m_ReceivedImageData)) {
							// Advances by a full chunk each time, never by a partial one. For a
							// movie of 2.5 chunks, two receiving events leave m_ReceivedImagePos
							// at 2 chunks, and the save thread writes the remaining 0.5 chunk.
							m_ReceivedImagePos += PhotoGateUtil.RECEIVE_FILE_SIZE;
						} else {
							// 受信途中終了
							sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
						}
					} catch (Exception e) {
						sendMessage(EVENTTYPE_APP_ERROR);
						PhotoGateUtil.writeLog(
								"本画像転送中", e);
					}
				}

				break;

			// arg1 carries the received length. A mismatch, other than the Integer.MIN_VALUE
			// value, closes the SDK and the movie file, shows ERROR2 and ends. Otherwise
			// StopImageView ends image view mode and a save thread writes the data.
			case ControlFFIR.SDK_EVENTTYPE_RECEIVE_COMPLETE:

				try {
					m_IsEnableCancel = false;

					// Compares the int arg1 with the long size. For example, size 3000000 and arg1
					// 2999000 take the error branch.
					if ((msg.arg1 != m_ReceivedImageSize)
							&& (msg.arg1 != Integer.MIN_VALUE)) {
						PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
								"msg.arg1(" + msg.arg1
										+ "), m_ReceivedImageSize("
										+ m_ReceivedImageSize + ")");

						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "Close Start");

						m_FFIRSDK.Close();

						// 動画の場合、ファイルを閉じる
						if (PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
							PhotoGateUtil.closeSaveImageFile();
						}

						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "Close End");

						// エラーメッセージ表示
						m_ErrorDlg = new CustomDialog(this,
								DialogKey.ERROR2);
						if (m_ErrorDlg != null) {
							m_ErrorDlg.show();

						}

						// The dialog shown just before makes finishActivity defer, so the screen
						// ends only after the user dismisses it.
						finishActivity();

						// Leaves the switch before the save thread below, so nothing is saved for
						// this image.
						break;
					}

					PhotoGateUtil.writeLog(
							"CameraViewerReceiveActivity", "StopImageView Start");

					// Pairs with the StartImageView call made for the same image in READ_START.
					long retStopImage = m_FFIRSDK.StopImageView();

					PhotoGateUtil.writeLog(
							"CameraViewerReceiveActivity", "StopImageView End");


					if(0 != retStopImage){
						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "StopImageView "+retStopImage);

						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "Close Start");

						m_FFIRSDK.Close();

						// 動画の場合、ファイルを閉じる
						if (PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
							PhotoGateUtil.closeSaveImageFile();
						}

						PhotoGateUtil.writeLog(
								"CameraViewerReceiveActivity", "Close End");

						// エラーメッセージ表示
						m_ErrorDlg = new CustomDialog(this,
								DialogKey.ERROR2);
						if (m_ErrorDlg != null) {
							m_ErrorDlg.show();

						}
					}

				} catch (Exception e) {
					sendMessage(EVENTTYPE_APP_ERROR);
					PhotoGateUtil
							.writeLog("本画像転送完了", e);
				} catch (OutOfMemoryError e) {
					// エラーメッセージ表示
					showErrDlg(DialogKey.OUTOFMEMORY);
					PhotoGateUtil
							.writeLog("本画像転送完了", e);
				}

				// Saving runs off the main thread. It ends by posting SAVE_COMPLETE, which
				// advances to the next image, or an error event when the save failed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The saved file path. Null means the save failed.
							String str = null;
							// 静止画の場合
							if (PhotoGateUtil.MOV_FORMAT != m_ReceivedImageInfo.format) {
								str = PhotoGateUtil.saveImageFile(
										m_ReceivedImageData,
										(int) m_ReceivedImageSize);
							}
							// 動画の場合
							else {

								// Writes only the bytes not appended yet, dataSize −
								// m_ReceivedImagePos, from the chunk buffer, and passes the total
								// size, the format and the capture time.
								str = PhotoGateUtil
										.saveImageFile(
												m_ReceivedImageData,
												(int) (m_ReceivedImageSize - m_ReceivedImagePos),
												m_ReceivedImageSize,
												m_ReceivedImageInfo.format,
												m_ReceivedImageInfo.strCaptureDateTime);
							}

							// メモリー領域を開放する
							m_ReceivedImageData = new byte[2];
							// Replacing the buffer drops the reference to the large array once the
							// data is written.
							m_ReceivedImageData[0] = ((byte) 0xf8);
							m_ReceivedImageData[1] = ((byte) 0x9f);

							// Only the last saved path is kept, and the share button uses it.
							if (str != null) {
								m_ImageFilePath = str;
							} else {
								// The chain stops here without SAVE_COMPLETE, so
								// m_ReceivedImageCount does not advance.
								sendMessage(EVENTTYPE_MEMORYFULL_ERROR);

								PhotoGateUtil.writeLog(
										"受信画像保存", "saveImageFile");
								return;
							}

						} catch (Exception e) {
							// Any exception while saving is reported as memory full, not as an
							// application error.
							sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
							PhotoGateUtil.writeLog(
									"受信画像保存", e);
							return;
						} catch (OutOfMemoryError e) {
							sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
							PhotoGateUtil.writeLog(
									"受信画像保存", e);
							return;
						}

						try {

							// 画像リスト作成（フォルダ指定）
							if (PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
								// Tells the media scanner about the new file with a MIME type
								// chosen by format, so gallery apps can list it.
								new PhotoGateUtil.MediaScannerNotifier(
										CameraViewerReceiveActivity.this,
										m_ImageFilePath, PhotoGateUtil.MOV_MIME_TYPE);
							} else {
								new PhotoGateUtil.MediaScannerNotifier(
										CameraViewerReceiveActivity.this,
										m_ImageFilePath, PhotoGateUtil.JPG_MIME_TYPE);
							}

							PhotoGateUtil.writeLog(
									"CameraViewerReceiver", "済み状態更新 Index = " + String.valueOf(m_SelectedIndexes[m_ReceivedImageCount]));

							// 状態テーブルの更新
							ImageInformation imageInfo = CacheImage.getImageInfo(
									m_SelectedIndexes[m_ReceivedImageCount]);
							// Falls back to the info just read from the camera when the cache has
							// no entry for this index.
							if(imageInfo == null){
								imageInfo = m_ReceivedImageInfo;
							}
							// The status row is one less than the camera index; for example, index
							// 5 updates row 4.
							PhotoGateUtil.updateImageStatusReceived(
									m_SelectedIndexes[m_ReceivedImageCount] - 1,
									imageInfo.strInternalName,
									imageInfo.strCaptureDateTime,
									imageInfo.dataSizeThumbnail);

							// 受け取り完了
							sendMessage(EVENTTYPE_SAVE_COMPLETE);

						} catch (Exception e) {
							sendMessage(EVENTTYPE_APP_ERROR);
							PhotoGateUtil.writeLog("受信画像更新", e);
						} catch (OutOfMemoryError e) {
							sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
							PhotoGateUtil.writeLog("受信画像更新", e);
						}
					}
				}).start();
				break;

			// If the camera ends the session while still receiving, this case closes any movie
			// file, shows ERROR2 and breaks without marking the camera disconnected. On the
			// completed screen it shows ERROR2_2 and disables receive-more, while the gallery,
			// share and close buttons stay usable.
			case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
				// カメラからの終了通知
				try {
					if (View.VISIBLE == linearLayoutBottom1.getVisibility()) {
						// This flag is set only in the still-receiving branch.
						CameraViewerThumbnailActivity.setFinishOn();

						// 動画の場合、ファイルを閉じる
						if (m_ReceivedImageInfo != null && PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
							PhotoGateUtil.closeSaveImageFile();
						}

						// エラーメッセージ表示
						m_ErrorDlg = new CustomDialog(this, DialogKey.ERROR2);
						if (m_ErrorDlg != null) {
							m_ErrorDlg.show();
						}

						break;
					}

					// エラーメッセージ表示
					m_ErrorDlg = new CustomDialog(this, DialogKey.ERROR2_2);
					if (m_ErrorDlg != null) {
						m_ErrorDlg.show();
					}

					// Makes the close and back paths finish directly, without a second Close.
					m_IsDisconnect = true;
					// さらに取込ボタンを無効化
					m_GetNextButton.setEnabled(false);
					m_GetNextButton.setBackgroundResource(R.drawable.btmcmngrd_disable);
				} catch (Exception e) {
					PhotoGateUtil.writeLog(
							"カメラからの終了通知", e);
					sendMessage(EVENTTYPE_APP_ERROR);
				} catch (OutOfMemoryError e) {
					PhotoGateUtil.writeLog(
							"カメラからの終了通知", e);
					sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
				}

				break;

			// Logs the SDK error number in hex. While still receiving, showErrDlg closes the SDK
			// and shows ERROR2. After completion, ERROR2_2 is shown, Close is called directly and
			// receive-more is disabled.
			case ControlFFIR.SDK_EVENTTYPE_ERROR:
				try {
						PhotoGateUtil.writeLog("受信中", "エラー "
								+ Long.toHexString(m_FFIRSDK.GetErrorNumber()));

						//受信中の場合はエラーダイアログを表示して切断
						if(View.VISIBLE == linearLayoutBottom1.getVisibility())
						{
							showErrDlg(DialogKey.ERROR2);

							break;
						}

						//エラーメッセージ表示
						m_ErrorDlg = new CustomDialog(this, DialogKey.ERROR2_2);
						if (m_ErrorDlg != null) {
							m_ErrorDlg.show();
						}

						PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
								"Close Start");
						m_FFIRSDK.Close();
						PhotoGateUtil.writeLog("CameraViewerReceiveActivity",
								"Close End");
						m_IsDisconnect = true;
						// さらに取込ボタンを無効化
						m_GetNextButton.setEnabled(false);
						m_GetNextButton.setBackgroundResource(R.drawable.btmcmngrd_disable);
				} catch (Exception e) {
					PhotoGateUtil.writeLog(
							"カメラやSDKでエラー発生", e);
					// エラーダイアログを表示。切断
					showErrDlg(DialogKey.ERROR2_2);

				} catch (OutOfMemoryError e) {
					PhotoGateUtil.writeLog(
							"カメラやSDKでエラー発生", e);
					showErrDlg(DialogKey.OUTOFMEMORY);
				}

				break;

			// Marks the current cell as received, advances the count, updates the counter and
			// progress, and records trace counts. It then either starts the next image or finishes
			// receiving.
			case EVENTTYPE_SAVE_COMPLETE:
				try {
					// 画像インスタンスの取得
					View view = m_GridView
							.getChildAt(m_ReceivedImageCount);
					ViewHolder holder = (ViewHolder) view.getTag();

					// 受け取り完了アイコン表示
					holder.iconView.setVisibility(View.VISIBLE);
					// This increment is the only place the count advances, and it selects the slot
					// and index for the next READ_START. The progress below uses integer math: 3
					// of 7 gives 3 × 100 / 7 = 42.
					m_ReceivedImageCount++;

					// メイン画面下の「受け取り済み写真数」の画像数変更
					setSaveImageNum();

					// プログレスバーの変更
					m_ProgressBar
							.setProgress(m_ReceivedImageCount * 100
									/ m_ReceiveImageNum);

					// GAトラック枚数カウント
					GAAction action;
					// JPG_FORMAT is counted as a picture, and any other format as a movie.
					if(m_ReceivedImageInfo.format != PhotoGateUtil.JPG_FORMAT)
					{
						// Every format other than JPG_FORMAT is counted as a movie.
						action = GAAction.PHOTOGATE_RECEIVENUM_MOVIE;
					}
					else
					{
						action = GAAction.PHOTOGATE_RECEIVENUM_PICTURE;
					}
					TraceUtility.storeTrace(this,GACategory.PHOTOGATE,action);
					// 静止画サイズ(3M)設定の記録
					if (false == TraceUtility.isSavedparam(this, GACategory.PHOTOGATE,
							GAAction.PHOTOGATE_SETTING_3M)) {
						// Recorded only for JPG images and only while the 3M parameter has not yet
						// been saved: label "0" when the size is below FILE_SEZE_3M, "1"
						// otherwise.
						if(m_ReceivedImageInfo.format == PhotoGateUtil.JPG_FORMAT) {
							if(m_ReceivedImageSize < PhotoGateUtil.FILE_SEZE_3M) {
								TraceUtility.storeTraceWithlabel(this,GACategory.PHOTOGATE,GAAction.PHOTOGATE_SETTING_3M,"0");
							} else {
								TraceUtility.storeTraceWithlabel(this,GACategory.PHOTOGATE,GAAction.PHOTOGATE_SETTING_3M,"1");
							}
						}
					}
					PhotoGateUtil.writeNativeHeapLog("CameraViewerReceiveActivity 画像受信完了");
					// When the count reaches the total, for example 7 of 7, a toast shows the
					// count and RECEIVE_COMPLETE follows. Otherwise READ_START reads the next
					// selected index.
					if (m_ReceivedImageCount == m_ReceiveImageNum) {
						// メッセージを表示した後、受信完了タスクを実行
						String message = this.getText(
								R.string.DIALOG_RECEIVE_COMPLETE_MESSAGE)
								.toString();
						Toast.makeText(
								this.getApplicationContext(),
								message.replace(REPLACE_SAVED,
										Integer.toString(m_ReceivedImageCount)),
								Toast.LENGTH_SHORT).show();
						sendMessage(EVENTTYPE_RECEIVE_COMPLETE);
					} else {
						// 次の画像受信に渡す
						sendMessage(EVENTTYPE_READ_START);
					}
				} catch (Exception e) {
					sendMessage(EVENTTYPE_APP_ERROR);
					PhotoGateUtil.writeLog("保存完了", e);
				} catch (OutOfMemoryError e) {
					// エラーメッセージ表示
					showErrDlg(DialogKey.OUTOFMEMORY);
					PhotoGateUtil.writeLog("保存完了", e);
				}

				break;

			// Fills the saved count into the final label and swaps the bottom bars. From then on,
			// back, disconnect and error take their completed-screen branches.
			case EVENTTYPE_RECEIVE_COMPLETE:
				try {
					// ボタンの構成を変更

					// 文字列を変更
					TextView textViewSaved = (TextView) this
							.findViewById(R.id.textViewSaved);
					String saved = this.getText(R.string.CAMERAVIEWER_SAVED)
							.toString();
					saved = saved.replace(REPLACE_SAVED,
							Integer.toString(m_ReceivedImageCount));
					textViewSaved.setText(saved);

					linearLayoutBottom1.setVisibility(View.GONE);
					linearLayoutBottom2.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					sendMessage(EVENTTYPE_APP_ERROR);
					PhotoGateUtil.writeLog("受信完了", e);
				} catch (OutOfMemoryError e) {
					// エラーメッセージ表示
					showErrDlg(DialogKey.OUTOFMEMORY);
					PhotoGateUtil.writeLog("受信完了", e);
				}
				break;

			// Records the disconnect trace, closes the SDK, dismisses the blocking dialog and sets
			// the thumbnail screen's finish flag before ending. Both catches still call
			// finishActivity, so the screen ends even if a step throws.
			case EVENTTYPE_CLOSE:
				try {
					// GAアプリ終了通知
					TraceUtility.sendTraceCategoryWithEvent(this, GACategory.DISCONNECT, GAAction.DISCONNECT_DISCONNECT_RESEASON, GALabel.DISCONNECT_DISCONNECT_APP.getString());
					// GAデータに対する送信をリクエスト
					TraceUtility.sendAllTrace(this);
					PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close Start");

					m_FFIRSDK.Close();

					PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close End");

					// ブロッキングダイアログを閉じる
					m_Progress.dismiss();
					// Cleared so that the dialog reference is not reused by a later close.
					m_Progress = null;

					// サムネイル画面の終了を指示
					CameraViewerThumbnailActivity.setFinishOn();

					// アクティビティ終了
					finishActivity();
				} catch (Exception e) {
					PhotoGateUtil.writeLog("カメラクローズ", e);
					finishActivity();
				} catch (OutOfMemoryError e) {
					PhotoGateUtil.writeLog("カメラクローズ", e);
					finishActivity();
				}
				break;

			// The three error events differ only in the dialog key; showErrDlg also closes the SDK
			// connection.
			case EVENTTYPE_APP_ERROR:

				showErrDlg(DialogKey.ERROR2);

				break;

			case EVENTTYPE_MEMORYFULL_ERROR:

				showErrDlg(DialogKey.MEMORY_FULL);

				break;

			case EVENTTYPE_OUTOFMEMORY_ERROR:

				showErrDlg(DialogKey.OUTOFMEMORY);

				break;

			case EVENTTYPE_FINISH_ACTIVITY:

				// Re-enters finishActivity. If the error dialog is still up, it posts this event
				// again.
				finishActivity();

				break;

			default:
				// Unknown event numbers are only logged; the state does not change.
				PhotoGateUtil.writeLog(
						"カメラビューアー",
						String.format("%s%s%s",
								"カメラから想定外のイベント受信(メッセージ番号:", String
										.valueOf(msg.what), ")"));
				break;
			}
		}

		return false;
	}

	/* ギャラリーアプリが複数存在しているときの選択後の処理 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the chooser result. It launches the launcher activity of the picked app's
		// package if there is one, otherwise the picked component itself, both with data pointing
		// at the receive folder. A result other than RESULT_OK, another request code or null data
		// does nothing.
		super.onActivityResult(requestCode, resultCode, data);
		try {
			PhotoGateUtil.writeLog("CameraViewerReceiveActivity","onActivityResult");
			if (resultCode == RESULT_OK) {
				if (REQUEST_CHOOSER == requestCode) {
					if (null != data) {
						Intent actionMainIntent = new Intent(Intent.ACTION_MAIN);
						actionMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// ACTION_MAINのインテントフィルタを持つアプリの数を取得
						List<ResolveInfo> resolveMain = getPackageManager()
								.queryIntentActivities(actionMainIntent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// 現在選択されたアプリが、ACTION_MAINも持っているかチェック
						ResolveInfo resolveGallery = new ResolveInfo();
						boolean isRunActionMain = false;
						// MainActivityが存在するアプリの絞込み
						for (ResolveInfo rMain : resolveMain) {
							// A result whose getComponent returns null throws here, and the outer
							// catch posts EVENTTYPE_APP_ERROR.
							if (rMain.activityInfo.packageName.equals(data
									.getComponent().getPackageName())) {
								// The first launcher entry of that package wins.
								resolveGallery = rMain;
								isRunActionMain = true;
								break;
							}
						}
						Intent intent1 = new Intent(Intent.ACTION_MAIN);
						// MainActivityが存在するアプリの場合はMainActivityを起動
						if (isRunActionMain) {
							intent1.setClassName(
									// アプリケーションパッケージ
									resolveGallery.activityInfo.packageName,
									// アプリケーションクラス名
									resolveGallery.activityInfo.name);
						}
						// MainActivityが存在しないアプリの場合はそのまま起動
						else {
							intent1.setComponent(data.getComponent());
						}
						// 参照フォルダの設定
						try {
							intent1.setData(Uri
									.parse(URI_FILE
											+ Environment
													.getExternalStorageDirectory()
													.toString()
											+ RECEIVE_FOLDER));
							// ギャラリーフォルダを開く
							startActivity(intent1);
						}
						// Intent.setData()の例外処理
						catch (Exception e) {
							// Same retry as in the gallery button; a second failure goes to the
							// outer catch.
							startActivity(intent1);
						}
					}
				}
			}
		} catch (Exception e) {
			sendMessage(EVENTTYPE_APP_ERROR);
			PhotoGateUtil.writeLog("onActivityResult", e);
		} catch (OutOfMemoryError e) {
			// エラーメッセージ表示
			showErrDlg(DialogKey.OUTOFMEMORY);
			PhotoGateUtil.writeLog("onActivityResult", e);
		}
	}

	/**
	 * 「受け取り済み写真数」の表示を更新(1桁の場合は先頭に空白を付ける)
	 */
	private void setSaveImageNum() {
		// Pads counts 0 to 9 with a leading space so the width stays stable: 7 becomes " 7" and 12
		// becomes "12".
		String countStr = (m_ReceivedImageCount / 10 == 0 ? " " : "")
				+ Integer.toString(m_ReceivedImageCount);
		m_TextViewSaveImage.setText(m_SaveImageStr.replace(REPLACE_SAVED,
				countStr));
	}

	/**
	 * Supplies a fixed number of square cells that hold no data. getItem returns null because the
	 * activity writes bitmaps and icon visibility straight into the child views through their
	 * ViewHolder tags.
	 */
	private class ThumbnailAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private int mNumItems = 0;
		/** サムネイルの横幅 */
		private int m_ThumbWidth = 0;

		/**
		 * Takes the cell count and the pixel width computed in onCreate. This m_ThumbWidth hides
		 * the activity field of the same name.
		 */
		public ThumbnailAdapter(Context context, int numItems, int thumbWidth) {
			this.mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNumItems = numItems;
			m_ThumbWidth = thumbWidth;
		}

		@Override
		public int getCount() {
			return mNumItems;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A new cell is inflated and gets a ViewHolder as its tag; a reused cell takes the
			// holder from its existing tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.camera_viewer_thumbnail_item, parent, false);

				// 背景画像を解除
				convertView.setBackgroundDrawable(null);

				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.thumbnail_imageview);
				holder.iconView = (CustomIconView) convertView
						.findViewById(R.id.thumbnail_iconview);
				holder.movieIconView = (CustomMovieIconView) convertView
						.findViewById(R.id.thumbnail_movieiconview);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// サムネイルのサイズ変更
			holder.imageView.getLayoutParams().width = m_ThumbWidth;
			// Height equals width, so each thumbnail is a square, e.g. 190 × 190 px.
			holder.imageView.getLayoutParams().height = m_ThumbWidth;
			holder.imageView.requestLayout();

			// 受け取り完了アイコンのサイズ、背景変更
			holder.iconView.setImageResource(R.drawable.checkimported);
			// The check icon is a fifth of the thumbnail width, e.g. 190 / 5 = 38 px square.
			holder.iconView.getLayoutParams().width = m_ThumbWidth / 5;
			holder.iconView.getLayoutParams().height = m_ThumbWidth / 5;
			// Hidden on every bind; only SAVE_COMPLETE makes it visible.
			holder.iconView.setVisibility(View.INVISIBLE);
			holder.iconView.requestLayout();

			// 動画アイコンの背景とサイズ
			holder.movieIconView.setImageResource(R.drawable.movieicon);
			// The movie icon is a quarter wide and a fifth high, e.g. 47 × 38 px for a 190 px
			// thumbnail.
			holder.movieIconView.getLayoutParams().width = m_ThumbWidth / 4;
			holder.movieIconView.getLayoutParams().height = m_ThumbWidth / 5;
			holder.movieIconView.setVisibility(View.INVISIBLE);
			holder.movieIconView.requestLayout();

			return convertView;
		}
	}

	/**
	 * Holds a cell's views as its tag, so the activity can reach them from m_GridView.getChildAt
	 * without a new lookup.
	 */
	private class ViewHolder {
		ImageView imageView;
		CustomIconView iconView;
		CustomMovieIconView movieIconView;
	}


	/**
	 * アクティビティ終了処理
	 */
	private void finishActivity() {
		// 終了処理未実行の場合に処理を行う。
		PhotoGateUtil.writeLog("CameraViewerReceiveActivity","finishActivity:処理開始");
		// m_IsFinished makes this run at most once, although the stop path, errors, close,
		// receive-more and memoryRelease all call it.
		if (!m_IsFinished) {

			if (m_ErrorDlg != null) {
				//エラーダイアログが表示中の場合は閉じられるまで終了要求をポストし、ここでは処理を中止
				if(m_ErrorDlg.isShowing()){
					PhotoGateUtil.writeLog("CameraViewerReceiveActivity","finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
					// While the dialog is showing, this retries every 300 ms through
					// EVENTTYPE_FINISH_ACTIVITY until the dialog is dismissed.
					postFinishActivity();
					PhotoGateUtil.writeLog("CameraViewerReceiveActivity","finishActivity:処理中止");
					return;
				}
				else{
					m_ErrorDlg = null;
				}
			}

			// メモリー領域を開放する
			m_ReceivedImageData = new byte[2];
			m_ReceivedImageData[0] = ((byte) 0xf8);
			m_ReceivedImageData[1] = ((byte) 0x9f);

			// Slots for images that were never read stay null and are skipped.
			for (Bitmap bm : m_BmpThumbList) {
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
			PhotoGateUtil.cleanupView(this.findViewById(R.id.rootCameraViewerReceive));

			// Returns RESULT_OK with no data to the calling screen, on both normal and error
			// exits.
			setResult(Activity.RESULT_OK, null);
			finish();

			// アクティビティ終了
			this.m_IsFinished = true;

			// Viewエラーハンドラを解除する
			ControlViewErrorEvent controlViewErrorEvent = ControlViewErrorEvent.GetInstance();
			// Cleared after finish, so later view errors no longer reach this activity's handler.
			controlViewErrorEvent.setHandler(null);

			PhotoGateUtil.writeLog("CameraViewerReceiveActivity","finishActivity:処理終了");
		}
		else{
			PhotoGateUtil.writeLog("CameraViewerReceiveActivity","finishActivity:処理中止(finish済み)");
		}
	}

	/**
	 * アクティビティ終了要求イベント送信
	 */
	private void postFinishActivity(){
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread. The delayed message then goes through m_FFIRSDKHandler
		// and reaches handleMessage.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = EVENTTYPE_FINISH_ACTIVITY;
				PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "postFinishActivity");
				m_FFIRSDKHandler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
			}
		});

	}


	/**
	 * イベントメッセージの送信
	 *
	 * @param eventType
	 */
	private void sendMessage(int eventType) {
		// The worker threads use this to hand each result to the main thread; Message.obtain takes
		// a message from the shared pool.
		Message msg = Message.obtain();
		msg.what = eventType;

		m_FFIRSDKHandler.sendMessage(msg);
	}


	/**
	 * Closes the SDK connection, closes any open movie file and sets the thumbnail screen's finish
	 * flag, then shows the dialog for the given key. It does not end the activity itself.
	 */
	private void showErrDlg(DialogKey key) {
		PhotoGateUtil.writeLog(
				"CameraViewerReceiveActivity",
				"Close Start");
		m_FFIRSDK.Close();

		// 動画の場合、ファイルを閉じる（最初の画像情報を読む前はまだない）
		if (m_ReceivedImageInfo != null && PhotoGateUtil.MOV_FORMAT == m_ReceivedImageInfo.format) {
			PhotoGateUtil.closeSaveImageFile();
		}

		PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close End");
		// エラーメッセージ表示
		CameraViewerThumbnailActivity.setFinishOn();
		m_ErrorDlg = new CustomDialog(this, key);
		if (m_ErrorDlg != null) {
			m_ErrorDlg.show();
		}
	}

	@Override
	public void memoryRelease() {
		// Ends the activity through the same guarded path, so it also waits for any error dialog
		// that is showing.
		finishActivity();
	}

	@Override
	public void onStop() {
		// Stops tracking PHOTOGATE_RECEIVE_VIEW, paired with the start in onStart.
		super.onStop();
		/* GA解析タグ *///アクティビティの表示終了
		TraceUtility.stopTraceActivity(this, GAViewID.PHOTOGATE_RECEIVE_VIEW);

	}

	@Override
	protected void onStart() {
		// Starts tracking the view each time the screen becomes visible, including after returning
		// from the gallery or share app.
		super.onStart();
		/* GA解析タグ *///アクティビティの表示開始
		TraceUtility.startTraceActivity(this, GAViewID.PHOTOGATE_RECEIVE_VIEW);
	}
}
