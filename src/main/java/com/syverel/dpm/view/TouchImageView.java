package com.syverel.dpm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 拡大縮小のできるImageView.
 * The picture is first fitted into the view (zoom 1); pinching zooms between getMinZoom() and the
 * maximum zoom, dragging pans, a double tap toggles the zoom. getTouchMatrix() maps picture pixels
 * to view coordinates, so its inverse turns a touch into a picture position. After a long tap the
 * caller may hand a bitmap to setDragBitmap: it then follows the finger and, on release, its
 * top-left corner (view coordinates) is reported to the OnDragBitmapStopListener.
 */
public class TouchImageView extends AppCompatImageView {

	public interface OnSingleTapListener {
		boolean onTap(MotionEvent e);
	}

	public interface OnLongTapListener {
		void onLongTap(MotionEvent e);
	}

	public interface OnMatrixChangedListener {
		void onMatrixChanged(Matrix matrix, float zoom);
	}

	public interface OnDragBitmapStopListener {
		void onDragBitmapStop(MotionEvent e, float x, float y, Bitmap bitmap);
	}

	private static final long ANIMATION_TIME = 800;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	/**
	 * While true, a new picture or a new view size keeps the current zoom and position instead of
	 * fitting the picture into the view again (e.g. while the soft keyboard resizes the screen).
	 */
	public boolean ignoreFitImageToView = false;

	private Matrix matrix = new Matrix();
	private float normalizedScale = 1f;
	private float minScale = 1f;
	private float maxScale = 3f;
	private float baseScaleX = 1f;
	private float baseScaleY = 1f;
	private PointF baseTrans = new PointF();
	private boolean fitted = false;
	private ScaleType userScaleType;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private OnSingleTapListener singleTapListener = null;
	private OnLongTapListener longTapListener = null;
	private OnMatrixChangedListener matrixChangedListener = null;
	private OnDragBitmapStopListener dragBitmapStopListener = null;
	private GestureDetector.OnDoubleTapListener doubleTapListener = null;

	private Bitmap dragBitmap = null;
	private float dragX, dragY;
	private Bitmap animationBitmap = null;
	private float animationX, animationY;
	private long animationStart;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (userScaleType == null) userScaleType = ScaleType.FIT_CENTER;
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapListener != null) return singleTapListener.onTap(e);
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longTapListener != null) longTapListener.onLongTap(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (dragBitmap != null || scaleDetector.isInProgress()) return false;
				matrix.postTranslate(-distanceX, -distanceY);
				fixTrans();
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) return true;
				float target = normalizedScale > minScale ? minScale : Math.min(DOUBLE_TAP_ZOOM, maxScale);
				scaleImage(target / normalizedScale, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		this.singleTapListener = listener;
	}

	public void setOnLongTapListener(OnLongTapListener listener) {
		this.longTapListener = listener;
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		this.matrixChangedListener = listener;
	}

	public void setOnDragBitmapStopListener(OnDragBitmapStopListener listener) {
		this.dragBitmapStopListener = listener;
	}

	/**
	 * The listener's onDoubleTap returning false lets the view toggle its zoom as usual.
	 */
	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		this.doubleTapListener = listener;
	}

	@Override
	public void setScaleType(ScaleType type) {
		// The view always draws through its own matrix; the given type only decides how the
		// picture is fitted (FIT_XY stretches it, any other type keeps its proportions).
		userScaleType = type;
		super.setScaleType(ScaleType.MATRIX);
		if (matrix != null && !ignoreFitImageToView) fitImageToView();
	}

	@Override
	public ScaleType getScaleType() {
		return userScaleType;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (matrix == null) return;
		if (!ignoreFitImageToView || !fitted) fitImageToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!ignoreFitImageToView || !fitted) fitImageToView();
	}

	public void setMaxZoom(float max) {
		maxScale = max;
	}

	public float getMinZoom() {
		return minScale;
	}

	public float getCurrentZoom() {
		return normalizedScale;
	}

	public void setZoom(float scale) {
		setZoom(scale, 0.5f, 0.5f, userScaleType);
	}

	/**
	 * Fits the picture with the given scale type, zooms it to scale and centres the view on the
	 * picture point (focusX, focusY), given as fractions of the picture's width and height.
	 */
	public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
		if (scaleType != userScaleType) {
			userScaleType = scaleType;
		}
		fitImageToView();
		Point size = getDrawableSize();
		if (size.x <= 0 || size.y <= 0) return;
		scale = Math.max(minScale, Math.min(maxScale, scale));
		matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		normalizedScale = scale;
		float[] pts = {focusX * size.x, focusY * size.y};
		matrix.mapPoints(pts);
		matrix.postTranslate(getWidth() / 2f - pts[0], getHeight() / 2f - pts[1]);
		fixTrans();
		applyMatrix();
	}

	/**
	 * @return the matrix from picture pixels to view coordinates
	 */
	public Matrix getTouchMatrix() {
		return new Matrix(matrix);
	}

	/**
	 * @return the offset of the picture in the view at zoom 1
	 */
	public PointF getBaseTrans() {
		return new PointF(baseTrans.x, baseTrans.y);
	}

	public Point getDrawableSize() {
		Drawable drawable = getDrawable();
		if (drawable == null) return new Point(0, 0);
		return new Point(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	public void setImageMatrix(float[] values) {
		matrix.setValues(values);
		normalizedScale = baseScaleX != 0 ? values[Matrix.MSCALE_X] / baseScaleX : 1f;
		applyMatrix();
	}

	public void getMatrix(float[] values) {
		matrix.getValues(values);
	}

	public boolean isInImage(float x, float y) {
		return isInImage(x, y, 0f);
	}

	/**
	 * Whether the picture point (x, y) lies at least margin pixels inside the picture's edges (a
	 * negative margin allows it that far outside).
	 */
	public boolean isInImage(float x, float y, float margin) {
		Point size = getDrawableSize();
		return x >= margin && y >= margin && x <= size.x - margin && y <= size.y - margin;
	}

	/**
	 * Shows bitmap under the finger at the view point (x, y) until the finger is lifted.
	 */
	public void setDragBitmap(Bitmap bitmap, float x, float y) {
		dragBitmap = bitmap;
		dragX = x;
		dragY = y;
		invalidate();
	}

	/**
	 * Briefly enlarges bitmap centred on the picture point (x, y) to draw attention to it.
	 */
	public void setAnimationBitmap(Bitmap bitmap, int x, int y) {
		animationBitmap = bitmap;
		animationX = x;
		animationY = y;
		animationStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragBitmap != null) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE) {
				dragX = event.getX();
				dragY = event.getY();
				invalidate();
			} else if (action == MotionEvent.ACTION_UP) {
				Bitmap bitmap = dragBitmap;
				float scale = getMatrixScale();
				float left = event.getX() - bitmap.getWidth() * scale / 2f;
				float top = event.getY() - bitmap.getHeight() * scale / 2f;
				dragBitmap = null;
				invalidate();
				if (dragBitmapStopListener != null) {
					dragBitmapStopListener.onDragBitmapStop(event, left, top, bitmap);
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				dragBitmap = null;
				invalidate();
			}
			gestureDetector.onTouchEvent(event);
			return true;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = getMatrixScale();
		if (dragBitmap != null) {
			canvas.save();
			canvas.translate(dragX - dragBitmap.getWidth() * scale / 2f, dragY - dragBitmap.getHeight() * scale / 2f);
			canvas.scale(scale, scale);
			paint.setAlpha(200);
			canvas.drawBitmap(dragBitmap, 0, 0, paint);
			canvas.restore();
		}
		if (animationBitmap != null) {
			long elapsed = SystemClock.uptimeMillis() - animationStart;
			if (elapsed >= ANIMATION_TIME) {
				animationBitmap = null;
				return;
			}
			// Grows to 1.5 times its size and back again.
			float phase = (float) elapsed / ANIMATION_TIME;
			float grow = 1f + 0.5f * (float) Math.sin(Math.PI * phase);
			float[] pts = {animationX, animationY};
			matrix.mapPoints(pts);
			canvas.save();
			canvas.translate(pts[0], pts[1]);
			canvas.scale(scale * grow, scale * grow);
			paint.setAlpha(255);
			canvas.drawBitmap(animationBitmap, -animationBitmap.getWidth() / 2f, -animationBitmap.getHeight() / 2f, paint);
			canvas.restore();
			postInvalidateOnAnimation();
		}
	}

	private float getMatrixScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Puts the whole picture in the view (zoom 1), centred.
	 */
	private void fitImageToView() {
		Point size = getDrawableSize();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (size.x <= 0 || size.y <= 0 || viewWidth == 0 || viewHeight == 0) return;

		float scaleX = (float) viewWidth / size.x;
		float scaleY = (float) viewHeight / size.y;
		if (userScaleType != ScaleType.FIT_XY) {
			scaleX = scaleY = Math.min(scaleX, scaleY);
		}
		baseScaleX = scaleX;
		baseScaleY = scaleY;
		baseTrans.set((viewWidth - size.x * scaleX) / 2f, (viewHeight - size.y * scaleY) / 2f);
		matrix.setScale(scaleX, scaleY);
		matrix.postTranslate(baseTrans.x, baseTrans.y);
		normalizedScale = 1f;
		fitted = true;
		applyMatrix();
	}

	private void scaleImage(float factor, float focusX, float focusY) {
		float origScale = normalizedScale;
		normalizedScale *= factor;
		if (normalizedScale > maxScale) {
			normalizedScale = maxScale;
			factor = maxScale / origScale;
		} else if (normalizedScale < minScale) {
			normalizedScale = minScale;
			factor = minScale / origScale;
		}
		matrix.postScale(factor, factor, focusX, focusY);
		fixTrans();
		applyMatrix();
	}

	/**
	 * Keeps the picture centred where it is smaller than the view, and its edges outside the view
	 * where it is larger.
	 */
	private void fixTrans() {
		Point size = getDrawableSize();
		float[] values = new float[9];
		matrix.getValues(values);
		float imageWidth = size.x * values[Matrix.MSCALE_X];
		float imageHeight = size.y * values[Matrix.MSCALE_Y];
		float dx = getFixTrans(values[Matrix.MTRANS_X], getWidth(), imageWidth);
		float dy = getFixTrans(values[Matrix.MTRANS_Y], getHeight(), imageHeight);
		matrix.postTranslate(dx, dy);
	}

	private float getFixTrans(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2f - trans;
		}
		if (trans > 0) return -trans;
		if (trans < viewSize - contentSize) return viewSize - contentSize - trans;
		return 0;
	}

	private void applyMatrix() {
		super.setImageMatrix(matrix);
		invalidate();
		if (matrixChangedListener != null) {
			matrixChangedListener.onMatrixChanged(new Matrix(matrix), normalizedScale);
		}
	}
}
