/*
 * Paints the bitmap through one anti-aliased shader paint onto a circle centred in the bitmap's
 * own bounds; the alpha and colour filter set on the drawable go to that same paint.
 */
package com.app.connectme.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a circle, for avatars.
 */
public class RoundImage extends Drawable {
	private final Bitmap bitmap;
	private final Paint paint;

	public RoundImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		paint = new Paint();
		paint.setAntiAlias(true);
		// CLAMP would repeat edge pixels beyond the bitmap, but the circle always stays inside it,
		// so they never show.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn in bitmap coordinates, not getBounds(): a 200x100 bitmap gives radius 50 centred
		// at (100, 50), whatever size the drawable is given.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the circle stay undrawn.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}
}
