package com.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.talrinex.smarp.R;

/**
 * The TextureView twin of DualGlSurfaceView. In dual mode two views sit side by side, the middle
 * padding between them; otherwise only the left view shows and the right one is gone. Every setter
 * reapplies the layout params; a zero width or height lets the shown views share the whole area.
 */
public class DualTextureView extends LinearLayout {

	private TextureView TextureViewLeft;
	private TextureView TextureViewRight;

	private boolean isDualMode = false;
	private int gl_width = 0;
	private int gl_height = 0;
	private int gl_padding_m = 0;

	public DualTextureView(Context context) {
		super(context);
		init(context);
	}

	public DualTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		inflate(context, R.layout.dual_textureview, this);
		TextureViewLeft = (TextureView) findViewById(R.id.TextureViewLeft);
		TextureViewRight = (TextureView) findViewById(R.id.TextureViewRight);
		setDualView(isDualMode);
	}

	public void setDualView(boolean state) {
		isDualMode = state;
		TextureViewRight.setVisibility(isDualMode ? View.VISIBLE : View.GONE);
		updateUI();
	}

	public boolean getDualView() {
		return isDualMode;
	}

	public void setImageSize(int width, int height) {
		gl_width = width;
		gl_height = height;
		updateUI();
	}

	public void setPaddingMeddle(int padding) {
		gl_padding_m = padding;
		updateUI();
	}

	private void updateUI() {
		LinearLayout.LayoutParams para_l = newParams();
		LinearLayout.LayoutParams para_r = newParams();
		if (isDualMode) {
			// odd middle padding: the right half gets the extra pixel
			para_l.setMargins(0, 0, gl_padding_m / 2, 0);
			para_r.setMargins(gl_padding_m - gl_padding_m / 2, 0, 0, 0);
		}
		TextureViewLeft.setLayoutParams(para_l);
		TextureViewRight.setLayoutParams(para_r);
	}

	private LinearLayout.LayoutParams newParams() {
		if (gl_width == 0 || gl_height == 0) {
			return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		}
		return new LinearLayout.LayoutParams(gl_width, gl_height);
	}

	public TextureView getViewLeft() {
		return TextureViewLeft;
	}

	public TextureView getViewRight() {
		return TextureViewRight;
	}
}
