/*
 * Shows a private copy of a bitmap that the user can drag with one finger and zoom with a
 * two-finger pinch. The state lives in scale and marginPoint. Touch handling changes them, and
 * calcMargin clamps scale to minScale..maxScale and the margin so the image neither leaves a gap
 * nor drifts off. onDraw paints the bitmap at padding plus margin, with its size multiplied by
 * scale. calcMargin uses viewWidth and viewHeight, which stay 0 until onSizeChanged has run, and
 * init should be called after construction because it makes the view clickable and sets up the
 * paint for debug text.
 */
package com.fenvador.android.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class AdvancedImageView extends View {
	private String debugText = "";
	private int debug = 0;
	private Paint paint = new Paint();

	protected Bitmap image = null;
	protected int imageWidth = 0;
	protected int imageHeight = 0;
	protected float scale = 1.0f;
	protected float minScale = 0.2f;
	protected float maxScale = 5.0f;
	protected float incSmallScale = 0.1f;
	protected float incBigScale = 0.2f;
	/**
	 * Fixed inset of the image from the view's left and top; calcMargin counts it twice, so the
	 * same gap is kept at the right and bottom.
	 */
	protected Point paddingPoint = new Point(10, 2);
	protected Point marginPoint = new Point(0, 0);
	/**
	 * Snapshot of marginPoint taken at ACTION_DOWN; a drag offsets from it, not from the last
	 * move.
	 */
	protected Point startMarginPoint = new Point(0, 0);
	/**
	 * Cleared when a second finger lands, so a finger left after a pinch does not pan until the
	 * next ACTION_DOWN.
	 */
	protected boolean movableImage = true;
	/**
	 * Pointer positions from the previous pinch event, compared with the current ones to decide
	 * the zoom direction.
	 */
	protected Point exPointerPoint1 = new Point(0, 0);
	protected Point exPointerPoint2 = new Point(0, 0);
	/**
	 * Drag start point; -1 marks that no finger is down.
	 */
	protected float basicX = -1;
	protected float basicY = -1;
	protected float currentX = -1;
	protected float currentY = -1;
	protected int viewWidth = 0;
	protected int viewHeight = 0;

	public AdvancedImageView(Context context) {
		super(context);
	}

	public AdvancedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The view owns its copy and recycles the previous one, and the caller's bitmap is only read.
	 * A bitmap with no config is copied as RGB_565. Scale and margin are kept, and nothing is
	 * invalidated here.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (image != null) {
			if (image.isRecycled() == false) {
				image.recycle();
			}
			image = null;
		}
		if (bitmap == null) {
			imageWidth = 0;
			imageHeight = 0;
		} else {
			Bitmap.Config cfg = bitmap.getConfig();
			image = bitmap.copy(((cfg == null) ? Bitmap.Config.RGB_565 : cfg), false);
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
		viewWidth = w;
		viewHeight = h;
		Log.v("HOGE", "view(" + w + ", " + h + ")");
	}

	public void init() {
		if (debug > 1) {
			Log.v("HOGE", "AdvancedImageView init()");
		}
		setFocusable(true);
		setClickable(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setTextSize(18f);

	}

	public void zoomIn() {
		// Steps by 0.1 below 1.0 and by 0.2 from 1.0 up, e.g. 0.5 becomes 0.6 and 1.0 becomes 1.2,
		// before calcMargin clamps scale and margin.
		if (scale < 1) {
			scale += incSmallScale;
		} else {
			scale += incBigScale;
		}
		calcMargin();
	}

	/**
	 * Each call lowers scale by incSmallScale, and calcMargin then stops it at minScale.
	 */
	public void zoomOut() {
		if (scale <= 1) {
			scale -= incSmallScale;
		} else {
			scale -= incSmallScale;
		}
		calcMargin();
	}

	/**
	 * Resets pan and zoom without calling calcMargin or invalidate, so the change appears at the
	 * next redraw.
	 */
	public void clear() {
		marginPoint = new Point(0, 0);
		startMarginPoint = new Point(0, 0);
		scale = 1.0f;
	}

	private String getDebugText() {
		StringBuffer sb = new StringBuffer();
		sb.append("padding(").append(paddingPoint.x).append(", ")
				.append(paddingPoint.y);
		sb.append("): ").append("margin(").append(marginPoint.x).append(", ")
				.append(marginPoint.y);
		sb.append("): scale(").append(scale).append(")");
		return sb.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (debug > 2) {
			Log.v("HOGE", "onDraw(" + canvas + ") : " + image);
		}
		// Nothing is drawn until setImageBitmap has supplied a bitmap.
		if (image == null) {
			return;
		}

		float left = paddingPoint.x + marginPoint.x;
		float top = paddingPoint.y + marginPoint.y;

		// The whole bitmap is scaled into the destination. For example, padding (10, 2), margin
		// (-30, 0), scale 1.5 and a 200x100 image give (-20, 2) to (280, 152).
		Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);
		RectF dstRect = new RectF(left, top, left + imageWidth * scale, top
				+ imageHeight * scale);

		canvas.drawBitmap(image, srcRect, dstRect, null);

		// The debug overlay uses the paint that init prepares.
		if (debug > 1) {
			paint.setColor(Color.BLUE);
			canvas.drawText(getDebugText(), 10, 30, paint);

			StringBuffer sb = new StringBuffer();
			sb.append("view(").append(viewWidth).append(", ").append(viewHeight);
			sb.append(") : ").append("img(").append(imageWidth).append(", ")
					.append(imageHeight).append(")");
			canvas.drawText(sb.toString(), 10, 60, paint);

			canvas.drawText(debugText, 10, 90, paint);
		}
	}

	/**
	 * Truncates toward zero, then brings the value into range. For example, -0.5 rad is -28.6,
	 * truncated to -28, which becomes 332; 7 rad is 401.07, and 401 % 360 gives 41. Exactly 360 is
	 * returned as is.
	 */
	public static int radian2degree(double radian) {
		double degree = radian * (180.0 / Math.PI);
		int retDegree = (int) degree;
		if (retDegree < 0) {
			while (retDegree < 0) {
				retDegree += 360;
			}
		} else if (retDegree > 360) {
			retDegree = (retDegree % 360);
		}
		return (retDegree);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (debug > 2) {
			Log.v("HOGE", "PointTouchView.onTouchEvent(" + event + ")");
		}
		// Without an image the event goes straight to View's handling, and no pan or zoom state
		// changes.
		if (image == null) {
			return super.onTouchEvent(event);
		}
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: // First Touch
		{
			// Snapshots the touch point and the current margin that single-finger moves are
			// measured from.
			basicX = event.getX();
			basicY = event.getY();
			currentX = basicX;
			currentY = basicY;
			startMarginPoint.x = marginPoint.x;
			startMarginPoint.y = marginPoint.y;
			movableImage = true;
			break;
		}
		case MotionEvent.ACTION_UP: // Released Touch
		{
			basicX = -1;
			basicY = -1;
			movableImage = true;
			break;
		}
		case MotionEvent.ACTION_CANCEL: // Canceled Touch
		{
			basicX = -1;
			basicY = -1;
			movableImage = true;
			break;
		}
		case MotionEvent.ACTION_MOVE:
			// Has multiple pointer device ?
			if (event.getPointerCount() >= 2) {
				// finger1
				final int pntr1 = event.findPointerIndex(event.getPointerId(0));
				final int avrgX1 = (int) event.getX(pntr1);
				final int avrgY1 = (int) event.getY(pntr1);
				// finger2
				final int pntr2 = event.findPointerIndex(event.getPointerId(1));
				final int avrgX2 = (int) event.getX(pntr2);
				final int avrgY2 = (int) event.getY(pntr2);
				// distance
				int newDistance = getDistance(avrgX1, avrgY1, avrgX2, avrgY2);
				// Compares squared distances against the previous event's pair. Any growth is one
				// zoomIn step and any shrink one zoomOut, however large the change, so zoom speed
				// follows the event rate.
				int exDistance = getDistance(exPointerPoint1.x,
						exPointerPoint1.y, exPointerPoint2.x, exPointerPoint2.y);
				if (newDistance > exDistance) {
					// zoom In
					zoomIn();
				} else if (newDistance < exDistance) {
					// zoom Out
					zoomOut();
				}
				// save point.
				exPointerPoint1.x = avrgX1;
				// Stores the pair so that the next move compares with this one.
				exPointerPoint1.y = avrgY1;
				exPointerPoint2.x = avrgX2;
				exPointerPoint2.y = avrgY2;

			} else {
				// Only One touch move
				currentX = event.getX();
				currentY = event.getY();
				// Pan is the drag delta added to the ACTION_DOWN margin snapshot. For example,
				// snapshot (0, 0) and a drag from x 100 to 60 give margin.x -40 before clamping.
				if (movableImage) {
					marginPoint.x = startMarginPoint.x
							+ ((int) (currentX - basicX));
					marginPoint.y = startMarginPoint.y
							+ ((int) (currentY - basicY));
					calcMargin();
				}
			}
			break;
		// Seeds the previous pair so that the first pinch move compares with where the fingers
		// landed, not with stale points. It also stops single-finger panning for the rest of this
		// gesture.
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Has multiple pointer device ?
			if (event.getPointerCount() >= 2) {
				// Pointer(finger1)
				final int pntr1 = event.findPointerIndex(event.getPointerId(0));
				final int avrgX1 = (int) event.getX(pntr1);
				final int avrgY1 = (int) event.getY(pntr1);
				// Pointer(finger2)
				final int pntr2 = event.findPointerIndex(event.getPointerId(1));
				final int avrgX2 = (int) event.getX(pntr2);
				final int avrgY2 = (int) event.getY(pntr2);
				// save point.
				exPointerPoint1.x = avrgX1;
				exPointerPoint1.y = avrgY1;
				exPointerPoint2.x = avrgX2;
				exPointerPoint2.y = avrgY2;
			}
			debugText = "ACTION_POINTER_DOWN[" + ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) + "]";
			movableImage = false;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			debugText = "ACTION_POINTER_UP[" + ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) + "]";
			break;
		}
		}
		// Every handled event triggers a redraw. View.onTouchEvent returns true for clickable
		// views, which is why init's setClickable keeps the later events of a gesture arriving.
		this.invalidate(); // invalidate CAUSES onDraw !
		return super.onTouchEvent(event);
	}

	/**
	 * Clamps scale to [minScale, maxScale], then handles each axis. Free space is the view size
	 * minus twice the padding minus the scaled image size. If it is positive, the margin is held
	 * in [0, free space] so the image stays inside; otherwise it is held in [free space, 0] so no
	 * gap opens. For example, view width 480, padding 10 and a 600-wide image at scale 1 give
	 * -140, so margin.x -200 becomes -140 and 20 becomes 0.
	 */
	private void calcMargin() {
		// check scale
		if (scale < minScale) {
			scale = minScale;
		} else if (scale > maxScale) {
			scale = maxScale;
		}
		// check (blank area) Left and Right
		int rightWidth = (int) (viewWidth - paddingPoint.x * 2 - imageWidth
				* scale);
		if (rightWidth > 0) {
			// There is a blank space at both ends
			if (marginPoint.x < 0) {
				marginPoint.x = 0;
			} else if ((paddingPoint.x * 2 + marginPoint.x + imageWidth * scale) >= viewWidth) {
				marginPoint.x = (int) (viewWidth - paddingPoint.x * 2 - imageWidth
						* scale);
			}
		} else {
			// Image width is greater than view width
			if (marginPoint.x < rightWidth) {
				marginPoint.x = rightWidth;
			} else if (marginPoint.x > 0) {
				marginPoint.x = 0;
			}
		}
		// check (blank area) Top and Bottom
		int bottomHeight = (int) (viewHeight - paddingPoint.y * 2 - imageHeight
				* scale);
		if (bottomHeight > 0) {
			// There is a blank space at both ends
			if (marginPoint.y < 0) {
				marginPoint.y = 0;
			} else if ((paddingPoint.y * 2 + marginPoint.y + imageHeight
					* scale) >= viewHeight) {
				marginPoint.y = (int) (viewHeight - paddingPoint.y * 2 - imageHeight
						* scale);
			}
		} else {
			// Image height is greater than view height
			if (marginPoint.y < bottomHeight) {
				marginPoint.y = bottomHeight;
			} else if (marginPoint.y > 0) {
				marginPoint.y = 0;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Returns the squared distance with no square root, which is enough for comparing which pair
	 * is farther apart.
	 */
	public static int getDistance(final int x1, final int y1,
			final int x2, final int y2) {
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		return ((dx * dx) + (dy * dy));
	}

}
