/*
 * Shows a dialog whose only content is a HueBand view. The top three quarters of the band are
 * drawn as one-pixel columns running through all hues, and the bottom quarter is filled with the
 * initial colour made opaque. Lifting a finger on the band reports the hue under it, at full
 * saturation and value, to the listener and dismisses the dialog.
 */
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
 * Picks an opaque colour from a band of hues; a strip below the band shows the current colour.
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
		// h is clamped, so 0 and 1 both map to red (0° and 360°); a third of the way gives 120°,
		// pure green.
		return Color.HSVToColor(new float[] {360f * Math.max(0f, Math.min(h, 1f)), 1f, 1f});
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
			// The width check avoids dividing by zero before layout.
			if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
				mListener.colorChanged(hueColor(event.getX() / getWidth()));
				dismiss();
			}
			// Claiming every event, DOWN included, is what lets the later UP reach this view.
			return true;
		}
	}
}
