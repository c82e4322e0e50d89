/*
 * Draws a pie seen at a slant from the PieData items added with setData, which appends, so adding
 * the same item twice draws it twice. Each change invalidates the view, and onDraw repaints it in
 * three passes: the darkened side layers, the slice tops over them, then the labels. All three
 * passes walk the list in the same order, so every slice keeps the same start and sweep in each
 * pass.
 */
package com.component.xclcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.PieData;

import java.util.ArrayList;

/**
 * A pie seen at a slant: each slice in its colour, with a darker side below it, and its label
 * beside it. Slice sizes are their share of the sum of all percentages; a selected slice is pulled
 * out a little.
 */
public class PieChart3DView extends View {

	private final ArrayList<PieData> mDataList = new ArrayList<PieData>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChart3DView(Context context) {
		super(context);
	}

	public PieChart3DView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(PieData data) {
		mDataList.add(data);
		invalidate();
	}

	public void removeAllData() {
		mDataList.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double total = 0;
		for (PieData data : mDataList) {
			total += data.getPercentage();
		}
		// An empty list, or shares that sum to zero or less, draws nothing and keeps the sweep
		// from dividing by zero.
		if (total <= 0) {
			return;
		}

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The text size is a fourteenth of the smaller side, but never below 12: with 280 by 210
		// it is 15, and with a height of 100 it is 12.
		float textSize = Math.max(12f, Math.min(width, height) / 14f);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setColor(Color.DKGRAY);
		// Room for one line of label above and below the pie.
		float radiusX = Math.min(width / 2 * 0.7f, (height - 3 * textSize) * 0.9f);
		// With radiusX 100, radiusY is 60, depth 15 and offset 8.
		float radiusY = radiusX * 0.6f;
		float depth = radiusY * 0.25f;
		float offset = radiusX * 0.08f;
		float cx = getPaddingLeft() + width / 2;
		float cy = getPaddingTop() + (height - depth) / 2;

		// The sides first, from the bottom up, then the tops over them.
		for (float d = depth; d > 0; d -= 1f) {
			// Each pass draws a darker copy one pixel higher, so a depth of 15 gives layers at
			// cy+15 down to cy+1.
			drawSlices(canvas, total, cx, cy + d, radiusX, radiusY, offset, true);
		}
		drawSlices(canvas, total, cx, cy, radiusX, radiusY, offset, false);

		float start = 0;
		for (PieData data : mDataList) {
			// Shares 30 and 10 give a total of 40, so the sweeps are 270 and 90 degrees, starting
			// from angle 0 and going clockwise.
			float sweep = (float) (data.getPercentage() * 360 / total);
			double mid = Math.toRadians(start + sweep / 2);
			float lx = cx + (float) Math.cos(mid) * (radiusX + offset * 2);
			float ly = cy + (float) Math.sin(mid) * (radiusY + depth + offset * 2);
			String label = data.getLabel();
			float textWidth = mTextPaint.measureText(label);
			// A label on the left half ends at its anchor, and the clamp keeps it inside the
			// padding.
			lx = Math.cos(mid) >= 0 ? lx : lx - textWidth;
			lx = Math.max(getPaddingLeft(), Math.min(lx, getWidth() - getPaddingRight() - textWidth));
			ly = Math.sin(mid) >= 0 ? ly + textSize : ly;
			canvas.drawText(label, lx, ly, mTextPaint);
			start += sweep;
		}
	}

	private void drawSlices(Canvas canvas, double total, float cx, float cy, float radiusX,
			float radiusY, float offset, boolean side) {
		float start = 0;
		for (PieData data : mDataList) {
			float sweep = (float) (data.getPercentage() * 360 / total);
			float dx = 0, dy = 0;
			if (data.getSelected()) {
				double mid = Math.toRadians(start + sweep / 2);
				dx = (float) Math.cos(mid) * offset;
				dy = (float) Math.sin(mid) * offset;
			}
			int color = data.getSliceColor();
			if (side) {
				// The side keeps two thirds of each channel, so red 255 becomes 170, and Color.rgb
				// makes it opaque.
				color = Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3,
						Color.blue(color) * 2 / 3);
			}
			mPaint.setColor(color);
			RectF oval = new RectF(cx - radiusX + dx, cy - radiusY + dy, cx + radiusX + dx,
					cy + radiusY + dy);
			canvas.drawArc(oval, start, sweep, true, mPaint);
			start += sweep;
		}
	}
}
