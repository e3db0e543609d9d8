/*
 * Runs a background looper thread that serves thumbnail requests for a photo grid. Its handler
 * polls itself every REPEAT_INTERVAL ms with DRAW_EVENTTYPE_CREATE_REQUEST_JOB and takes one job
 * from the job manager on each poll. For that job it reads the image info and the thumbnail from
 * CacheImage, or from the camera SDK on a cache miss, and checks the copy history database. It
 * then answers on the job's own handler with a rotation message followed by an image message.
 * Other threads send jobs, start and stop requests and scope changes through m_Handler, and camera
 * errors and out-of-memory are reported to the main-thread handler passed to the constructor.
 */
package com.syreria.app.photo_gate;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

import java.util.ArrayList;

/**
 * 画像取得スレッド
 */
public class DrawImageThread extends Thread {
    /** ログTag */
    private static final String TAG = DrawImageThread.class.getSimpleName();

    /** 再実行間隔 */
    private static final int REPEAT_INTERVAL = 50;

    /**
     * Values carried in arg2 of DRAW_EVENTTYPE_REQUEST_IMAGE; IMAGE_RECEIVED means the copy
     * history already holds the image's key.
     */
    public static final int IMAGE_NOT_RECEIVED = 0;
    public static final int IMAGE_RECEIVED = 1;

    /** Camera SDK インスタンス */
    private ControlFFIR m_CameraSDK;

    /**
     * Message codes for m_Handler, except REQUEST_IMAGE and REQUEST_ROTATION, which go out to each
     * job's handler with the position or the orientation in arg1.
     */
    public static final int DRAW_EVENTTYPE_CREATE_REQUEST_JOB = 100;
    public static final int DRAW_EVENTTYPE_REQUEST_JOB = 101;
    public static final int DRAW_EVENTTYPE_RECEIVE_JOB = 102;
    public static final int DRAW_EVENTTYPE_THREAD_START = 200;
    public static final int DRAW_EVENTTYPE_THREAD_STOP = 201;
    public static final int DRAW_EVENTTYPE_SWITCH_SCOPE = 300;
    public static final int DRAW_EVENTTYPE_REQUEST_IMAGE = 110;
    public static final int DRAW_EVENTTYPE_REQUEST_ROTATION = 111;

    /** メインスレッドのHandler */
    private Handler m_MainThreadHandler;

    /** スレッドのHandler */
    public volatile Handler m_Handler;

    /** 再実行フラグ */
    private boolean m_IsRepeat = true;

    /** 画像取得スレッドのキュー */
    private DrawImageJobManager m_DrawImageJobManager = new DrawImageJobManager();

    /** 画像キャッシュ */
    private CacheView m_CacheView;

    /** カメラからの受信エラーフラグ */
    private boolean m_ErrFlg = false;


    /**
     * コンストラクタ
     * @param handler メインスレッドのHandler
     */
    public DrawImageThread(Handler handler)
    {
        // This handler receives the disconnect, camera error and out-of-memory notices; those
        // paths call it without a null check, so it must not be null.
        m_MainThreadHandler = handler;
    }

    /**
     * スレッド起動
     */
    @Override
    public void run() {
        // No Runnable is given to the Thread constructor, so super.run() returns at once.
        super.run();

        // The SDK singleton is fetched on this thread, and every ReadImageInfo and ReadThumbnail
        // call below is made from this thread.
        m_CameraSDK = ControlFFIR.GetInstance();

        // 通信スレッド
        Looper.prepare();
        // Created after Looper.prepare(), so it is bound to this thread's looper and every case
        // below runs here, one message at a time, which is why m_IsRepeat and m_ErrFlg are read
        // and written without locks. The field is volatile so other threads see it once assigned,
        // but it is null until run() reaches this point.
        m_Handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Message m;

                switch(msg.what)
                {
                    // ジョブ作成
                    case DRAW_EVENTTYPE_CREATE_REQUEST_JOB:
                        try
                        {
                            // Once polling is stopped, this message is consumed without being
                            // scheduled again, so the loop rests until THREAD_START posts a new
                            // one.
                            if (m_IsRepeat)
                            {
                                // リピート呼び出し
                                sendEmptyMessageDelayed(DRAW_EVENTTYPE_CREATE_REQUEST_JOB, REPEAT_INTERVAL); // 次の呼び出しを登録

                                // 画像取得スレッドのジョブを取り出す
                                DrawImageJobManager.DrawImageJob drawImageJob = m_DrawImageJobManager.getDrawImageJob();
                                // When no job is returned, the poll ends with no reply.
                                if (drawImageJob != null)
                                {
                                    boolean isInvalidImage=false;
                                    // 画像情報の取得
                                    int position = drawImageJob.position;

                                    // An Exception is only logged and the job gets no reply;
                                    // OutOfMemoryError is handled separately below.
                                    try {

                                        int index = position + 1; // +1 はカメラインデックス（カメラのインデックスは１始まり）

                                        // Cached info skips the SDK read entirely. Only successful
                                        // reads are ever cached, so cached info never leads into
                                        // the invalid-image branch.
                                        ImageInformation imageInformation = CacheImage.getInfo(index);
                                        PhotoGateUtil.imageInformationWriteLog("DrawImageThread_キャッシュ取得", imageInformation);
                                        PhotoGateUtil.writeNativeHeapLog(TAG);
                                        if (imageInformation == null) {
                                            imageInformation = new ImageInformation();

                                            // カメラ通信エラーの場合は画像情報を取得しない
                                            if (m_ErrFlg) break;

                                            PhotoGateUtil.writeLog(TAG,"ReadImageInfo Start");
                                            // ReadImageInfo fills the fresh imageInformation in
                                            // place, and its return code picks the branch below.
                                            long nRetInfo = m_CameraSDK.ReadImageInfo(index, null, imageInformation);
                                            PhotoGateUtil.writeLog(TAG,"ReadImageInfo End");

                                            PhotoGateUtil.imageInformationWriteLog("DrawImageThread_SDK取得", imageInformation);

                                            // Any nonzero result marks the image invalid;
                                            // SDK_ERRCODE_INVALID_IMAGE differs only in the log text.
                                            // Info is cached only on success, so failed indexes are
                                            // asked for again by later jobs.
                                            if (nRetInfo == ControlFFIR.SDK_ERRCODE_INVALID_IMAGE) {
                                                // 表示不可画像
                                                isInvalidImage = true;
                                                PhotoGateUtil.writeLog(TAG,"表示不可画像 index = " + index);
                                            } else if (nRetInfo != 0) {
                                                // エラー
                                                PhotoGateUtil.writeLog(TAG,"画像情報の取得に失敗 index = " + index);
                                                isInvalidImage = true;
                                            } else {
                                                CacheImage.setImageInfo(index, imageInformation);
                                                PhotoGateUtil.writeLog(TAG,"画像情報のキャッシュ index = " + index);
                                            }
                                        }

                                        //無効画像の場合は以下処理を行う
                                        if(isInvalidImage) {
                                            //回転情報再設定
                                            m = drawImageJob.handler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_REQUEST_ROTATION, imageInformation.orientation, 0, null);
                                            drawImageJob.handler.sendMessage(m);

                                            m = drawImageJob.handler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_REQUEST_IMAGE, drawImageJob.position, 0, null);
                                            drawImageJob.handler.sendMessage(m);
                                            break;
                                        }

                                        // 画像の取得
                                        Bitmap thumnailImage = CacheImage.getImage(PhotoGateUtil.ctx_target, index);
                                        // The thumbnail is pulled from the camera only on a cache
                                        // miss; a cached bitmap is used as is.
                                        if (thumnailImage == null) {
                                            // 画像の保存領域
                                            byte[] thumbnail = new byte[imageInformation.dataSizeThumbnail];

                                            // カメラ通信エラーの場合は画像取得をしない
                                            if (m_ErrFlg) break;

                                            // 画像の取得
                                            PhotoGateUtil.writeLog(TAG,"ReadThumbnail Start");
                                            // ReadThumbnail fills the buffer, and zero means
                                            // success.
                                            long nRetThu = m_CameraSDK.ReadThumbnail(index, thumbnail, thumbnail.length);
                                            PhotoGateUtil.writeLog(TAG,"ReadThumbnail End");

                                            // A read failure is posted to this same handler as
                                            // SDK_EVENTTYPE_ERROR with the code in obj. That case
                                            // sets m_ErrFlg, which stops further camera reads.
                                            if (nRetThu != 0) {
                                                // 受信エラー
                                                m = m_Handler.obtainMessage(ControlFFIR.SDK_EVENTTYPE_ERROR, Long.valueOf(nRetThu));
                                                m_Handler.sendMessage(m);
                                                break;
                                            }
                                            // キャッシュに登録
                                            CacheImage.setImage(PhotoGateUtil.ctx_target, index, imageInformation, thumbnail, thumbnail.length);
                                            // The raw bytes go into the cache and the bitmap is
                                            // read back from it, so the reply uses the cache's own
                                            // decoded image.
                                            thumnailImage = CacheImage.getImage(PhotoGateUtil.ctx_target, index);

                                        }

                                        // 受信履歴の確認
                                        CopyHistoryDB db = CopyHistoryDB.getInstance(PhotoGateUtil.ctx_target);
                                        // The key combines the internal name, the capture time and
                                        // the thumbnail size, so the same name and time with a
                                        // different size count as a different image.
                                        String key = PhotoGateUtil.createKey(imageInformation.strInternalName, imageInformation.strCaptureDateTime, imageInformation.dataSizeThumbnail);
                                        Cursor c = db.exists(key);
                                        boolean isReceive = false;
                                        PhotoGateUtil.writeLog("画像の受信履歴","検索 key = " + key);
                                        // Any matching row marks the image as already received,
                                        // and the cursor is closed right after.
                                        if (c.moveToFirst()) {
                                            isReceive = true;
                                            PhotoGateUtil.writeLog("画像の受信履歴","検索 見つかった");
                                        }else{
                                            PhotoGateUtil.writeLog("画像の受信履歴","検索 見つからなかった");
                                        }
                                        c.close();

                                        //回転情報再設定
                                        m = drawImageJob.handler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_REQUEST_ROTATION, imageInformation.orientation, 0, null);
                                        // Both replies go to the same handler, so the orientation
                                        // is handled before the image message that follows.
                                        drawImageJob.handler.sendMessage(m);

                                        // The receiver reads the list by index: 0 is the Bitmap, 1
                                        // the format and 2 the full data size. arg1 holds the grid
                                        // position and arg2 the received flag.
                                        ArrayList<Object> argList = new ArrayList<Object>();
                                        argList.add(0, thumnailImage);
                                        argList.add(1, imageInformation.format);
                                        argList.add(2, imageInformation.dataSize);
                                        m = drawImageJob.handler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_REQUEST_IMAGE, drawImageJob.position, isReceive ? IMAGE_RECEIVED : IMAGE_NOT_RECEIVED, argList);
                                        drawImageJob.handler.sendMessage(m);
                                    } catch (Exception e) {
                                        // 画像は表示できませんでした
                                        PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_RECEIVE_JOB",e);

                                    } catch (OutOfMemoryError e) {
                                        // On out of memory, polling stops, the grid view is
                                        // flagged as stopped and both caches are dropped.
                                        // APP_EVENTTYPE_OUTOFMEMORY then goes to the main thread.
                                        // Polling resumes only on THREAD_START.
                                        PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_RECEIVE_JOB",e);
                                        CameraViewerThumbnailActivity.m_IsStopGridView=true;
                                        m_IsRepeat = false;
                                        // キャッシュ削除
                                        CacheImage.clear();
                                        // メモリ解放
                                        if (m_CacheView != null) {
                                            // m_CacheView is optional; if setCacheView was never
                                            // called, only CacheImage is cleared and no garbage
                                            // collection is requested.
                                            m_CacheView.clear(true);
                                            System.gc();
                                            PhotoGateUtil.writeNativeHeapLog("CacheView 削除 After");
                                        }

                                        // GridViewの再生成
                                        m_MainThreadHandler.sendEmptyMessage(CameraViewerThumbnailActivity.APP_EVENTTYPE_OUTOFMEMORY);
                                    }
                                }
                            }
                        }
                        catch( Exception e ) {
                            // Catching here keeps the looper alive, and because the next poll was
                            // already scheduled, polling carries on after the error.
                            PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_CREATE_REQUEST_JOB" ,e);
                        }
                        break;

                    // ジョブの受信
                    case DRAW_EVENTTYPE_RECEIVE_JOB:
                        // ジョブの依頼
                        DrawImageJobManager.DrawImageJob drawJob = (DrawImageJobManager.DrawImageJob)msg.obj;
                        if (drawJob != null) {
                            // A null obj is ignored. Replies are later sent to the job's handler
                            // without a check, so each job must carry a non-null handler.
                            m_DrawImageJobManager.addDrawImageJob(drawJob);
                        }
                        break;

                    // スレッド開始
                    case DRAW_EVENTTYPE_THREAD_START:
                        try {
                            // 通信フラグの解除
                            if (!m_IsRepeat) {
                                // This only acts when polling is stopped, so repeated THREAD_START
                                // messages never start a second poll chain.
                                m_IsRepeat = true;
                                // イベント発行（停止前に登録済みの呼び出しは取り消し、呼び出しを一本にする）
                                removeMessages(DRAW_EVENTTYPE_CREATE_REQUEST_JOB);
                                sendEmptyMessageDelayed(DRAW_EVENTTYPE_CREATE_REQUEST_JOB, REPEAT_INTERVAL);
                            }
                        }
                        catch( Exception e ) {
                            PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_THREAD_START" ,e);
                        }
                        break;

                    // スレッド停止
                    case DRAW_EVENTTYPE_THREAD_STOP:
                        try
                        {
                            // 通信フラグの設定
                            m_IsRepeat = false;
                        }
                        catch( Exception e ) {
                            PhotoGateUtil.writeLog(TAG + "DRAW_EVENTTYPE_THREAD_STOP" ,e);
                        }
                        break;

                    // 表示スコープの設定
                    case DRAW_EVENTTYPE_SWITCH_SCOPE:
                        // 列数
                        int numColumns = msg.arg1;
                        // 行数
                        int numRows =  msg.arg2;

                        // Passes the number of visible cells; for example, 4 columns by 5 rows
                        // gives 20.
                        m_DrawImageJobManager.setStackedJobNum( numColumns * numRows );

                        break;

                    case ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT: //USBのClose通知
                        // From here on, cache misses skip the SDK while cached images are still
                        // served. The notice is passed on to the main thread as it is.
                        m_ErrFlg = true;
                        m_MainThreadHandler.sendEmptyMessage(ControlFFIR.SDK_EVENTTYPE_CAMERA_DISCONNECT);
                        PhotoGateUtil.writeLog(TAG, "カメラからのClose要求を受信");
                        break;

                    case ControlFFIR.SDK_EVENTTYPE_ERROR: // エラー発生
                        // Nothing in this class clears m_ErrFlg, so after either this case or a
                        // disconnect, cache misses stay unread for the life of the thread.
                        m_ErrFlg = true;
                        m_MainThreadHandler.sendEmptyMessage(ControlFFIR.SDK_EVENTTYPE_ERROR);
                        long nError = m_CameraSDK.GetErrorNumber();
                        // When this was posted from the thumbnail read, msg.obj holds that Long
                        // return code, which is logged beside the SDK's own error number.
                        PhotoGateUtil.writeLog(TAG, "カメラからエラー発生のイベント受信(errcoe:" + msg.obj + "," + nError + ")");

                    // Unknown codes are ignored; the error case above has no break and also ends
                    // here.
                    default:
                        break;
                }
            }
        };

        // イベント発行
        m_Handler.sendEmptyMessageDelayed(DRAW_EVENTTYPE_CREATE_REQUEST_JOB, REPEAT_INTERVAL);

        // The first poll is posted before the loop starts, and loop() blocks until end() quits the
        // looper.
        Looper.loop();
    }

    /**
     * Call this only after run() has created m_Handler, and only once, because it sets the field
     * to null. Quitting the looper drops any messages still queued, and run() then returns, which
     * ends the thread.
     */
    public void end() {
        // イベント削除
        m_Handler.removeMessages(DRAW_EVENTTYPE_CREATE_REQUEST_JOB);
        m_Handler.removeMessages(DRAW_EVENTTYPE_REQUEST_IMAGE);

        m_Handler.getLooper().quit();

        m_Handler = null;
    }

    /**
     * Used only by the out-of-memory cleanup, and may be left unset.
     */
    public void setCacheView(CacheView cacheView) {
        m_CacheView = cacheView;
    }

}
