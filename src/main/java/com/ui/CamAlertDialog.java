/*
 * Provides a themed alert dialog built from one inflated layout. Builder collects a title, a
 * message, a custom view, up to three buttons with listeners, an error flag and a cancelable flag.
 * create() fills the dialog_alert_general layout, hides the title bar, message and button slots
 * that were not set, and wires each button to call its listener and then dismiss. show() calls
 * create() and displays the result only when the context is an Activity that is not finishing.
 */
package com.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrinex.smarp.R;

public class CamAlertDialog extends Dialog {
	private Context mContext;

	public CamAlertDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public CamAlertDialog(Context context, int theme, boolean isFullscreen) {
		super(context, theme);
		this.mContext = context;
		// With isFullscreen the context must be an Activity, because it is cast to become the
		// owner activity.
		if (isFullscreen)
			setOwnerActivity((Activity) context);
	}
	
    public CamAlertDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Scales by densityDpi/160 and truncates toward zero, e.g. 14 dp at 480 dpi gives 42 px, and
	 * at 213 dpi 18.6375 becomes 18.
	 */
	public static int convertDpToPixel(Context context, float dp){
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}
    
    /**
     * Each setter stores a value and returns the builder for chaining; nothing touches a dialog
     * until create().
     */
    public static class Builder {
    	private Context mContext;
    	private View mContentView;
    	/**
    	 * Defaults: the back key may cancel, normal rather than error colors, and no owner
    	 * activity.
    	 */
    	private boolean mCancelable = true;
    	private boolean mIsError = false;
    	private boolean mIsFullscreen = false;
    	private String mMessage;
    	private String mTitle;
    	private String mPositivieBtnText;
    	private String mNegativieBtnText;
    	private String mNeutralBtnText;
    	private DialogInterface.OnClickListener mPositiveBtnListener;
    	private DialogInterface.OnClickListener mNegativeBtnListener;
    	private DialogInterface.OnClickListener mNeutralBtnListener;
    	/**
    	 * Filled by create() and null until then, so getPositiveButton returns null before the
    	 * first create().
    	 */
    	Button positiveBtn = null;
    	Button neutralBtn = null;
    	Button negativeBtn = null;
    	
    	public boolean isIsFullscreen() {
			return mIsFullscreen;
		}

		/**
		 * Unlike the other setters this returns void, so it cannot be chained.
		 */
		public void setIsFullscreen(boolean mIsFullscreen) {
			this.mIsFullscreen = mIsFullscreen;
		}

		public Builder setIsError(boolean isError) {
    		this.mIsError = isError;
    		return this;
    	}
    	
        public Builder(Context context) {
        	this.mContext = context;
        	// Inflated once here; setView and create() both work on this same view, so a view
        	// added by setView is lost if replaceContentView is called afterwards.
        	this.mContentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_alert_general, null);
        }
        
        public Builder setCancelable(boolean cancelable) {
           this.mCancelable = cancelable;
           return this;
        }
        
        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
         }
        
        public Builder setMessage(int resId) {
            this.mMessage = mContext.getString(resId);
            return this;
         }
        
        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
         }
        
        public Builder setTitle(int resId) {
            this.mTitle = mContext.getString(resId);
            return this;
         }
        
        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            this.mPositivieBtnText = mContext.getString(resId);
            this.mPositiveBtnListener = listener;
            return this;
         }
        
        public Builder setPositiveButton(String positiveBtnText, DialogInterface.OnClickListener listener) {
            this.mPositivieBtnText = positiveBtnText;
            this.mPositiveBtnListener = listener;
            return this;
         }
        
        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            this.mNegativieBtnText = mContext.getString(resId);
            this.mNegativeBtnListener = listener;
            return this;
         }
        
        public Builder setNegativeButton(String negtiveBtnText, DialogInterface.OnClickListener listener) {
            this.mNegativieBtnText = negtiveBtnText;
            this.mNegativeBtnListener = listener;
            return this;
         }
        
        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            this.mNeutralBtnText = mContext.getString(resId);
            this.mNeutralBtnListener = listener;
            return this;
         }
        
        public Builder setNeutralButton(String neutralBtnText, DialogInterface.OnClickListener listener) {
            this.mNeutralBtnText = neutralBtnText;
            this.mNeutralBtnListener = listener;
            return this;
         }
        
        public Builder setView(View view) {
    		// Adds into the layout's custom_view container; a replacement content view needs that
    		// id too for this to work.
    		ViewGroup mCustomView = (ViewGroup)mContentView.findViewById(R.id.custom_view);
    		mCustomView.addView(view);
    		return this;
    	}
        
        /**
         * A replacement must carry every id create() looks up: title_bar, title, title_separator,
         * message, the three buttons and their three layouts.
         */
        public Builder replaceContentView(View mContentView) {
    		this.mContentView = mContentView;
    		return this;
    	}
        
        public Button getPositiveButton(){
        	return positiveBtn;
        }
        public CamAlertDialog create() {
        	// The owner activity is set only when mIsFullscreen is true.
        	final CamAlertDialog dialog = new CamAlertDialog(mContext, R.style.Dialog_General, mIsFullscreen);
        	dialog.setContentView(mContentView);
        	dialog.setCancelable(mCancelable);
        	// Touching outside never closes the dialog, whatever mCancelable is.
        	dialog.setCanceledOnTouchOutside(false);
        	
        	View titleBar = mContentView.findViewById(R.id.title_bar);
        	TextView titleText = (TextView) mContentView.findViewById(R.id.title);
        	View separator = mContentView.findViewById(R.id.title_separator);
        	// One of two fixed colors chosen by mIsError, applied to both the title text and the
        	// separator under it.
        	int textColor = mIsError ? 0xffd11f30 : 0xff7ccb21;
        	titleText.setTextColor(textColor);
        	separator.setBackgroundColor(textColor);
        	// Only a null title hides the whole title bar; an empty string still shows it.
        	if (mTitle != null) {
        		titleBar.setVisibility(View.VISIBLE);
        		titleText.setText(mTitle);
        	} else {
        		titleBar.setVisibility(View.GONE);
        	}
        	
        	// Same rule as the title: only a null message hides the message view.
        	if (mMessage != null) {
        		mContentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
        		((TextView) mContentView.findViewById(R.id.message)).setText(mMessage);
        	} else {
        		mContentView.findViewById(R.id.message).setVisibility(View.GONE);
        	}
            
          
            positiveBtn = (Button) mContentView.findViewById(R.id.positive_btn);
            neutralBtn = (Button) mContentView.findViewById(R.id.Neutral_btn);
            negativeBtn = (Button) mContentView.findViewById(R.id.negative_btn);
            
            final LinearLayout layout_positive_btn = (LinearLayout) mContentView.findViewById(R.id.layout_positive_btn);
            final LinearLayout layout_Neutral_btn = (LinearLayout) mContentView.findViewById(R.id.layout_Neutral_btn);
            final LinearLayout layout_negative_btn = (LinearLayout) mContentView.findViewById(R.id.layout_negative_btn);
            // Error dialogs get a different positive-button background even when that button ends
            // up hidden.
            if (mIsError) {
                positiveBtn.setBackgroundResource(R.drawable.btn_dialog_error_positive);
            } else {
            	positiveBtn.setBackgroundResource(R.drawable.btn_dialog_positive);
            }
            if (mPositivieBtnText != null) {
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(mPositivieBtnText);
                // The listener runs first and the dialog is then always dismissed, so a listener
                // alone cannot keep it open.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mPositiveBtnListener != null) {
                            mPositiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
            	// The surrounding layout is hidden, not just the button, so its space is removed
            	// too.
            	layout_positive_btn.setVisibility(View.GONE);
            }
            
            if (mNeutralBtnText != null) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(mNeutralBtnText);
                neutralBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mNeutralBtnListener != null) {
                            mNeutralBtnListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
            	layout_Neutral_btn.setVisibility(View.GONE);
            }
            if (mNegativieBtnText != null) {
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setText(mNegativieBtnText);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mNegativeBtnListener != null) {
                            mNegativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
            	layout_negative_btn.setVisibility(View.GONE);
            }
            // With both positive and negative buttons, the positive slot loses its padding.
            if(mPositivieBtnText != null && mNegativieBtnText != null ){
            	layout_positive_btn.setPadding(0, 0, 0, 0);
            }
            
            // With all three buttons, the neutral slot gets 14 dp of horizontal padding on each
            // side, converted to pixels.
            if(mPositivieBtnText != null && mNeutralBtnText != null && mNegativieBtnText != null ){
            	layout_Neutral_btn.setPadding(convertDpToPixel(mContext,14), 0, convertDpToPixel(mContext, 14), 0);
            }
           
            return dialog;
        }
        
        public CamAlertDialog show() {
        	CamAlertDialog dialog = create();
        	// A non-Activity context or a finishing Activity gets a created but unshown dialog, so
        	// a caller checking isShowing() sees false.
        	if (mContext instanceof Activity) {
        		if (!((Activity)mContext).isFinishing())
        			dialog.show();
        	}
        	return dialog;
        }
    }
}
