/*
 * Runs the step after a card payment where the user creates an account and binds the paid card to
 * it. The create button works in two stages: the first valid click swaps the username and password
 * inputs for the password-mode choice, the second submits a sign-up request, and only a successful
 * sign-up leads to buildBindCardBean and the inherited bindCard call. Bind success, bind failure
 * and confirming the give-up dialog all end in finishWithResult, which hands the stored payment
 * result to resultListener and logs a timing event. When the activity is created it also asks for
 * a bind token to show in a tip.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardSignUpFragment extends BaseCreditCardFragment {

    /** start time of bind flow */
    private long startTime;
    /** end time of bind flow */
    private long endTime;

    /** Username */
    private EditText usernameEdit;
    /** Password */
    private EditText passwordEdit;
    /** Password confirmation */
    private EditText rePasswordEdit;
    /** Input login name and password tip below layout */
    private LinearLayout inputLayout;
    /** Remember password tip layout */
    private LinearLayout rememberLayout;
    /** Create user button */
    private Button createButton;
    /** Phone number tip */
    private TextView phoneTipView;
    /** Agree legal terms */
    private CheckBox agreeCheckBox;
    /**  Password mode */
    private RadioGroup passwordModeGroup;
    /** Legal terms */
    private View agreeView;

    /**
     * Title bar whose height is set in initViews from the screen height.
     */
    private LinearLayout titleLayout;

    /**
     * The host activity cast once in onCreateView; initViews and every later method rely on that
     * cast having happened.
     */
    private CreditCardFragmentActivity cardActivity;

	/* This function can verify that the user name requires 3-15 numeric or letter combinations */
    private boolean isValidUsername(String userName) {
        return userName.matches("^[0-9a-zA-Z]{3,15}$");
    }

    /**
     * Accepts 6 to 20 ASCII letters or digits across the whole string, e.g. "pass12" passes while
     * "pass-12" fails.
     */
    private boolean isValidPassword(String password) {
        return password.matches("^[0-9a-zA-Z]{6,20}$");
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, shaking only that field,
     * so the user fixes one problem per click.
     */
    private boolean validateInput() {

        boolean flag = true;

        Animation shakeAnim = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));

        String name = usernameEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();
        String pwdCheck = rePasswordEdit.getText().toString();

        // Names under three characters fail here; longer ones still must pass the letter-and-digit
        // pattern, so "ab_c" fails at the next branch.
        if (TextUtils.isEmpty(name) || name.length() < 3) {
            flag = false;
            usernameEdit.startAnimation(shakeAnim);
        } else if (!isValidUsername(name)) {
            flag = false;
            usernameEdit.startAnimation(shakeAnim);
        } else if (TextUtils.isEmpty(pwd)) {
            flag = false;
            passwordEdit.startAnimation(shakeAnim);
        } else if (TextUtils.isEmpty(pwdCheck)) {
            flag = false;
            rePasswordEdit.startAnimation(shakeAnim);
        } else if (!pwd.equals(pwdCheck)) {
            flag = false;
            passwordEdit.startAnimation(shakeAnim);
            Toast.makeText(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_pwd_different"), Toast.LENGTH_SHORT).show();
        } else if (!isValidPassword(pwd)) {
            flag = false;
            passwordEdit.startAnimation(shakeAnim);
        } else if (!agreeCheckBox.isChecked()) {
            flag = false;
            agreeCheckBox.startAnimation(shakeAnim);
        }

        return flag;
    }

    private void submitSignUp() {
        String username = usernameEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();
        try {
            // The password is encrypted with the service URL from the preorder data before
            // sending; on failure the event is logged and the input fields are shown again, so the
            // next valid click returns to the mode-choice stage instead of resubmitting.
            pwd = RsaUtils.rsaEncrypt(pwd, preorderData.getServiceUrl());
        }catch (Exception e){
        	EventLog log = new EventLog(111);
        	log.putParam(EventKey.ExceptionMsg, "startSignUpTask security exception:" + e.getMessage());
        	EventTracker.getInstance().track(log);
            e.printStackTrace();
            rememberLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);
            return;
        }
        RegBindRequest bean = new RegBindRequest();
        bean.setTempUserId(preorderData.getCyUserId());
        bean.setPassword(pwd);
        bean.setUserName(username);
        
        new RegBindTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(RegBindResponse response) {
                super.onSuccess(response);
                cancelLoading();

                if (response.isSuccess()) {
                    // The new user id is saved before buildBindCardBean runs, so the bind request
                    // uses it rather than the temporary id from the preorder.
                    SdkPreferences.getInstance(activity).setUserId(response.getUserId());

                    // The username is read from the field when the response arrives, not from the
                    // value captured at submit.
                    SdkPreferences.getInstance(activity).setUserName(usernameEdit.getText().toString());

                    SdkPreferences.getInstance(activity).setTempUser(false);
                    
                    BindCardRequest bindBean = buildBindCardBean();
                    if (bindBean != null) {
                        bindCard(bindBean);
                    } else {
                        // An encryption failure while building the bind request is treated as a
                        // bind failure, which ends the flow.
                        onBindFailure(null);
                    }
                } else {
                    // On a refused sign-up the inputs are restored and the server message is
                    // toasted even if empty; an empty one is also logged.
                    String errorMsg = response.getMessage();
                    rememberLayout.setVisibility(View.GONE);
                    inputLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                    
                	if(TextUtils.isEmpty(errorMsg)){
                    	EventLog log = new EventLog(111);
                    	log.putParam(EventKey.ExceptionMsg, "SignUpTask empty msg");
                    	EventTracker.getInstance().track(log);
                    }
                }
            }

            @Override
            protected void onError(ApiException e) {
                super.onError(e);
                // A transport error restores the inputs without any toast, leaving the user on the
                // first stage.
                rememberLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                cancelLoading();
            }
        }.execute(bean);
    }

    private BindCardRequest buildBindCardBean() {
        BindCardRequest bean = new BindCardRequest();
        // Card info comes from the fragment arguments under "card_info"; a missing key leaves it
        // null in the request.
        String cardNum = getArguments().getString("card_info");
        bean.setCardInfo(cardNum);
        // fall back to the temporary user id when no user id is stored
        String userId = SdkPreferences.getInstance(activity).getUserId();
        if (TextUtils.isEmpty(userId)) {
            bean.setCyUserId(preorderData.getCyUserId());
        } else {
            bean.setCyUserId(userId);
        }

        // The password is encrypted again from the field rather than reusing the sign-up value; a
        // failure returns null, which the caller turns into onBindFailure(null).
        String pwd = passwordEdit.getText().toString();
        try{
            pwd = RsaUtils.rsaEncrypt(pwd, preorderData.getServiceUrl());
        }catch (Exception e){
        	EventLog log = new EventLog(111);
        	log.putParam(EventKey.ExceptionMsg, "buildBindCardBean security exception:" + e.getMessage());
        	EventTracker.getInstance().track(log);
            e.printStackTrace();
            return null;
        }
        bean.setPassword(pwd);

        // Maps the checked radio button to a mode: never gives 1, thirty_min gives 2, everytime
        // gives 3, and no selection (getCheckedRadioButtonId returns -1) or any other id also
        // gives 3.
        int passwordMode = this.passwordModeGroup.getCheckedRadioButtonId();

        String forNever = String.valueOf(1);
        String forthirty = String.valueOf(2);
        String mustEvery = String.valueOf(3);
        String type;

        if (passwordMode == ResourceIds.getViewId(activity, "com_prinevia_paysdk_never")) {
            type = forNever;
        } else if (passwordMode == ResourceIds.getViewId(activity, "com_prinevia_paysdk_thirty_min")) {
            type = forthirty;
        } else if (passwordMode == ResourceIds.getViewId(activity, "com_prinevia_paysdk_everytime")) {
            type = mustEvery;
        } else {
            type = mustEvery;
        }
        
        // The mode is built as a string and parsed back, so the request always receives 1, 2 or 3.
        bean.setCardType(Integer.parseInt(type));

        return bean;
    }

    @Override
    public boolean onBackPressed() {
        // Only a resumed fragment intercepts back: it opens the give-up dialog and returns true;
        // otherwise it returns false like the base class.
        if (isResumed()) {
            showGiveUpDialog();
            return true;
        }
        return false;
    }

    private void showGiveUpDialog() {
        final Dialog dialog = new Dialog(activity, ResourceIds.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_makesure_dialog"));
        TextView content = (TextView) dialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_text"));
        content.setText(ResourceIds.getStringId(activity, "com_prinevia_paysdk_give_up_register"));
        final Button ok = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_ok"));
        final Button cancel = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));

        dialog.show();

        // Confirming gives up the sign-up but still calls finishWithResult, so the payment result
        // is returned and the event is reported.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishWithResult();
            }
        });

        // Cancel only closes the dialog and leaves the form as it was.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void initViews(View v) {
        // The title bar is 6.25% of the screen height, e.g. 1280 px tall gives 80 px; the cast
        // truncates fractions.
        int titleHeight = (int) (PrineViaMainActivity.screenHeight * 0.0625);
        titleLayout = (LinearLayout) v.findViewById(ResourceIds.getViewId(activity, "title_linear"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
        titleLayout.setLayoutParams(params);

        phoneTipView = (TextView) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_mimopay_phone_tip_tv_number"));
        usernameEdit = (EditText) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_edit_usrname"));
        passwordEdit = (EditText) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_edit_pwd"));
        rePasswordEdit = (EditText) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_edit_re_pwd"));
        inputLayout = (LinearLayout) v.findViewById(ResourceIds.getViewId(cardActivity, "input_linear"));

        passwordEdit.addTextChangedListener(textWatcher);

        rePasswordEdit.addTextChangedListener(textWatcher);

        // The length caps match the upper bounds of the username and password patterns, 15 and 20,
        // so typing can't exceed them; the lower bounds are left to validateInput.
        InputFilter[] usernameFilter = { new InputFilter.LengthFilter(15) };
        usernameEdit.setFilters(usernameFilter);

        InputFilter[] passwordFilter = { new InputFilter.LengthFilter(20) };
        passwordEdit.setFilters(passwordFilter);
        rePasswordEdit.setFilters(passwordFilter);

        createButton = (Button) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_btn_create_usr"));
        agreeCheckBox = (CheckBox) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_agree"));
        passwordModeGroup = (RadioGroup) v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_need_pwd"));
        agreeView = v.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_cc_agree"));

        agreeView.setOnClickListener(agreeClickListener);
        createButton.setOnClickListener(createClickListener);

        cardActivity.setAmount("");
        cardActivity.setCurrency("");

        rememberLayout = (LinearLayout) v.findViewById(ResourceIds.getViewId(cardActivity, "remember_linear"));
        // Starting with the mode choice hidden and the button labelled as next puts the create
        // button in its first stage.
        rememberLayout.setVisibility(View.GONE);
        createButton.setText(getResources().getString(ResourceIds.getStringId(cardActivity, "com_prinevia_paysdk_next_button")));

        // A username already stored in preferences is passed to the host activity; the edit field
        // itself is not filled.
        String localUsername = SdkPreferences.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(localUsername)) {
            cardActivity.setUserName(localUsername);
        }
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String pwd = passwordEdit.getText().toString();
            String pwdCheck = rePasswordEdit.getText().toString();
            if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(pwdCheck)) {
                if (pwd.length() == 20 && pwdCheck.length() == 20) {
                    if (!pwd.equals(pwdCheck)) {
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener agreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadAgreement();
        }
    };

    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every click counts, including ones that fail validation, and the total is reported
            // as rt.
            retryCount++;
            
        	if (validateInput()) {
                // Validation runs on both stages, reading the hidden fields too; the mode-choice
                // layout's visibility decides whether this click reveals it or submits.
                if (rememberLayout.getVisibility() == View.VISIBLE) {
                    submitSignUp();
                } else {
                    rememberLayout.setVisibility(View.VISIBLE);
                    inputLayout.setVisibility(View.GONE);
                    createButton.setText(getResources().getString(ResourceIds.getStringId(cardActivity, "com_prinevia_paysdk_create_user")));
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showPaymentSuccess();

    }

    private void showPaymentSuccess() {
        // The product title shows the payment-success text, then the bind token is fetched for the
        // phone tip.
        cardActivity.setProductName(activity.getResources().getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_payment_success")));
        queryBindStatus();
    }

    private void queryBindStatus() {
        BindCardTokenRequest bean = new BindCardTokenRequest();
        new BindCardTokenTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(BindCardTokenResponse response) {
                super.onSuccess(response);
                cancelLoading();
                String phoneTip = getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_bind_cc"));

                // The tip is shown only for a successful response with a non-empty token, which is
                // inserted into the format string; every other outcome, including an error, hides
                // it.
                if (response != null && response.isSuccess() && !TextUtils.isEmpty(response.getToken())) {
                    String token = response.getToken();
                    phoneTipView.setVisibility(View.VISIBLE);
                    phoneTipView.setText(String.format(phoneTip, token));
                } else {
                    phoneTipView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(ApiException e) {
                super.onError(e);
                cancelLoading();
                phoneTipView.setVisibility(View.GONE);
            }
        }.execute(bean);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The host must be a CreditCardFragmentActivity or this cast throws; it has to run before
        // initViews, which uses cardActivity.
        cardActivity = (CreditCardFragmentActivity) activity;
        cardActivity.setTitle(cardActivity.getResources().getString(ResourceIds.getStringId(cardActivity, "com_prinevia_paysdk_bind_cc_title")));

        View v = inflater.inflate(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_dialog_bind_signup"), null);
        initViews(v);

        // Start timing
        startTime = System.currentTimeMillis();
        // The click counter restarts whenever the view is created, alongside startTime, so a
        // recreated view reports only its own clicks and time.
        retryCount = 0;
        
        return v;
    }
    
    /**
     * Report Sign Up or Sign In event
     */
    private void reportSignUpEvent() {
        // The end time is taken when the report is built, so et to qt spans from view creation to
        // the end of the flow.
        endTime = System.currentTimeMillis();
        //et : start time
        //qt : end time
        //st : whether the card was bound
        //rt : click count of the create button
        //ep : whether all inputs are empty
        boolean isEmpty = TextUtils.isEmpty(usernameEdit.getText().toString()
        		+ passwordEdit.getText().toString()
        		+ rePasswordEdit.getText().toString());
        
        // The ep value is true only when all three fields are empty together, because their texts
        // are concatenated before the emptiness check.
        EventLog log = new EventLog(111);
        JSONObject paramObject = new JSONObject();
        try {
			paramObject.put("et", startTime);
			paramObject.put("qt", endTime);
			paramObject.put("st", bindSuccess);
			paramObject.put("rt", retryCount);
			paramObject.put("ep", isEmpty);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // A JSONException stops filling the object, yet the log is still sent with whatever keys
        // were added.
        String paramString = paramObject.toString();
        log.putParam(EventKey.ExtraMsg, paramString);
		EventTracker.getInstance().track(log);
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // The PaymentResult passed in the arguments under "result" is returned unchanged; with no
        // resultListener nothing is delivered, but the event is still reported.
        PaymentResult result = (PaymentResult) getArguments().getSerializable("result");
        data.putExtra("result", result);
        if (resultListener != null) {
            resultListener.onActivityResult(7, data);
        }
        reportSignUpEvent();
    }
    
	@Override
	protected void onBindSuccess(CardBindResponse response) {
		finishWithResult();
	}

	@Override
	protected void onBindFailure(CardBindResponse response) {
		// Every failure path is logged with BIND_CARD_FAILED, whether the response is null from an
		// error or encryption, or a refused bind.
		EventLog log = new EventLog(111);
		log.putCodeParam(EventKey.IERR, InternalErrorCode.BIND_CARD_FAILED);
		EventTracker.getInstance().track(log);
		
		// A server message is appended to the sign-and-bind failure text; without a response or
		// message the generic bind-fail text is shown.
		if (response != null && !TextUtils.isEmpty(response.getMessage())) {
			Toast.makeText(activity, getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_sign_s_bind_fail"))
					+ response.getMessage(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_bind_card_fail"),
					Toast.LENGTH_LONG).show();
		}
		
		// A failed bind still ends the flow: the payment result is returned and the event is
		// reported as well.
		finishWithResult();
	}
}
