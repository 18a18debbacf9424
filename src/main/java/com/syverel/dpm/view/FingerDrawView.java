/*
 * Turns finger drags into smoothed strokes and keeps the finished ones, each with its own color
 * and width, so they can be redrawn under an optional zoom matrix. onTouchEvent maps screen
 * coordinates back into drawing coordinates using matrixValues, then feeds touch_start, touch_move
 * and touch_up, which build the live path. touch_up keeps a stroke only if it had more than four
 * accepted moves, stores a copy in the history and notifies the listener. onDraw replays the
 * history and then the live path, while undo and resetView edit the history and request a redraw.
 */
package com.syverel.dpm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 指での書き込み
 *
 */
public class FingerDrawView extends View {

	/**
	 * Logging happens only when this is greater than 2, so at 0 nothing is logged.
	 */
	private int debug = 0;

	/**
	 * 描きました通知
	 */
	public static final String TASK_MODE_DRAW_COMPLETED = "TASK_MODE_DRAW_COMPLETED";
	protected TaskCompleteListener task = null;

	/**
	 * Counts the moves accepted for the current stroke; with four or fewer, the stroke is neither
	 * shown live nor saved, so a tap leaves no dot.
	 */
	private int touchMoveCount = 0;

	/**
	 * 線の色
	 */
	private int color = 0xff111111;
	/**
	 * 描画した線の部分
	 */
	private Path path;
	/**
	 * 最後に記録したタッチ位置
	 */
	private float mX, mY;
	/**
	 * Minimum movement on either axis, in drawing coordinates, before a point is added to the
	 * path.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Line width rate(line width / scale rate)
	 */
	private final float baseStrokeWidth = 8.0f;
	/**
	 * Width given to new strokes; setStrokeScale changes it so the line keeps a steady on-screen
	 * thickness when zoomed.
	 */
	private float strokeWidth = baseStrokeWidth;

	/**
	 * Paint
	 */
	private Paint paint;

	/**
	 * 倍率
	 */
	private float[] matrixValues = null;

	/**
	 * 描画した線の履歴
	 */
	private List<PathHolder> list;

	protected boolean dragEnabled = true;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public FingerDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

		//初期設定
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(baseStrokeWidth);

		path = new Path();

		list = new Vector<PathHolder>();
	}

	/**
	 * 線の色をセットします。
	 * @param color
	 */
	public void setColor(int color) {
		this.color = color;
		paint.setColor(color);
	}

	/**
	 * 色をゲットします。
	 * @return
	 */
	public int getColor() {
		return color;
	}

	/**
	 * マトリックス
	 * @param values
	 */
	public void setMatrixValues(float values[]) {
		this.matrixValues = values;
	}

	/**
	 * 線の太さ補正値
	 * @param scale
	 */
	public void setStrokeScale(float scale) {
		float org = strokeWidth;
		// Example: scale 4 gives 8 / 4 = 2; scale 10 gives 0.8, which the check below raises to 1.
		strokeWidth =  baseStrokeWidth / scale;
		Log.v("HOGE", "setStrokeScale(" + scale + " : " + org + " > " + strokeWidth);

		if (strokeWidth<1.0f) {//Dot
			strokeWidth = 1.0f;
			}
			paint.setStrokeWidth(strokeWidth);
		}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		//背景色(透明)
		canvas.drawColor(0x00ffffff);

		//描いた線を描画(それぞれの色幅を維持しないといけない)
		drawCanvas(canvas, matrixValues);

		//描画中のライン
		if (touchMoveCount > 4) {
			// drawCanvas leaves the shared paint set to the last stored stroke's color and width,
			// so the current ones must be restored first.
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(color);

			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Canvasに線を追記します。
	 * @param canvas
	 * @param values
	 */
	public void drawCanvas(Canvas canvas, float values[]) {
		//マトリックスのセット
		if (values != null) {
			// setMatrix replaces the canvas matrix, so stored and live paths share one mapping,
			// the one onTouchEvent inverts.
			Matrix matrix= new Matrix();
			matrix.setValues(values);
			canvas.setMatrix(matrix);
		}

		//描いた線を描画
		for (int i=0; i<list.size(); i++) {
			// The paint is shared, so each stroke sets its own color and width before it is drawn.
			PathHolder srcPath = list.get(i);
			paint.setColor(srcPath.color);
			paint.setStrokeWidth(srcPath.strokeWidth);
			canvas.drawPath(srcPath.path, paint);
		}
	}

	/**
	 * 線の再描画に必要なカラーと幅などを持っているヘルパークラス
	 *
	 */
	static class PathHolder {
		public Path path;
		public int color;
		public float strokeWidth;

		public PathHolder(Path p, int color, float strokeWidth) {
			// Copies the path because the live path is reset after touch_up; without the copy, the
			// stored stroke would be emptied.
			this.path = new Path(p);
			this.color = color;
			this.strokeWidth = strokeWidth;
		}
	}

	/**
	 * コア部分処理
	 * @param x
	 * @param y
	 */
	private void touch_start(float x, float y) {
		if (debug > 2)
			Log.v("HOGE", "touch_start(" + x + ",  " + y + ")");
		// Any unfinished path is dropped when a new touch begins.
		path.reset();
		touchMoveCount = 0;
		path.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		if (debug > 2)
			Log.v("HOGE", "touch_move(" + x + ",  " + y + ")");

		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves to the midpoint, with the last point as control, to smooth the line. Example:
			// last point (0,0), new (10,0): control (0,0), end (5,0).
			path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
			touchMoveCount++;
		}
	}

	private void touch_up() {
		if (debug > 2)
			Log.v("HOGE", "touch_up(" + mX + ",  " + mY + ")");

		// Closes the stroke at the last accepted point, covering the half segment the midpoint
		// curves left out.
		path.lineTo(mX, mY);
		if (debug > 2)
			Log.v("HOGE", "path=" + path);

		//履歴に追加
		if (touchMoveCount > 4) {
			// The stroke takes the color and width in effect when the finger lifts.
			list.add(new PathHolder(path, color, strokeWidth));

			if (task != null) {
				Map<String, String> params = new HashMap<String, String>();

				params.put("TASK_MODE", TASK_MODE_DRAW_COMPLETED);

				task.taskCompleted(params);
				}
			}

		//パスのリセット
		path.reset();
		touchMoveCount = 0;
		}

	public void setTaskCompleteListener(TaskCompleteListener task) {
		this.task = task;
	}

	public boolean undo() {
		// Removes the newest stroke; returns false when the history is empty.
		if (list.size() != 0) {
			list.remove(list.size()-1);
			invalidate();// 再描画
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ドラッグ(ファイナー描画)の有効/無効を指定する
	 *
	 * @param onOff true=有効/false=無効(文字が書けなくなる)
	 */
	public void setDragEnabled(boolean onOff) {
		this.dragEnabled = onOff;
	}

	/**
	 * ドラッグ(ファイナー描画)の有効/無効を取得する
	 * 
	 * @return true=有効/false=無効(文字が書けなくなる)
	 */
	public boolean getDragEnabled() {
		return this.dragEnabled;
	}

	/**
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false leaves the event unconsumed, so it can pass on to other handlers.
		if (!dragEnabled) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();

		if (matrixValues != null) {
			// Undoes the scale and translation so the stroke is stored in drawing coordinates;
			// MSCALE_X is the scale for both axes. Example: scale 2, x offset 100, screen x 300
			// gives 100.
			x= x / matrixValues[Matrix.MSCALE_X] - matrixValues[Matrix.MTRANS_X] / matrixValues[Matrix.MSCALE_X];
			y= y / matrixValues[Matrix.MSCALE_X] - matrixValues[Matrix.MTRANS_Y] / matrixValues[Matrix.MSCALE_X];
		}

		// Only down, move and up are handled; other actions, such as cancel, leave the path as it
		// is, but the event is still consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}

		return true;
		}

	/**
	 * 線を全削除します。
	 */
	public void resetView() {
		// Clears only the history; a stroke in progress keeps drawing.
		list.clear();
		invalidate();
		}
}
