package com.prinevia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.prinevia.sdk.ResourceIds;

/**
 * A LinearLayout whose measured width is capped by the com_prinevia_paysdk_max_width dimension.
 */
public class MaxWidthLinearLayout extends LinearLayout {

	/**
	 * Stays unlimited when the layout is built in code, because only the attrs constructor reads
	 * the dimension.
	 */
	private int maxWidth = Integer.MAX_VALUE;

	public MaxWidthLinearLayout(Context context) {
		super(context);
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxWidth = (int) getResources().getDimension(
				ResourceIds.getDimenId(context, "com_prinevia_paysdk_max_width"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures normally first. A width over the cap is measured again at exactly the cap, so
		// the children and the height follow the capped width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getMeasuredWidth() > maxWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
