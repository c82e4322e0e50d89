/*
 * Lays out two GLSurfaceViews, inflated from a layout found by name, either side by side with a
 * set size and margins or with only the right one centred. Each setter stores its value and then
 * calls updateUI, which builds new LayoutParams for the surfaces from the current mode, size and
 * paddings. So setters can be called in any order after construction. Callers reach the surfaces
 * through getViewLeft and getViewRight.
 */
package com.component;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class DualGlSurfaceView extends RelativeLayout{

	private Context ctx;
	private GLSurfaceView GlSurfaceViewLeft;
	private GLSurfaceView GlSurfaceViewRight;
	
	/**
	 * Starts true, so init lays the surfaces out side by side.
	 */
	private boolean isDualMode = true;
	/**
	 * A zero width or height makes updateUI fall back to WRAP_CONTENT for the surfaces.
	 */
	private int gl_width = 0;
	private int gl_height = 0;
	private int gl_padding_l = 0;
	private int gl_padding_r = 0;
	private int gl_padding_m = 0;
	
	public DualGlSurfaceView(Context context) {
		super(context);
		ctx = context;
        init();
	}

	public DualGlSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
        init();
	}
	
	private void init(){
		
		// The layout and ids are looked up by name at runtime, so these resources must exist in
		// the app package. Both surfaces must be found before setDualView runs, since it uses
		// them.
		inflate(ctx, ctx.getResources().getIdentifier("dual_glsurfaceview", "layout", ctx.getPackageName()), this);
       
        GlSurfaceViewLeft = (GLSurfaceView)findViewById(ctx.getResources().getIdentifier("GlSurfaceViewLeft", "id", ctx.getPackageName()));
        GlSurfaceViewRight = (GLSurfaceView)findViewById(ctx.getResources().getIdentifier("GlSurfaceViewRight", "id", ctx.getPackageName()));
        
        setDualView(isDualMode);
	}
	
	public void setDualView(boolean state){
		isDualMode = state;

		// Both surfaces stay visible in either mode; single mode shrinks the left surface instead
		// of hiding it.
		GlSurfaceViewLeft.setVisibility(View.VISIBLE);
		GlSurfaceViewRight.setVisibility(View.VISIBLE);
		
		updateUI();
	}
	
	public boolean getDualView(){
		return isDualMode;
	}
	
	/**
	 * In dual mode both surfaces take this size; in single mode only the right one does.
	 */
	public void setImageSize(int width, int height){
		Log.d("DevLog", "setImageSize DualGlSurfaceView");
		
		gl_width = width;
		gl_height = height;
		
		updateUI();
	}
	
	public void setPaddingLeft(int padding){
		gl_padding_l = padding;
		
		updateUI();
	}
	
	public void setPaddingRight(int padding){
		gl_padding_r = padding;
		
		updateUI();
	}
	
	public void setPaddingMeddle(int padding){
		gl_padding_m = padding;
		
		updateUI();
	}
	
	private void updateUI(){
        if(isDualMode){
        	RelativeLayout.LayoutParams para_l;
			
        	if(gl_width == 0 || gl_height == 0){
        		para_l = new RelativeLayout.LayoutParams(
    					RelativeLayout.LayoutParams.WRAP_CONTENT,
    					RelativeLayout.LayoutParams.WRAP_CONTENT);
        	}else{
        		para_l = new RelativeLayout.LayoutParams(
						gl_width,
						gl_height);
        	}
			
			// The left surface keeps half the middle padding, rounded down, on its right.
			para_l.setMargins(gl_padding_l, 0, gl_padding_m/2, 0);
			para_l.addRule(RelativeLayout.CENTER_VERTICAL);
			GlSurfaceViewLeft.setLayoutParams(para_l);
			
			RelativeLayout.LayoutParams para_r;
			
        	if(gl_width == 0 || gl_height == 0){
        		para_r = new RelativeLayout.LayoutParams(
    					RelativeLayout.LayoutParams.WRAP_CONTENT,
    					RelativeLayout.LayoutParams.WRAP_CONTENT);
        	}else{
        		para_r = new RelativeLayout.LayoutParams(
						gl_width,
						gl_height);
        	}
			
			// Placed right of the left surface, whose id comes from the layout.
			para_r.addRule(RelativeLayout.RIGHT_OF, GlSurfaceViewLeft.getId());
			para_r.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// odd middle padding: round the right half up
			if(gl_padding_m%2 == 0){
				// For example, a middle padding of 4 gives the left surface a right margin of 2
				// and the right surface a left margin of 2 + 4 = 6.
				para_r.setMargins(gl_padding_m/2 + gl_padding_m, 0, gl_padding_r, 0);
			}
			else{
				// For example, a middle padding of 5 gives the left surface a right margin of 2
				// and the right surface a left margin of 3 + 5 = 8.
				para_r.setMargins((gl_padding_m/2 + 1) + gl_padding_m, 0, gl_padding_r, 0);
			}
			GlSurfaceViewRight.setLayoutParams(para_r);
			
			Log.d("DevLog", "updateUI 000");
        }
        else{
        	RelativeLayout.LayoutParams para;
			
        	if(gl_width == 0 || gl_height == 0){
        		para = new RelativeLayout.LayoutParams(
    					RelativeLayout.LayoutParams.WRAP_CONTENT,
    					RelativeLayout.LayoutParams.WRAP_CONTENT);
        	}else{
        		para = new RelativeLayout.LayoutParams(
						gl_width,
						gl_height);
        	}
			
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			RelativeLayout.LayoutParams para1;
			// At 2 by 2 pixels the left surface stays in the layout but is barely visible, while
			// the right one takes the centred slot.
			para1 = new RelativeLayout.LayoutParams(2, 2);
			
			GlSurfaceViewLeft.setLayoutParams(para1);
			GlSurfaceViewRight.setLayoutParams(para);
        }
	}
	
	public GLSurfaceView getViewLeft(){
		return GlSurfaceViewLeft;
	}
	
	public GLSurfaceView getViewRight(){
		return GlSurfaceViewRight;
	}
}
