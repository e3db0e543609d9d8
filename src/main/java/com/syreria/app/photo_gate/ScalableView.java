/*
 * Shows an image through a matrix that one finger pans and two fingers scale. initialize sets the
 * starting shift and scale, and that scale becomes the lower bound; it must run first, because
 * onTouchEvent ignores touches until a handler is set. Each pinch or drag step changes the shared
 * matrix and then calls fitInView, which centres the image or pulls it back to the view's edges.
 * Errors during touch handling are logged and sent to the handler as messages rather than thrown.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 拡大表示用ImageView. ピンチで拡大縮小、1本指のドラッグで移動する.
 * initializeで渡された全体表示の倍率より小さくはならず、画像が画面の外へ出ないようにする.
 * 処理中の例外はCameraViewerZoomActivity.EVENTTYPE_E2、メモリ不足はEVENTTYPE_OUTOFMEMORY_ERRORでハンドラへ通知する.
 */
public class ScalableView extends ImageView {

	/** 全体表示に対する最大拡大率 */
	private static final float MAX_ZOOM = 4.0f;

	private final Matrix m_Matrix = new Matrix();
	private final ScaleGestureDetector m_ScaleDetector;
	private Handler m_Handler = null;
	/** 全体表示の倍率（最小倍率） */
	private float m_MinScale = 1.0f;
	private int m_BmpW = 0;
	private int m_BmpH = 0;
	private float m_LastX;
	private float m_LastY;

	public ScalableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps the new scale to the range from m_MinScale to four times m_MinScale. With
				// a minimum of 0.5, a scale of 1.8 and a factor of 1.5, the result 2.7 is cut to
				// 2.0, so the matrix is scaled by 2.0 / 1.8 about the focus.
				float newScale = Math.max(m_MinScale, Math.min(scale * detector.getScaleFactor(), m_MinScale * MAX_ZOOM));
				m_Matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
				fitInView();
				return true;
			}
		});
	}

	/**
	 * 初期処理. 画像座標(x, y)だけ移動してratio倍した全体表示から操作を始める
	 * @param x 横方向の移動量（画像のピクセル）
	 * @param y 縦方向の移動量（画像のピクセル）
	 * @param ratio 全体表示の倍率
	 * @param bmpW 表示する画像の幅
	 * @param bmpH 表示する画像の高さ
	 * @param handler エラー通知先
	 */
	public void initialize(int x, int y, float ratio, int bmpW, int bmpH, Handler handler) {
		m_Matrix.reset();
		m_Matrix.postTranslate(x, y);
		// The scale is applied after the shift, so the shift is scaled too: x and y count image
		// pixels, and the point (0, 0) ends up at (x·ratio, y·ratio).
		m_Matrix.postScale(ratio, ratio);
		m_MinScale = ratio;
		m_BmpW = bmpW;
		m_BmpH = bmpH;
		m_Handler = handler;
		setImageMatrix(m_Matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getDrawable() == null || m_Handler == null) {
			return false;
		}
		try {
			m_ScaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					m_LastX = event.getX();
					m_LastY = event.getY();
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// 指が残る方から移動を続ける
					int remain = (event.getActionIndex() == 0) ? 1 : 0;
					m_LastX = event.getX(remain);
					m_LastY = event.getY(remain);
					break;
				case MotionEvent.ACTION_MOVE:
					// Only a single finger with no pinch running pans the image. The last position
					// is still stored during a pinch, so a drag that follows it does not jump.
					if (!m_ScaleDetector.isInProgress() && event.getPointerCount() == 1) {
						m_Matrix.postTranslate(event.getX() - m_LastX, event.getY() - m_LastY);
						fitInView();
					}
					m_LastX = event.getX();
					m_LastY = event.getY();
					break;
			}
		} catch (OutOfMemoryError e) {
			PhotoGateUtil.writeLog("ScalableView", e);
			m_Handler.sendEmptyMessage(CameraViewerZoomActivity.EVENTTYPE_OUTOFMEMORY_ERROR);
		} catch (Exception e) {
			PhotoGateUtil.writeLog("ScalableView", e);
			m_Handler.sendEmptyMessage(CameraViewerZoomActivity.EVENTTYPE_E2);
		}
		return true;
	}

	/** 現在の倍率 */
	private float getScale() {
		float[] values = new float[9];
		m_Matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** 画像がViewより小さい向きは中央に寄せ、大きい向きは端に隙間ができないように戻す */
	private void fitInView() {
		RectF rect = new RectF(0, 0, m_BmpW, m_BmpH);
		m_Matrix.mapRect(rect);
		m_Matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(m_Matrix);
	}

	private static float offset(float start, float end, int viewSize) {
		if (end - start <= viewSize) {
			// For example, in a view 1000 wide, an image spanning -50 to 400 is shifted by 275 +
			// 50 = 325, so it starts at 275 and sits centred.
			return (viewSize - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
