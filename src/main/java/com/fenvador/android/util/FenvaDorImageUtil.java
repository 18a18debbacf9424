/*
 * Static helpers that resize, rotate and crop bitmaps, scale icons, convert dip to pixels, and
 * save a view or bitmap as an image file. resizeBitmap, rotateBitmap and trimBitmap all recycle
 * their source bitmap, so a caller must use only the returned bitmap afterwards. The view-based
 * screenShot overloads build or fetch a bitmap and hand it to the bitmap overload, which does the
 * file writing.
 */
package com.fenvador.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FenvaDorImageUtil {
	
	public static Bitmap resizeBitmap(Bitmap src, int dstWidth, int dstHeight) {
		return resizeBitmap(src, dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
	}
	
	public static Bitmap resizeBitmap(Bitmap src, int dstWidth, int dstHeight, Bitmap.Config mConfig) {
		double widthRatio = 1.0, heightRatio = 1.0;
		// Both sizes negative act as a bounding box and the smaller ratio wins, e.g. a 400x200
		// source with (-100,-100) gives ratios 0.25 and 0.5, so the result is 100x50.
		if (dstWidth < 0 && dstHeight < 0) {
			// Negative sizes are bounds: scale by the smaller ratio
			widthRatio = -(double)dstWidth / (double)src.getWidth();
			heightRatio = -(double)dstHeight / (double)src.getHeight();
			if (widthRatio > heightRatio) {
				widthRatio = heightRatio;
			} else {
				heightRatio = widthRatio;
			}
		} else {
			// A positive size is used exactly; if the other side is 0 it follows the same ratio,
			// e.g. 400x200 with (100,0) gives 100x50, while a negative on just one side leaves
			// that ratio at 1.0 and keeps the source size.
			if (dstWidth > 0) {
				widthRatio = (double)dstWidth / (double)src.getWidth();
				if (dstHeight == 0) {
					heightRatio = widthRatio;
				}
			}
			if (dstHeight > 0) {
				heightRatio = (double)dstHeight / (double)src.getHeight();
				if (dstWidth == 0) {
					widthRatio = heightRatio;
				}
			}
		}
		// Sizes left at zero or below are derived from the source, with +0.5 rounding to the
		// nearest pixel.
		if (dstWidth <= 0) {
			dstWidth = (int)((double)src.getWidth() * widthRatio + 0.5);
		}
		if (dstHeight <= 0) {
			dstHeight = (int)((double)src.getHeight() * heightRatio + 0.5);
		}
		Bitmap out = Bitmap.createBitmap(dstWidth, dstHeight, mConfig);
		Canvas canvas = new Canvas(out);
		// Drawing through BitmapDrawable with these bounds stretches the whole source to fill the
		// output.
		BitmapDrawable drawable = new BitmapDrawable(src);
		drawable.setBounds(0, 0, dstWidth, dstHeight);
		drawable.draw(canvas);
		src.recycle();
		return out;
	}
	
	public static Bitmap rotateBitmap(Bitmap src, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The output takes the rotated bounding box, so a 90-degree turn of a 400x200 source
		// yields 200x400.
		Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
		src.recycle();
		return out;
	}
	
	public static Bitmap trimBitmap(Bitmap src, Rect rect, Bitmap.Config mConfig) {
		Bitmap out = Bitmap.createBitmap(rect.width(), rect.height(), mConfig);
		Canvas canvas = new Canvas(out);
		// Drawing at the negated corner moves the rect's top-left to the origin; e.g. rect
		// (10,20,110,70) yields a 100x50 bitmap of that region, and everything outside is clipped.
		canvas.drawBitmap(src, -rect.left, -rect.top, null);
		src.recycle();
		return out;
	}
	
	public static int dip2pixel(Context context, float dip) {
		// Adding 0.5 rounds to the nearest pixel, e.g. 11 dip at density 1.5 is 16.5, which
		// becomes 17.
		return (int)(dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Drawable resizeIcon(Drawable drawable, int widthDp, int heightDp) {
		return resizeIcon(drawable, widthDp, heightDp, false);
	}
	
	public static Drawable resizeIcon(Drawable drawable, int widthDp, int heightDp, boolean force) {
		if (drawable == null) {
			return null;
		}
		int iconWidth = drawable.getIntrinsicWidth();
		int iconHeight = drawable.getIntrinsicHeight();

		// Since && binds tighter than ||, force alone triggers a redraw; without it, both sizes
		// must be positive and at least one must differ from the intrinsic size.
		if (widthDp > 0 && heightDp > 0 && (widthDp != iconWidth || heightDp != iconHeight) || force) {
			// For a non-square icon the longer side keeps its requested size and the shorter
			// follows the aspect ratio, e.g. 64x32 asked for 48x48 becomes 48x24; square icons
			// take both requested values.
			float aspectRatio = (float)iconWidth / (float)iconHeight;
			if (iconWidth > iconHeight) {
				heightDp = (int) (widthDp / aspectRatio);
			}
			else if (iconHeight > iconWidth) {
				widthDp = (int) (heightDp * aspectRatio);
			}

			// Opaque drawables can use the alpha-free RGB_565; all others need ARGB_8888 to keep
			// transparency.
			Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			Bitmap bitmap = Bitmap.createBitmap(widthDp, heightDp, config);
			Canvas canvas = new Canvas(bitmap);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0));
			Rect bounds = new Rect();
			// The drawable's bounds are saved and restored so the caller's drawable is not left at
			// the temporary size.
			bounds.set(drawable.getBounds());
			drawable.setBounds(0, 0, widthDp, heightDp);
			drawable.draw(canvas);
			drawable.setBounds(bounds);

			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}
	
	public static boolean screenShot(View v, String path) {
		return screenShot(v, path, Bitmap.CompressFormat.JPEG, 80);
	}
	
	public static boolean screenShot(View v, String path, Bitmap.CompressFormat format, int quality) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// The white fill shows through transparent parts of the view, which would otherwise have
		// nothing behind them in the saved image.
		canvas.drawColor(Color.WHITE);
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(canvas);
		if (bm == null) {
			return false;
		} else {
			return screenShot(bm, path, format, quality);
		}
	}
	
	public static boolean screenShot(View v, boolean useCache, String path) {
		return screenShot(v, useCache, path, Bitmap.CompressFormat.JPEG, 80);
	}
	
	public static boolean screenShot(View v, boolean useCache, String path, Bitmap.CompressFormat format, int quality) {
		if (useCache) {
			v.setDrawingCacheEnabled(true);
		}
		// A null cache makes the call report false without touching the file.
		Bitmap cache = v.getDrawingCache();
		if (cache == null) {
			return false;
		} else {
			return screenShot(cache, path, format, quality);
		}
	}
	
	public static boolean screenShot(Bitmap cache, String path, Bitmap.CompressFormat format, int quality) {
		OutputStream out = null;
		try {
			File f = new File(path);
			// A bare file name has no parent, so no directories are created.
			if (f.getParent() != null) {
				f.getParentFile().mkdirs();
			}
			out = new BufferedOutputStream(new FileOutputStream(f));
			cache.compress(format, quality, out);
			out.close();
			return true;
		} catch (Exception e) {
			// Any failure is printed, the stream is closed if it was opened, and false is
			// returned.
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignore) {

				}
			}
			return false;
		}
	}
}
