/*
 * Draws the view's drawable cropped to a circle centred in the padded area, then draws an optional
 * ring of border_width and border_color on top. onDraw gets a bitmap through getBitmap and scales
 * it with a shader matrix so it covers the circle's square. It then fills a circle with that
 * shader. A non-bitmap drawable is rendered into one cached bitmap, which is reused until the
 * drawable changes.
 */
package com.nbheyi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrodor.pulemao.R;

/**
 * ImageView that draws its picture cropped to a circle, with an optional ring around it
 * (attributes border_width and border_color).
 */
public class CircleImageView extends ImageView {
	private final int borderWidth;
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	// The last drawable turned into a bitmap, so a non-bitmap drawable is rendered only once.
	private Drawable cachedDrawable;
	private Bitmap cachedBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		int borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(borderColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The circle fits the shorter side: 200 by 100 of inner space gives radius 50.
		float radius = Math.min(width, height) / 2f;
		if (radius <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;

		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap != null) {
			// Centre-crop the picture into the circle's square.
			float size = radius * 2;
			// The larger factor makes the picture cover the square. A 200 by 100 bitmap in a 100
			// square gives max(0.5, 1) = 1, so its 200 width overflows and the sides are cut.
			float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
			shaderMatrix.setScale(scale, scale);
			// Centres the scaled picture on (cx, cy). In the example above with cx 50, the picture
			// starts at x = 50 - 100 = -50.
			shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			// Shrunk by the border so the picture stops where the ring starts: radius 50 with
			// border 4 gives 46.
			canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);
		}
		if (borderWidth > 0) {
			// A stroke straddles its path. Centring it at radius - 2 makes a 4-pixel ring span 46
			// to 50, flush with the picture and inside the view.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		if (drawable != cachedDrawable) {
			// A drawable without an intrinsic size reports zero or less and takes the view's size
			// instead. The floor of 1 keeps createBitmap from getting a zero dimension.
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
			cachedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(cachedBitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(c);
			cachedDrawable = drawable;
		}
		return cachedBitmap;
	}
}
