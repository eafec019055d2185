/*
 * Builds centered toasts with the paysdk toast layout; callers must call show on the Toast they
 * get back.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {
	
	public static Toast makeToastFromRes(
			Context context, int resourceId, int duration) {
		// The string resource is resolved first, so an unknown id throws before any view is built.
		return makeToast(context, context.getString(resourceId), duration);
	}
	
	public static Toast makeToast(
			Context context, CharSequence msg, int duration) {
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent; the content view must exist in this layout or the setText call
		// below fails.
		View tipView = inflater.inflate(ResourceIds.getLayoutId(context, "com_prinevia_paysdk_toast"), null);
		
		((TextView) tipView.findViewById(ResourceIds.getViewId(context, "com_prinevia_paysdk_toast_content"))).setText(msg);
		toast.setView(tipView);
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
	
}
