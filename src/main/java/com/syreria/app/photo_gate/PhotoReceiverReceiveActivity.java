/*
 * Receives photos from a camera over Wi-Fi through the ControlFFIR SDK, saves each one, and
 * animates it onto a stacked collage and two rows of small thumbnails. The SDK reports events as
 * Messages to m_Handler, and handleMessage drives everything from there. An add-image event queues
 * a read, a worker thread pulls the image bytes, and the receive-complete event saves the file and
 * starts the receive animation. The fields m_stockAnimation, m_ReceiveImageStartCount,
 * m_AnimeEndCount and m_IsAnimation together make images go through one at a time. Ending the
 * connection, whether by the user, a disconnect, the 30-image limit or full storage, runs through
 * connectEndDialog and cameraClose, which show dialogs and finish their work in delayed runnables
 * on the main thread.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 受信画面
 * 
 */
public class PhotoReceiverReceiveActivity extends Activity  implements Handler.Callback {
	// プライベート定数
	/** ドラッグ画像の角度テーブル */
	private final int[] ROTATE = {0, 5, -15, -4, 12};
	/** ドラッグ画像表示位置のゲタ */
	private final int[][] THUMB_CENTER_POINT = {{320, 480}, {370, 470}, {312, 446}, {367, 434}, {323, 450}};
	/** 受信画像表示域サイズ指定用の横幅 */
	private final int WIDTH_640 = 640;
	/** 受信画像表示域サイズ指定用の縦幅 */
	private final int HEIGHT_940 = 940;
	/** 選択ダイアログ画面、リクエストコード */
	private final int REQUEST_CHOOSER  = 1001;
	/** URIのプリフィックス */
	private final String URI_FILE = "file://";

	/** 受信画像の保存先ディレクトリ */
	private final String RECEIVE_FOLDER =
		"/fujifilm/Photo Receiver";

	/** イベント：画像読込完了 */
	private final int EVENTTYPE_RECEIVED_IMAGE_SUCCESS = 201;

	/** イベント：画像読込失敗 */
	private final int EVENTTYPE_RECEIVED_IMAGE_FAILED = 202;

	/** イベント：Wi-Fi無効 */
	private final int EVENTTYPE_WIFI_CHANGED = 203;

	/** イベント：接続終了 */
	private final int EVENTTYPE_CLOSE = 204;

	/** イベント：受信開始 */
	private final int EVENTTYPE_RECEIVE_IMAGE = 205;

	/** 画像受信上限枚数(枚数設定時) */
	private final int RECEIVE_LIMIT = 30;

	/** 接続中ダイアログ 非表示待ち時間 */
	private final int UNDO_CONNECT_DLG_WAIT_TIME = 500;

	// プライベート変数
	/** アニメーション開始枚数 */
	private int m_ReceiveImageStartCount =  0;

	/** 画像受信枚数 */
	private int m_ReceiveImageCount =  0;

	/** アニメーション中フラグ */
	private boolean m_IsAnimation = false;

	/** アニメーション待ち枚数 */
	public  int m_stockAnimation = 0;

	/** 画面初期化フラグ */
	private boolean m_IsInit = true;

	/** 接続終了フラグ */
	private boolean m_IsConnectEnd = false;

	/** リサイズ背景画像 */
	private Bitmap m_ResizedBgBmp;

	/** 背景画像描画用 */
	private BitmapDrawable m_BgBmpDrawable;

	/** 受信画像ファイル名のリスト */
	private String[] m_ImageFilePaths= new String[RECEIVE_LIMIT];

	/** 本画像ファイル名 */
	private String m_ImageFilePath;

	/** 受信画像のサムネイル並び用スモールサムネイル群 */
	private Bitmap[] m_SmallThumb = new Bitmap[RECEIVE_LIMIT];

	/** アニメーション終了枚数 */
	private int m_AnimeEndCount = 0;

	/** 受信画像のサムネイル並び用スモールサムネイルサイズ */
	private int m_SmallThumbWidth;

	/** デバイス受信画像ドラッグ座標 */
	private int[][] m_ThumbCenterPoint = {new int[2], new int[2], new int[2], new int[2], new int[2]};

	/** 受信画像 */
	private byte[] m_ReceivedImageData;

	/** 受信画像サイズ */
	private int m_ReceivedImageSize;

	/** 受信画像のサムネイル */
	private Bitmap m_ThumbnailImage;

	/** カメラSDK */
	private ControlFFIR m_FFIRSDK;

	/** ハンドラー（接続状態通知受取用） */
	private Handler m_Handler;

	/** 本画像読込用フラグ */
	private boolean m_ReadingImageFlg = false;

	/** 切断済みフラグ */
	private boolean m_IsDisconnected = false;

	/** 画面クローズ用 */
	private Runnable m_CloseRunnable;

	/** 接続終了ボタン */
	private ImageView m_TerminateButton;

	/** 閉じるボタン */
	private Button m_CloseButton;

	/** ギャラリーボタン */
	private Button m_GalleryButton;

	/** 共有ボタン */
	private Button m_ShareButton;

	/** 待機中メッセージテキスト */
	private TextView m_WaitMessageText;

	/** プログレス画像 */
	private ImageView m_ImageViewProgress;

	/** 矢印１ */
	private ImageView m_ImageArrow1;

	/** 矢印２ */
	private ImageView m_ImageArrow2;

	/** 矢印３ */
	private ImageView m_ImageArrow3;

	/** 受信完了メッセージコンポーネント */
	private TextView m_ReceiveCompleteText;

	/** 撮影日メッセージコンポーネント */
	private TextView m_DateTakenText;

	/** 受信画像 */
	private ImageView m_ImageReceive;

	/** 連結画像 */
	private ImageView m_ImageConbine;

	/** 受信完了メッセージフォーマット */
	private String m_ReceiveCompleteMsg;

	/** 撮影日メッセージフォーマット */
	private String m_DateTakenMsg;

	/** サムネイル１行目のリニアレイアウト */
	private LinearLayout m_Thumbnail1LinearLayout;

	/** サムネイル２行目のリニアレイアウト */
	private LinearLayout m_Thumbnail2LinearLayout;

	/** 受信完了メッセージ切替ボタン */
	private View m_ViewSwitchArea;

	/** 受信完了メッセージ */
	private RelativeLayout m_RelativeLayoutReceiveComplete;

	/** 撮影日 */
	private RelativeLayout m_RelativeLayoutDateTaken;

	/** 背景レイアウト */
	private LinearLayout m_LinearLayoutImageReceiveRoot;

	/**
	 * onCreate()イベント
	 * @param savedInstanceState セーブしたインスタンスの状態を保持したオブジェクト。初回の場合にはnull
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_receiver_receive);

		// Publishes this activity through the static PhotoGateUtil.ctx_target field before the
		// permission check, so it is set even when the check fails.
		PhotoGateUtil.ctx_target = this;

		try {
			// 許可チェック
	        if (!PhotoGateUtil.permissionCheck(this.getApplicationContext())) {
	        	// 許可がない場合はフレームワークを破棄
	            finish();
	        	// finish() only schedules the close, while killing the process ends every
	        	// component of the app at once, so the return below is a guard that is normally
	        	// never reached.
	        	android.os.Process.killProcess(android.os.Process.myPid());

	            return;
	        }

			// SSID
			TextView textViewSSID = (TextView)findViewById(R.id.textViewSSID);
			WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// WifiInfo.getSSID() returns the network name of the current connection, which is
			// shown as the connected network while waiting.
			textViewSSID.setText(wifiInfo.getSSID());

			m_WaitMessageText = (TextView)findViewById(R.id.textViewWaitMessage);
			m_ImageViewProgress = (ImageView)findViewById(R.id.imageViewProgress);

			m_ImageArrow1 = (ImageView)findViewById(R.id.imageViewArrow1);
			m_ImageArrow2 = (ImageView)findViewById(R.id.imageViewArrow2);
			m_ImageArrow3 = (ImageView)findViewById(R.id.imageViewArrow3);

			m_ReceiveCompleteText = (TextView)findViewById(R.id.textViewReceiveComplete);
			m_DateTakenText = (TextView)findViewById(R.id.textViewDateTaken);

			m_ImageReceive = (ImageView)findViewById(R.id.imageViewReceive);
			m_ImageConbine = (ImageView)findViewById(R.id.imageViewConbine);

			// The texts the layout puts in these two views are kept as String.format patterns,
			// later filled with the image count and the shooting date; they must be read here,
			// before any setText overwrites them.
			m_ReceiveCompleteMsg = m_ReceiveCompleteText.getText().toString();
			m_DateTakenMsg = m_DateTakenText.getText().toString();

			m_TerminateButton = (ImageView)findViewById(R.id.buttonConnectionTermination);
			m_CloseButton = (Button)findViewById(R.id.buttonClose);
			m_GalleryButton = (Button)findViewById(R.id.buttonGallery);
			m_ShareButton = (Button)findViewById(R.id.buttonShare);

			m_Thumbnail1LinearLayout = (LinearLayout)findViewById(R.id.linearLayoutThumbnail1);
			m_Thumbnail2LinearLayout = (LinearLayout)findViewById(R.id.linearLayoutThumbnail2);

			m_ViewSwitchArea = findViewById(R.id.viewSwitchArea);
			m_RelativeLayoutReceiveComplete = (RelativeLayout)findViewById(R.id.relativeLayoutReceiveComplete);
			m_RelativeLayoutDateTaken = (RelativeLayout)findViewById(R.id.relativeLayoutDateTaken);

			// 待機中メッセージ等非表示
			m_WaitMessageText.setVisibility(TextView.INVISIBLE);
			m_ImageViewProgress.setVisibility(ImageView.INVISIBLE);

			m_ImageArrow1.setVisibility(ImageView.INVISIBLE);
			m_ImageArrow2.setVisibility(ImageView.INVISIBLE);
			m_ImageArrow3.setVisibility(ImageView.INVISIBLE);

			m_ReceiveCompleteText.setVisibility(TextView.INVISIBLE);
			m_DateTakenText.setVisibility(TextView.INVISIBLE);
			m_CloseButton.setVisibility(Button.INVISIBLE);
			m_GalleryButton.setVisibility(Button.INVISIBLE);
			m_ShareButton.setVisibility(Button.INVISIBLE);
			m_Thumbnail1LinearLayout.setVisibility(LinearLayout.GONE);
			m_Thumbnail2LinearLayout.setVisibility(LinearLayout.GONE);

			// 接続終了ボタン
			m_TerminateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						confirmConnectionTerminationDialog();
					} catch (Exception e) {
						PhotoGateUtil.writeLog("接続終了", e);
					}
				}
			});

			// 閉じるボタン
			m_CloseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishActivity();
				}
			});

			// ギャラリーボタン
			m_GalleryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						//GA機能　写真一覧
						TraceUtility.sendTraceCategoryWithEvent(
								PhotoReceiverReceiveActivity.this,
								TraceDefinition.GACategory.PHOTORECEIVER,
								TraceDefinition.GAAction.PHOTORECEIVER_PICTURE, null);

						// Collects the apps that can pick images of the shared MIME type, then the
						// launcher activities; resolveGallery keeps each launcher entry whose
						// package also handles the pick, once per matching pick entry.
						Intent actionPickintent = new Intent();
						actionPickintent.setType(PhotoGateUtil.INTENT_MIME_TYPE);
						actionPickintent.setAction(Intent.ACTION_PICK);
						List<ResolveInfo> resolvePick =
							getPackageManager().queryIntentActivities(actionPickintent, PackageManager.MATCH_DEFAULT_ONLY);

						Intent actionMainIntent = new Intent();
						actionMainIntent.setAction(Intent.ACTION_MAIN);
						actionMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

						List<ResolveInfo> resolveMain = getPackageManager().queryIntentActivities(actionMainIntent, PackageManager.MATCH_DEFAULT_ONLY);
						List<ResolveInfo> resolveGallery = new ArrayList<ResolveInfo>();

						Iterator<ResolveInfo> iteratorMain = resolveMain.iterator();
						while (iteratorMain.hasNext()) {
							ResolveInfo rMain = iteratorMain.next();

							Iterator<ResolveInfo> iteratorPick = resolvePick.iterator();
							while (iteratorPick.hasNext()) {
								ResolveInfo rPick = iteratorPick.next();

								if (rMain.activityInfo.packageName.equals(rPick.activityInfo.packageName)) {
									resolveGallery.add(rMain);
								}
							}
						}

						// Three cases: with no pick app only a log is written, with exactly one it
						// is started directly, and with more the system chooser opens and its
						// answer comes back in onActivityResult under REQUEST_CHOOSER.
						if (resolvePick.size() == 0) {
							// 対応するアプリがない
							PhotoGateUtil.writeLog("ギャラリー", "ギャラリーアプリがインストールされていません");
						} else if (resolvePick.size() == 1) {
							Intent newIntent = new Intent();
							ActivityInfo activityInfo;
							// With a single pick app, its launcher activity is preferred when its
							// package has one; otherwise the pick activity itself is addressed by
							// class name.
							if (0 < resolveGallery.size()) {
								activityInfo = resolveGallery.get(0).activityInfo;
							} else {
								activityInfo = resolvePick.get(0).activityInfo;
							}
							newIntent.setClassName(activityInfo.packageName, activityInfo.name);
							newIntent.setAction(Intent.ACTION_PICK_ACTIVITY);

							try {
								newIntent.setData(Uri.parse(URI_FILE + Environment.getExternalStorageDirectory().toString() + RECEIVE_FOLDER));
								startActivity(newIntent);
							} catch (Exception e) {
								// If the start with the folder URI throws, the app is started once
								// more without it. An exception from that second start reaches
								// the outer catch and is only logged.
								newIntent.setData(null);
								startActivity(newIntent);
							}
						} else {
							// ACTION_PICK_ACTIVITY with EXTRA_INTENT makes the system list every
							// activity that can handle the pick intent and return the chosen one
							// as a result.
							Intent chooser = new Intent(Intent.ACTION_PICK_ACTIVITY);
							chooser.putExtra(Intent.EXTRA_INTENT, actionPickintent);
							PhotoReceiverReceiveActivity.this.startActivityForResult(chooser, REQUEST_CHOOSER);
						}
					} catch (Exception e) {
						PhotoGateUtil.writeLog("ギャラリー", e);
					}
				}
			});

			// 共有ボタン
			m_ShareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						//GA機能　ソーシャルアシスト
						TraceUtility.sendTraceCategoryWithEvent(
								PhotoReceiverReceiveActivity.this,
								TraceDefinition.GACategory.PHOTORECEIVER,
								TraceDefinition.GAAction.PHOTORECEIVER_SHARE, null);

						Intent intent = new Intent();
						intent.setType(PhotoGateUtil.INTENT_MIME_TYPE);
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(URI_FILE + m_ImageFilePath));
						startActivity(intent);
					} catch (Exception e) {
						PhotoGateUtil.writeLog("共有", e);
					}
				}
			});

			// 受信完了メッセージ切替ボタン
			m_ViewSwitchArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// isShown() is true only if the view and all its ancestors are visible; each
					// tap swaps between the completion message and the two thumbnail rows.
					if (m_RelativeLayoutReceiveComplete.isShown()) {
						m_RelativeLayoutReceiveComplete.setVisibility(RelativeLayout.GONE);
						m_RelativeLayoutDateTaken.setVisibility(RelativeLayout.GONE);
						m_Thumbnail1LinearLayout.setVisibility(LinearLayout.VISIBLE);
						m_Thumbnail2LinearLayout.setVisibility(LinearLayout.VISIBLE);
					} else {
						m_RelativeLayoutReceiveComplete.setVisibility(RelativeLayout.VISIBLE);
						m_RelativeLayoutDateTaken.setVisibility(RelativeLayout.VISIBLE);
						m_Thumbnail1LinearLayout.setVisibility(LinearLayout.GONE);
						m_Thumbnail2LinearLayout.setVisibility(LinearLayout.GONE);
					}
				}
			});

			// SDK初期化
			m_FFIRSDK = ControlFFIR.GetInstance();
			m_FFIRSDK.SetActivity(PhotoReceiverReceiveActivity.this);

			// ハンドラー作成
			m_Handler = new Handler(PhotoReceiverReceiveActivity.this);
			m_FFIRSDK.SetHandler(m_Handler);

			// 画像読み込み開始
			Message msg = Message.obtain();
			// Posts an add-image event itself so the first read starts just as if the SDK had
			// announced an image; it is handled only after onCreate returns.
			msg.what = ControlFFIR.SDK_EVENTTYPE_ADDIMAGE;
			m_Handler.sendMessage(msg);

		} catch (Exception e) {
			PhotoGateUtil.writeLog("受信画面", e);
		}
	}

	/**
	 * アクティビティフォーカス設定イベント
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Views have real sizes only after layout, so the sizing below runs once, on the first
		// focus change; m_IsInit blocks later calls, and those calls also skip super.
		if (m_IsInit) {
			m_IsInit = false;
			super.onWindowFocusChanged(hasFocus);

			try {
				// アクティビティ自体の情報を取得
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				// レイアウトの情報を取得
				LinearLayout linearLayoutReceiveComplete = (LinearLayout)findViewById(R.id.linearLayoutReceiveComplete);

				// デバイス受信画像の基本サイズ取得
				float spMargin = 75.0F / m_ImageArrow1.getHeight();

				// 接続中テキストサイズを変更
				TextView textViewWaitMessage = (TextView)findViewById(R.id.textViewWaitMessage);
				int widthWaitMessage = (int)(linearLayoutReceiveComplete.getWidth() * spMargin);
				// PhotoGateUtil.fontTestXY gives a size for the text within that width and the
				// display height; the text is made smaller only when its current size scaled by
				// spMargin is larger, and it is never made larger.
				int textWaitMessage = PhotoGateUtil.fontTestXY(
						textViewWaitMessage.getText().toString(),
						widthWaitMessage,
						display.getHeight(),
						new Paint(Paint.ANTI_ALIAS_FLAG));
				if (textViewWaitMessage.getTextSize() * spMargin > textWaitMessage) {
					textViewWaitMessage.setTextSize(textWaitMessage);
				}

				// 画像受信完了テキストサイズを変更
				TextView textViewReceiveComplete = (TextView)findViewById(R.id.textViewReceiveComplete);
				TextView textViewDateTaken = (TextView)findViewById(R.id.textViewDateTaken);
				// The completion and date texts get twice the wait message's width limit and share
				// one size, so both lines match.
				widthWaitMessage = widthWaitMessage * 2;
				int size = PhotoGateUtil.fontTestXY(
						textViewReceiveComplete.getText().toString(),
						widthWaitMessage,
						display.getHeight(),
						new Paint(Paint.ANTI_ALIAS_FLAG));
				if (textViewReceiveComplete.getTextSize() * spMargin > size) {
					textViewReceiveComplete.setTextSize(size);
					textViewDateTaken.setTextSize(size);
				}

				// スモールサムネイルサイズをスクリーン幅から決定
				m_SmallThumbWidth = (display.getWidth() - (int)(10 / spMargin)) / 15;

				// メッセージの高さがサムネイル2行分より高いときはレイアウトの高さ、それ以外はサムネイル2行分を下部に加えた高さ
				int messageHeight = m_ReceiveCompleteText.getHeight() + m_DateTakenText.getHeight();
				// Two thumbnail rows need twice the thumbnail width; if the two message lines are
				// taller, the bottom area keeps its own height, otherwise it grows to the two rows
				// plus the bottom frame.
				int smallThumbLineHeight = m_SmallThumbWidth * 2;
				int bottomHeight;
				if (messageHeight > smallThumbLineHeight) {
					bottomHeight = linearLayoutReceiveComplete.getHeight();
				} else {
					FrameLayout frameLayoutBottom = ((FrameLayout)findViewById(R.id.frameLayoutBottom));
					bottomHeight = smallThumbLineHeight + frameLayoutBottom.getHeight();
				}
				linearLayoutReceiveComplete.getLayoutParams().height = bottomHeight;

				// スモールサムネイルのレイアウト設定
				LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, m_SmallThumbWidth);
				lpt.gravity = Gravity.BOTTOM;
				m_Thumbnail1LinearLayout.setLayoutParams(lpt);
				m_Thumbnail2LinearLayout.setLayoutParams(lpt);

				// 送信画像ドラッグ座標、スクリーンの中心からのずれを640x940基準の比率から求める
				int diffX, diffY;
				int widthRatioMax = 0;
				int heightRatioMax = 0;
				// THUMB_CENTER_POINT holds positions on a 640x940 reference screen; each becomes
				// an offset from the screen centre scaled to the real display, e.g. {370, 470} on
				// a 1080 px width gives x = 1080 * 50 / 640 = 84 and y = 0.
				for (int i=0; i<THUMB_CENTER_POINT.length; i++) {
					diffX = THUMB_CENTER_POINT[i][0] - (WIDTH_640/2);
					m_ThumbCenterPoint[i][0] = (int)(display.getWidth() * (diffX / (float)WIDTH_640));
					widthRatioMax = Math.max(Math.abs(m_ThumbCenterPoint[i][0]), widthRatioMax);

					diffY = THUMB_CENTER_POINT[i][1] - (HEIGHT_940/2);
					m_ThumbCenterPoint[i][1] = (int)(display.getHeight() * (diffY / (float)HEIGHT_940));
					heightRatioMax = Math.max(Math.abs(m_ThumbCenterPoint[i][1]), heightRatioMax);
				}

				// 画像サイズ割り当て
				int imageWidth = Math.min(m_ViewSwitchArea.getWidth(), m_ViewSwitchArea.getHeight());
				imageWidth = imageWidth*7/10;
				ViewGroup.LayoutParams lpir = m_ImageReceive.getLayoutParams();
				lpir.width = imageWidth;
				lpir.height = imageWidth;
				m_ImageReceive.setLayoutParams(lpir);
			} catch (Exception e) {
				PhotoGateUtil.writeLog("文字サイズ調整", e);
			}
		}
	}

	/**
	 * Backキー押下。
	 */
	@Override
	public void onBackPressed() {
		// While the terminate button is visible the connection is live, so Back asks to
		// disconnect; after connectEndDialog hides that button with GONE, Back frees the bitmaps
		// and leaves.
		if (m_TerminateButton.isShown()) {
			confirmConnectionTerminationDialog();
		} else {
			finishActivity();
			super.onBackPressed();
		}
	}


	/**
	 * 接続終了確認ダイアログ表示
	 */
	private void confirmConnectionTerminationDialog() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoReceiverReceiveActivity.this);

			// SSID
			WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			StringBuilder dialogMessage = new StringBuilder();
			// The confirmation names the current network on the first line, followed by the
			// disconnect question.
			dialogMessage.append(wifiManager.getConnectionInfo().getSSID());
			dialogMessage.append("\n");
			dialogMessage.append(getText(R.string.DLG_TEXT_DISCONNECT).toString());
			dialog.setMessage(dialogMessage);

			// OK
			dialog.setPositiveButton(getText(R.string.COMMON_OK).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//GA機能　アプリによる切断
					TraceUtility.sendTraceCategoryWithEvent(
							PhotoReceiverReceiveActivity.this,
							TraceDefinition.GACategory.DISCONNECT,
							TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
							TraceDefinition.GALabel.DISCONNECT_DISCONNECT_APP.getString());
					//GA機能 トレースデータの送信
					TraceUtility.sendAllTrace(PhotoReceiverReceiveActivity.this);

					// アニメーション停止
					endArrowAnimation();

					// 「接続中」時に切断
					connectEndDialog(true);
				}
			});

			// キャンセル
			dialog.setNegativeButton(getText(R.string.COMMON_CANCEL).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			dialog.show();
		} catch (Exception e) {
			PhotoGateUtil.writeLog("接続終了確認ダイアログ", e);
		} catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("接続終了確認ダイアログ", e);

			// OOM 起こった場合
			connectEndDialog(true);
		}
	}


	/**
	 * 接続終了ダイアログ表示
	 */
	private void connectEndDialog(final boolean isClose) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoReceiverReceiveActivity.this);
			// The end dialog reports how many images were saved, formatted into the resource
			// string with m_ReceiveImageCount.
			String message = String.format(getResources().getString(R.string.DLG_TEXT_IMAGE_SAVED_SMARTPHONE), m_ReceiveImageCount);
			builder.setMessage(message);
			AlertDialog dialog = builder.create();
			dialog.show();

			// The handler belongs to the main thread; after 1500 ms the runnable dismisses the
			// dialog, cancels an SDK read still marked as running, shows the close, gallery and
			// share buttons, and hides the SSID, wait indicator and terminate button.
			Handler dlgHandler = new Handler();
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						dialog.dismiss();
						endArrowAnimation();
						if (m_ReadingImageFlg) {
							m_FFIRSDK.CancelReadImage();
						}
						m_CloseButton.setVisibility(Button.VISIBLE);
						m_GalleryButton.setVisibility(Button.VISIBLE);
						m_ShareButton.setVisibility(Button.VISIBLE);

						LinearLayout linearLayoutSSID = (LinearLayout)findViewById(R.id.linearLayoutSSID);
						linearLayoutSSID.setVisibility(View.INVISIBLE);

						m_WaitMessageText.setVisibility(TextView.INVISIBLE);
						m_ImageViewProgress.setVisibility(ImageView.INVISIBLE);
						m_TerminateButton.setVisibility(View.GONE);

						// Only callers that still hold a live connection pass true; the disconnect
						// events and the limit and storage dialogs pass false because the link is
						// already gone or was already closed by cameraClose.
						if (isClose) {
							Message msg = Message.obtain();
							msg.what = EVENTTYPE_CLOSE;
							m_Handler.sendMessage(msg);
						}

						//GA機能　切断
						TraceUtility.sendTraceCategoryWithEvent(
								PhotoReceiverReceiveActivity.this,
								TraceDefinition.GACategory.DISCONNECT,
								TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
								TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());
						//GA機能 トレースデータの送信
						TraceUtility.sendAllTrace(PhotoReceiverReceiveActivity.this);
					} catch (Exception e) {
						PhotoGateUtil.writeLog("接続終了", e);
					}
				}
			};

			dlgHandler.postDelayed(runnable, 1500);
		} catch (Exception e) {
			PhotoGateUtil.writeLog("接続終了ダイアログ", e);
		}
	}


	/**
	 * 矢印アニメーション開始
	 */
	private void startArrowAnimation() {
		try {
			m_WaitMessageText.setVisibility(TextView.INVISIBLE);
			m_ImageViewProgress.setVisibility(ImageView.INVISIBLE);
			m_ImageArrow1.setVisibility(ImageView.VISIBLE);
			m_ImageArrow2.setVisibility(ImageView.VISIBLE);
			m_ImageArrow3.setVisibility(ImageView.VISIBLE);

			// All three arrows fade from 1.0 to 0.1 alpha over 800 ms, restarting forever, while
			// moving down from -31 px to -30, 0 and 30 px respectively, so they look like a
			// falling stream.
			int animationTime = 800;

			// 矢印1
			TranslateAnimation translate = new TranslateAnimation(0, 0, -31, -30);
			translate.setDuration(animationTime);
			translate.setRepeatMode(Animation.RESTART);
			translate.setRepeatCount(Animation.INFINITE);

			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.1f);
			alpha.setDuration(animationTime);
			alpha.setRepeatMode(Animation.RESTART);
			alpha.setRepeatCount(Animation.INFINITE);

			// AnimationSet(true) makes the fade and the move share one interpolator.
			AnimationSet arrow1 = new AnimationSet(true);
			arrow1.addAnimation(alpha);
			arrow1.addAnimation(translate);
			m_ImageArrow1.startAnimation(arrow1);

			// 矢印2
			translate = new TranslateAnimation(0, 0, -31, 0);
			translate.setDuration(animationTime);
			translate.setRepeatMode(Animation.RESTART);
			translate.setRepeatCount(Animation.INFINITE);

			alpha = new AlphaAnimation(1.0f, 0.1f);
			alpha.setDuration(animationTime);
			alpha.setRepeatMode(Animation.RESTART);
			alpha.setRepeatCount(Animation.INFINITE);

			AnimationSet arrow2 = new AnimationSet(true);
			arrow2.addAnimation(alpha);
			arrow2.addAnimation(translate);
			m_ImageArrow2.startAnimation(arrow2);

			// 矢印3
			translate = new TranslateAnimation(0, 0, -31, 30);
			translate.setDuration(animationTime);
			translate.setRepeatMode(Animation.RESTART);
			translate.setRepeatCount(Animation.INFINITE);

			alpha = new AlphaAnimation(1.0f, 0.1f);
			alpha.setDuration(animationTime);
			alpha.setRepeatMode(Animation.RESTART);
			alpha.setRepeatCount(Animation.INFINITE);

			AnimationSet arrow3 = new AnimationSet(true);
			arrow3.addAnimation(alpha);
			arrow3.addAnimation(translate);
			m_ImageArrow3.startAnimation(arrow3);
		} catch (Exception e) {
			PhotoGateUtil.writeLog("矢印アニメーション", e);
		} catch (OutOfMemoryError e) {
			// The connection is ended when memory runs out, so the screen does not stay in a
			// receiving state it cannot show.
			connectEndDialog(true);
			PhotoGateUtil.writeLog("矢印アニメーション", e);
		}
	}


	/**
	 * 矢印アニメーション停止
	 */
	private void endArrowAnimation() {
		// Hiding alone would leave the infinite animations running, so each arrow's animation is
		// also cleared.
		m_ImageArrow1.setVisibility(ImageView.INVISIBLE);
		m_ImageArrow2.setVisibility(ImageView.INVISIBLE);
		m_ImageArrow3.setVisibility(ImageView.INVISIBLE);
		m_ImageArrow1.clearAnimation();
		m_ImageArrow2.clearAnimation();
		m_ImageArrow3.clearAnimation();
	}


	/**
	 * 受信アニメーション開始
	 */
	private void startReceiveAnimation() {
		try {
			m_ReceiveCompleteText.setVisibility(TextView.INVISIBLE);
			m_DateTakenText.setVisibility(TextView.INVISIBLE);

			// The receive-complete handler has already incremented the count, so the first image
			// has count 1 and slot 0; the index is final so the listener below uses the value from
			// this call.
			final int thumbIndex = m_ReceiveImageCount - 1;
			// The small thumbnail is decoded from the file before recreateThumbnail replaces
			// m_ThumbnailImage.
			m_SmallThumb[thumbIndex] = getSmallThumbnail(m_ImageFilePath);

			// サムネイル再作成
			recreateThumbnail();

			// No child animations are added; the empty set only serves as a hook whose end
			// listener runs the rest of the sequence.
			AnimationSet receiveAnimation = new AnimationSet(true);

			// 矢印非表示
			endArrowAnimation();

			// アニメーション開始
			m_ImageReceive.startAnimation(receiveAnimation);
			// The listener can be attached after startAnimation because the animation starts only
			// on the view's next drawn frame.
			receiveAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						String datetime = PhotoGateUtil.getPhotoDateForDisplay(m_ImageFilePath);
						// 受信完了テキスト
						m_ReceiveCompleteText.setText(String.format(m_ReceiveCompleteMsg, m_ReceiveImageCount));
						// 撮影日時テキスト
						m_DateTakenText.setText(String.format(m_DateTakenMsg, datetime));

						m_ReceiveCompleteText.setVisibility(TextView.VISIBLE);
						m_DateTakenText.setVisibility(TextView.VISIBLE);

						// The new thumbnail goes to the front of the first row, so the newest is
						// always leftmost.
						addSmallThumbnail(m_SmallThumb[thumbIndex], thumbIndex);

						// Shows the waiting indicator again unless the connection has already
						// ended.
						waitReceive();

						Handler handler = new Handler();
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								// After 1000 ms the work is posted once more to the same handler,
								// so the collage is drawn in a separate main-thread turn after the
								// message and thumbnail updates.
								handler.post(new Runnable() {

									@Override
									public void run() {
										try {
											// 連結画像作成
											conbineImages(m_ThumbnailImage);

											// 次のアニメ
											if (m_stockAnimation > 0) {
												Message msg = Message.obtain();
												msg.what = EVENTTYPE_RECEIVE_IMAGE;
												m_Handler.sendMessage(msg);
											}

											// アニメーション完了フラグ
											m_IsAnimation = false;
											m_AnimeEndCount++;
										} catch (Exception e) {
											PhotoGateUtil.writeLog("画像受信アニメーション", e);

											connectEndDialog(true);
										} catch (OutOfMemoryError e) {
											PhotoGateUtil.writeLog("画像受信アニメーション", e);

											connectEndDialog(true);
										}
									}
								});
							}
						};
						handler.postDelayed(runnable, 1000);

						// On the 30th image, unless the camera already disconnected,
						// cameraClose(limit) ends the session and then shows the limit dialog.
						if (m_ReceiveImageCount >= RECEIVE_LIMIT && !m_IsDisconnected) {
							limitError();
						}
					} catch (Exception e) {
						PhotoGateUtil.writeLog("画像受信アニメーション", e);
						connectEndDialog(true);
					} catch (OutOfMemoryError e) {
						PhotoGateUtil.writeLog("画像受信アニメーション", e);

						connectEndDialog(true);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		} catch (Exception e) {
			PhotoGateUtil.writeLog("画像受信アニメーション", e);
			connectEndDialog(true);
		} catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("画像受信アニメーション", e);

			connectEndDialog(true);
		}
	}


	/**
	 * サムネイル再作成
	 */
	private void recreateThumbnail() {
		try {
			// Frees the previous large thumbnail, decodes the new one sampled to the receive view,
			// makes a mutable ARGB_8888 copy, frees the decoded original, and stores the shadowed
			// and EXIF-rotated result from PhotoGateUtil.imageShadow.
			if (null != m_ThumbnailImage && !m_ThumbnailImage.isRecycled()) {
				m_ThumbnailImage.recycle();
				m_ThumbnailImage = null;
			}

			m_ThumbnailImage = createThumbnail(m_ImageFilePath);
			// ミュータブルを得る
			Bitmap thumb = m_ThumbnailImage.copy(Bitmap.Config.ARGB_8888, true);

			if (!m_ThumbnailImage.isRecycled()) {
				m_ThumbnailImage.recycle();
				m_ThumbnailImage = null;
			}

			m_ThumbnailImage = PhotoGateUtil.imageShadow(thumb, getRotate());

			// ミュータブルを消す
			if (null != thumb && !thumb.isRecycled()) {
				thumb.recycle();
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("サムネイル加工", e);
		}  catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("サムネイル加工", e);

			connectEndDialog(true);
		}

	}


	/**
	 * サムネイル作成
	 * @param path ファイル名
	 * @return bmp
	 */
	private Bitmap createThumbnail(String path) {
		Bitmap bmp = null;

		// 受信画像表示域に収まるよう間引いて読み込む
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions into options, with no pixel memory allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Computes a sampling factor so the decoded image fits the receive view; 4000x3000 into
		// 630x630 gives 4000/630+1 = 7 and 3000/630+1 = 5, max 7, which BitmapFactory rounds down
		// to a power of two, 4, decoding 1000x750.
		int scaleW = options.outWidth / m_ImageReceive.getWidth() + 1;
		int scaleH = options.outHeight / m_ImageReceive.getHeight() + 1;
		int scale = Math.max(scaleW, scaleH);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		if (null != m_ThumbnailImage && !m_ThumbnailImage.isRecycled()) {
			m_ThumbnailImage.recycle();
			m_ThumbnailImage = null;
		}
		bmp = BitmapFactory.decodeFile(path, options);

		return bmp;
	}


	/**
	 * 縦横の角度取得。
	 * @return 角度
	 */
	private int getRotate() {
		int rotate = 0;
		try {
			ExifInterface imageData = new ExifInterface(m_ImageFilePath);
			String orient =
				imageData.getAttribute(ExifInterface.TAG_ORIENTATION);

			// Maps the EXIF orientation tag to degrees: rotate 90, 180 and 270 give those angles
			// and every other value gives 0; a missing tag makes Integer.valueOf throw
			// NumberFormatException, which is logged, and 0 is returned.
			switch (Integer.valueOf(orient)) {
			case ExifInterface.ORIENTATION_ROTATE_90:

				// 90度回転
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:

				// 180度回転
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:

				// 270度回転
				rotate = 270;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("EXIF縦横情報取得", e);
		} catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("EXIF縦横情報取得", e);

			connectEndDialog(true);
		}
		return rotate;
	}


	/**
	 * 画像受信待機中
	 */
	private void waitReceive() {
		try {
			PhotoGateUtil.writeNativeHeapLog("受信待機中");

			// 待機中メッセージ表示
			if (m_CloseButton.isShown()) {
				m_WaitMessageText.setVisibility(TextView.INVISIBLE);
				m_ImageViewProgress.setVisibility(ImageView.INVISIBLE);
			} else {
				m_WaitMessageText.setVisibility(TextView.VISIBLE);
				m_ImageViewProgress.setVisibility(ImageView.VISIBLE);
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("受信待機中", e);
		}  catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("受信待機中", e);

			connectEndDialog(true);
		}
	}


	/**
	 * 画像結合
	 * @param bmp 本画像
	 */
	private void conbineImages(Bitmap bmp) {
		try {
			Bitmap srcBmp;

			// 初回のみ空の背景に連結
			if (m_ReceiveImageCount == 1) {
				srcBmp = Bitmap.createBitmap(m_ImageConbine.getWidth(), m_ImageConbine.getHeight(), Bitmap.Config.ARGB_8888);
				conbineImages(bmp, srcBmp);
			} else {
				srcBmp
				= ((BitmapDrawable)m_ImageConbine.getDrawable()).getBitmap();
				// The view's bitmap may not be mutable, so it is copied; the original is recycled
				// and the drawable cleared before anything else runs on this thread, so the view
				// never draws a recycled bitmap.
				Bitmap copyBmp = srcBmp.copy(Bitmap.Config.ARGB_8888, true);
				if (null != srcBmp && !srcBmp.isRecycled()) {
					srcBmp.recycle();
				}

				m_ImageConbine.setImageDrawable(null);
				conbineImages(bmp, copyBmp);
			}
		} catch (Exception e) {
			PhotoGateUtil.writeLog("画像結合", e);
		} catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("画像結合", e);

			connectEndDialog(true);
		}
	}


	/**
	 * 画像結合
	 * @param addBmp 追加画像
	 * @param srcBmp 背景
	 */
	private void conbineImages(Bitmap addBmp, Bitmap srcBmp) {
		Canvas canvas = new Canvas(srcBmp);

		// 追加画像を背景に寄せる
		int imageWidth = m_ImageReceive.getWidth();
		int imageHeight = m_ImageReceive.getHeight();
		// 最大幅の縦を調整
		if (imageHeight > imageWidth) {
			m_ImageReceive.setMaxHeight(addBmp.getHeight());
		}

		int width, height;
		// Fits the image to the receive view: a landscape 1000x750 image with a 630 px view gives
		// 630x472, and a portrait image takes the full height with its width scaled.
		if (addBmp.getWidth() > addBmp.getHeight()) {
			width = imageWidth;
			height = imageWidth * addBmp.getHeight() / addBmp.getWidth();
		} else {
			width = imageHeight * addBmp.getWidth() / addBmp.getHeight();
			height = imageHeight;
		}

		// ドラッグ位置へ
		int startX = ((m_ImageConbine.getWidth() - width) / 2) + m_ThumbCenterPoint[(m_ReceiveImageCount-1)%m_ThumbCenterPoint.length][0];
		int startY = ((m_ImageConbine.getHeight() - height) / 2) + m_ThumbCenterPoint[(m_ReceiveImageCount-1)%m_ThumbCenterPoint.length][1];

		// 画像の回転角度
		int rotateAdd = getRotate();
		// Tilts each image by the table angle for its turn plus its EXIF rotation, around its own
		// centre; the third image shot with a 90° orientation turns -15 + 90 = 75 degrees.
		canvas.rotate(ROTATE[(m_ReceiveImageCount - 1) % ROTATE.length] + rotateAdd, width/2 + startX, height/2 + startY);
		canvas.drawBitmap(
				addBmp,
				new Rect(0, 0, addBmp.getWidth(), addBmp.getHeight()),
				new Rect(startX, startY, startX + width, startY + height),
				null);

		m_ImageConbine.setImageBitmap(srcBmp);
	}


	/**
	 * スモールサムネイル
	 * @param path パス(画像ファイル)
	 * @return bmp スモールサムネイル
	 */
	private Bitmap getSmallThumbnail(String path) {
		Bitmap bmp = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scaleW = options.outWidth / m_SmallThumbWidth + 1;
		int scaleH = options.outHeight / m_SmallThumbWidth + 1;
		// Uses the smaller factor so the short side is less reduced; 4000x3000 at 70 px gives
		// min(58, 43) = 43, rounded down to 32 by the decoder, giving 125x93.
		int scale = Math.min(scaleW, scaleH);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		bmp = BitmapFactory.decodeFile(path, options);

		// 短辺を一辺とする正方形を中央から切り出す
		int sThumbWidth = bmp.getWidth();
		int sThumbHeight = bmp.getHeight();
		int shortWidth = Math.min(sThumbWidth, sThumbHeight);
		// Scales the short side to the thumbnail width, e.g. 70 / 93, before the EXIF rotation is
		// applied.
		float scaleWidth = ((float)m_SmallThumbWidth / (float)shortWidth);
		Matrix matrix = new Matrix();
     	matrix.postScale(scaleWidth, scaleWidth);
     	matrix.postRotate(getRotate());

     	int widthStart = 0;
     	// Crops the centred square of the short side: for 125x93 the crop starts at x = (125 - 93)
     	// / 2 = 16, y = 0; portrait images are offset in y instead.
     	if (sThumbWidth > sThumbHeight) {
     		widthStart = (sThumbWidth - sThumbHeight) / 2;
     	}

     	int heightStart = 0;
     	if (sThumbWidth > sThumbHeight) {
     		heightStart = 0;
     	} else {
     		heightStart = (sThumbHeight - sThumbWidth) / 2;
     	}

     	Bitmap resizedSmallThumb
     	= Bitmap.createBitmap(bmp,
     			widthStart,
     			heightStart,
     			shortWidth,
     			shortWidth,
     			matrix,
     			true);
		// Bitmap.createBitmap may return its source unchanged, so the source is recycled only when
		// a new bitmap was made.
		if (!resizedSmallThumb.equals(bmp)) {
			// 元になったサムネイルを解放
			if (null != bmp && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}

		return resizedSmallThumb;
	}


	/**
	 * スモールサムネイル追加
	 * @param smallThumb スモールサムネイル
	 * @param index 枚数
	 */
	private void addSmallThumbnail(Bitmap smallThumb, int index) {
		// Row one holds the 15 newest thumbnails; from the 16th image (index 15) on, the oldest in
		// row one, at child 14, moves to the front of row two, so 30 images fill both rows.
		if (index >= 15) {
			int moveViewIndex = 14;
			View moveView = m_Thumbnail1LinearLayout.getChildAt(moveViewIndex);
			m_Thumbnail1LinearLayout.removeViewAt(moveViewIndex);
			m_Thumbnail2LinearLayout.addView(moveView ,0);
		}

		ImageView thumbnail = new ImageView(getApplicationContext());
		// Every thumbnail view is a square of m_SmallThumbWidth pixels.
		thumbnail.setLayoutParams(new LinearLayout.LayoutParams(m_SmallThumbWidth, m_SmallThumbWidth));
		thumbnail.setImageBitmap(smallThumb);
		m_Thumbnail1LinearLayout.addView(thumbnail,0);
	}


	/**
	 * 選択ダイアログの結果を取得する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an accepted chooser result is used; its Intent carries the component the user
		// picked.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CHOOSER) {
			if (data != null) {
				try {
					// 選択されたアプリのランチャー用アクティビティを探す
					Intent actionMainIntent = new Intent();
					actionMainIntent.setAction(Intent.ACTION_MAIN);
					actionMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Looks for a launcher activity in the same package as the picked component;
					// when one is found it is started with ACTION_MAIN, otherwise the picked
					// component itself is started with ACTION_MAIN.
					List<ResolveInfo> resolveMain = getPackageManager().queryIntentActivities(actionMainIntent, PackageManager.MATCH_DEFAULT_ONLY);

					ResolveInfo resolveGallery = new ResolveInfo();
					boolean isRunActionMain = false;

					Iterator<ResolveInfo> iteratorMain = resolveMain.iterator();
					while (iteratorMain.hasNext()) {
						ResolveInfo main = iteratorMain.next();
						if (main.activityInfo.packageName.equals(data.getComponent().getPackageName())) {
							resolveGallery = main;
							isRunActionMain = true;
							break;
						}
					}

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					if (isRunActionMain) {
						intent.setClassName(resolveGallery.activityInfo.packageName, resolveGallery.activityInfo.name);
					} else {
						intent.setComponent(data.getComponent());
					}
					try {
						// The first try passes the receive folder URI; if that start throws, the
						// app is started again without data, and a second failure is only logged
						// by the outer catch.
						intent.setData(Uri.parse(URI_FILE + Environment.getExternalStorageDirectory().toString() + RECEIVE_FOLDER));
						startActivity(intent);
					} catch (Exception e) {
						// フォルダ指定なしで起動する
						intent.setData(null);
						startActivity(intent);
					}
				} catch (Exception e) {
					PhotoGateUtil.writeLog("onActivityResult", e);
				} catch (OutOfMemoryError e) {
					PhotoGateUtil.writeLog("onActivityResult", e);

					connectEndDialog(true);
				}
			}
		}
	}


	/**
	 * メッセージ受信時の処理
	 * @param msg 接続状態を通知してくれるメッセージ
	 */
	public boolean handleMessage(Message msg) {
		// 接続終了後は処理しない
		if (m_IsConnectEnd) {
			return false;
		}

		PhotoGateUtil.callbackWriteLog("フォトレシーバー", msg.what);
		switch (msg.what)
		{
		// A successful read needs nothing here; the image is processed when the SDK sends the
		// receive-complete event with the size in arg1.
		case EVENTTYPE_RECEIVED_IMAGE_SUCCESS:
			break;
		case EVENTTYPE_RECEIVED_IMAGE_FAILED:
			// 矢印非表示
			endArrowAnimation();
			waitReceive();
			break;
		case EVENTTYPE_RECEIVE_IMAGE:
			try {
				// Moves one image from waiting to started; with one announced image, stock goes
				// from 1 to 0 and the start count to 1 while the end count stays 0 until its
				// animation ends.
				m_stockAnimation--;
				m_ReceiveImageStartCount++;
				// At the limit no read starts, though the counters above have already moved.
				if (m_ReceiveImageCount < RECEIVE_LIMIT) {
					if (null != m_ThumbnailImage && !m_ThumbnailImage.isRecycled()) {
						m_ThumbnailImage.recycle();
						m_ThumbnailImage = null;
					}

					if (null != m_ImageReceive) {
						m_ImageReceive.setImageDrawable(null);
					}

					// アニメーション、読込開始
					startArrowAnimation();

					// The SDK reads run on a worker thread so the main thread is not held up; a
					// non-zero result from either ReadImageInfo or ReadImage is turned into an
					// exception and reported back as EVENTTYPE_RECEIVED_IMAGE_FAILED.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// 画像情報取得
								ImageInformation receivedImageInfo
								= new ImageInformation();
								long ret = m_FFIRSDK.ReadImageInfo(
										1,
										null,
										receivedImageInfo);
								if( ret != 0 )
								{
									throw new Exception("画像情報取得に失敗しました。");
								}

								// 画像データ読込
								m_ReceivedImageSize = (int)receivedImageInfo.dataSize;
								// The byte buffer is sized exactly to the size the SDK reported;
								// the receive-complete handler later checks the transferred size
								// against it.
								m_ReceivedImageData = new byte[m_ReceivedImageSize];
								long ret1 = m_FFIRSDK.ReadImage(1, m_ReceivedImageData, m_ReceivedImageSize);
								if(ret1 != 0 )
								{
									throw new Exception("画像取得に失敗しました。");
								}

								Message msg = Message.obtain();
								msg.what = EVENTTYPE_RECEIVED_IMAGE_SUCCESS;
								m_Handler.sendMessage(msg);
								// Marks a read as in progress so connectEndDialog cancels it; the
								// receive-complete handler clears the mark.
								m_ReadingImageFlg = true;
							} catch (Exception e) {
								// A failed read counts as a finished animation, so the start and
								// end counts match again and the next add-image event can begin a
								// read.
								m_IsAnimation = false;
								m_AnimeEndCount++;

								Message msg = Message.obtain();
								msg.what = EVENTTYPE_RECEIVED_IMAGE_FAILED;
								m_Handler.sendMessage(msg);

								PhotoGateUtil.writeLog("画像受信", e);
							} catch (OutOfMemoryError e) {
								Message msg = Message.obtain();
								msg.what = EVENTTYPE_RECEIVED_IMAGE_FAILED;
								m_Handler.sendMessage(msg);

								PhotoGateUtil.writeLog("画像受信", e);

								// The dialog needs the main thread.
								m_Handler.post(new Runnable() {
									@Override
									public void run() {
										connectEndDialog(true);
									}
								});
							}
						}
					}).start();
				}
			} catch (Exception e) {
				m_IsAnimation = false;
				m_AnimeEndCount++;

				endArrowAnimation();
				waitReceive();

				PhotoGateUtil.writeLog("画像受信", e);
			} catch (OutOfMemoryError e) {
				endArrowAnimation();
				waitReceive();

				PhotoGateUtil.writeLog("画像受信", e);

				connectEndDialog(true);
			}
			break;
		// The camera is already gone, so m_IsDisconnected keeps cameraClose from calling Close and
		// the limit check from closing again, and false keeps connectEndDialog from queuing
		// EVENTTYPE_CLOSE.
		case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
		case EVENTTYPE_WIFI_CHANGED:
			// 切断済みとして終了表示
			m_IsDisconnected = true;
			connectEndDialog(false);
			break;
		case ControlFFIR.SDK_EVENTTYPE_ERROR:
			try {
				// The SDK's error number is logged in hexadecimal before the connection is ended.
				PhotoGateUtil.writeLog("カメラやSDKでエラー発生","エラー " + Long.toHexString(m_FFIRSDK.GetErrorNumber()));

				endArrowAnimation();
				// 「接続中」時に切断
				connectEndDialog(true);
			} catch (Exception e) {
				PhotoGateUtil.writeLog("カメラorSDKエラー", e);
			}  catch (OutOfMemoryError e) {
				PhotoGateUtil.writeLog("カメラorSDKエラー", e);

				// 「接続中」時に切断
				connectEndDialog(true);
			}
			break;
		case EVENTTYPE_CLOSE:
			// The flag is set before cameraClose so no further message is processed during the
			// close sequence.
			m_IsConnectEnd = true;
			cameraClose(CloseKey.other);
			break;
		case ControlFFIR.SDK_EVENTTYPE_ADDIMAGE:
			// 受信メッセージ上がってくる
			// 前のアニメーションが終わっていれば受信開始、待ち枚数を加算
			if (!m_IsAnimation) {
				if (m_AnimeEndCount != m_ReceiveImageStartCount) {
					// なにもしない
				} else {
					Message m = Message.obtain();
					m.what = EVENTTYPE_RECEIVE_IMAGE;
					m_Handler.sendMessage(m);
					// The flag is set at once, and the count below rises before the queued message
					// is handled, so no second read is queued meanwhile.
					m_IsAnimation = true;
				}
			}

			m_stockAnimation++;
			break;
		case ControlFFIR.SDK_EVENTTYPE_RECEIVE_COMPLETE:
			try {

				m_ReadingImageFlg = false;
				// arg1 carries the transferred size; a mismatch with the expected size is treated
				// as a failed image, and the counters advance so the next one can start.
				if (m_ReceivedImageSize != msg.arg1) {
					m_IsAnimation = false;
					m_AnimeEndCount++;

					// 矢印非表示
					endArrowAnimation();

					waitReceive();

					break;
				}

				// 受信画像の保存
				String receiveImage
					= PhotoGateUtil.saveImageFile(m_ReceivedImageData, m_ReceivedImageSize);
				m_ReceivedImageData = new byte[] {(byte)0xF8,(byte)0x9F};

				// 保存したファイルを即時見ることができるように登録
				new PhotoGateUtil.MediaScannerNotifier(
						this.getApplicationContext(), receiveImage, PhotoGateUtil.JPG_MIME_TYPE);

				if (null == receiveImage) {
					// メモリ不足エラー
					endArrowAnimation();
					memoryFullError();

					break;
				}

				// 画像を単一フレームに追加
				m_ImageFilePath = receiveImage;
				// The path goes into the slot of the current count before it is incremented, so
				// the first image lands in slot 0 and the count becomes 1.
				m_ImageFilePaths[m_ReceiveImageCount] = receiveImage;
				m_ReceiveImageCount++;

				startReceiveAnimation();

				//GA機能　受信枚数・動画ファイル
				if (PhotoGateUtil.isJpegFile(receiveImage)) {
					TraceUtility.storeTrace(
						this,
						TraceDefinition.GACategory.PHOTORECEIVER,
						TraceDefinition.GAAction.PHOTORECEIVER_RECEIVENUM_PICTURE);
				} else {
					TraceUtility.storeTrace(
							this,
							TraceDefinition.GACategory.PHOTORECEIVER,
							TraceDefinition.GAAction.PHOTORECEIVER_RECEIVENUM_MOVIE);
				}

				//GA機能　3M 以上のサイズの画像があるか否か
				if (!TraceUtility.isSavedparam(
						this,
						TraceDefinition.GACategory.PHOTORECEIVER,
						TraceDefinition.GAAction.PHOTORECEIVER_SETTING_3M)
						&& PhotoGateUtil.isJpegFile(receiveImage)) {

					// FILE_SEZE_3M is 3 × 1024 × 1024 bytes. The guard above records this label only
					// while none has been saved yet.
					if (m_ReceivedImageSize < PhotoGateUtil.FILE_SEZE_3M) {
						TraceUtility.storeTraceWithlabel(
							this,
							TraceDefinition.GACategory.PHOTORECEIVER,
							TraceDefinition.GAAction.PHOTORECEIVER_SETTING_3M,
							"0");
					} else {
						TraceUtility.storeTraceWithlabel(
							this,
							TraceDefinition.GACategory.PHOTORECEIVER,
							TraceDefinition.GAAction.PHOTORECEIVER_SETTING_3M,
							"1");
					}
				}
			} catch (Exception e) {

				// エラーでも次の画像を処理
				m_IsAnimation = false;
				m_AnimeEndCount++;

				PhotoGateUtil.writeLog("本画像転送完了", e);
			}  catch (OutOfMemoryError e) {
				PhotoGateUtil.writeLog("本画像転送完了", e);

				connectEndDialog(true);
			}
			break;
		default:
			PhotoGateUtil.writeLog("フォトレシーバー", "カメラから想定外のイベント受信(メッセージ番号:" + String.valueOf(msg.what) + ")");
			break;
		}
		return false;
	}


	/** 枚数達成エラー */
	private void limitError() {
		// The limit path closes the SDK connection first; the limit dialog follows from
		// cameraClose.
		cameraClose(CloseKey.limit);
	}


	/** 枚数達成エラーダイアログ表示 */
	private void limitErrorDialog() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoReceiverReceiveActivity.this);
			// The limit dialog states RECEIVE_LIMIT, which is 30.
			String message = String.format(getResources().getString(R.string.DLG_TEXT_IMAGE_OVER), RECEIVE_LIMIT);
			dialog.setMessage(message);
			dialog.setNegativeButton(getText(R.string.COMMON_OK).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The connection is already closed by cameraClose, so the end dialog is shown
					// with false and no second close is queued.
					connectEndDialog(false);
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back on this dialog also dismisses it and shows the end dialog; returning
					// false leaves normal key handling in place.
					if(KeyEvent.KEYCODE_BACK == keyCode) {

						//バックボタン時
						dialog.dismiss();
						connectEndDialog(false);
					}
					return false;
				}
			});
			dialog.show();
		} catch (Exception e) {
			PhotoGateUtil.writeLog("上限到達エラーダイアログ", e);
		}  catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("上限到達エラーダイアログ", e);

			connectEndDialog(true);
		}
	}

	/**
	 * メモリエラー発生
	 */
	private void memoryFullError() {
		// カメラ切断
		cameraClose(CloseKey.memoryFull);
	}


	/** 容量不足エラーダイアログ表示 */
	private void memoryFullErrorDialog() {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoReceiverReceiveActivity.this);
			String message = getResources().getString(R.string.DLG_TEXT_MEMORY_FULL);
			dialog.setMessage(message);
			dialog.setNegativeButton(getText(R.string.COMMON_OK).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// As with the limit dialog, OK and Back both lead to connectEndDialog(false)
					// because the connection is already closed.
					connectEndDialog(false);
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(KeyEvent.KEYCODE_BACK == keyCode) {

						//バックボタン時
						dialog.dismiss();
						connectEndDialog(false);
					}
					return false;
				}
			});
			dialog.show();
		} catch (Exception e) {
			PhotoGateUtil.writeLog("容量不足エラーダイアログ", e);
		}  catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("容量不足エラーダイアログ", e);

			connectEndDialog(true);
		}
	}


	/**
	 * カメラと接続中にクローズ
	 */
	private void cameraClose(final CloseKey key) {
		try {
			// Shows a closing dialog, then checks every 500 ms; once it is showing, the runnable
			// closes the SDK unless the camera already disconnected, dismisses it, and opens the
			// follow-up dialog for the limit or full storage keys.
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoReceiverReceiveActivity.this);
			builder.setMessage(getResources().getString(R.string.DLG_TEXT_UNDO_CONNECT));
			final AlertDialog dialog = builder.create();
			dialog.show();

			final Handler closeHandler = new Handler();

			// The runnable is kept in a field so it can post itself again through closeHandler
			// while the dialog is not yet showing.
			m_CloseRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						if (dialog.isShowing()) {

							if (!m_IsDisconnected) {
								m_FFIRSDK.Close();
							}

							dialog.dismiss();

							if (CloseKey.limit == key) {
								// 転送枚数達成ダイアログ
								limitErrorDialog();
							} else if (CloseKey.memoryFull == key) {
								// メモリエラーダイアログ
								memoryFullErrorDialog();
							}
						} else {
							closeHandler.postDelayed(m_CloseRunnable, UNDO_CONNECT_DLG_WAIT_TIME);
						}
					} catch (Exception e) {
						PhotoGateUtil.writeLog("カメラ切断", e);
					}
				}
			};

			closeHandler.postDelayed(m_CloseRunnable, UNDO_CONNECT_DLG_WAIT_TIME);
		} catch (Exception e) {
			PhotoGateUtil.writeLog("カメラ接続のクローズ", e);
		}
	}

	/**
	 * アクティビティ終了
	 */
	private void finishActivity() {
		// リソース解放
		if (null != m_ResizedBgBmp && !m_ResizedBgBmp.isRecycled()) {
			m_ResizedBgBmp.recycle();
			m_ResizedBgBmp = null;
		}

		if (null != m_BgBmpDrawable) {
			if (null != m_BgBmpDrawable.getBitmap()
					&& !m_BgBmpDrawable.getBitmap().isRecycled()) {
				m_BgBmpDrawable.getBitmap().recycle();
			}
		}

		if (null != m_LinearLayoutImageReceiveRoot) {
			BitmapDrawable bd = (BitmapDrawable)m_LinearLayoutImageReceiveRoot.getBackground();
			if (null != bd.getBitmap()
					&& !bd.getBitmap().isRecycled()) {
				bd.getBitmap().recycle();
			}

			m_LinearLayoutImageReceiveRoot.setBackgroundDrawable(null);
			m_LinearLayoutImageReceiveRoot = null;
		}


		if (null != m_ThumbnailImage && !m_ThumbnailImage.isRecycled()) {
			m_ThumbnailImage.recycle();
			m_ThumbnailImage = null;
		}

		// Slots of m_SmallThumb past the number of received images are still null and are skipped.
		for (Bitmap thumb : m_SmallThumb) {
			if (null != thumb && !thumb.isRecycled()) {
				thumb.recycle();
			}
		}

		// ボタン、メッセージを非表示
		m_CloseButton.setVisibility(Button.INVISIBLE);
		m_GalleryButton.setVisibility(Button.INVISIBLE);
		m_ShareButton.setVisibility(Button.INVISIBLE);
		m_ReceiveCompleteText.setVisibility(TextView.INVISIBLE);
		m_DateTakenText.setVisibility(TextView.INVISIBLE);

		// ビューをクリーンアップ
		PhotoGateUtil.cleanupView(findViewById(R.id.linearLayoutImageReceiveRoot));

		finish();
	}

	/**
	 * アクティビティがバックグラウンドに回ってしまったことを通知する。
	 */
	@Override
	public void onStop() {
		// onStart and onStop bracket the trace for this screen, so each visible period is recorded
		// once.
		super.onStop();

		//GA機能 トレース関連
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTORECEIVER_RECEIVE_VIEW);
	}

	/**
	 * アクティビティが再開された時に通知する。
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//GA機能 トレース関連
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTORECEIVER_RECEIVE_VIEW);
	}

	/**
	 * Chooses what cameraClose does after closing: limit opens the limit dialog, memoryFull opens
	 * the storage dialog, and other opens nothing more.
	 */
	private enum CloseKey {
		/** 転送枚数 */
		limit,
		/** メモリフルエラー */
		memoryFull,
		/** その他のエラー */
		other
	}
}
