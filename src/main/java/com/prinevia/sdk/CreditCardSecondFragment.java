/*
 * Shows the saved-card step of a card payment. Once the activity exists, it writes amount,
 * currency, product and user name into the host, then fetches the user's bound cards into a
 * spinner of masked numbers. Picking a card shows or hides the password area by its isBound flag.
 * The pay button encrypts any typed password and passes a CreditCardPayRequest to requestPayment,
 * and onPaymentResponse shows the server's message. Touching a row's delete icon posts a delayed
 * message that opens a password dialog to unbind that card, and the list is then reloaded.
 * Navigation goes through resultListener codes, and onDestroyView clears the cards and logs a
 * stats event.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardSecondFragment extends CreditCardPaymentFragment {

    /**
     * startTime is set when the view is built and endTime when stats are reported; both are epoch
     * milliseconds sent in the stats event as "et" and "qt".
     */
    private long startTime, endTime;

    private LinearLayout titleLayout;
    private View cardSelectionLayout;
    private View addCardView;
    private EditText passwordInput;
    private Button payButton;
    private TextView forgotPwdView;
    private Spinner cardSpinner;
    private ArrayAdapter<String> cardAdapter;
    private Dialog unbindDialog;
    /**
     * Holds the fragment through a WeakReference, so a message still queued for the unbind dialog
     * does not by itself keep the fragment reachable.
     */
    private WeakHandler unbindHandler = new WeakHandler(this);
    private View pwdArea;
    private TextView errorText;

    @Override
    protected void onPaymentResponse(PaymentStatusResponse response) {
        if (response != null) {
            // Code 228 makes the password area visible even if the selected card had hidden it, so
            // the next pay tap requires a password.
            if (response.getCode() == 228) {
                pwdArea.setVisibility(View.VISIBLE);
            }

            // A non-empty message appears both in the inline error view and as a long Toast.
            if(!TextUtils.isEmpty(response.getMessage())) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(response.getMessage());
                Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A hidden password area always passes. When it is shown, empty input shakes the field and
     * fails; any other text, even a single space, passes.
     */
    private boolean validatePassword() {
        boolean isOk = true;
        if (pwdArea.getVisibility() == View.VISIBLE) {
            Animation shake = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
            String pwd = passwordInput.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                isOk = false;
                passwordInput.startAnimation(shake);
            }
        }
        return isOk;
    }

    /**
     * Forgot password returns the selected card through resultListener with code 3, the same path
     * as the unbind dialog's cancel button.
     */
    private View.OnClickListener forgotPwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnSelectedCard();
        }
    };

    private View.OnClickListener addCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openAddCard(false);
        }
    };

    private View.OnClickListener payListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every tap is counted, including taps that only retry loading the cards;
            // reportPaymentStats sends the count as "rt".
            clickCount ++;
            // With no cards loaded, null or empty, the tap reloads the list instead of paying.
            // This is the retry path after showLoadCardsError relabels the button.
            if (savedCards != null && savedCards.size() > 0) {
                if (validatePassword()) {
                    startPayment();
                }
            } else {
                loadBoundCards();
            }
        }
    };

    public CreditCardSecondFragment() {
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a listener exists and the fragment is resumed; the host then gets
        // code 9 with USER_CANCELED under "ec". Otherwise false leaves back handling to the
        // caller.
        boolean isFinish = false;
        if (resultListener != null && isResumed()) {
            Intent intent = new Intent();
            intent.putExtra("ec", PaymentErrorCode.USER_CANCELED);
            resultListener.onActivityResult(9, intent);
            isFinish = true;
        }
        return isFinish;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        int layoutId = ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_credit_card_second");
        View view = inflater.inflate(layoutId, null);
        cardActivity.setTitle(getResources().getString(ResourceIds.getStringId(cardActivity, "com_prinevia_paysdk_cc_payment_tip")));
        bindViews(view);
        // Timing and click count restart whenever the view is created, so the stats sent from
        // onDestroyView cover one view lifetime.
        startTime = System.currentTimeMillis();
        clickCount = 0;
        return view;
    }

    private void unbindCard(final int index, String pwd) {
        // index must still point into savedCards. The same index is read again after success, to
        // find the adapter entry to remove.
        String cardId = savedCards.get(index).getCardToken();
        UnbindCardRequest request = new UnbindCardRequest();
        SdkPreferences pref = SdkPreferences.getInstance(activity);
        String userId = pref.getUserId();
        // A missing user id falls back to the device id, the same rule loadBoundCards uses when
        // fetching the list.
        if (TextUtils.isEmpty(userId)) {
            request.setUserId(Utils.getDeviceId(activity));
        } else {
            request.setUserId(userId);
        }
        request.setCardId(cardId);

        try {
            // If encryption throws, an event 111 with the exception text is tracked and no request
            // is sent; the dialog stays open.
            pwd = RsaUtils.rsaEncrypt(pwd, preorderData.getServiceUrl());
        } catch (Exception e) {
            EventLog eventLog = new EventLog(111);
            eventLog.putParam(EventKey.ExceptionMsg, "startUnBindCardTask security exception:" +
                    e.getMessage()
            );
            EventTracker.getInstance().track(eventLog);
            e.printStackTrace();
            return;
        }
        request.setPassword(pwd);

        UnbindCardTask task = new UnbindCardTask(activity){
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(UnbindCardResponse response) {
                super.onSuccess(response);
                cancelLoading();
                if(response!=null && response.isSuccess()){
                    // The entry is removed by matching the same masked string setupCardSpinner
                    // built. The whole list is then fetched again, which rebuilds savedCards and
                    // the spinner.
                    cardAdapter.remove("**** **** **** "+savedCards.get(index).getCardNumber());
                    unbindDialog.dismiss();
                    loadBoundCards();

                }else if(response!=null && !TextUtils.isEmpty(response.getMessage())){
                    Toast.makeText(activity,response.getMessage(),Toast.LENGTH_LONG).show();
                    TextView errorMsgV = (TextView) unbindDialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_text_errmsg"));
                    errorMsgV.setVisibility(View.VISIBLE);
                    errorMsgV.setText(response.getMessage());
                }

            }

            @Override
            protected void onError(ApiException e) {
                super.onError(e);
                // A network error keeps the dialog open and refetches the card list.
                Toast.makeText(activity,ResourceIds.getStringId(activity,"com_mobogenie_paysdk_no_connection"),Toast.LENGTH_LONG).show();
                cancelLoading();
                loadBoundCards();
            }
        };

        task.execute(request);

    }

    static class WeakHandler extends Handler {

        WeakReference<CreditCardSecondFragment> fragmentRef;

        WeakHandler(CreditCardSecondFragment fragment) {
            fragmentRef = new WeakReference<CreditCardSecondFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 is the only case handled, and arg1 carries the spinner row index set in
            // getDropDownView.
            switch (msg.what) {
                case 0:
                    int index = msg.arg1;
                    fragmentRef.get().showUnbindDialog(index);
                    break;

            }
        }
    }

    private void showUnbindDialog(final int index) {
        // A new dialog is built on every call and stored in unbindDialog, which unbindCard
        // dismisses on success and onDestroyView dismisses with the view.
        unbindDialog = new Dialog(activity, ResourceIds.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        unbindDialog.setContentView(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_makesure_dialog"));

        TextView title = (TextView) unbindDialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_text"));
        // The title joins the formatted unbind tip, filled with the card number, and the
        // enter-password tip with one space.
        String str = String.format(
                getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_unbind_card_tip")),
                savedCards.get(index).getCardNumber()) + " " +
                getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_enter_pwd_tip")
        );
        title.setText(str);
        EditText editPwd = (EditText) unbindDialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_edit_pwd"));
        editPwd.setVisibility(View.VISIBLE);

        Button ok = (Button) unbindDialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_ok"));
        Button cancel = (Button) unbindDialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));
        // The cancel button is relabeled as forgot password; tapping it dismisses the dialog and
        // returns selectedCard through resultListener.
        cancel.setText(ResourceIds.getStringId(activity,"com_prinevia_paysdk_string_forgot_pwd"));
        unbindDialog.show();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty password shakes the field and keeps the dialog open. Otherwise the
                // plain text goes to unbindCard, which encrypts it before sending.
                if (TextUtils.isEmpty(editPwd.getText().toString())) {
                    Animation shake = AnimationUtils.loadAnimation(activity, ResourceIds.getAnimId(activity, "com_prinevia_paysdk_shake"));
                    editPwd.startAnimation(shake);
                } else {
                    unbindCard(index, editPwd.getText().toString());
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindDialog.dismiss();
                returnSelectedCard();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views that loadBoundCards updates already exist. price
        // and order must already be set for fillPaymentInfo.
        fillPaymentInfo();
        loadBoundCards();
    }


    private void fillPaymentInfo() {
        cardActivity.setAmount(Utils.FormatAmount(Double.valueOf(price.getAmount())));
        cardActivity.setCurrency(price.getCurrency());
        cardActivity.setProductName(order.getProductName());
        SdkPreferences pref = SdkPreferences.getInstance(activity);
        String userName = pref.getUserName();
        // An empty stored name leaves whatever user name the host already shows.
        if (!TextUtils.isEmpty(userName)) {
            cardActivity.setUserName(userName);
        }
    }

    /**
     * Null until a load returns at least one card, and null again after onDestroyView. Its
     * positions match spinner positions, because setupCardSpinner builds labels in list order.
     */
    private ArrayList<CardInfo> savedCards;
    private CardInfo selectedCard;

    private void setupCardSpinner(ArrayList<CardInfo> cards) {
        ArrayList<String> items = new ArrayList<String>();

        for (CardInfo card : cards) {
            // A card number of "1234" gives the label "**** **** **** 1234"; unbindCard removes
            // entries by this exact text.
            items.add("**** **** **** " + card.getCardNumber());
        }

        cardAdapter = new ArrayAdapter<String>(activity, ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_cc_checked_text"), items) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when given, so the tag and listener are set again on every
                // call; the tag lets a recycled row report its current position.
                if (convertView == null)
                    convertView = activity.getLayoutInflater().inflate(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_cc_spinner_item"), parent, false);
                TextView textView = (TextView) convertView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_cc_label"));
                textView.setText(getItem(position));

                ImageView del = (ImageView) convertView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_cc_del"));
                del.setTag(position);
                del.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // The listener reacts to every touch event, not only to a completed click.
                        // Returning false leaves the touch to the row. The size check skips rows
                        // beyond a list that has shrunk or been cleared.
                        int index = (Integer) v.getTag();
                        if (savedCards != null && index < savedCards.size()) {
                            // open the unbind dialog shortly after the touch
                            Message message = unbindHandler.obtainMessage();
                            message.arg1 = index;
                            message.what = 0;
                            unbindHandler.sendMessageDelayed(message, 200);
                        }
                        return false;
                    }
                });

                return convertView;
            }
        };
        cardSpinner.setAdapter(cardAdapter);
    }

    private void bindViews(View view) {
        // The title bar is 6.25% of the screen height; for example, 1920 px gives 120 px.
        final int height = (int) (PrineViaMainActivity.screenHeight * 0.0625);

        titleLayout = (LinearLayout) view.findViewById(ResourceIds.getViewId(activity, "title_linear"));
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        titleLayout.setLayoutParams(paramsTitle);

        cardSelectionLayout = view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_card_selection_layout"));
        addCardView = view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_add_cc"));
        passwordInput = (EditText) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_pwd"));
        payButton = (Button) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_buy"));
        forgotPwdView = (TextView) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_forgot_pwd"));
        cardSpinner = (Spinner) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_prinevia_paysdk_spinner"));
        pwdArea = view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_pwd_area"));
        errorText = (TextView) view.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_text_errmsg"));

        cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes savedCards directly. Unbound cards hide the password area and
                // bound cards show it, so validatePassword and startPayment ask for and send a
                // password only for bound cards.
                selectedCard = savedCards.get(position);
                if (!selectedCard.isBound()) {
                    pwdArea.setVisibility(View.GONE);
                } else {
                    pwdArea.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        payButton.setOnClickListener(payListener);
        addCardView.setOnClickListener(addCardListener);
        forgotPwdView.setOnClickListener(forgotPwdListener);
    }

    private void returnSelectedCard() {
        // Nothing happens when no card is selected yet or no listener is set.
        if (selectedCard != null && resultListener != null) {
            Intent intent = new Intent();
            intent.putExtra("card", selectedCard);
            resultListener.onActivityResult(3, intent);
        }
    }

    private void openAddCard(boolean auto) {
        if (resultListener != null) {
            Intent intent = new Intent();
            // auto is true when the empty list or a load error opens the screen, and false when
            // the user taps add card; show_login is always false.
            intent.putExtra("from_second", auto);
            intent.putExtra("show_login", false);
            resultListener.onActivityResult(4, intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending unbind dialog and a showing one go with the view.
        unbindHandler.removeCallbacksAndMessages(null);
        if (unbindDialog != null) {
            unbindDialog.dismiss();
        }
        if (savedCards != null) {
            savedCards.clear();
            savedCards = null;
        }
        selectedCard = null;

        // Runs last; it still reads pwdArea and passwordInput through the fields.
        reportPaymentStats();
    }

    @Override
    protected void reportPaymentStats() {

        endTime = System.currentTimeMillis();
        // ep is true when the shown password area is empty, or when the area is hidden and pay was
        // never tapped. For example, hidden area and clickCount 2 gives false.
        boolean ep = true;
        if (pwdArea.getVisibility() == View.VISIBLE) {
            ep = TextUtils.isEmpty(passwordInput.getText().toString());
        } else {
            ep = clickCount <= 0;
        }
        EventLog eventLog = new EventLog(109);
        JSONObject jsonObj = new JSONObject();
        // A JSONException skips the remaining keys, but the event is still tracked with what was
        // added.
        try {
            jsonObj.put("et", startTime);
            jsonObj.put("qt", endTime);
            jsonObj.put("st", submitted);
            jsonObj.put("ep", ep);
            jsonObj.put("rt", clickCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String extraMsg = jsonObj.toString();

        eventLog.putParam(EventKey.ExtraMsg, extraMsg);
        EventTracker.getInstance().track(eventLog);
    }

    public void startPayment() {
        CreditCardPayRequest request = new CreditCardPayRequest();
        // Type 2 is sent on every payment from this screen.
        request.setType(2);
        String pwd = null;
        // A hidden area leaves the password null. A shown but empty field sends "", which
        // getHttpParams drops. A non-empty one is encrypted first, and a failure tracks event 109
        // and cancels the payment.
        if (pwdArea.getVisibility() == View.VISIBLE) {
            pwd = passwordInput.getText().toString();

            if (!TextUtils.isEmpty(pwd)) {
                try {
                    pwd = RsaUtils.rsaEncrypt(pwd, preorderData.getServiceUrl());
                } catch (Exception e) {
                    EventLog eventLog = new EventLog(109);
                    eventLog.putParam(EventKey.ExceptionMsg, "CreditCardSecondFragment startPayment security exception:" +
                            e.getMessage()
                    );
                    EventTracker.getInstance().track(eventLog);
                    e.printStackTrace();
                    return;
                }
            }
            request.setPassword(pwd);
        }


        // selectedCard comes from the spinner listener. This runs only from the pay tap, after
        // savedCards proved non-empty.
        request.setCardId(selectedCard.getCardToken());
        request.setChannelId(channel.getChannelId());
        request.setSerialId(trace.getSerialId());
        request.setAmount(trace.getAmount());
        request.setCurrency(trace.getCurrency());
        requestPayment(request);
    }

    /**
     * On success, an empty list hides the password area and opens add card automatically. A
     * non-empty list shows the selection and add-card views, relabels the pay button, stores the
     * list and rebuilds the spinner. A failed reply or a network error goes to showLoadCardsError.
     */
    private void loadBoundCards() {
        BrainTreeCardsRequest request = new BrainTreeCardsRequest();
        SdkPreferences pref = SdkPreferences.getInstance(activity);
        String userId = pref.getUserId();
        if (TextUtils.isEmpty(userId)) {
            request.setCyUserId(Utils.getDeviceId(activity));
        } else {
            request.setCyUserId(userId);
        }

        HttpGetTask task = new HttpGetTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoadingCancelable(false);
            }

            @Override
            protected void onSuccess(CardListResponse response) {
                super.onSuccess(response);
                cancelLoading();
                // cards is read before the success check, but it is used only in the success
                // branch.
                ArrayList<CardInfo> cards = response.getCards();
                if (response.isSuccess()) {
                    if (cards.size() <= 0) {
                        //auto open add card page
                        pwdArea.setVisibility(View.GONE);
                        openAddCard(true);
                    } else {
                        cardSelectionLayout.setVisibility(View.VISIBLE);
                        addCardView.setVisibility(View.VISIBLE);
                        payButton.setText(ResourceIds.getStringId(activity, "com_prinevia_paysdk_goto_pay"));
                        savedCards = cards;
                        setupCardSpinner(cards);
                    }
                } else {
                    showLoadCardsError();
                }
            }

            @Override
            protected void onError(ApiException e) {
                super.onError(e);
                cancelLoading();
                showLoadCardsError();
            }
        };
        task.execute(request);
    }

    private void showLoadCardsError() {
        Toast.makeText(activity, ResourceIds.getStringId(activity, "com_prinevia_paysdk_request_bounds_card_err"), Toast.LENGTH_LONG).show();
        // savedCards stays as it was, so after a first failed load the next pay tap reloads
        // instead of paying. Add card also opens automatically.
        payButton.setText(ResourceIds.getStringId(activity, "com_prinevia_paysdk_retry"));
        openAddCard(true);
    }
}
