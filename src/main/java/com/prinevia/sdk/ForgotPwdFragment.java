/*
 * Lets the user reset the payment password of the card passed in the arguments under "card". Once
 * the activity exists, it fetches the card-number pattern from the server and turns it into a row
 * of text labels and one-digit boxes in cardLayout, with focus moving to the next box as each
 * digit is typed. On submit, the two password fields are validated and the boxes must all be
 * filled. Then the password is encrypted through RsaUtils and sent with the typed digits in a
 * RecoverPasswordRequest. Time on screen, submit clicks, empty input and whether the password
 * changed are reported as one event when the view is destroyed. The fragment closes through
 * resultListener with code 8.
 */
package com.prinevia.sdk;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwdFragment extends PaymentFragment {

	/**
	 * Set in onCreate, which the fragment lifecycle runs before onCreateView and
	 * onActivityCreated, both of which use it.
	 */
	private CreditCardFragmentActivity creditCardActivity;

	private EditText pwdEditText;
	private EditText rePwdEditText;
	private Button submitButton;
	private TextView errorText;
	private LinearLayout cardLayout;
	/**
	 * Set in onDestroyView just before reportStats reads it.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Counts every submit click, including clicks that fail validation.
	 */
	private int clickCount;
	private boolean pwdChanged = false;
	
	/**
	 * Returns false, whereas LoginFragment returns true after removing itself; what the value
	 * means is decided by PaymentFragment's caller.
	 */
	@Override
	public boolean onBackPressed() {
		removeFragment();
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActivityTitle();
		// Runs after onCreateView, so cardLayout already exists when the fetched pattern is turned
		// into views.
		fetchCardNumber();
	}

	private void setActivityTitle() {
		
		creditCardActivity.setProductName(activity.getResources().getString(
				ResourceIds.getStringId(activity,"com_prinevia_paysdk_retreive_pwd")));
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		creditCardActivity = (CreditCardFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated with a null parent, so the layout root's own layout_ attributes are not
		// applied.
		View rootView = inflater.inflate(ResourceIds.getLayoutId(activity,
				"com_prinevia_paysdk_forgot_pwd"), null);
		
		creditCardActivity.setTitle("Forget Password");

		// Views are bound before the counters are reset, so reportStats can always read cardLayout
		// and both password fields.
		bindViews(rootView);
		// Log point,et:过来时间
		startTime = System.currentTimeMillis();
		// st:是否改了支付密码
		pwdChanged = false;
		// rt:重新发送次数
		clickCount = 0;
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Log point,qt:退出时间
		endTime = System.currentTimeMillis();
		// 上报统计
		reportStats();
	}

	// Report Stats
	private void reportStats() {
		boolean isEmptyInput = false;

		StringBuffer inputBuffer = new StringBuffer();
		// Joins the text of every digit box and both password fields. The empty-input flag is true
		// only when all of them are empty, for example before the card pattern has loaded and with
		// nothing typed.
		for (int index = 0; index < cardLayout.getChildCount(); index++) {
			View view = cardLayout.getChildAt(index);
			if (view instanceof EditText) {
				inputBuffer.append(((EditText) view).getText().toString());
			}
		}
		inputBuffer.append(pwdEditText.getText().toString())
				.append(rePwdEditText.getText().toString()).toString();
		if (TextUtils.isEmpty(inputBuffer.toString())) {
			isEmptyInput = true;
		}

		// Event id 112 is also used by the failure logs elsewhere in this fragment.
		EventLog eventLog = new EventLog(112);

		JSONObject extra = new JSONObject();
		try {
			// et:过来时间
			extra.put("et", startTime);
			// qt:退出时间
			extra.put("qt", endTime);
			// rt:重新发送次数
			extra.put("rt", clickCount);
			// ep:是否空输入
			extra.put("ep", isEmptyInput);
			// st:是否改了支付密码
			extra.put("st", pwdChanged);
		} catch (JSONException e) {
			e.printStackTrace();

		}
		String extraStr = extra.toString();
		eventLog.putParam(EventKey.ExtraMsg, extraStr);
		EventTracker.getInstance().track(eventLog);
	}

	/**
	 * Accepts 6 to 20 ASCII letters or digits. For example, "abc123" passes, "abc12" fails on
	 * length and "abc-123" fails on the hyphen.
	 */
	private boolean isValidPassword(String password) {
		return password.matches("^[0-9a-zA-Z]{6,20}$");
	}

	private void bindViews(View view) {
		errorText = (TextView) view.findViewById(ResourceIds.getViewId(
				activity, "com_prinevia_paysdk_text_errmsg"));
		pwdEditText = (EditText) view.findViewById(ResourceIds.getViewId(
				activity, "com_prinevia_paysdk_edit_pwd"));
		rePwdEditText = (EditText) view.findViewById(ResourceIds.getViewId(
				activity, "com_prinevia_paysdk_edit_re_pwd"));
		// The 20-character cap matches the upper bound in isValidPassword, so typing can never go
		// past the rule's length.
		InputFilter[] filters = { new InputFilter.LengthFilter(20) };
		pwdEditText.setFilters(filters);
		rePwdEditText.setFilters(filters);

		cardLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId(
				activity, "com_prinevia_paysdk_card_layout"));

		pwdEditText.setOnFocusChangeListener(focusListener);
		rePwdEditText.setOnFocusChangeListener(focusListener);

		submitButton = (Button) view.findViewById(ResourceIds.getViewId(
				activity, "com_prinevia_paysdk_buy"));
		submitButton.setOnClickListener(submitClickListener);

		// Shows the stored account name in the activity header. Amount and currency are blanked
		// because no payment happens on this screen.
		String account = SdkPreferences.getInstance(activity).getUserName();
		if (!TextUtils.isEmpty(account)) {
			creditCardActivity.setUserName(account);
		}
		creditCardActivity.setAmount("");
		creditCardActivity.setCurrency("");
	}

	/**
	 * Inflated without a parent, so a label gets default LinearLayout params when added unless it
	 * sets its own, as the group separator does.
	 */
	private TextView createLabelView() {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		return (TextView) layoutInflater.inflate(ResourceIds.getLayoutId(
				activity, "com_prinevia_paysdk_text_no"), null);
	}

	private EditText createCardInput() {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		// A one-character cap makes each box hold exactly one digit.
		InputFilter[] filters = { new InputFilter.LengthFilter(1) };
		EditText input = (EditText) layoutInflater.inflate(
				ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_edit_no"),
				null);
		input.setFilters(filters);
		// the number of views already in the layout identifies the input when moving focus; each
		// box is added before the next one is created, so no two boxes share it
		input.setTag((long) cardLayout.getChildCount());
		input.setOnFocusChangeListener(cardFocusListener);
		return input;
	}

	private void fetchCardNumber() {
		CardNumRequest request = new CardNumRequest();
		// Requires a CardInfo under "card" in the arguments. Its token must parse as an int, or
		// Integer.valueOf throws NumberFormatException before any request is made.
		CardInfo card = (CardInfo) getArguments().getSerializable("card");
		int cardId = Integer.valueOf(card.getCardToken()).intValue();
		request.setCardId(cardId);
		SdkPreferences preferences = SdkPreferences.getInstance(activity);
		String userId = preferences.getUserId();
		// Falls back to the device id when no user id is stored, so the request always carries
		// some user id.
		if (TextUtils.isEmpty(userId)) {
			userId = Utils.getDeviceId(activity);
			request.setUserId(userId);
		} else {
			request.setUserId(userId);
		}
		new CardNumTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				// The loading indicator stays up until onSuccess or onError calls cancelLoading.
				showLoadingCancelable(false);
			}

			@Override
			protected void onSuccess(CardNumResponse response) {
				super.onSuccess(response);
				cancelLoading();
				if (response.isSuccess()) {
					// '_' marks a digit to be entered, other characters are shown as text
					List<String> list = splitEvery(response.getCardNum(), 4);
					for (int i = 0; i < list.size(); i++) {
						String item = list.get(i);
						StringBuffer buffer = new StringBuffer();
						for (int j = 0; j < item.length(); j++) {
							char c = item.charAt(j);
							if (c == '_') {
								TextView labelView = createLabelView();
								EditText cardInput = createCardInput();
								// Text collected before a '_' becomes a label placed ahead of that
								// box. A label view is inflated for every '_' but added only when
								// there is text.
								if (buffer.length() > 0) {
									labelView.setText(buffer.toString());
									cardLayout.addView(labelView);
								}
								// Clears the text so that characters after this box start a new
								// label.
								buffer.delete(0, buffer.length());
								cardLayout.addView(cardInput);
							} else {
								buffer.append(c);
							}
						}
						// Flushes text left at the end of a group, such as "5678", which has no
						// '_' after it.
						if (buffer.length() > 0) {
							TextView labelView = createLabelView();
							labelView.setText(buffer.toString());
							cardLayout.addView(labelView);
						}
						// Adds a separator between groups but not after the last one.
						if (i + 1 != list.size()) {
							TextView labelView = createLabelView();
							labelView.setText("-");
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// LayoutParams margins are in pixels, so this gap does not scale with
							// screen density.
							layoutParams.leftMargin = 8;
							layoutParams.rightMargin = 8;
							labelView.setLayoutParams(layoutParams);
							cardLayout.addView(labelView);
						}
					}

					// Listeners are attached only after every box exists, so moveFocus can find
					// the box that follows any box.
					for (int i = 0; i < cardLayout.getChildCount(); i++) {
						final View view = cardLayout.getChildAt(i);
						if (view instanceof EditText) {
							EditText editText = (EditText) view;
							editText.addTextChangedListener(new TextWatcher() {

								@Override
								public void afterTextChanged(Editable editable) {
									moveFocus(view, editable.toString());
								}

								@Override
								public void beforeTextChanged(
										CharSequence charsequence, int i,
										int j, int k) {

								}

								@Override
								public void onTextChanged(
										CharSequence charsequence, int i, int j,
										int k) {
								}
							});
						}
					}
				} else {
					// A failed lookup shows the server message and closes the screen. When the
					// message is empty, the empty-message event is logged and the toast still
					// runs.
					String errorMsg = response.getMessage();
					if (TextUtils.isEmpty(errorMsg)) {
						// ---------------------------------------------------------EventTracker-----------------------------------------------------------------

						EventLog eventLog = new EventLog(112);
						eventLog.putParam(EventKey.ExceptionMsg, "RequestRanCardNumTask empty msg");
						EventTracker.getInstance().track(eventLog);

						// -----------------------------------------------------------end------------------------------------------------------------------

					}
					ToastUtil.makeToast(activity , errorMsg, Toast.LENGTH_SHORT).show();
					notifyClose();
				}
			}

			@Override
			protected void onError(ApiException ex) {
				super.onError(ex);
				cancelLoading();
				// A network error also closes the screen after the toast, because the reset form
				// is unusable without the card pattern.
				int noConnectionErrorMsg = ResourceIds.getStringId(activity,"com_mobogenie_paysdk_no_connection");
				ToastUtil.makeToastFromRes(activity,noConnectionErrorMsg, Toast.LENGTH_SHORT).show();
				notifyClose();
			}
		}.execute(request);
	}

	/**
	 * Walks the children in layout order and focuses the first EditText after the one whose tag
	 * matches the edited box. For example, with boxes tagged 2, 3 and 4, typing into 3 focuses 4.
	 * Deleting text, or typing into the last box, leaves focus where it is.
	 */
	private void moveFocus(View view, String text) {
		if (!TextUtils.isEmpty(text)) {
			boolean isNext = false;
			for (int j = 0; j < cardLayout.getChildCount(); j++) {
				View childView = cardLayout.getChildAt(j);
				if (childView instanceof EditText) {
					if (isNext) {
						childView.requestFocus();
						return;
					}
					long viewIndex = ((Long) view.getTag()).longValue();
					long childIndex = ((Long) childView.getTag()).longValue();
					if (viewIndex == childIndex) {
						isNext = true;
					}
				}
			}
		}
	}

	/**
	 * Cuts line into consecutive pieces of size characters, with a shorter last piece. For
	 * example, "ABCDEFGHIJ" with 4 gives "ABCD", "EFGH", "IJ". An empty line gives an empty list,
	 * and size must be positive for the loop to advance.
	 */
	public static List<String> splitEvery(String line, int size) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < line.length(); i += size) {
			if (i + size < line.length()) {
				lines.add(line.substring(i, i + size));
			} else {
				lines.add(line.substring(i));
			}
		}
		return lines;
	}

	/** Recover Password **/
	private void requestPasswordReset(String cardNum) {
		// cardNum is the typed digits concatenated in layout order. The card token is sent here
		// as a string, whereas fetchCardNumber sends it as an int.
		RecoverPasswordRequest request = new RecoverPasswordRequest();

		// Reads the same "card" argument as fetchCardNumber, so the arguments must still hold it
		// when submit is pressed.
		CardInfo card = (CardInfo) getArguments().getSerializable("card");
		String cardId = card.getCardToken();
		request.setCardId(cardId);

		request.setCardNum(cardNum);

		SdkPreferences preferences = SdkPreferences.getInstance(activity);
		String userId = preferences.getUserId();
		// Uses the same user-id fallback as fetchCardNumber, so both requests identify the same
		// user.
		if (TextUtils.isEmpty(userId)) {
			userId = Utils.getDeviceId(activity);
			request.setUserId(userId);
		} else {
			request.setUserId(userId);
		}

		String password = pwdEditText.getText().toString();
		try {
			// If encryption throws, the failure is logged as an event and the method returns
			// without sending anything or telling the user.
			password = RsaUtils.rsaEncrypt(password,preorderData.getServiceUrl());
		} catch (Exception e) {
			// ---------------------------------------------------------EventTracker-----------------------------------------------------------------

			EventLog eventLog = new EventLog(112);
			eventLog.putParam(EventKey.ExceptionMsg, "startRetrievePwdTask security exception:" + e.getMessage());
			EventTracker.getInstance().track(eventLog);

			// -----------------------------------------------------------end------------------------------------------------------------------

			e.printStackTrace();
			return;
		}
		request.setPassword(password);

		new RecoverPasswordTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoadingCancelable(false);
			}

			@Override
			protected void onSuccess(RecoverPasswordResponse response) {
				super.onSuccess(response);
				cancelLoading();
				// On success the changed flag is set for reportStats, a success toast is shown and
				// the screen closes.
				if (response.isSuccess()) {
					// Log point,st:是否改了支付密码
					pwdChanged = true;
					int successMsg = ResourceIds.getStringId(activity,"com_prinevia_paysdk_change_pwd_success");
					ToastUtil.makeToastFromRes(activity,successMsg, Toast.LENGTH_LONG).show();
					notifyClose();
				} else {
					String errorMsg = response.getMessage();
					// An empty failure message only logs an event. A non-empty one is shown both
					// in the error label and as a toast, and the form stays open for another try.
					if (TextUtils.isEmpty(errorMsg)) {
						// ---------------------------------------------------------EventTracker-----------------------------------------------------------------

						EventLog eventLog = new EventLog(112);
						eventLog.putParam(EventKey.ExceptionMsg, "RetrievePwdTask empty msg");
						EventTracker.getInstance().track(eventLog);

						// -----------------------------------------------------------end------------------------------------------------------------------

					} else {
						showError(errorMsg);
						ToastUtil.makeToast(activity , response.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			protected void onError(ApiException ex) {
				super.onError(ex);
				cancelLoading();
				// Unlike the card-pattern fetch, a network error here keeps the form open and
				// shows the message inline and as a toast.
				String errorMsg = getString(ResourceIds.getStringId(
						activity, "com_mobogenie_paysdk_no_connection"));
				ToastUtil.makeToast(activity , errorMsg, Toast.LENGTH_LONG).show();
				showError(errorMsg);
			}
		}.execute(request);
	}

	private void showError(String errorMsg) {
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(errorMsg);
	}

	/**
	 * Result code 8 is sent without data, and nothing happens when no listener is set.
	 */
	private void notifyClose() {
		if (resultListener != null) {
			resultListener.onActivityResult(8,
					null);
		}
	}

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}
	};

	private View.OnFocusChangeListener cardFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

		}
	};

	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// rt:重新发送次数
			clickCount++;
			// Password checks come first. Then every digit box must be filled: the first empty box
			// shakes and the request is not sent.
			if (validateInput()) {
				Animation animation = AnimationUtils
						.loadAnimation(activity,ResourceIds.getAnimId(activity,"com_prinevia_paysdk_shake"));

				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cardLayout.getChildCount(); i++) {
					View view = cardLayout.getChildAt(i);
					if (view instanceof EditText) {
						EditText editText = (EditText) view;
						String text = editText.getText().toString();
						if (TextUtils.isEmpty(text)) {
							editText.startAnimation(animation);
							return;
						} else {
							buffer.append(text);
						}
					}
				}
				requestPasswordReset(buffer.toString());
			}
		}
	};

	/**
	 * Runs the checks in order and reports only the first failure: empty password, empty repeat,
	 * mismatch, then the character rule. For example, "abc" typed twice passes the equality check
	 * but fails the rule, so the repeat field shakes and the rule toast appears.
	 */
	private boolean validateInput() {
		boolean isOk = false;
		Animation animation = AnimationUtils
				.loadAnimation(activity,ResourceIds.getAnimId(activity,"com_prinevia_paysdk_shake"));
		String pwd = pwdEditText.getText().toString();
		String rePwd = rePwdEditText.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			pwdEditText.startAnimation(animation);
		} else if (TextUtils.isEmpty(rePwd)) {
			rePwdEditText.startAnimation(animation);
		} else if (!pwd.equals(rePwd)) {
			pwdEditText.startAnimation(animation);
			int pwdDiffErrorMsg = ResourceIds.getStringId(activity,"com_prinevia_paysdk_pwd_different");
			ToastUtil.makeToastFromRes(activity,pwdDiffErrorMsg, Toast.LENGTH_SHORT).show();
		} else if (!isValidPassword(pwd)) {
			rePwdEditText.startAnimation(animation);
			int tipError = ResourceIds.getStringId(activity,"com_prinevia_paysdk_pwd_rule");
			ToastUtil.makeToastFromRes(activity,tipError, Toast.LENGTH_SHORT).show();
		} else {
			isOk = true;
		}
		return isOk;
	}
}
