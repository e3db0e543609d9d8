/*
 * Displays the image for one display position. A draw thread posts a decoded bitmap to m_Handler,
 * which ignores it unless arg1 equals m_dispPosition. Otherwise the handler rotates the bitmap if
 * needed, swaps it into m_ImageView, and updates the icon views and the shared
 * DrawImageStateManager entry for that position. A rotation message only stores the orientation
 * for later images. The recycleCount and recycleBmpCount pair on m_ImageView controls bitmap
 * reuse: an old bitmap is recycled only when both are 1, and a new one is set only when both are
 * 0; otherwise the image is requested again from the draw thread.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.syreria.app.photo_receiver.ControlFFIR;

import java.util.ArrayList;

//－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
//				－ カスタムアイテムビュー －
//－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
public class CustomItemView extends FrameLayout {
  public CustomIconView m_IconView;
  public CustomMovieIconView m_MovieIconView;
  /**
   * Every constructor creates it, but it is never added as a child here. The handler below reads
   * and writes its recycleCount and recycleBmpCount fields to decide when a bitmap may be
   * recycled.
   */
  public CustomImageView m_ImageView;
  /**
   * Orientation code taken from DRAW_EVENTTYPE_REQUEST_ROTATION. It is compared against
   * ControlFFIR.SDK_ORIENTATION_0 and turned into degrees by PhotoGateUtil.getRotate.
   */
  private int m_Rotation = 0;
  /**
   * The position this view currently shows. The initial -1 lies below every index 0..n-1 that
   * DrawImageStateManager.init creates.
   */
  public int m_dispPosition = -1;
  /** The draw thread's handler, which takes DRAW_EVENTTYPE_RECEIVE_JOB (a draw job). */
  public Handler m_DrawThreadHandler;
  /**
   * Runs on the looper it was created on. DRAW_EVENTTYPE_REQUEST_IMAGE delivers a decoded image for
   * a position and DRAW_EVENTTYPE_REQUEST_ROTATION sets the rotation used for later images.
   */
  public Handler m_Handler = new Handler() {
    @Override
    public void handleMessage(android.os.Message msg) {
      switch (msg.what) {
        // 画像描画通知
        case DrawImageThread.DRAW_EVENTTYPE_REQUEST_IMAGE:
          try {
            DrawImageStateManager drawImageStateManager = DrawImageStateManager.getInstance();
            // 画像描画スレッドより
            int pos = msg.arg1;
            // An arg2 of 1 marks the image as received; any other value means not received.
            int tagReceived = msg.arg2;
            Bitmap setBmp = null;
            // With no payload, type stays JPG_FORMAT and fsize 0. Only MOV_FORMAT is treated as a
            // movie.
            int type = PhotoGateUtil.JPG_FORMAT;
            long fsize = 0;
            if (msg.obj != null) {
              @SuppressWarnings("unchecked")
              ArrayList<Object> obj = (ArrayList<Object>)msg.obj;
              // The payload list is read by index: 0 is the bitmap, 1 the format, 2 the file size.
              // Format and size go through toString, so numbers and numeric strings both work; any
              // other value throws NumberFormatException, which the catch below logs.
              setBmp = (Bitmap)obj.get(0);
              type = Integer.valueOf(obj.get(1).toString());
              fsize = Long.valueOf(obj.get(2).toString());
            }
            // A result for any other position is ignored entirely and touches neither this view
            // nor the state map.
            if(m_dispPosition == pos){
              PhotoGateUtil.writeLog("CustomItemView画像描画", "position="+pos+", receiveState="+tagReceived);
              // 画像メモリアウト？
              if(setBmp == null){
                PhotoGateUtil.writeLog("CustomItemView画像描画", "?画像描画");
                m_ImageView.setImageResource(R.drawable.ico_errimage);
                // 画像無効
                DrawImageStateManager.DrawImageState drawImageState = drawImageStateManager.get(pos);
                drawImageState.isInvalid = true;
                m_ImageView.setVisibility(View.VISIBLE);
                // This break leaves the switch, so the received and enabled flags below stay
                // unchanged and isInvalid stays true until a later bitmap for this position
                // succeeds.
                break;
              }
              PhotoGateUtil.writeLog("CustomItemView画像描画", "受信画像描画");
              // ファイルサイズ
              m_IconView.setVisibility(View.VISIBLE);
              m_ImageView.setFileSize(fsize);
              // 動画の場合
              if(type == PhotoGateUtil.MOV_FORMAT){
                m_MovieIconView.setVisibility(View.VISIBLE);
                m_ImageView.setMovie(true);
              }else{
                m_ImageView.setMovie(false);
              }
              // すでにBitmapが保持されていれば
              if (m_ImageView.getDrawable() != null) {
                PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap取り出し前");
                Bitmap imgviewBmp = ((BitmapDrawable) m_ImageView.getDrawable()).getBitmap();
                PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap取り出し");
                m_ImageView.setImageDrawable(null);
                PhotoGateUtil.writeLog("CustomItemView画像描画", "imageViewにNull詰め");
                if (imgviewBmp != null && !imgviewBmp.isRecycled()) {
                  if(m_ImageView.recycleCount == 1 && m_ImageView.recycleBmpCount == 1){
                    m_ImageView.recycleCount--;
                    m_ImageView.recycleBmpCount--;
                    PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル前");
                    imgviewBmp.recycle();
                    PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル後");
                  }else{
                    // 描画カウンタが異なるのでリセット
                    m_ImageView.recycleCount = 0;
                    m_ImageView.recycleBmpCount = 0;
                    PhotoGateUtil.writeLog("CustomItemView画像描画", "リサイクル済み "+m_ImageView.recycleCount);
                  }
                }
              }
              // 回転なし
              if (m_Rotation == ControlFFIR.SDK_ORIENTATION_0) {
                // SDK_ORIENTATION_0 means no rotation, so the received bitmap is set as it is.
                if(setBmp.isRecycled()){
                PhotoGateUtil.writeLog("CustomItemView画像描画", "解放済み");
                }
                // Both counters at 0 means no bitmap is currently set. Setting one moves both
                // counters to 1. Any other state clears the view and queues DRAW_EVENTTYPE_RECEIVE_JOB
                // with a draw job for pos on the draw thread's handler.
                if(m_ImageView.recycleCount == 0 && m_ImageView.recycleBmpCount == 0){
                  m_ImageView.recycleCount++;
                  m_ImageView.recycleBmpCount++;
                  // 画像セット
                  PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap Set前");
          	      m_ImageView.setImageBitmap(setBmp);
                  m_ImageView.setVisibility(View.VISIBLE);
                  PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap Set後");
                }else{
                  // 描画カウンタが異なるのでリセット
                  m_ImageView.recycleCount = 0;
                  m_ImageView.recycleBmpCount = 0;
                  m_ImageView.setImageDrawable(null);
        		  // 画像を再要求
        		  DrawImageJobManager.DrawImageJob dij = new DrawImageJobManager.DrawImageJob(this, pos);
                  // Here this is m_Handler itself, so the job hands the draw thread this view's
                  // handler to reply to. Given the block above, this branch runs only when the
                  // view held no usable bitmap while the counters were not both 0.
                  Message m = m_DrawThreadHandler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_RECEIVE_JOB, dij);
                  m_DrawThreadHandler.sendMessage(m);
                  PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap解放カウンタが異なる(回転なし) position="+pos);
                }
              } else {
                // getRotate turns the orientation code into the degrees that are logged and passed
                // to postRotate.
                int rotateAngle = PhotoGateUtil.getRotate(m_Rotation);
                PhotoGateUtil.writeLog("CustomItemView画像回転", "回転角度 "+rotateAngle+"度");
                Matrix matrix = new Matrix();
                matrix.postRotate(rotateAngle);
                PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap取り出し前");
                // Builds a rotated copy sized to the rotated bounds, so a 640x480 source turned 90
                // degrees gives 480x640. Passing filter false skips bilinear smoothing.
                Bitmap rotateBitmap = Bitmap.createBitmap(setBmp, 0, 0, setBmp.getWidth(), setBmp.getHeight(), matrix, false);
                PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap取り出し");
                if (setBmp != null && !setBmp.isRecycled()) {
                  PhotoGateUtil.writeLog("CustomItemView画像回転", "リサイクル前");
                  // Only the rotated copy is kept, so the decoded source is recycled right away to
                  // free its memory.
                  setBmp.recycle();
                  PhotoGateUtil.writeLog("CustomItemView画像回転", "リサイクル後");
                }
                if(rotateBitmap.isRecycled()){
                  PhotoGateUtil.writeLog("CustomItemView画像回転", "解放済み");
                }
                // Same counter rule as the unrotated branch: set the bitmap only from 0/0,
                // otherwise clear the view and request the image again.
                if(m_ImageView.recycleCount == 0 && m_ImageView.recycleBmpCount == 0){
                  m_ImageView.recycleCount++;
                  m_ImageView.recycleBmpCount++;
                  // 画像セット
                  PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap Set前");
                  m_ImageView.setImageBitmap(rotateBitmap);
                  m_ImageView.setVisibility(View.VISIBLE);
                  PhotoGateUtil.writeLog("CustomItemView画像回転", "Bitmap Set後");
                }else{
                  // 描画カウンタが異なるのでリセット
                  m_ImageView.recycleCount = 0;
                  m_ImageView.recycleBmpCount = 0;
                  m_ImageView.setImageDrawable(null);
                  // 画像を再要求
                  DrawImageJobManager.DrawImageJob dij = new DrawImageJobManager.DrawImageJob(this, pos);
                  Message m = m_DrawThreadHandler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_RECEIVE_JOB, dij);
                  m_DrawThreadHandler.sendMessage(m);
                  PhotoGateUtil.writeLog("CustomItemView画像描画", "Bitmap解放カウンタが異なる(回転あり) position="+pos);
                }
              }
              boolean isReceived = (tagReceived == 1);
              // 受信状態を表示
              m_IconView.setReceived(isReceived, true);
              m_IconView.setEnabled(true, false);
              // 描画状態を更新
              DrawImageStateManager.DrawImageState drawImageState = drawImageStateManager.get(pos);
              drawImageState.isReceived = isReceived;
              drawImageState.isEnabled = true;
              // 画像無効取り消し
              drawImageState.isInvalid = false;
            }
          } catch (Exception e) {
            PhotoGateUtil.writeLog("CustomItemView画像描画通知失敗", e);
          } catch (OutOfMemoryError e){
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            // Bitmap.createBitmap for the rotated copy can raise it, and logging it keeps the
            // handler running.
            PhotoGateUtil.writeLog("CustomItemView画像描画通知失敗", e);
          }
          break;
        // 回転通知
        case DrawImageThread.DRAW_EVENTTYPE_REQUEST_ROTATION:
            // The rotation is only stored. It applies from the next DRAW_EVENTTYPE_REQUEST_IMAGE on,
            // not to the image already shown.
            m_Rotation = msg.arg1;
            break;
        }
      }
  };

	// －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	// 		   コンストラクタ
	// －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	public CustomItemView(Context context)
	{
		// The constructors create only m_ImageView and do not add it as a child. m_IconView and
		// m_MovieIconView must be assigned before DRAW_EVENTTYPE_REQUEST_IMAGE arrives.
		super(context);
		// イメージビュー生成
		m_ImageView = new CustomImageView(context);
	}

	public CustomItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// イメージビュー生成
		m_ImageView = new CustomImageView(context);
	}

	public CustomItemView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		// イメージビュー生成
		m_ImageView = new CustomImageView(context);
	}
}
