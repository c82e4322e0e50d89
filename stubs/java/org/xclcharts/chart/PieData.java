/*
 * Stand-in for org.xclcharts.chart.PieData of the XCL-Charts library (no registry serves it):
 * one pie slice with only the constructors the app calls and the getters its chart view reads.
 */
package org.xclcharts.chart;

public class PieData {
	private String mLabel;
	private double mPercentage;
	private int mSliceColor;
	private boolean mSelected;

	public PieData(String key, String label, double percentage, int color) {
		this(key, label, percentage, color, false);
	}

	/** A selected slice is drawn pulled out of the pie. */
	public PieData(String key, String label, double percentage, int color, boolean selected) {
		mLabel = label;
		mPercentage = percentage;
		mSliceColor = color;
		mSelected = selected;
	}

	public String getLabel() {
		return mLabel;
	}

	public double getPercentage() {
		return mPercentage;
	}

	public int getSliceColor() {
		return mSliceColor;
	}

	public boolean getSelected() {
		return mSelected;
	}
}
