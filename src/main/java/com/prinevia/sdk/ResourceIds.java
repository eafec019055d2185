/*
 * Looks up resource ids by name and type in the calling context's own package, so callers reach
 * resources through name strings. The methods differ only in the type they pass to getIdentifier,
 * which returns 0 when no resource of that name and type exists.
 */
package com.prinevia.sdk;

import android.content.Context;

public class ResourceIds {
	public static int getColorId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "color", context.getPackageName());
	}

	public static int getLayoutId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "layout", context.getPackageName());
	}

	public static int getDrawableId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
	}

	public static int getStringId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "string", context.getPackageName());
	}

	public static int getDimenId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "dimen", context.getPackageName());
	}

	public static int getViewId(Context context, String resName) {
		// The "id" type finds view ids declared in layouts.
		return context.getResources().getIdentifier(resName, "id", context.getPackageName());
	}

	public static int getAnimId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "anim", context.getPackageName());
	}

	public static int getStyleId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "style", context.getPackageName());
	}
}
