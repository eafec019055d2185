package com.prinevia.sdk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A text page of the user centre: layout com_prinevia_paysdk_layout_&lt;page&gt; under the title
 * string com_prinevia_paysdk_string_&lt;page&gt;_title. This one describes the service.
 */
public class PrineviaServiceFragment extends BaseFragment {
	protected String page = "service";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceIds.getLayoutId(hostActivity, "com_prinevia_paysdk_layout_" + page), null);
	}

	@Override
	public void onResume() {
		super.onResume();
		hostActivity.setTitleText(getString(ResourceIds.getStringId(hostActivity, "com_prinevia_paysdk_string_" + page + "_title")));
	}

	@Override
	public boolean onBackKey(int keyCode, KeyEvent e) {
		hostActivity.popFragment();
		return false;
	}
}
