/*
 * Shows a grid of thumbnails of the images held on a connected camera. It lets the user mark up to
 * 30 of them, under a 2 GiB combined file size, for import, or open one still image in an enlarged
 * view, and it closes the camera connection on exit. Camera SDK events first arrive on the
 * main-thread handler; once the image-view event comes in, a drawing thread is started, SDK
 * callbacks are redirected to its handler, and getView queues a drawing job for each newly bound
 * cell. Selection, enabled and received flags live in the shared DrawImageStateManager singleton,
 * so the visible count and the indexes handed to the receive screen are read from there. Child
 * screens return through onActivityResult, which either restarts drawing and rebuilds the grid or,
 * when a child has called setFinishOn, closes this screen.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;

/**
 * Implements Handler.Callback so that SDK notifications and the internal close, out-of-memory and
 * restart events posted to m_MainThreadHandler are all dispatched through handleMessage on the
 * main thread.
 */
public class CameraViewerThumbnailActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {
	/** アプリイベント種別 OutOfMemory */
	public static final int APP_EVENTTYPE_OUTOFMEMORY = 101;
	/** アプリイベント種別 Restart */
	public static final int APP_EVENTTYPE_RESTART = 102;
	/**
	 * Request code used for both the zoom screen and the receive screen, so onActivityResult
	 * treats results from either one the same way.
	 */
	private final int REQUEST_ZOOM = 1001;
	/**
	 * Internal message sent only from the end-confirmation dialog; handleMessage uses it to stop
	 * the drawing thread, close the camera and finish.
	 */
	private final int APP_EVENTTYPE_CLOSE = 103;
	/**
	 * Extra key for the zoom screen; its value is a 1-based image index.
	 */
	private static final String EXTRA_ZOOM_INDEX = "index";

	/** 処理の終了フラグ */
	private static boolean m_IsFinish = false;

	/** 子画面から一覧の終了を要求する（onActivityResultで参照） */
	public static void setFinishOn() {
		// Static so the flag can be set while a child screen is in front; onActivityResult reads
		// it on return and resets it to false before closing this screen.
		m_IsFinish = true;
	}

	/** 選択ボタンが押されたときのアクション（モード切替用） */
	private static final int ACTION_MODE_SELECT = 0;
	/** 拡大ボタンが押されたときのアクション */
	private static final int ACTION_MODE_ZOOM = 1;
	/** 選択されているアクション（モード切替用） */
	private int m_ActionMode = ACTION_MODE_SELECT;
	/** モード切替ボタン */
	private ImageView m_ModeSWCheck;

	/** GridViewの画像の列数（デフォルト） */
	private static final int GRIDVIEW_DEFAULTL_COLUMNS = 3;
	/** GridViewの画像の列数（最小） */
	private static final int GRIDVIEW_MIM_COLUMNS = 3;
	/** GridViewの画像の列数（最大） */
	private static final int GRIDVIEW_MAX_COLUMNS = 5;
	/** GridViewの画像の列数 */
	private int m_GridViewColumsNum = GRIDVIEW_DEFAULTL_COLUMNS;
	/** GridViewの画像の行数 */
	private int m_GridViewRowsNum;
	/** GridViewの画像の表示サイズ(Width) */
	private int m_ThumbnailWidth;
	/** GridViewの画像の表示サイズ(Height) */
	private int m_ThumbnailHeight;
	/** GridViewの画像の数 */
	private int m_GridViewItemsNum;

	/** Progress */
	private ProgressDialog m_Progress;
	/** 選択された画像の数 */
	private int m_SelectedCount = 0;
	/** 選択された画像の数の表示文字列 */
	private String m_StrCountSelected;
	/** 選択された画像の総ファイルサイズ */
	private long m_FileSizeSelected = 0;
	/** 選択された画像の最大総ファイルサイズ */
	private static final long MAX_FILE_SIZE = 2*1024*1024*1024L;
	/** 選択された画像の最大数 */
	private static final int MAX_SELECTED_NUM = 30;

	/** サムネイル選択数表示 */
	private TextView m_SelectedView;
	/** 終了確認用ダイアログ */
	private AlertDialog m_EndDialog;

	/** カメラ制御クラス */
	private ControlFFIR m_CameraSDK;

	/** サムネイル一覧画面のGridView */
	private GridView m_GridView;
	/** GridViewアダプタ */
	private ThumbnailAdapter m_Adapter;

	/** キャッシュマネージャ */
	private CacheView m_CacheView;

	/** メモリ不足ダイアログ */
	private CustomDialog m_OutOfMemoryDlg;
	/** 画像描画スレッド */
	private DrawImageThread m_DrawImageThread;
	/** コールバック通知受信用ハンドラ */
	public Handler m_MainThreadHandler;
	/** 画像描画スレッドへの通知用ハンドラ */
	private Handler m_DrawThreadHandler;
	/** GridView表示停止フラグ(ONのとき描画しない) */
	public static boolean m_IsStopGridView = false;
	/** 取り込みボタン押下不可フラグ */
	private boolean m_DisableImport = false;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhotoGateUtil.ctx_target= getApplicationContext();
		try {
			PhotoGateUtil.writeNativeHeapLog("CameraViewerThumbnailActivity.onCreate");
			PhotoGateUtil.writeLog("サムネイル一覧", "onCreate");

			// Without the required permissions the screen finishes and the whole process is
			// killed, so nothing in the else branch runs.
			if(PhotoGateUtil.permissionCheck(getApplicationContext()) == false){
				this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}else{
				//レイアウト設定
				setContentView(R.layout.camera_viewer_thumbnail);

				//キャッシュクラス作成
				m_CacheView = new CacheView();

				//ハンドラ作成
				m_MainThreadHandler = new Handler(this);

				//閉じるボタンのボタンリスナー
				ImageView buttonClose = (ImageView) findViewById(R.id.buttonClose);
				// Closing asks for confirmation first; the actual teardown happens only after OK,
				// through APP_EVENTTYPE_CLOSE.
				buttonClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "戻るボタン押下");
						connectEndDialog();
					}
				});

				//モード切替ボタン
				m_ModeSWCheck = (ImageView) findViewById(R.id.modeSWCheck);
				m_ModeSWCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "モード切替ボタン押下");
						// Switching modes refreshes the cells through the adapter, and the adapter
						// exists only after the first grid refresh.
						if(m_Adapter!=null){
							setActionMode((ImageView) v);
						}
					}
				});

				//取り込むボタンのボタンリスナー
				ImageView buttonSave = (ImageView) findViewById(R.id.buttonSave);
				buttonSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "取り込むボタン押下");
						// Set while the zoom screen is open and cleared in onActivityResult, so an
						// import cannot start while a zoom is pending.
						if(m_DisableImport){
							PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "取り込むボタン押下不可状態");
							return;
						}
						//画像が選択されているときのみ取り込むは有効
						if (m_SelectedCount > 0) {
							// Before moving to the receive screen, bitmaps of off-screen cells and
							// the view cache are released and the drawing thread is told to stop.
							removeInvisibleGridView();
							m_CacheView.clear();
							m_DrawThreadHandler.sendEmptyMessage(DrawImageThread.DRAW_EVENTTYPE_THREAD_STOP);

							DrawImageStateManager drawImageStateManager = DrawImageStateManager.getInstance();
							ImageView buttonSave = (ImageView)findViewById(R.id.buttonSave);
							buttonSave.setImageResource(R.drawable.btn_import_disable);
							buttonSave.setEnabled(false);

							Intent intent = new Intent(getApplication(), CameraViewerReceiveActivity.class);
							// The selected count and indexes come from the state manager
							// singleton, not from local counters, so they match the icons shown in
							// the grid.
							intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString(), drawImageStateManager.getSelectedCount());
							intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEXES.toString(), drawImageStateManager.getSelectedIndexes());
							startActivityForResult(intent, REQUEST_ZOOM);
							// The running byte total restarts at zero after each hand-off to the
							// receive screen; later taps add to it from there.
							m_FileSizeSelected = 0;
						}
					}
				});
				//取り込みボタン押下可否の設定
				if (m_SelectedCount > 0) {
					// m_SelectedCount has not yet been read from the state manager here, so with
					// its initial 0 the else branch runs and the button starts disabled; the same
					// check is repeated after each tap and on return from a child screen.
					buttonSave.setEnabled(true);
					buttonSave.setImageResource(R.drawable.btn_import);
				} else {
					buttonSave.setEnabled(false);
					buttonSave.setImageResource(R.drawable.btn_import_disable);
				}

				//切り替えボタンのボタンリスナー
				ImageView buttonStretch = (ImageView) findViewById(R.id.buttonScope);
				buttonStretch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "大小切替ボタン押下");
						TraceUtility.storeTrace(CameraViewerThumbnailActivity.this,
								TraceDefinition.GACategory.PHOTOGATE,
								TraceDefinition.GAAction.PHOTOGATE_CHANGE_VIEWMODE);
						// Switching scope changes the column count, and refreshGridView then
						// recomputes cell size and row count and builds a new adapter for it.
						if(m_Adapter!=null){
							switchGridViewScope();
							refreshGridView(m_GridViewItemsNum, m_GridViewColumsNum);
						}
					}
				});

				//選択数表示View
				m_SelectedView = (TextView)findViewById(R.id.textViewSelectImages);

				//GridView
				m_GridView = (GridView) findViewById(R.id.gridViewThumbnail);
				//GridViewItemOnClickリスナー
				m_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CustomItemView itemView = (CustomItemView) view;
						// The adapter puts one leading row of zero-size placeholder cells in front
						// of the images, so the grid position is shifted back by the column count;
						// with 3 columns, a tap at position 4 maps to image index 1.
						position -= m_GridViewColumsNum;

						DrawImageStateManager drawImageStateManager = DrawImageStateManager.getInstance();
						DrawImageStateManager.DrawImageState drawImageState = drawImageStateManager.get(position);
						// Taps on invalid images, or on positions the state manager returns no
						// state for, do nothing.
						if(drawImageState != null && drawImageState.isInvalid != true){
							//取り込みボタン
							ImageView buttonSave = (ImageView) findViewById(R.id.buttonSave);

							switch (m_ActionMode) {
							case ACTION_MODE_SELECT:
								PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "操作モード 選択 画像押下");
								// In select mode, a tap on an image whose icon is disabled changes
								// nothing.
								if(itemView.m_IconView.isEnabled() == true){
									// Once 30 images are selected, further unselected images are
									// refused with a toast, while deselecting stays possible.
									if(drawImageStateManager.getSelectedCount() >= MAX_SELECTED_NUM && itemView.m_IconView.isSelected() == false){
										Toast.makeText(getApplicationContext(), getText(R.string.CAMERAVIEWER_TOAST_LIMIT), Toast.LENGTH_SHORT).show();
									}else{
										//選択状態の切り替え
										boolean isSelect = false;
										if(itemView.m_IconView.isSelected() == true){
											isSelect = false;
										}else{
											isSelect = true;
										}
										//ファイルサイズ計算
										if(isSelect == true){
											// The byte total is updated before the limit test, so
											// the test sees the size the selection would have
											// after this tap.
											m_FileSizeSelected += itemView.m_ImageView.getFileSize();
										}else{
											m_FileSizeSelected -= itemView.m_ImageView.getFileSize();
										}
										// The change is committed only while the total stays under
										// 2 GiB; otherwise the image's size is taken off again and
										// the selection is left as it was. Example: with 1.9 GiB
										// selected, choosing a 0.2 GiB file gives 2.1 GiB, fails
										// the test, and the total returns to 1.9 GiB.
										if(m_FileSizeSelected < MAX_FILE_SIZE){
											itemView.m_IconView.setSelected(isSelect, true);
											DrawImageStateManager.DrawImageState state = drawImageStateManager.get(position);
											// The state manager is updated along with the icon, so
											// getView restores the mark when the cell is rebound
											// and refreshSelectedImageNum counts it.
											state.isSelected = isSelect;
											refreshSelectedImageNum();
										}else{
											m_FileSizeSelected -= itemView.m_ImageView.getFileSize();
											Toast.makeText(getApplicationContext(), getText(R.string.CAMERAVIEWER_TOAST_FILESIZE_LIMIT), Toast.LENGTH_SHORT).show();
										}
									}
								}
								// Re-evaluated after every tap, including refused ones, because
								// the count just read may have moved to or from zero.
								if (m_SelectedCount > 0) {
									buttonSave.setEnabled(true);
									buttonSave.setImageResource(R.drawable.btn_import);
								} else {
									buttonSave.setEnabled(false);
									buttonSave.setImageResource(R.drawable.btn_import_disable);
								}
								break;

							case ACTION_MODE_ZOOM:
								PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "操作モード 拡大 画像押下");
								TraceUtility.storeTrace(CameraViewerThumbnailActivity.this,
										TraceDefinition.GACategory.PHOTOGATE,
										TraceDefinition.GAAction.PHOTOGATE_ZOOM);
								// Movies are refused with a toast; only still images open the zoom
								// screen.
								if(itemView.m_ImageView.isMovie()) {
									Toast.makeText(getApplicationContext(), getText(R.string.CAMERAVIEWER_TOAST_NOT_ENLARGE), Toast.LENGTH_SHORT).show();
								}else{
									// Import stays blocked until onActivityResult, and the drawing
									// thread is stopped while the zoom screen is in front.
									m_DisableImport = true;
									buttonSave.setEnabled(false);
									buttonSave.setImageResource(R.drawable.btn_import_disable);
									//enlargeMode 用の動作
									m_DrawThreadHandler.sendEmptyMessage(DrawImageThread.DRAW_EVENTTYPE_THREAD_STOP);
									// 拡大画面へ渡すインデックスは1始まり
									position ++;
									// The index passed is the image index plus one, so image index
									// 1 is sent as 2.
									Intent intent = new Intent(getApplication(), CameraViewerZoomActivity.class);
									intent.putExtra(EXTRA_ZOOM_INDEX, position);
									startActivityForResult(intent, REQUEST_ZOOM);
								}
								break;
							}
						}
					}
				});

				//カメラＳＤＫクラスのインスタンス取得
				m_CameraSDK = ControlFFIR.GetInstance();
				// If the SDK already reported an error before this screen started, the error is
				// replayed through the handler so that handleMessage closes the camera and shows
				// the error dialog; the grid is then never set up.
				if(ControlFFIR.getLastEventType() == ControlFFIR.SDK_EVENTTYPE_ERROR){
					//カメラとの接続が切れている場合
					Message message = Message.obtain();
					message.what = ControlFFIR.SDK_EVENTTYPE_ERROR;
					m_MainThreadHandler.sendMessage(message);
				}else{
					//ＳＤＫのコールバック受信ハンドラを設定
					m_CameraSDK.SetHandler(m_MainThreadHandler);

					//カメラ名表示
					TextView textViewName = (TextView)findViewById(R.id.textViewName);
					textViewName.setText(PhotoGateUtil.getName());

					//GridView処理開始
					m_GridViewItemsNum = getIntent().getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(),0);
					PhotoGateUtil.writeLog("サムネイル一覧", "カメラ内の画像数 " + m_GridViewItemsNum);

					//選択数表示
					m_StrCountSelected = this.getResources().getString(R.string.CAMERAVIEWER_SELECT_IMAGES);
					refreshSelectedImageNum();

					// The cached image count is logged and the cache emptied, so no thumbnail from
					// an earlier session remains.
					int iCacheNum = CacheImage.getCount();
					PhotoGateUtil.writeLog("サムネイル一覧", "キャッシュの画像数 " + iCacheNum);
					CacheImage.clear();
					//GirdView描画可能の設定と通知
					m_IsStopGridView = false;
					Message message = Message.obtain();
					// The event type handed over by the starting screen is replayed into
					// handleMessage, where SDK_EVENTTYPE_IMAGE_VIEW starts drawing; a missing
					// extra sends -1.
					message.what = getIntent().getIntExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(),-1);
					m_MainThreadHandler.sendMessage(message);
				}
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("サムネイル選択拡大", e);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back behaves like the close button: it asks for confirmation instead of leaving
		// directly.
		connectEndDialog();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			PhotoGateUtil.ctx_target= getApplicationContext();
			PhotoGateUtil.writeLog("サムネイル一覧", "onActivityResult");
			PhotoGateUtil.writeLog("サムネイル一覧", "取り込み押下可能に変更");
			// Any return from a child screen, whatever its result, lifts the import block set when
			// the zoom screen was opened.
			m_DisableImport = false;
			if (resultCode == RESULT_OK) {
				if(requestCode == REQUEST_ZOOM){
					// A child screen called setFinishOn; the flag is cleared, and finishing is
					// posted so that it runs after this callback returns.
					if (m_IsFinish == true) {
						//処理の終了時
						PhotoGateUtil.writeLog("サムネイル一覧", "m_IsFinish = true");
						m_IsFinish = false;
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								finishActivity();

							}
						});
						return;
					}else{
						//処理の継続時
						PhotoGateUtil.writeLog("サムネイル一覧", "restart");
						// Otherwise drawing resumes: SDK callbacks go back to the drawing thread,
						// the thread is told to start, and the grid is rebuilt so its cells queue
						// fresh drawing jobs.
						m_CameraSDK.SetHandler(m_DrawThreadHandler);
						Message message = m_DrawThreadHandler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_THREAD_START);
						m_DrawThreadHandler.sendMessage(message);
						refreshGridView(m_GridViewItemsNum, m_GridViewColumsNum);
					}
				}

				//取り込みボタン押下可否の設定
				ImageView buttonSave = (ImageView) findViewById(R.id.buttonSave);
				if (m_SelectedCount > 0) {
					buttonSave.setEnabled(true);
					buttonSave.setImageResource(R.drawable.btn_import);
				} else {
					buttonSave.setEnabled(false);
					buttonSave.setImageResource(R.drawable.btn_import_disable);
				}
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("onActivityResult", e);
		} catch(OutOfMemoryError e) {
			PhotoGateUtil.writeLog("onActivityResult", e);
		}
	}

	/* (非 Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		PhotoGateUtil.callbackWriteLog("カメラビューアー", msg.what);
		switch (msg.what) {
		case ControlFFIR.SDK_EVENTTYPE_ERROR:		//カメラやSDKでエラーが発生したときの通知
			PhotoGateUtil.writeLog("カメラやSDKでエラーが発生したときの通知", "エラー "+Long.toHexString(this.m_CameraSDK.GetErrorNumber()));
			PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "Close Start");
			// The connection is closed first, then any open save file, and the error is forwarded
			// to the receive screen only when that screen has registered a handler.
			m_CameraSDK.Close();
			// 書き込み途中の画像ファイルを閉じる
			PhotoGateUtil.closeSaveImageFile();
			//受信画面がopenしているときは受信画面に伝搬
			ControlViewErrorEvent instance = ControlViewErrorEvent.GetInstance();
			if (instance.getHandler() != null) {
				instance.sendErrorMessage();
			}
			PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "Close End");
			//ERROR2のアラートダイアログを表示
			new CustomDialog(this, CustomDialog.DialogKey.ERROR2).show();
			break;

		case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:		//カメラから接続を終了されたことの通知
			PhotoGateUtil.writeLog("カメラから接続を終了されたことの通知", "");
			//ERROR2のアラートダイアログを表示
			new CustomDialog(this, CustomDialog.DialogKey.ERROR2).show();
			break;

		case ControlFFIR.SDK_EVENTTYPE_IMAGE_VIEW:		//スマートフォンから見るモードで接続された
			try {
				// The drawing thread must start before refreshGridView, which reads
				// m_DrawThreadHandler and m_DrawImageThread; the state manager is sized to the
				// image count before any cell reads from it.
				startDrawImageThread();
				// イメージの設定状態を初期化
				DrawImageStateManager.getInstance().init(m_GridViewItemsNum);
				refreshGridView(m_GridViewItemsNum, m_GridViewColumsNum);
			} catch (Exception e) {
				PhotoGateUtil.writeLog("スマートフォンから見るモードで接続された", e);
			}
			break;

		case APP_EVENTTYPE_OUTOFMEMORY:
			try {
				PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "開始");
				PhotoGateUtil.writeNativeHeapLog("APP_EVENTTYPE_OUTOFMEMORY");
				// Dropping the adapter releases the grid's cells before the garbage collector is
				// asked to run.
				m_Adapter = null;
				m_GridView.setAdapter(m_Adapter);
				System.gc();
				PhotoGateUtil.writeNativeHeapLog("APP_EVENTTYPE_OUTOFMEMORY 解放");
				// The dialog is created once and kept, and it is shown only when it is not already
				// showing, so repeated out-of-memory messages raise a single dialog.
				if(m_OutOfMemoryDlg==null){
					PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "メモリ不足ダイアログ生成 Start");
					m_OutOfMemoryDlg = new CustomDialog(this, CustomDialog.DialogKey.OUTOFMEMORY_THUMB);
					PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "メモリ不足ダイアログ生成 End");
					//ダイアログにハンドラを設定
					m_OutOfMemoryDlg.setHandler(m_MainThreadHandler);
				}
				//OutOfMemoryのアラートダイアログを表示
				if(m_OutOfMemoryDlg.isShowing()!=true){
					// The drawing thread is stopped only when the dialog is newly shown, not again
					// for messages that arrive while it is up.
					PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "スレッド停止 Start");
					m_DrawThreadHandler.sendEmptyMessage(DrawImageThread.DRAW_EVENTTYPE_THREAD_STOP);
					PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "スレッド停止 End");

					PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "ダイアログ表示 Start");
					m_OutOfMemoryDlg.show();
					PhotoGateUtil.writeLog("OutOfMemoryが発生したときの通知", "ダイアログ表示 End");
				}
			}catch(Exception e) {
				PhotoGateUtil.writeLog("APP_EVENTTYPE_OUTOFMEMORY", e);
			}catch(OutOfMemoryError e) {
				// If memory runs out while handling this event, the same message is posted again,
				// so it is retried on a later pass of the loop.
				PhotoGateUtil.writeLog("APP_EVENTTYPE_OUTOFMEMORY", e);
				//再度OutOfMemoryを通知
				m_MainThreadHandler.sendEmptyMessage(APP_EVENTTYPE_OUTOFMEMORY);
			}
			break;

		case APP_EVENTTYPE_RESTART:		//再スタートの通知
			// Restart reverses the out-of-memory state: callbacks return to the drawing thread,
			// drawing restarts, the adapter is rebuilt and the stop flag is cleared.
			try {
				PhotoGateUtil.writeLog("Restartの通知", "開始");
				// コールバック通知先を画像描画スレッドに切り替える
				m_CameraSDK.SetHandler(m_DrawThreadHandler);
				PhotoGateUtil.writeLog("Restartの通知", "FFIR SDKからのコールバック通知先を再設定 End");

				// 画像描画スレッドの画像表示再開
				m_DrawThreadHandler.sendEmptyMessage(DrawImageThread.DRAW_EVENTTYPE_THREAD_START);
				PhotoGateUtil.writeLog("Restartの通知", "画像描画スレッドの開始 End");
				//再描画
				refreshGridView(m_GridViewItemsNum, m_GridViewColumsNum);
				PhotoGateUtil.writeLog("Restartの通知", "グリッドビューの再描画 End");
				//GirdView描画可能の設定と通知
				m_IsStopGridView = false;
			} catch (Exception e) {
				PhotoGateUtil.writeLog("APP_EVENTTYPE_OUTOFMEMORY", e);
			} catch(OutOfMemoryError e) {
				PhotoGateUtil.writeLog("APP_EVENTTYPE_OUTOFMEMORY", e);
				//再度OutOfMemoryを通知
				m_MainThreadHandler.sendEmptyMessage(APP_EVENTTYPE_OUTOFMEMORY);
			}
			break;

		case APP_EVENTTYPE_CLOSE:
			// m_EndDialog is the confirmation dialog built by connectEndDialog, which is the only
			// place this message is sent from.
			m_EndDialog.dismiss();

			//スレッド終了処理
			if(m_DrawImageThread!=null){
				PhotoGateUtil.writeLog("サムネイル一覧", "スレッド終了処理");
				// The drawing thread does not exist if the image-view event never arrived, hence
				// the null check.
				m_DrawImageThread.end();
			}
			//クローズ処理
			if(m_CameraSDK!=null){
				PhotoGateUtil.writeLog("サムネイル一覧", "クローズ");
				PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "Close Start");
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "Close End");
			}
			//画面終了
			PhotoGateUtil.writeLog("サムネイル一覧", "アクティビティ終了処理");
			// finishActivity also dismisses the progress dialog that was shown when OK was
			// pressed.
			finishActivity();
			break;

		default:
			PhotoGateUtil.writeLog("カメラビューアー", String.format("%s%s%s",
					"カメラから想定外のイベント受信(メッセージ番号:",
					String.valueOf(msg.what),
					")"));
		break;
		}
		// Returning false lets the Handler's own handleMessage run after this callback as well.
		return false;
	}

	/**
	 * サムネイルのサイズを計算します。
	 */
	private void calculateThumbnailSize() {
		// Ten pixels of padding are counted for each gap between and around the columns. Example:
		// a 1080-pixel-wide display with 3 columns gives a padding of 40 and cells of (1080 - 40)
		// / 3 = 346 pixels.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display dispSize = wm.getDefaultDisplay();

		// パディング分加算
		int padding = (m_GridViewColumsNum + 1) * 10;
		// 画像サイズ
		m_ThumbnailWidth = (dispSize.getWidth() - padding) / m_GridViewColumsNum;
		// Height is computed the same way as width, so every cell is square.
		m_ThumbnailHeight = (dispSize.getWidth() - padding) / m_GridViewColumsNum;
		// Rows are the number of full cells that fit in the display height, plus two; a 1920-pixel
		// height with 346-pixel cells gives 1920 / 346 + 2 = 7.
		m_GridViewRowsNum = (dispSize.getHeight()/m_ThumbnailHeight)+2;

		// Shares the cell width with CacheImage through a static field.
		CacheImage.m_ViewWidth = m_ThumbnailWidth;
	}

	/**
	 * <p>概要：カメラとの接続を終了するダイアログを表示する。
	 *
	 * <p>詳細：カメラとの接続を終了するダイアログを表示します。
	 * <br>「OK」がタップされた時は、カメラとの接続を終了し、アクティビティも終了します。
	 * <br>「Cancel」がタップされた時には何も行わず、表示しているダイアログを終了します。
	 */
	private void connectEndDialog(){
		// Every call builds and shows a new dialog and overwrites m_EndDialog, which the close
		// message later dismisses.
		AlertDialog.Builder connectFinDlg = new AlertDialog.Builder(this);
		String connectFinMsg = getResources().getString(R.string.DLG_TEXT_CAMERAVIEWER_DISCONNECT);
		connectFinDlg.setMessage(connectFinMsg);
		//OKが押された場合
		connectFinDlg.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "終了確認OKボタン押下");
				//プログレスダイアログを表示
				m_Progress = new ProgressDialog(CameraViewerThumbnailActivity.this);
				m_Progress.setMessage(getResources().getString(R.string.COMMON_PROCESSING));
				m_Progress.setCancelable(false);
				m_Progress.show();

				// The close message is sent from a posted runnable, so the teardown in
				// handleMessage runs on a later pass of the main loop, after this click handler
				// returns.
				new Handler().post(new Runnable(){
					@Override
					public void run()
					{
						Message message = Message.obtain();
						message.what = APP_EVENTTYPE_CLOSE;
						m_MainThreadHandler.sendMessage(message);
					}
				});

			}
		});
		//キャンセルが押された場合
		connectFinDlg.setNegativeButton(getResources().getString(R.string.COMMON_CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PhotoGateUtil.writeLog("CameraViewerThumbnailActivity", "終了確認キャンセルボタン押下");
			}
		});
		m_EndDialog = connectFinDlg.create();
		m_EndDialog.show();
	}

	/**
	 * アクションモードを設定します。
	 * @param selectedBtn モード切替ボタン
	 */
	private void setActionMode(ImageView selectedBtn) {
		DrawImageStateManager drawImageStateManager = DrawImageStateManager.getInstance();
		switch (m_ActionMode) {
		case ACTION_MODE_SELECT:
			// Entering zoom mode clears the enabled flag of every image in the state manager,
			// which getView shows on each icon; leaving zoom mode sets the flag again.
			drawImageStateManager.setEnabledAllImages(false);
			m_ActionMode = ACTION_MODE_ZOOM;
			selectedBtn.setImageResource(R.drawable.btn_modesw_zoom); //ボタンの画像を拡大用のものに変更する。
			break;
		default: /* ACTION_MODE_ZOOM */
			drawImageStateManager.setEnabledAllImages(true);
			m_ActionMode = ACTION_MODE_SELECT;
			selectedBtn.setImageResource(R.drawable.btn_modesw_check); //ボタンの画像を選択用のものに戻す。
			break;
	}

		//後始末
		m_Adapter.notifyDataSetChanged();
	}

	/**
	 * 画像描画スレッドを開始します。
	 */
	private void startDrawImageThread() {
		//画像描画スレッド生成と起動
		m_DrawImageThread = new DrawImageThread(m_MainThreadHandler);
		// The draw thread creates its own handler once it is running. m_DrawThreadHandler is read
		// only after the thread has created it.
		m_DrawImageThread.start();

		//画像描画スレッドの開始を待つ
		try {
			// Waits on the main thread in 10 ms steps until the drawing thread has created its
			// handler; an interrupt ends the wait early.
			while (m_DrawImageThread.m_Handler == null) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//画像描画スレッドのハンドラを取得
		m_DrawThreadHandler = m_DrawImageThread.m_Handler;

		//コールバック受信ハンドラを画像描画スレッドのハンドラに変更
		m_CameraSDK.SetHandler(m_DrawThreadHandler);
	}

	/**
	 * グリッドビューを更新します。
	 * @param itemsNum 画像の数
	 * @param columsNum 列数
	 */
	private void refreshGridView(int itemsNum, int columsNum) {

		// Thumbnail size and row count must be computed before the adapter is built, since getView
		// sizes cells from them.
		calculateThumbnailSize();

		//アダプター設定
		m_Adapter = new ThumbnailAdapter(getApplicationContext(),itemsNum + m_GridViewColumsNum);
		m_Adapter.notifyDataSetInvalidated();

		// The new adapter holds one placeholder row plus the images, so 10 images in 3 columns
		// give 13 cells; replacing the adapter makes the grid rebind every cell.
		m_GridView.setAdapter(m_Adapter);
		m_GridView.setNumColumns(columsNum);

		// The cache is handed to the drawing thread again on every refresh.
		m_DrawImageThread.setCacheView(m_CacheView);

		//選択されている画像の数を再度表示
		refreshSelectedImageNum();

		//全面描画のジョブを投入
		{
			// Tells the drawing thread the current column count (arg1) and row count (arg2) for a
			// full redraw.
			Message message = m_DrawThreadHandler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_SWITCH_SCOPE,m_GridViewColumsNum,m_GridViewRowsNum);
			m_DrawThreadHandler.sendMessage(message);
		}
	}

	/**
	 * グリッドビューの表示スコープを切り替えます。
	 */
	private void switchGridViewScope() {

		// Steps 3 → 5 → 3: adding 2 to 5 gives 7, which exceeds the maximum and wraps back to the
		// minimum.
		m_GridViewColumsNum += 2;

		if (m_GridViewColumsNum > GRIDVIEW_MAX_COLUMNS) {
			m_GridViewColumsNum = GRIDVIEW_MIM_COLUMNS;
		}
	}

	/**
	 * 現在選択されている画像の数を表示します。
	 */
	private void refreshSelectedImageNum(){
		int selectedCount = 0;
		DrawImageStateManager drawImageStateManager = DrawImageStateManager.getInstance();
		selectedCount  = drawImageStateManager.getSelectedCount();
		// m_SelectedCount mirrors the state manager's count and is what the import button checks.
		m_SelectedCount = selectedCount;
		// The count text comes from a resource in which the @SELECTED placeholder is replaced by
		// the number, so m_StrCountSelected must be loaded before the first call.
		String strCountReceived = m_StrCountSelected.replace("@SELECTED", Integer.toString(selectedCount));
		m_SelectedView.setText(strCountReceived);
	}

	/**
	 * アクティビティを終了します。
	 */
	private void finishActivity(){
		//プログレスダイアログが表示されていたら消す
		if (m_Progress != null && m_Progress.isShowing()) {
			m_Progress.dismiss();
		}
		//GirdView描画停止の設定
		m_IsStopGridView = true;

		// With the static stop flag raised just above, getView returns blank views while the cache
		// and the grid cells are cleared.
		m_CacheView.clear();
		m_GridView.removeAllViewsInLayout();
		//ビューのリソースを解放
		PhotoGateUtil.cleanupView(this.findViewById(R.id.rootCameraViewerThumbnail));
		this.finish();
	}

	/**
	 * 画面表示領域外の画像メモリを解放します。
	 */
	private void removeInvisibleGridView() {
		int first_pos = m_GridView.getFirstVisiblePosition();
		int last_pos = m_GridView.getLastVisiblePosition();
		PhotoGateUtil.writeLog("removeInvisibleGridView", "first = " + first_pos );
		PhotoGateUtil.writeLog("removeInvisibleGridView", "last = " + last_pos );
		// Walks every adapter position and acts on those outside the visible range; grid children
		// are indexed from the first visible position, so position ii maps to child ii -
		// first_pos, and positions with no child are skipped by the null check.
		for(int ii=0;ii<m_GridView.getCount();ii++){
			if((first_pos > ii) || (last_pos< ii)){
				PhotoGateUtil.writeLog("removeInvisibleGridView", "GridView 削除 " + ii );
				// The grid's children are its visible cells, from the first visible position on.
				CustomItemView item =  (CustomItemView) m_GridView.getChildAt(ii - first_pos);
				if(item !=null && item.m_ImageView !=null){
					// The drawable is detached before its bitmap is recycled, so the view no
					// longer refers to a recycled bitmap.
					BitmapDrawable oldBmpDrawable = (BitmapDrawable) item.m_ImageView.getDrawable();
					item.m_ImageView.setImageDrawable(null);
					if(oldBmpDrawable != null){
						Bitmap oldBmp = oldBmpDrawable.getBitmap();
						if(oldBmp != null && !oldBmp.isRecycled()){
							oldBmp.recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * サムネイルアダプター。
	 */
	class ThumbnailAdapter extends BaseAdapter {
		/** レイアウトインフレイター */
		private LayoutInflater mLayoutInflater;
		/**
		 * Fixed at construction; a change in the image or column count needs a new adapter, which
		 * refreshGridView creates.
		 */
		private int mNumItems = 0;

		/**
		 * コンストラクタ。
		 *
		 * @param context   コンテキスト
		 * @param numItems  項目数
		 */
		public ThumbnailAdapter(Context context,int numItems) {
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNumItems = numItems;
		}

		/**
		 * {@inheritDoc}.
		 *
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mNumItems;
		}

		/**
		 * {@inheritDoc}.
		 *
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Items carry no data object; cells read their state from DrawImageStateManager by
			// image index.
			return null;
		}

		/**
		 * {@inheritDoc}.
		 *
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * {@inheritDoc}.
		 *
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				PhotoGateUtil.writeNativeHeapLog("CameraViewerThumbnailActivity.getView");
				// While the stop flag is set, a bare View is returned, so no layout is inflated
				// and no drawing job is queued.
				if(m_IsStopGridView){
					//描画停止中は空のビューを返す
					PhotoGateUtil.writeLog("サムネイル一覧 getView", "StopGridView " + position);
					view = new View(CameraViewerThumbnailActivity.this);
					return view;
				}
				ViewHolder holder;
				int imagePosition = position - m_GridViewColumsNum;
				// Positions in the first row are placeholders: they use the item layout but are
				// sized 0x0 so the row takes no space, for example positions 0–2 with 3 columns.
				if (imagePosition < 0) {
					view = convertView != null ? convertView : mLayoutInflater.inflate(R.layout.camera_viewer_thumbnail_item, parent, false);
					view.getLayoutParams().width = 0;
					view.getLayoutParams().height = 0;
					view.requestLayout();
					return view;
				}
				PhotoGateUtil.writeLog("サムネイル一覧 getView", "Start " + imagePosition);
				view = convertView;

				CustomIconView iconView = null;
				CustomMovieIconView movieIconView = null;
				// MIN_VALUE never equals an image index, so a freshly inflated cell always counts
				// as moved and gets a drawing job.
				int dispPosition = Integer.MIN_VALUE;
				if (view == null) {
					//ビューを作る
					view = mLayoutInflater.inflate(R.layout.camera_viewer_thumbnail_item, parent, false);
					holder = new ViewHolder();
					holder.itemView = (CustomItemView) view;
					holder.itemView.m_ImageView = (CustomImageView)view.findViewById(R.id.thumbnail_imageview);
					holder.itemView.m_IconView = (CustomIconView)view.findViewById(R.id.thumbnail_iconview);
					holder.itemView.m_MovieIconView = (CustomMovieIconView)view.findViewById(R.id.thumbnail_movieiconview);
					iconView = holder.itemView.m_IconView;
					movieIconView = holder.itemView.m_MovieIconView;
					view.setTag(holder);
				} else {
					//ViewからViewHolderを取り出す
					holder = (ViewHolder) view.getTag();
					// A reused view may have no holder, for example a placeholder cell, which is
					// returned before any tag is set, so a holder is built on demand.
					if(holder==null){
						holder = new ViewHolder();
						holder.itemView = (CustomItemView) view;
						holder.itemView.m_ImageView = (CustomImageView)view.findViewById(R.id.thumbnail_imageview);
						holder.itemView.m_IconView = (CustomIconView)view.findViewById(R.id.thumbnail_iconview);
						holder.itemView.m_MovieIconView = (CustomMovieIconView)view.findViewById(R.id.thumbnail_movieiconview);
						view.setTag(holder);
					}
					iconView = holder.itemView.m_IconView;
					movieIconView = holder.itemView.m_MovieIconView;

					CustomImageView imageView = holder.itemView.m_ImageView;
					if (imageView != null ) {
						dispPosition = holder.itemView.m_dispPosition;
						// When the reused cell was showing another image, its bitmap is detached;
						// the bitmap is recycled only when both recycle counters are exactly 1,
						// and otherwise the counters are reset to 0 and the bitmap is left alone.
						if(dispPosition!=imagePosition){
							//position が変更された場合に画像を解放する
							imageView.setVisibility(View.INVISIBLE);
							BitmapDrawable oldBmpDrawable = (BitmapDrawable) imageView.getDrawable();
							imageView.setImageDrawable(null);
							if(oldBmpDrawable != null){
								Bitmap oldBmp = oldBmpDrawable.getBitmap();
								if(oldBmp != null && oldBmp.isRecycled() != true){
									if(imageView.recycleCount == 1 && imageView.recycleBmpCount == 1){
										imageView.recycleCount--;
										imageView.recycleBmpCount--;
										PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル前");
										oldBmp.recycle();
										PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル後");
									}else{
										imageView.recycleCount = 0;
										imageView.recycleBmpCount = 0;
										PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル済み "+imageView.recycleCount);
									}
								}
							}
						}
					}
				}

				//サムネイルサイズ設定
				view.getLayoutParams().width = m_ThumbnailWidth;
				// Real cells get the computed size, which also undoes the 0x0 size of a
				// placeholder cell reused here.
				view.getLayoutParams().height = m_ThumbnailHeight;

				// Icons scale with the cell: for a 346-pixel cell the selection icon is 69x69 and
				// the movie icon is 86x69.
				iconView.getLayoutParams().width = m_ThumbnailWidth/5;
				iconView.getLayoutParams().height = m_ThumbnailHeight/5;

				movieIconView.getLayoutParams().width = m_ThumbnailWidth/4;
				movieIconView.getLayoutParams().height = m_ThumbnailHeight/5;

				view.requestLayout();
				// アイコンの更新
				DrawImageStateManager drawImageStateManager = DrawImageStateManager.getInstance();
				// Icon flags are restored from the state manager, so selection and received marks
				// survive scrolling and adapter rebuilds.
				DrawImageStateManager.DrawImageState drawImageState = drawImageStateManager.get(imagePosition);
				iconView.setEnabled(drawImageState.isEnabled,false);
				iconView.setReceived(drawImageState.isReceived,false);
				iconView.setSelected(drawImageState.isSelected,false);
				iconView.changeImage();
				movieIconView.dispMovieIcon();

				// Only a cell that now shows a different image hides its icons and queues a
				// drawing job carrying the cell's own handler and image index; the job is not sent
				// if the drawing thread has no handler yet.
				if (dispPosition!= imagePosition) {
					//表示位置が変わった場合、描画ジョブを投入
					iconView.setVisibility(View.GONE);
					movieIconView.setVisibility(View.GONE);
					DrawImageJobManager.DrawImageJob drawImageJob = new DrawImageJobManager.DrawImageJob(holder.itemView.m_Handler, imagePosition);
					PhotoGateUtil.writeLog("サムネイル一覧 getView", "ジョブ生成 position = " + imagePosition);
					if (m_DrawImageThread.m_Handler != null){
						final Message message = m_DrawThreadHandler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_RECEIVE_JOB, drawImageJob);
						m_DrawThreadHandler.sendMessage(message);
					}
					// Recording the index stops later rebinds of the cell at the same position
					// from queuing duplicate jobs.
					holder.itemView.m_dispPosition = imagePosition;
					holder.itemView.m_DrawThreadHandler = m_DrawThreadHandler;
				}
				PhotoGateUtil.writeLog("サムネイル一覧 getView", "End " + imagePosition);
			} catch(OutOfMemoryError e) {
				// On out-of-memory, the main handler is told to start the memory-release path and
				// a blank view is returned for this cell.
				PhotoGateUtil.writeLog("サムネイル一覧 getView", "OutOfMemoryError");
				m_MainThreadHandler.sendEmptyMessage(APP_EVENTTYPE_OUTOFMEMORY);
				view = new View(CameraViewerThumbnailActivity.this);
				return view;
			}
			return view;
		}
	}

	/**
	 * ビューホルダークラス。
	 */
	static class ViewHolder {
		/**
		 * The item view whose sub-views were looked up once, kept as the view's tag.
		 */
		CustomItemView itemView;
	}

	/**
	 *  (非 Javadoc)
	 * @see com.syreria.app.photo_gate.MemoryReleaseInterface#memoryRelease()
	 */
	@Override
	public void memoryRelease(){
		// A memory-release request closes this screen through the same cleanup as a normal finish,
		// without closing the camera connection.
		finishActivity();
	}

	/**
	 *  (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The screen's view trace stops here and starts again in onStart, so each visible period
		// is traced as a pair.
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_THUMBNAIL_VIEW);
	}

	/**
	 *  (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_THUMBNAIL_VIEW);
	}

}
