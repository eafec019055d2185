/*
 * Centered progress dialog built from the paysdk style and layout, with an optional message, that
 * closes itself whenever its window loses focus.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, String msg) {
		this(context, ResourceIds.getStyleId(context, "com_prinevia_paysdk_custom_progress_dialog"), msg);
	}
	
	public LoadingDialog(Context context, int theme, String msg) {
		super(context, theme);
		
		this.setContentView(ResourceIds.getLayoutId(context, "com_prinevia_paysdk_customprogressdialog"));
		
		this.getWindow().getAttributes().gravity = Gravity.CENTER;
		
		TextView tv = (TextView) findViewById(ResourceIds.getViewId(context, "com_prinevia_paysdk_id_tv_loadingmsg"));
		// The message view may be missing from the layout, so the text is set only when it is
		// found.
		if(tv != null)
			tv.setText(msg);
	}
	
	public void setMessage(String msg) {
		TextView tv = (TextView) findViewById(ResourceIds.getViewId(getContext(), "com_prinevia_paysdk_id_tv_loadingmsg"));
		if(tv != null)
			tv.setText(msg);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // Losing focus dismisses the dialog, so showLoading has to call show again.
	    if(!hasFocus){
	        dismiss();
	    }
    }
}
