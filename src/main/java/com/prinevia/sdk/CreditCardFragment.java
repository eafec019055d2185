/*
 * A card-entry screen. The user types a card number, which is grouped in fours as they type, picks
 * an expiry month and year, and enters a CVV. Buy checks that the number and CVV are not empty,
 * encrypts "number-cvv-year-month", and passes a CreditCardPayRequest to the inherited
 * requestPayment. The "show_login" argument decides whether the request is marked as
 * card-selected, and together with the login setting it decides whether the login area shows. The
 * login button returns code 0. Creating the view stamps createTime and resets clickCount, and
 * destroying it reports event 108 or 114 stats.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用卡输入界面
 * <p/>
 */
public class CreditCardFragment extends CreditCardPaymentFragment {
    /**
     * Two-digit strings, so the month in the card info always has two characters, for example
     * "05".
     */
    private static final String[] MONTHS = {"01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12"};
    private Button buyButton;
    private Button loginButton;
    private EditText cardNumberInput;
    private EditText cvvInput;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private View loginArea;
    private long createTime;//信用卡传参式加载时间
    private long destroyTime;

    /**
     * Removes spaces, regroups the digits, and writes the text back only when the grouping
     * changed. Typing "12345" becomes "1234 5".
     */
    private TextWatcher cardNumberWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String current = s.toString();
            String newCard = current.replaceAll(" ", "");
            String mCurrentCardNumberString = formatCardNumber(newCard);
            if (mCurrentCardNumberString != null
                    && !mCurrentCardNumberString.equals(current)) {
                // setText fires this watcher again. On that pass the text is already formatted, so
                // the else branch moves the cursor to the end.
                cardNumberInput.setText(mCurrentCardNumberString);
            } else {
                // Also reached for an empty field, because formatCardNumber returns null for it.
                // The cursor then goes to 0.
                cardNumberInput.setSelection(current.length());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Asks the host to show login with code 0 and no data.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (resultListener != null)
                resultListener.onActivityResult(0, null);
        }
    };
    /**
     * Counts every tap, including taps that fail validation. With "show_login" set the request is
     * not card-selected; otherwise, or when the argument is absent, it is.
     */
    private View.OnClickListener buyListener = new View.OnClickListener() {
        public void onClick(View v) {
            clickCount++;
            if (validateInputs()) {
                if (getArguments().getBoolean("show_login")) {
                    submitPayment(false);
                } else
                    submitPayment(true);
            }
        }
    };
    /**
     * Hides the keyboard and focuses the spinner. Returning false lets the spinner still handle
     * the touch and open its list.
     */
    private View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Utils.hideSoftInput(getActivity());
            v.requestFocus();
            return false;
        }
    };

    /**
     * Checks only that the fields are not empty, card number first. With both empty, only the card
     * field shakes.
     */
    private boolean validateInputs() {
        boolean ret = false;
        String cardInfo = cardNumberInput.getText().toString();
        String cvv = cvvInput.getText().toString();
        Animation shakeAnimation = AnimationUtils.loadAnimation(activity,
                ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
        if (TextUtils.isEmpty(cardInfo)) {
            cardNumberInput.startAnimation(shakeAnimation);
        } else if (TextUtils.isEmpty(cvv)) {
            cvvInput.startAnimation(shakeAnimation);
        } else
            ret = true;

        return ret;
    }

    @Override
    public boolean onBackPressed() {
        // With a listener set, sends USER_CANCELED with code 9 and returns true when resumed with
        // "show_login", or whenever "from_second" is set. Otherwise nothing is sent.
        boolean handled = false;
        boolean showLogin = false;
        boolean isFromSecond = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            showLogin = bundle.getBoolean("show_login");
            isFromSecond = bundle.getBoolean("from_second");
        }
        if (resultListener != null && ((showLogin && isResumed())
                || isFromSecond)) {
            Intent data = new Intent();
            data.putExtra("ec", PaymentErrorCode.USER_CANCELED);
            resultListener.onActivityResult(9, data);
            handled = true;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_credit_card"), null);

        String payment = getResources().getString(ResourceIds.getStringId(cardActivity, "com_prinevia_paysdk_cc_payment_tip"));
        cardActivity.setTitle(payment);
        bindViews(view);

        createTime = System.currentTimeMillis();//获得时间戳
        clickCount = 0;//初始化点击次数

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //调用埋点
        destroyTime = System.currentTimeMillis();
        // destroyTime is set just before this call, so "qt" marks when the view was torn down.
        reportPaymentStats();
    }

    @Override
    protected void reportPaymentStats() {
        String cardNo = cardNumberInput.getText().toString();
        String cvv = cvvInput.getText().toString();
        // True only when both fields are empty. For example, "1234" with an empty CVV gives false.
        boolean emptyPwd = TextUtils.isEmpty(cardNo + cvv);

        EventLog eventLog = new EventLog(loginArea.getVisibility() == View.VISIBLE ? 108 : 114);//根据登陆框来记录事件type
        JSONObject extraObject = new JSONObject();
        try {
            extraObject.put("et", createTime);
            extraObject.put("qt", destroyTime);
            extraObject.put("ep", emptyPwd);
            extraObject.put("st", submitted);
            extraObject.put("rt", clickCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String extraStr = extraObject.toString();
        eventLog.putParam(EventKey.ExtraMsg, extraStr);
        EventTracker.getInstance().track(eventLog);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillOrderInfo();

    }

    private void fillOrderInfo() {
        // The amount is passed through Double.valueOf before Utils.FormatAmount formats it for the
        // header.
        cardActivity.setAmount(Utils.FormatAmount(Double.valueOf(price
                .getAmount())));//设置传过来的price
        cardActivity.setCurrency(price.getCurrency());
        cardActivity.setProductName(order.getProductName());
        String userName = SdkPreferences.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            cardActivity.setUserName(userName);
        }
    }

    private void bindViews(View view) {
        loginArea = view
                .findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_login_area"));

        boolean showLogin = getArguments().getBoolean("show_login");
        boolean mode = SdkPreferences.getInstance(activity).isLoginEnabled();
        // The login area shows only when the "show_login" argument and the stored login setting
        // are both true.
        if (showLogin && mode)
            loginArea.setVisibility(View.VISIBLE);
        else
            loginArea.setVisibility(View.GONE);
        cardNumberInput = (EditText) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_cc"));
        cardNumberInput.addTextChangedListener(cardNumberWatcher);
        // 该长度过滤器只被创建，并未设置到输入框上
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(2);
        monthSpinner = (Spinner) view
                .findViewById(ResourceIds.getViewId(activity, "com_prinevia_prinevia_paysdk_spinner_month"));
        yearSpinner = (Spinner) view
                .findViewById(ResourceIds.getViewId(activity, "com_prinevia_prinevia_paysdk_spinner_year"));
        monthSpinner.setOnTouchListener(spinnerTouchListener);
        yearSpinner.setOnTouchListener(spinnerTouchListener);
        // Both spinners are made focusable in touch mode so that spinnerTouchListener's
        // requestFocus can move focus to them. The month spinner asks last, so it ends up with
        // focus.
        yearSpinner.setFocusable(true);
        yearSpinner.setFocusableInTouchMode(true);

        yearSpinner.requestFocus();
        yearSpinner.requestFocusFromTouch();

        monthSpinner.setFocusable(true);
        monthSpinner.setFocusableInTouchMode(true);

        monthSpinner.requestFocus();
        monthSpinner.requestFocusFromTouch();
        setupMonthSpinner();
        setupYearSpinner();
        cvvInput = (EditText) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_cvv"));
        buyButton = (Button) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_buy"));
        buyButton.setOnClickListener(buyListener);
        loginButton = (Button) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_btn_login"));
        loginButton.setOnClickListener(loginListener);
    }

    private void setupMonthSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_spinner_text"));
        for (String str : MONTHS) {
            adapter.add(str);
        }
        monthSpinner.setAdapter(adapter);
    }

    private void setupYearSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_spinner_text"));
        // Fourteen years from the current one, because the upper bound is exclusive.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = thisYear; i < thisYear + 14; i++) {
            adapter.add(String.valueOf(i));
        }
        yearSpinner.setAdapter(adapter);
    }

    /**
     * 格式化组装卡号
     */
    public String formatCardNumber(String cardNumberString) {
        String mCurrentCardNumberString = cardNumberString;
        if (TextUtils.isEmpty(cardNumberString)) {
            mCurrentCardNumberString = null;
        } else if (cardNumberString.length() > 4) {
            int PART_COUNT = cardNumberString.length() / 4;
            int reminder = cardNumberString.length() % 4;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < PART_COUNT; i++) {
                builder.append(cardNumberString.substring(i * 4, (i + 1) * 4)
                        + " ");
                // After the last full group, either the leftover characters are appended, or, when
                // there are none, the trailing space is removed.
                if (i == PART_COUNT - 1) {
                    if (reminder != 0)
                        builder.append(cardNumberString.subSequence(
                                PART_COUNT * 4, cardNumberString.length()));
                    else
                        builder.delete(builder.toString().length() - 1,
                                builder.toString().length());
                }
            }
            mCurrentCardNumberString = builder.toString();
        }
        return mCurrentCardNumberString;
    }

    /**
     * 提交需要验证登录
     *
     * @param type (true 不用登陆, false 需要登录)
     */
    private void submitPayment(boolean type) {
        // Returns without sending anything if encryption failed, which buildCardInfo has already
        // logged as event 108.
        String cardInfo = buildCardInfo();
        if (cardInfo == null) {
            return;
        }
        CreditCardPayRequest request = new CreditCardPayRequest();
        request.setCardSelected(type);
        // Type is always 1 here. Channel id comes from channel, and serial id, amount and currency
        // come from trace.
        request.setType(1);
        request.setCardInfo(cardInfo);//通过传参方式拿到 cardInfo
        request.setChannelId(channel.getChannelId());
        request.setSerialId(trace.getSerialId());
        request.setAmount(trace.getAmount());
        request.setCurrency(trace.getCurrency());
        requestPayment(request);
    }

    /**
     * 构建加密的卡信息
     *
     * @return 卡信息
     */
    private String buildCardInfo() {
        String cardNo = cardNumberInput.getText().toString();
        // Both spinners always have adapters with items by now, so a selection exists.
        String month = monthSpinner.getSelectedItem().toString();
        String year = yearSpinner.getSelectedItem().toString();
        String cvv = cvvInput.getText().toString();
        StringBuffer buffer = new StringBuffer();

        buffer.append(cardNo.replace(" ", ""));
        buffer.append("-");
        buffer.append(cvv);
        buffer.append("-");
        buffer.append(year);
        buffer.append("-");
        buffer.append(month);
        String cardInfo;
        try {
            cardInfo = RsaUtils.rsaEncrypt(buffer.toString(), preorderData.getServiceUrl());
        } catch (Exception e) {
            EventLog el = new EventLog(108);
            el.putParam(EventKey.ExceptionMsg, "buildCardInfo security exception:" + e.getMessage());
            EventTracker.getInstance().track(el);
            e.printStackTrace();
            return null;
        }
        return cardInfo;
    }
}
