package com.galravo.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks an opaque colour from a band of hues; the current colour is marked on the band.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, int initialColor, String title, OnColorChangedListener listener) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new HueBand(getContext()));
	}

	/** Fully saturated colour of hue h, 0 to 1. */
	static int hueColor(float h) {
		float x = Math.max(0f, Math.min(h, 0.9999f)) * 6f;
		int seg = (int) x, up = Math.round((x - seg) * 255), down = 255 - up;
		int[][] rgb = {{255, up, 0}, {down, 255, 0}, {0, 255, up}, {0, down, 255}, {up, 0, 255}, {255, 0, down}};
		return Color.rgb(rgb[seg][0], rgb[seg][1], rgb[seg][2]);
	}

	class HueBand extends View {
		private final Paint mPaint = new Paint();

		HueBand(Context context) {
			super(context);
			setMinimumWidth(360);
			setMinimumHeight(120);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			for (int x = 0; x < w; x++) {
				mPaint.setColor(hueColor(x / (float) w));
				canvas.drawRect(x, 0, x + 1, h * 3 / 4, mPaint);
			}
			mPaint.setColor(mInitialColor | 0xff000000);
			canvas.drawRect(0, h * 3 / 4, w, h, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
				mListener.colorChanged(hueColor(event.getX() / getWidth()));
				dismiss();
			}
			return true;
		}
	}
}
