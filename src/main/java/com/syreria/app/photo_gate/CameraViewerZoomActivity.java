/*
 * Shows one camera image full-screen and can save the full image to device storage, driving the
 * ControlFFIR instance returned by GetInstance through one Handler. onCreate registers m_Handler
 * with ControlFFIR and ControlViewErrorEvent. The first onResume posts EVENTTYPE_READ_ZOOM_START,
 * which starts thumbnail view mode, reads the image info and asks for the image bytes into
 * m_ImageData. The SDK's receive-complete message then either decodes and displays those bytes, or
 * writes them to a file once the save button has cleared m_IsStartThumbnail and
 * EVENTTYPE_READ_IMAGE_START has switched the camera to image view mode. Failures close the SDK
 * session and show a CustomDialog, and finishActivity waits for that dialog to close before
 * tearing down.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

/**
 * Implements Handler.Callback so every SDK event, error event and internal request arrives in
 * handleMessage on the thread that created m_Handler. memoryRelease from MemoryReleaseInterface
 * leads into the same finishActivity teardown.
 */
public class CameraViewerZoomActivity
		extends Activity
		implements Handler.Callback, MemoryReleaseInterface {
    /** intent extraキー定義：表示用画像インデックス */
    private final String EXTRA_ZOOM_INDEX = "index";

    /** メッセージ定義：表示用画像情報取得 */
    private final int EVENTTYPE_READ_ZOOM_START = 101;

    /** メッセージ定義：画像情報取得 */
    private final int EVENTTYPE_READ_IMAGE_START = 102;

    /** メッセージ定義：E2ダイアログ表示 */
    public final static int EVENTTYPE_E2 = 103;

    /** メッセージ定義：OUT_OF_MEMORY ERROR発生 */
    public final static int EVENTTYPE_OUTOFMEMORY_ERROR = 104;

    /** finishActivity再呼び出しの待ち時間 */
    private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;

    /** 画面のハンドラ */
    private Handler m_Handler;

    /** Camera SDKクラス */
    private ControlFFIR m_CameraSDK;

    /**
     * Camera-side image index, read from the "index" extra with 0 as default. It is used for
     * ReadImageInfo, ReadImage and the CacheImage lookup, and minus one for
     * updateImageStatusReceived.
     */
    private int m_ImageIndex;
    /* プレビュー表示のImageView用のBitmap */
    private Bitmap m_ZoomBitmap;
    /**
     * Full-size bitmap decoded by getResizedImage. The displayed m_ZoomBitmap is a rotated and
     * possibly scaled copy of it, and both are recycled together wherever the view is cleared.
     */
    private Bitmap m_BeforeBmp;
    /* プレビュー表示のImageView */
    private ScalableView m_ZoomImageView;
    private ProgressDialog m_ReadingProgress;// 読込中プログレスダイアログ
    private ProgressDialog m_SavingProgress;// 保存中プログレスダイアログ
    private ImageView m_CloseButton;
    private ImageView m_SaveButton;
    private TextView m_PhotoDateTextView;

    /**
     * Kept while a dialog created here may be on screen. handleMessage drops the reference once
     * the dialog is no longer showing, and finishActivity and the posted progress display both
     * test it.
     */
    private CustomDialog m_ErrorDlg = null;// 例外エラーダイアログ

    /**
     * Set at the end of finishActivity. Repeated close requests from the button, the back key,
     * memoryRelease or delayed retries then return early instead of tearing down twice.
     */
    private boolean m_IsFinished = false;// 画面終了済みか
    /**
     * Chooses the branch of the receive-complete handling: true displays the received data, and
     * false (set by the save button) writes it to a file.
     */
    private boolean m_IsStartThumbnail = true; // サムネイルの取りこみ中か、本画像の取りこみ中か

    /**
     * onResume runs again each time the activity returns to the foreground; this flag makes only
     * the first run start the image read.
     */
    private boolean m_IsRestart = false; // onResume()での2回目以降の実行を防ぐためのフラグ

    /**
     * Buffer of exactly m_ImageInfo.dataSize bytes, allocated before each ReadImage call. On the
     * save path it is reused unchanged when the camera reports the same image information.
     */
    private byte[] m_ImageData; // 画像データ

    /**
     * Replaced by a fresh object before each ReadImageInfo call. Its dataSize must equal msg.arg1
     * of the receive-complete message, or the transfer is handled as an error.
     */
    private ImageInformation m_ImageInfo;

    /**
     * Set by getResizedImage when the long side exceeds 2048 px. While true, the save path reads
     * the image from the camera again instead of reusing m_ImageData.
     */
    private boolean m_IsResize = false;

    //画面生成時に拡大表示ボタンが押下された時の動き
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトをセット
        setContentView(R.layout.camera_viewer_zoom);

        // アプリケーションコンテキストをstatic変数に保存
        PhotoGateUtil.ctx_target = getApplicationContext();

        // Any exception during setup is only logged, so the activity stays open with whatever
        // views were wired before the failure.
        try {
        	PhotoGateUtil.writeNativeHeapLog("CameraViewerZoomActivity.onCreate");

            //各パラメタをセットする
        	Intent intent = getIntent();
            // 表示用のインデックス
            m_ImageIndex = intent.getIntExtra(EXTRA_ZOOM_INDEX, 0);

            // Camera SDKクラスを取得する
            m_CameraSDK = ControlFFIR.GetInstance();
            // Activityを保存する
            m_CameraSDK.SetActivity(this);

            // ハンドラーを作成する
            m_Handler = new Handler(this);
            // ハンドラーをカメラSDKにわたす
            m_CameraSDK.SetHandler(m_Handler);

            //エラーイベント発生ダイアログ表示用
            ControlViewErrorEvent controlViewErrorEvent = ControlViewErrorEvent.GetInstance();
            // Error events from ControlViewErrorEvent now reach this activity's handler;
            // finishActivity sets the handler back to null.
            controlViewErrorEvent.setHandler(m_Handler);

            // 処理中ダイアログ表示のための準備
            m_ReadingProgress = new ProgressDialog(this);
            m_ReadingProgress.setMessage(this.getResources().getString(R.string.COMMON_PROCESSING));
            // Not cancelable, so the back key does not dismiss it. It is dismissed when the
            // received image is displayed, when an error dialog is shown, or in finishActivity.
            m_ReadingProgress.setCancelable(false);

            //戻るボタンのリスナを設定
            m_CloseButton = (ImageView)findViewById(R.id.buttonClose);
            // Ends thumbnail view mode on the camera. A nonzero return code closes the session and
            // shows the error dialog. finishActivity is called either way and then defers itself
            // while that dialog is showing.
            m_CloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long retCode;

                    // サムネイル一覧の表示を終了
                    retCode = m_CameraSDK.StopThumbnailView();
                    if (retCode != 0L) {
                    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
                        // プレビュー画面のRTPセッションの終了
                        m_CameraSDK.Close();
                    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
                        PhotoGateUtil.writeLog("サムネイル一覧表示終了をカメラに設定",
                                        		"エラー " + Long.toHexString(retCode));
                        showErrorDialogToTop();
                    }

                    finishActivity();
                }
            });
            // Stays disabled until the first receive-complete message displays the image, and
            // onBackPressed checks this state too.
            m_CloseButton.setEnabled(false);

            //取りこみリスナを設定
            m_SaveButton = (ImageView)findViewById(R.id.buttonSave);
            m_SaveButton.setImageResource(R.drawable.btn_singleimport_disable);
            m_SaveButton.setEnabled(false);
            // Records the trace event, switches m_IsStartThumbnail to the save branch, blocks the
            // view and frees both bitmaps. It then posts EVENTTYPE_READ_IMAGE_START so the camera
            // calls start after this click handler returns.
            m_SaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //拡大画面の取り込みのGA送信
                    TraceUtility.storeTrace(
                            CameraViewerZoomActivity.this,
                            TraceDefinition.GACategory.PHOTOGATE,
                            TraceDefinition.GAAction.PHOTOGATE_ZOOM_RECEIVE);
                    m_IsStartThumbnail = false;

                    m_ZoomImageView.setEnabled(false);
                    //処理中ダイアログ表示
                    m_SavingProgress = new ProgressDialog(v.getContext());
                    m_SavingProgress.setMessage(getResources().getString(R.string.COMMON_PROCESSING));
                    m_SavingProgress.setCancelable(false);
                    m_SavingProgress.show();

                    if (m_ZoomBitmap != null && !m_ZoomBitmap.isRecycled()) {
                        m_ZoomBitmap.recycle();
                    }
                    m_ZoomBitmap = null;
                    if( null != m_BeforeBmp && !m_BeforeBmp.isRecycled() ){
                    	m_BeforeBmp.recycle();
                    }
                    m_BeforeBmp = null;

                    m_ZoomImageView.setImageDrawable(null);

                    // The re-enable in handleMessage runs only in the display branch, which
                    // m_IsStartThumbnail now skips, so the save button stays disabled for the rest
                    // of this activity.
                    m_SaveButton.setEnabled(false);
                    m_SaveButton.setImageResource(R.drawable.btn_singleimport_disable);

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 本画像情報読み込み処理
                            Message msg = Message.obtain();
                            msg.what = EVENTTYPE_READ_IMAGE_START;
                            m_Handler.sendMessage(msg);
                        }
                    });
                }
            });

            m_ZoomImageView = (ScalableView)findViewById(R.id.imageViewContents);
        }
        catch (Exception e) {
        	PhotoGateUtil.writeLog("カメラビューアー拡大表示", e);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	PhotoGateUtil.writeLog("拡大画面", "onResume");

    	// 2回目以降の処理を防ぐ
    	if (!m_IsRestart) {
    		m_IsRestart = true;

            // サムネイル一覧表示の開始を行う
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = EVENTTYPE_READ_ZOOM_START;
                    m_Handler.sendMessage(msg);

                }
            });
		}
    }

    //デバイスの戻るボタンが押下された時の動き
    @Override
    public void onBackPressed() {
        // The back key does nothing until the first displayed image has enabled the close button.
        // After that it runs the same stop-and-finish sequence as the close button.
        if(m_CloseButton.isEnabled()) {
        	long retCode;

        	// サムネイル一覧の表示を終了
			PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView Start");
			retCode = m_CameraSDK.StopThumbnailView();
    		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView End");
			if (retCode != 0L) {
            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
				// プレビュー画面のRTPセッションの終了
				m_CameraSDK.Close();
            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
				PhotoGateUtil.writeLog("サムネイル一覧表示終了をカメラに設定",
										"エラー " + Long.toHexString(retCode));
				showErrorDialogToTop();
			}

			finishActivity();
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// release also runs from finishActivity. Its isRecycled and null checks let this second
    	// call pass over bitmaps that are already freed.
    	release();    // 変数開放
    }

    @SuppressWarnings("incomplete-switch")
	@Override
    public boolean handleMessage(Message msg) {
    	PhotoGateUtil.callbackWriteLog("拡大画面", msg.what);

    	// 閉じられたエラーダイアログの参照を破棄する
    	if (m_ErrorDlg != null && !m_ErrorDlg.isShowing()) {
        	m_ErrorDlg = null;
    	}

        long retCode;
        // SDK callbacks and error events are handled in this first switch; the activity's own
        // start and finish requests are handled in the second one below.
        switch (msg.what) {
	        // ---------------------
	        // ControlFFIRコールバック
	        // ---------------------

	        // 例外発生通知
	        case ControlFFIR.SDK_EVENTTYPE_ERROR:
				// Any SDK error: log the SDK's error number, close the session and show ERROR2
				// through showErrorDialogToTop.
				PhotoGateUtil.writeLog("画像取得処理", "エラー " + Long.toHexString(m_CameraSDK.GetErrorNumber()));
				PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
				// プレビュー画面のRTPセッションの終了
				m_CameraSDK.Close();
            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	            showErrorDialogToTop();
	            break;

	        // 画像取得完了通知
	        case ControlFFIR.SDK_EVENTTYPE_RECEIVE_COMPLETE:
	        	try {
	        		// 受信サイズが画像情報のサイズと一致しなければエラー
	        		if( msg.arg1 != m_ImageInfo.dataSize ){
	        			PhotoGateUtil.writeLog("CameraViewerZoomActivity", "msg.arg1("+msg.arg1+") != m_ImageInfo.dataSize("+m_ImageInfo.dataSize+")");
	        			PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
            			// RTPセッションを閉じる
	        			m_CameraSDK.Close();
            			PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	        			showErrorDialogToTop();
	        			break;
		        	}
		        	// Display branch: dismiss the wait dialog, enable close and save, decode the
		        	// bytes fitted to the view, save a thumbnail file and show the photo date read
		        	// back from that file.
		        	if (m_IsStartThumbnail) {
	        			m_ReadingProgress.dismiss();
	        			m_CloseButton.setEnabled(true);
	        			m_SaveButton.setImageResource(R.drawable.btn_singleimport);
	        			m_SaveButton.setEnabled(true);
		        		//画像を読み込み、現在のViewのサイズに合わせて、縮小する
			        	// 回転を調べる
				        int rotate = PhotoGateUtil.getRotate(m_ImageInfo.orientation);
				        // 画像データをBitmapに取り込む、リサイズする
				        m_ZoomBitmap = getResizedImage(m_ImageData,m_ImageData.length,m_ZoomImageView.getWidth(), m_ZoomImageView.getHeight(),rotate);
				        // Imageviewに取り込んだ画像を表示
				        m_ZoomImageView.setImageBitmap(m_ZoomBitmap);
				        String fileName =  PhotoGateUtil.saveThumbnailFile(m_ImageData, (int)m_ImageInfo.dataSize);

				        String datetime =  PhotoGateUtil.getPhotoDateForDisplayInZoom(fileName);
			        	m_PhotoDateTextView =  (TextView)findViewById( R.id.textViewPhotoDate );
			        	m_PhotoDateTextView.setText(datetime);
			        }else{
	        			// Save branch: image view mode is ended first, and the buffer is written
	        			// to a file only if that call returns 0.
	        			PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopImageView Start");
						retCode = m_CameraSDK.StopImageView();
	            		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopImageView End");
						if (retCode != 0L) {
	        				PhotoGateUtil.writeLog("本画像取り込み終了をカメラに設定",
	                               "エラー " + Long.toHexString(retCode));
							m_CameraSDK.Close();
							showErrorDialogToTop();
						} else {
							String fileName;
				            try {
		                        // 取り込み画像を保存する
		                        fileName = PhotoGateUtil.saveImageFile(m_ImageData, (int)m_ImageInfo.dataSize);
		    				} catch (Exception e) {
		     					// A save that throws is handled like full storage: setFinishOn,
		     					// close the session and show MEMORY_FULL. The break leaves the
		     					// switch, so no toast is shown.
		     					CameraViewerThumbnailActivity.setFinishOn();
		    					PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
		    					m_CameraSDK.Close();
		    					PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
			                    m_ErrorDlg = new CustomDialog(this, CustomDialog.DialogKey.MEMORY_FULL);
		                        if (m_ErrorDlg != null) {
		                            m_ErrorDlg.show();
				                }
		                        break;
		    				}
				            // Drops the reference to the large buffer once it is written, so the
				            // image bytes can be garbage collected before the media scan and
				            // status update.
				            m_ImageData = new byte[]{(byte)0xf8, (byte)0x9f};

			                // A null file name gets the same handling as a save exception, with
			                // the MEMORY_FULL dialog.
			                if (fileName != null) {
		                	// MediaScannerConnectionインスタンスを作成し接続する
		                	new PhotoGateUtil.MediaScannerNotifier(getApplicationContext(), fileName, PhotoGateUtil.JPG_MIME_TYPE, m_Handler );

	    	                    //取得したImageInformationをキャッシュから再び取り出す
	    	                    ImageInformation cacheImgInfo = CacheImage.getImageInfo(m_ImageIndex);
	    	                    if (cacheImgInfo == null) {
	    	                    	cacheImgInfo = m_ImageInfo;
	    	                    }
	    	                    // Uses the cached info when CacheImage has one, else the info just
	    	                    // read. The status index is m_ImageIndex - 1, one below the index
	    	                    // used with the SDK.
	    	                    PhotoGateUtil.updateImageStatusReceived(m_ImageIndex - 1, cacheImgInfo.strInternalName, cacheImgInfo.strCaptureDateTime, cacheImgInfo.dataSizeThumbnail);

	     				        String msgStr = this.getResources().getString(R.string.CAMERAVIEWER_TOAST_SAVE);
	     						    Toast.makeText(this, msgStr, Toast.LENGTH_SHORT).show();
			                }
			                else {
	     						CameraViewerThumbnailActivity.setFinishOn();
	    						PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
	    						m_CameraSDK.Close();
	    						PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
			                    m_ErrorDlg = new CustomDialog(this, CustomDialog.DialogKey.MEMORY_FULL);
		                        if (m_ErrorDlg != null) {
		                            m_ErrorDlg.show();
		                        }
			                }
						}
			        }
				} catch (OutOfMemoryError e) {
					PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
					m_CameraSDK.Close();
					PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
					PhotoGateUtil.writeLog("本画像転送完了", e);
		            showErrorDialogToTop();
				} catch (Exception e) {
					PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
					m_CameraSDK.Close();
					PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
					PhotoGateUtil.writeLog("本画像転送完了", e);
		            showErrorDialogToTop();
				}
	        	break;


            // 転送エラー通知
	        case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT:
	            // On a disconnect the dialog is shown, but this case does not call Close.
	            showErrorDialogToTop();
	            break;

            // error通知
	        case EVENTTYPE_E2:
				showErrorDialogToTop();
				// リサイクルしてからViewに破棄をさせる
				if (m_ZoomBitmap != null && !m_ZoomBitmap.isRecycled()) {
		            m_ZoomBitmap.recycle();
		        }
		        m_ZoomBitmap = null;
		        if( null != m_BeforeBmp && !m_BeforeBmp.isRecycled() ){
		        	m_BeforeBmp.recycle();
		        }
		        m_BeforeBmp = null;
				m_ZoomImageView.setImageDrawable(null);

                PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
                m_CameraSDK.Close();
                PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	            break;

            // Memory Full error通知
	        case EVENTTYPE_OUTOFMEMORY_ERROR:
	        	// showOutOfMemoryErrorDialog also calls setFinishOn. Both bitmaps are then freed
	        	// and the view cleared before the session is closed.
	        	showOutOfMemoryErrorDialog();
				// リサイクルしてからViewに破棄をさせる
				if (m_ZoomBitmap != null && !m_ZoomBitmap.isRecycled()) {
		            m_ZoomBitmap.recycle();
		        }
		        m_ZoomBitmap = null;
		        if( null != m_BeforeBmp && !m_BeforeBmp.isRecycled() ){
		        	m_BeforeBmp.recycle();
		        }
		        m_BeforeBmp = null;
				m_ZoomImageView.setImageDrawable(null);
	        	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
	            m_CameraSDK.Close();
                PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	            break;
	    }

        switch (msg.what) {
	        case EVENTTYPE_READ_ZOOM_START:
	        	// サムネイル一覧の表示開始を行う

				// プログレスダイアログを表示する（この処理で既にエラーを表示していれば表示しない）
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (m_ErrorDlg == null) {
							m_ReadingProgress.show();
						}
					}
				});
	        	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StartThumbnailView Start");
				retCode = m_CameraSDK.StartThumbnailView();
            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StartThumbnailView End");
				if (retCode != 0L) {
	            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
		            // カメラとのRTPセッションを閉じる
					m_CameraSDK.Close();
	            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
		            PhotoGateUtil.writeLog("サムネイル一覧表示開始をカメラに設定",
		            		               "エラー " + Long.toHexString(retCode));
			        showErrorDialogToTop();
				} else {
					PhotoGateUtil.writeLog("拡大画面", "StartThumbnailView OK");
					// 画像情報を取得する
					m_ImageInfo = new ImageInformation();
			    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImageInfo Start");
					retCode = m_CameraSDK.ReadImageInfo(m_ImageIndex, null, m_ImageInfo);
	            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImageInfo End");
	            	PhotoGateUtil.writeLog("拡大画面",
					               "表示用画像情報取得 : dataSize=" + (m_ImageInfo.dataSize / 1024) + "[KB]" +
									", width=" + m_ImageInfo.pixelWidth + ", height=" + m_ImageInfo.pixelHeight);

					if (retCode != 0L) {
						// 取得したStatusによりエラーメッセージを変更する
						if (retCode == ControlFFIR.SDK_ERRCODE_INVALID_IMAGE) {
	                        // サムネイル一覧の表示を終了
							PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView Start");
							long retStopCode = m_CameraSDK.StopThumbnailView();
				    		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView End");
							if (retStopCode != 0L) {
					        	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
								// プレビュー画面のRTPセッションの終了
								m_CameraSDK.Close();
				            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
								PhotoGateUtil.writeLog("サムネイル一覧表示終了をカメラに設定",
														"エラー " + Long.toHexString(retStopCode));
								showErrorDialogToTop();
								return false;
							}

							// サポート外の画像
							PhotoGateUtil.writeLog("画像情報の取得",
									"サポート外の画像 " + Long.toHexString(retCode));
							showErrorDialog();
						}
						else {
		                	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
							// RTPセッションを閉じる
							m_CameraSDK.Close();
		                	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
							PhotoGateUtil.writeLog("画像情報の取得",
													"その他エラー " + Long.toHexString(retCode));
				            showErrorDialogToTop();
						}
						return false;
					}
					else {

			            // 本画像を取得
			            m_ImageData = new byte[]{(byte)0xf8, (byte)0x9f};
				        // Buffer sized from the info just read. A zero return from ReadImage
				        // leaves the rest to the SDK_EVENTTYPE_RECEIVE_COMPLETE case, which reads
				        // this buffer.
				        m_ImageData = new byte[(int)m_ImageInfo.dataSize];
				    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImage Start");
				    	retCode = m_CameraSDK.ReadImage(m_ImageIndex,
															   m_ImageData, (int)m_ImageInfo.dataSize);
				    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImage End");

						if (retCode != 0L) {
							PhotoGateUtil.writeLog("画像情報の取得",
													"エラー " + Long.toHexString(retCode));
							m_CameraSDK.Close();
							showErrorDialogToTop();
						}
					}
				}
	        	break;
	        // Save path: switch the camera from thumbnail view to image view, then read the image
	        // info again in that mode.
	        case EVENTTYPE_READ_IMAGE_START:
	        	// サムネイル画像取得を終了する
				PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView Start");
				retCode = m_CameraSDK.StopThumbnailView();
        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView End");
	            if (retCode != 0L) {
	            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
		            // プレビュー画面のRTPセッションの終了
	        		m_CameraSDK.Close();
	            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	                PhotoGateUtil.writeLog("サムネイル一覧表示終了をカメラに設定",
	                						"エラー " + Long.toHexString(retCode));
	                showErrorDialogToTop();
		    		return false;
	            }
	            else {
		        	PhotoGateUtil.writeLog("拡大画面", "StopThumbnailView OK");
	        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StartImageView Start");
	        		// 本画像の取り込みを開始する
	                retCode = m_CameraSDK.StartImageView();
	        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StartImageView End");
	                if (retCode != 0L) {
	                    PhotoGateUtil.writeLog("本画像取り込み開始をカメラに設定",
	                    						"エラー " + Long.toHexString(retCode));
	                    m_CameraSDK.Close();
	                    showErrorDialogToTop();
	                }
	                else {
	                	//サムネイル画像情報を保存
	                	ImageInformation thumnailInfo = m_ImageInfo;
	                	// 画像情報を取得する
			        	m_ImageInfo = new ImageInformation();
				    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImageInfo Start");
						retCode = m_CameraSDK.ReadImageInfo(m_ImageIndex, null, m_ImageInfo);
		            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImageInfo End");
		            	PhotoGateUtil.writeLog("拡大画面",
					               "保存用画像情報取得 : dataSize=" + (m_ImageInfo.dataSize / 1024) + "[KB]" +
									", width=" + m_ImageInfo.pixelWidth + ", height=" + m_ImageInfo.pixelHeight);

						if (retCode != 0L) {
							// 取得したStatusによりエラーメッセージを変更する
			            	if (retCode == ControlFFIR.SDK_ERRCODE_INVALID_IMAGE) {
		                        // サムネイル一覧の表示を終了
								PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView Start");
								long retStopCode = m_CameraSDK.StopThumbnailView();
					    		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "StopThumbnailView End");
								if (retStopCode != 0L) {
						        	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
									// プレビュー画面のRTPセッションの終了
									m_CameraSDK.Close();
					            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
									PhotoGateUtil.writeLog("サムネイル一覧表示終了をカメラに設定",
															"エラー " + Long.toHexString(retStopCode));
									showErrorDialogToTop();
									return false;
								}

								// サポート外の画像
								PhotoGateUtil.writeLog("画像情報の取得",
										"サポート外の画像 " + Long.toHexString(retCode));
								showErrorDialog();
							}
							else {
			                	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
								// RTPセッションを閉じる
								m_CameraSDK.Close();
			                	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
								PhotoGateUtil.writeLog("画像情報の取得",
														"その他エラー " + Long.toHexString(retCode));
					            showErrorDialogToTop();
							}
							return false;
						}
						else {
							// If the image was not downscaled and all ten compared fields match,
							// the buffered bytes are reused. A RECEIVE_COMPLETE with arg1 =
							// dataSize is queued; it passes the size check and takes the save
							// branch because m_IsStartThumbnail is now false.
							if (!m_IsResize && equalImageInformation(thumnailInfo, m_ImageInfo)) {
								// 取得済みの画像データをそのまま保存する
								Message msgObj = Message.obtain();
						        msgObj.what = ControlFFIR.SDK_EVENTTYPE_RECEIVE_COMPLETE;
						        msgObj.arg1 = (int)m_ImageInfo.dataSize;
						        m_Handler.sendMessage(msgObj);
							}else{
				                //本画像を取得
					            m_ImageData = new byte[]{(byte)0xf8, (byte)0x9f};
						        // Otherwise the full image is fetched again into a new buffer of
						        // the newly read dataSize.
						        m_ImageData = new byte[(int)m_ImageInfo.dataSize];
						    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImage Start");
						    	retCode = m_CameraSDK.ReadImage(m_ImageIndex, m_ImageData, (int)m_ImageInfo.dataSize);
						    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "ReadImage End");
								if (retCode != 0L) {
									PhotoGateUtil.writeLog("画像取得処理",
															"エラー " + Long.toHexString(retCode));
									m_CameraSDK.Close();
									showErrorDialogToTop();
								}
							}
						}
				    }
	            }
	        	break;

	        // Activity終了要求
	        case PhotoGateUtil.EVENTTYPE_ACTIVITY_FINISH:
	        	try {
	        		finishActivity();
	        	} catch (Exception e) {
	        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
	        		m_CameraSDK.Close();
	        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	        		PhotoGateUtil.writeLog("Activity終了", e);
	        		showErrorDialogToTop();
	        	} catch (OutOfMemoryError e) {
	        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close Start");
	        		m_CameraSDK.Close();
	        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "Close End");
	        		PhotoGateUtil.writeLog("Activity終了", e);
	        		showErrorDialogToTop();
	        	}
	        	break;
        }

        // Returning false lets the Handler also run its own handleMessage, which does nothing on a
        // plain Handler like m_Handler.
        return false;
    }

    /**
     * 画像データをBitmapに取り込む、リサイズする
     * @return リサイズ後のビットマップデータ
     */
    private Bitmap getResizedImage(byte[] imageData, int imageLength, int viewW , int viewH,int rot){
        // Decodes the data, then rotates it by rot and caps the long side at 2048 px in one
        // createBitmap call. It then sets an image matrix that fits the result centered in viewW x
        // viewH, and gives the same values to the ScalableView.
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 画像から幅と高さを取得する
        options.inJustDecodeBounds = true;
        // This bounds-only pass only fills options; the width and height used below come from
        // m_BeforeBmp.
        BitmapFactory.decodeByteArray(imageData, 0, imageLength, options);

        // 実寸で生成する
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;                 // GC可能
        m_BeforeBmp = BitmapFactory.decodeByteArray(imageData, 0, imageLength, options);

        int bmpW;
		int bmpH;
    	// For 90 or 270 degrees, width and height swap after rotation: a 4000x3000 decode with rot
    	// 90 is treated as 3000 wide and 4000 high.
    	if(rot%180 == 0){
    		bmpW = m_BeforeBmp.getWidth();
    		bmpH = m_BeforeBmp.getHeight();
		}else {
    		bmpW = m_BeforeBmp.getHeight();
    		bmpH = m_BeforeBmp.getWidth();
    	}
        // Viewの幅高さ/Bitmapの幅高さで拡大率を計算
        float ratioW = (float)viewW / bmpW;
        float ratioH = (float)viewH / bmpH;


        // 拡大率が小さい方に合わせる
        float ratio = Math.min(ratioW, ratioH);

        // 回転
        Matrix matrix = new Matrix();
        matrix.postRotate(rot);

        // 長辺が2048pxを超える場合は縮小する
        int pixSize = Math.max(bmpW, bmpH);
        // Example: pixSize 4000 gives scale 0.512, so bmpW becomes 1536 and bmpH 2048. ratioW is
        // then 1080/1536 = 0.703125 and ratioH 1920/2048 = 0.9375, so ratio becomes 0.703125.
        if( pixSize > 2048 ){
        	int size = 2048;
        	float scale = size / (float)pixSize;
        	matrix.postScale(scale,scale);
        	bmpW = (int)(bmpW * scale);
        	bmpH = (int)(bmpH * scale);
            ratioW = (float)viewW / bmpW;
            ratioH = (float)viewH / bmpH;
            ratio = Math.min(ratioW, ratioH);
            m_IsResize = true;
        	PhotoGateUtil.writeLog("CameraViewerZoomActivity", String.format("2048px以上の画像をリサイズ scale=%f 変更後:width=%d height=%d",scale,bmpW,bmpH));
        }

        // The matrix rotates first and then applies any cap scale, with filtering on. The result
        // has roughly bmpW x bmpH pixels.
        Bitmap resizedThumb = Bitmap.createBitmap(m_BeforeBmp, 0, 0, m_BeforeBmp.getWidth(), m_BeforeBmp.getHeight(), matrix, true);

        // 中央寄せ用座標を計算する
        int x = (int)((viewW - (bmpW * ratio)) / 2 / ratio);
        int y = (int)((viewH - (bmpH * ratio)) / 2 / ratio);
        //リサイズ後の画像を物理サイズの中央寄せにしてImageViewの中に出力

        matrix = new Matrix();
        matrix.postTranslate(x, y);
        matrix.postScale(ratio, ratio);
        m_ZoomImageView.setImageMatrix(matrix);

        // ScalableViewクラスの初期処理
        m_ZoomImageView.initialize(x, y, ratio, resizedThumb.getWidth(), resizedThumb.getHeight(), m_Handler);

        return resizedThumb;
    }

	/**
	 * True only when all ten fields match: strInternalName is compared with equals and the other
	 * nine with ==.
	 */
	private boolean equalImageInformation(ImageInformation imgInfo1,ImageInformation imgInfo2) {
		return ( (imgInfo1.dataSize == imgInfo2.dataSize) &&
	        (imgInfo1.dataSizeThumbnail == imgInfo2.dataSizeThumbnail) &&
	        (imgInfo1.format == imgInfo2.format) &&
	        (imgInfo1.formatThumbnail == imgInfo2.formatThumbnail) &&
	        (imgInfo1.orientation == imgInfo2.orientation) &&
	        (imgInfo1.pixelHeight == imgInfo2.pixelHeight) &&
	        (imgInfo1.pixelHeightThumbnail == imgInfo2.pixelHeightThumbnail) &&
	        (imgInfo1.pixelWidth == imgInfo2.pixelWidth) &&
	        (imgInfo1.pixelWidthThumbnail == imgInfo2.pixelWidthThumbnail) &&
			(imgInfo1.strInternalName.equals(imgInfo2.strInternalName))
		);
	}

    /************************************
     * リソース解放
     ************************************/
    private void release() {
        // Frees both bitmaps, drops the image buffer and cleans the view tree under
        // rootCameraViewerZoom, then sets RESULT_OK with no data.
        if (m_ZoomBitmap != null && !m_ZoomBitmap.isRecycled()) {
            m_ZoomBitmap.recycle();
        }
        m_ZoomBitmap = null;
        if( null != m_BeforeBmp && !m_BeforeBmp.isRecycled() ){
        	m_BeforeBmp.recycle();
        }
        m_BeforeBmp = null;
    	m_ImageData = new byte[]{(byte)0xf8, (byte)0x9f};
    	PhotoGateUtil.cleanupView(findViewById(R.id.rootCameraViewerZoom));

    	setResult(RESULT_OK, null);
    }

    /**************************
     * Activity終了処理
     **************************/
    private void finishActivity(){
    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "finishActivity:処理開始");
    	if (m_IsFinished) {
        	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "finishActivity:処理中止(finish済み)");
    		return;
    	}

    	// While an error dialog is showing, teardown is deferred. A reference to a dialog that has
    	// already closed is cleared, and teardown continues.
    	if (m_ErrorDlg != null) {
    		if (m_ErrorDlg.isShowing()) {

    			//-------------------------
    			// エラーダイアログ表示中は
    			// 閉じられるまで終了処理を遅延させる
    			//-------------------------
        		PhotoGateUtil.writeLog("CameraViewerZoomActivity", "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
    			postFinishActivity();
            	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "finishActivity:処理中止");
    			return;
    		}
    		else {
    			m_ErrorDlg = null;
    		}
    	}

        if (m_ReadingProgress != null) {
        	m_ReadingProgress.dismiss();
        	m_ReadingProgress = null;
        }

        if (m_SavingProgress != null) {
        	m_SavingProgress.dismiss();
        	m_SavingProgress = null;
        }

    	// 変数開放
    	release();

		// 画面破棄
		finish();
    	// finish only schedules destruction, so onDestroy later runs release a second time.
    	m_IsFinished = true;
        ControlViewErrorEvent controlViewErrorEvent = ControlViewErrorEvent.GetInstance();
        // Stops error events reaching this finished activity's handler.
        controlViewErrorEvent.setHandler(null);

    	PhotoGateUtil.writeLog("CameraViewerZoomActivity", "finishActivity:処理終了");
    }
    private void postFinishActivity() {
        // Two stages: a posted runnable sends the finish message with a 300 ms delay. Each retry
        // that still finds the dialog showing posts again, so checks repeat about every 300 ms
        // until the dialog closes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                // Activity終了要求
                msg.what = PhotoGateUtil.EVENTTYPE_ACTIVITY_FINISH;
                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "postFinishActivity");
                m_Handler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
            }
        });
    }

    /**********************************************
     * エラー画面の表示
     **********************************************/
     private void showErrorDialog(CustomDialog.DialogKey key) {

         if (m_ReadingProgress.isShowing()) {
        	 m_ReadingProgress.dismiss();
         }

         // Overwrites m_ErrorDlg, so finishActivity waits only for the most recent dialog.
         m_ErrorDlg = new CustomDialog(this, key);
         if (m_ErrorDlg != null) {
             m_ErrorDlg.show();
         }
     }

     /**********************************************
      * エラー画面の表示
      **********************************************/
     private void showErrorDialog() {
         // ERROR2 without setFinishOn; it is called directly only for the unsupported-image code.
         showErrorDialog(CustomDialog.DialogKey.ERROR2);
     }

     /**********************************************
      * エラー画面の表示
      **********************************************/
     private void showOutOfMemoryErrorDialog() {
         CameraViewerThumbnailActivity.setFinishOn();
         showErrorDialog(CustomDialog.DialogKey.OUTOFMEMORY);
     }

     private void showErrorDialogToTop() {
    	 // Most failure paths use this method: it calls setFinishOn and then shows ERROR2.
    	 CameraViewerThumbnailActivity.setFinishOn();
    	 showErrorDialog();
     }

     @Override
     public void memoryRelease() {
    	 // Runs the same teardown as the close button, including the wait for an open error
    	 // dialog.
    	 finishActivity();
     }

     @Override
     public void onStop(){
         super.onStop();
         // TraceUtility onStop
         TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_ZOOM_VIEW);
     }

     @Override
     protected void onStart(){
     	super.onStart();
         // TraceUtility onStart
         TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_ZOOM_VIEW);
     }
}
