/*
 * Shows the user-center menu as six equal image tiles, each of which pushes a child screen onto
 * the host activity or opens a browser. On the first view creation it loads the balance through
 * the base class. Tile sizes come from one drawable's aspect ratio and a screen side chosen by
 * orientation. Touch listeners swap in a pressed background while still letting clicks through.
 * The manage-amount tile first validates non-temporary users with the server, then opens the
 * security-center fragment with a status code.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.prinevia.paysdk.utils.Utils;

public class UserCenterFragment extends BaseFragment implements
		View.OnClickListener {

	private View rootView;
	private ImageView transactionIv;
	private ImageView chargeDetailIv;
	private ImageView manageAmountIv;
	private ImageView prineviaServiceIv;
	private ImageView questionIv;
	private ImageView securityIv;
	/**
	 * Per-instance flag, so the balance is requested once and not again when the view is rebuilt
	 * after returning from the back stack.
	 */
	private boolean	userInfoLoaded=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it comes back when this screen is shown again after
		// a child screen is popped.
		hostActivity.setTitleText(hostActivity
				.getResources()
				.getString(
						ResourceIds
								.getStringId(
										hostActivity,
										"com_prinevia_paysdk_string_usercenterfragment_user_center")));
	}

	@Override
	public void onClick(View v) {
		Utils.hideSoftInput(hostActivity);
		if (v.equals(transactionIv)) {
			// The two search tiles open the same fragment and differ only in the final boolean
			// passed to addFragment.
			hostActivity.addFragment(new TransactionSearchFragment(), userId, amount, currency, false);
		} else if (v.equals(chargeDetailIv)) {
			hostActivity.addFragment(new TransactionSearchFragment(), userId, amount, currency, true);
		}else if (v.equals(prineviaServiceIv)) {
			hostActivity.addFragment(new PrineviaServiceFragment(), userId, amount, currency, false);
		} else if (v.equals(manageAmountIv)) {
			// isTempUser defaults to true, so a user with no stored flag is sent to the login
			// fragment instead of validation.
			if (!SdkPreferences.getInstance(getActivity()).isTempUser()) {
				verifyUser();
			} else {
				hostActivity.addFragment(new UserCenterLoginFragment() , userId, amount, currency, false);
			}
		} else if (v.equals(questionIv)) {
			hostActivity.addFragment(new QuestionFragment() , userId, amount, currency, false);
		} else if (v.equals(securityIv)) {
			// Opens an external page through a view intent; no fragment is pushed.
			Uri uri = Uri.parse("http://portal.example/partners/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(ResourceIds.getLayoutId(hostActivity,
				"com_prinevia_paysdk_layout_usercenter"), null);
		bindViews();
		if(!userInfoLoaded){
			loadUserInfo();
			userInfoLoaded=true;
		}
		return rootView;
	}

	private void bindViews() {
		transactionIv = (ImageView) rootView.findViewById(ResourceIds
				.getViewId(getActivity(), "transaction_iv"));
		chargeDetailIv = (ImageView) rootView.findViewById(ResourceIds
				.getViewId(getActivity(), "chargedetail_iv"));
		manageAmountIv = (ImageView) rootView.findViewById(ResourceIds
				.getViewId(getActivity(), "manage_amount_iv"));
		prineviaServiceIv = (ImageView) rootView.findViewById(ResourceIds
				.getViewId(getActivity(), "prinevia_service"));
		questionIv = (ImageView) rootView.findViewById(ResourceIds.getViewId(
				getActivity(), "question_iv"));
		securityIv = (ImageView) rootView.findViewById(ResourceIds.getViewId(
				getActivity(), "security_iv"));

		// The drawable is decoded only to read its pixel size and is recycled right away.
		Bitmap bitmap = BitmapFactory.decodeResource(getActivity()
				.getResources(), ResourceIds.getDrawableId(getActivity(),
				"com_cpay_paysdk_transaction_detail_up"));
		int bitmap_width = bitmap.getWidth();
		int bitmap_height = bitmap.getHeight();
		bitmap.recycle();
		int	screenLenth;
		// In landscape the tiles share 67% of the long side; otherwise they use the full short
		// side.
		if(hostActivity.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			screenLenth=  hostActivity.getLongSide()*67/100;
		}else{
			screenLenth=hostActivity.getShortSide();	
		}
		// Each tile is a third of that length wide, with a height scaled to keep the drawable's
		// aspect ratio. Multiplying before dividing keeps integer precision: for a length of 720
		// and a 200 by 150 drawable, the width is 240 and the height is 720*150/600 = 180.
		RelativeLayout.LayoutParams transactionParams = new RelativeLayout.LayoutParams(screenLenth / 3,
				(((screenLenth * bitmap_height)) / (3 * bitmap_width)));

		RelativeLayout.LayoutParams chargeDetailParams = new RelativeLayout.LayoutParams(screenLenth / 3,
				((screenLenth * bitmap_height) / (3 * bitmap_width)));
		RelativeLayout.LayoutParams manageAmountParams = new RelativeLayout.LayoutParams(screenLenth / 3,
				((screenLenth * bitmap_height) / (3 * bitmap_width)));

		RelativeLayout.LayoutParams prineviaServiceParams = new RelativeLayout.LayoutParams(screenLenth / 3,
				((screenLenth * bitmap_height) / (3 * bitmap_width)));
		RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(screenLenth / 3,
				((screenLenth * bitmap_height) / (3 * bitmap_width)));
		RelativeLayout.LayoutParams securityParams = new RelativeLayout.LayoutParams(screenLenth / 3,
				((screenLenth * bitmap_height) / (3 * bitmap_width)));
		transactionIv.setLayoutParams(transactionParams);
		chargeDetailIv.setLayoutParams(chargeDetailParams);
		manageAmountIv.setLayoutParams(manageAmountParams);
		prineviaServiceIv.setLayoutParams(prineviaServiceParams);
		questionIv.setLayoutParams(questionParams);
		securityIv.setLayoutParams(securityParams);
		// Only this tile gets the drawable as its resting background; its touch listener puts it
		// back on release.
		transactionIv.setBackgroundResource(ResourceIds.getDrawableId(hostActivity,
				"com_cpay_paysdk_transaction_detail_up"));
		// Returns false so the click listener still fires. The pressed background is set on down
		// and the tile's own image is put back on up.
		transactionIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Other actions, such as a move within the tile, leave the background as it is.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					transactionIv.setBackgroundResource(ResourceIds
							.getDrawableId(hostActivity,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					transactionIv.setBackgroundResource(ResourceIds.getDrawableId(hostActivity,
							"com_cpay_paysdk_transaction_detail_up"));
				}
				return false;
			}
		});

		// This tile and the four after it clear their background on release instead of restoring
		// an image.
		chargeDetailIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chargeDetailIv.setBackgroundResource(ResourceIds
							.getDrawableId(hostActivity,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					chargeDetailIv.setBackgroundResource(0);
				}
				return false;
			}
		});

		manageAmountIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					manageAmountIv.setBackgroundResource(ResourceIds
							.getDrawableId(hostActivity,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					manageAmountIv.setBackgroundResource(0);
				}
				return false;
			}
		});

		prineviaServiceIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					prineviaServiceIv.setBackgroundResource(ResourceIds
							.getDrawableId(hostActivity,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					prineviaServiceIv.setBackgroundResource(0);
				}

				return false;
			}
		});

		questionIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					questionIv.setBackgroundResource(ResourceIds
							.getDrawableId(hostActivity,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					questionIv.setBackgroundResource(0);
				}
				return false;
			}
		});

		securityIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					securityIv.setBackgroundResource(ResourceIds
							.getDrawableId(hostActivity,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					securityIv.setBackgroundResource(0);
				}
				return false;
			}
		});

		// All six tiles share this fragment's onClick, which tells them apart by identity.
		transactionIv.setOnClickListener(this);
		chargeDetailIv.setOnClickListener(this);
		manageAmountIv.setOnClickListener(this);
		prineviaServiceIv.setOnClickListener(this);
		questionIv.setOnClickListener(this);
		securityIv.setOnClickListener(this);
	}

	@Override
	public boolean onBackKey(int keyCode,KeyEvent event) {
		// Pops for any key code and always returns false, unlike TransactionSearchFragment, which
		// can return true during a search.
		hostActivity.popFragment();
		return false;
	}



	/**
	 * Validates the stored user id with the server and opens the security center in every outcome.
	 * Only code 242 is passed on as the status. Success, other codes, a null response and a
	 * network error all give status 0, and the last three also show a toast.
	 */
	private void verifyUser() {
		ValidateUserTask task = new ValidateUserTask(getActivity()) {
			// The loading dialog shows from onStart and is hidden in both callbacks before any
			// navigation.
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(ValidateUserResponse response) {
				super.onSuccess(response);
				hideLoading();
				if (null != response) {
					if (response.getCode() == 0) {
						openStatus(0);
					} else if (response.getCode() == 242) {
						openStatus(242);
					} else {
						ToastUtil.makeToast(getActivity(),
								response.getMessage(), Toast.LENGTH_LONG)
								.show();
						openStatus(0);
					}
				} else {
					ToastUtil.makeToast(getActivity(), "Valid faied",
							Toast.LENGTH_LONG).show();
					openStatus(0);
				}
			}

			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				hideLoading();
				openStatus(0);
				ToastUtil.makeToast(getActivity(), "Valid faied",
						Toast.LENGTH_LONG).show();
			}
		};
		ValidateUserRequest request = new ValidateUserRequest();
		request.setCyUserId(SdkPreferences.getInstance(getActivity())
				.getUserId());
		task.execute(request);
	}

	/**
	 * The status reaches the security-center fragment as its "status" argument. The fragment is
	 * pushed with this screen's user, amount and currency and a false flag.
	 */
	private void openStatus(int statusCode) {
		SecurityCenterFragment subFragment = new SecurityCenterFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("status", statusCode);
		subFragment.setArguments(bundle);
		hostActivity.addFragment(subFragment, userId, amount, currency, false);
		
	}
}
