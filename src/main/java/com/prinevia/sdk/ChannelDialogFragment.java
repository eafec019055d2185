/*
 * Shows a payment-channel picker for one order, then either starts a channel through the host
 * activity or ends the payment with an error code. onCreate reads the action code, order and
 * preorder from the arguments. onCreateView draws the amount, the channel icons and the balance
 * row. onActivityCreated may hide the dialog and pay on its own, depending on the action code.
 * genieBalance and extraBalance start from the preorder and are replaced by two async requests,
 * whose results redraw the balance row and, for combined payment, the channel list and amount.
 * Icon, balance, top-up, user-center and dismiss clicks lead to payWithChannel, confirmation
 * dialogs, other activities or finishWithError.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDialogFragment extends PaymentChannelDialogFragment implements DialogInterface.OnCancelListener, View.OnTouchListener {

    private static final String TAG = ChannelDialogFragment.class.getName();
    // Channel codes whose page stays open while the channel is started
    private static final ArrayList<String> keepOpenCodes = new ArrayList<String>() {
        {
            // Codes are stored as strings because they are matched with contains against a
            // channel's getTitle(). The anonymous subclass fills the list once, when the class is
            // loaded.
            add(String.valueOf(46));
            add(String.valueOf(13));
            add(String.valueOf(12));
            add(String.valueOf(91));
            add(String.valueOf(90));
            add(String.valueOf(15));
            add(String.valueOf(43));
            add(String.valueOf(41));
            add(String.valueOf(42));
            add(String.valueOf(40));
            add(String.valueOf(10));
        }
    };
    private View rootView;
    private TextView currencyText;
    private TextView amountText;
    private TextView productNameText;

    /**
     * Read from the arguments. It picks the auto-pay path in onActivityCreated and drops the fee
     * line in showAmount for direct pay. It also stops the back key from closing an open page in
     * direct pay and limits the price check in payWithChannel to the pay action.
     */
    private int actionCode;
    private Order order;
    private PreOrderResponse preorder;
    private View channelsInfoView; // UI group of channels.

    private View channelsArea;
    /**
     * Whole-unit balance compared against the user's fee. bindBalanceViews first sets it by
     * truncating the preorder rate, so 99.9 becomes 99. queryBalance or queryCombineBalance later
     * replace it.
     */
    private int genieBalance = 0;
    /**
     * Second balance, shown in parentheses with the order currency, but only when it is above
     * zero.
     */
    private double extraBalance = 0;
    private TextView balanceText;
    private ImageView balanceArrow;
    private TextView clickToPayText;
    private CheckBox combineCheckBox;
    /**
     * Flipped together with the checkbox in balanceClickListener and cleared when the combined
     * request fails. It is saved with the instance state, so a re-created view queries the
     * combined balance again in onCreateView.
     */
    private boolean combinePayment = false;

    /**
     * The channel whose title is "-1". It is kept out of the icon list, its presence decides
     * whether the balance and top-up rows are shown, and the confirm button of showMakeSureDialog
     * starts it. Nothing resets it to null.
     */
    private ChannelInfo fallbackChannel;
    /**
     * Page built inside the dialog by showChannelHandler. While it reports ready, the back key
     * closes it through its listener instead of cancelling the payment.
     */
    private BasePaymentPage channelHandler;

    /**
     * Makes the automatic payment in onActivityCreated run once per fragment. Because it is saved
     * and restored, a re-created fragment does not start a channel again.
     */
    private boolean hasActivityCreated = false;
    /**
     * Channels of the last group drawn by showChannels. If payWithChannelId or selectChannelAt
     * runs first, it holds the channels of the first group. It includes entries that got no icon.
     */
    private List<ChannelInfo> channelItems;
    private View channelListView;

    private View userCenterLayout;
    private TextView userNameText;
    private ImageLoader imageLoader;
    private LoadingDialog loadingDialog;
    /**
     * Replaced by every successful combined request, even by a null result. When it is non-null
     * and the checkbox is checked, payWithChannel charges its receivable amount.
     */
    private ChannelResponse combineInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageLoader();
        // The arguments must carry action_code, order and preorder. A null preorder leads
        // onCreateView into its failure branch.
        actionCode = getArguments().getInt("action_code");
        order = (Order) getArguments().getSerializable("order");
        preorder = (PreOrderResponse) getArguments().getSerializable("preorder");
        hasActivityCreated = false;
        // Only the two flags are restored. Balances and the combined response are fetched again
        // after re-creation.
        if (savedInstanceState != null) {
            hasActivityCreated = savedInstanceState.getBoolean("mHasActivityCreated");
            combinePayment = savedInstanceState.getBoolean("isCombinePayment");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setExitTasksEarly(false);
        // The balance is fetched on every resume, so the row shows changes made while another
        // activity was in front.
        queryBalance();
        String userName = SdkPreferences.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            userNameText.setText(userName);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();
        // Releases the cache opened by initImageLoader in onCreate, so the two calls stay paired.
        imageLoader.closeCache();
    }

    /**
     * Runs in onCreate, before any view exists, so createChannelView can fall back to loading logo
     * URLs. Images are sized to the logo size, stored as PNG in a cache named "thumbs" with a
     * memory share of 0.25, and shown without a fade.
     */
    private void initImageLoader() {
        imageLoader = new ImageLoader(getActivity(), Utils.getLogoSize(getActivity()));
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.25f);
        imageLoader.setImageFadeIn(false);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    /**
     * Views are found by resource name through ResourceIds, so the layout must define every name
     * used here. The user-center entry gets both a click listener and this fragment as its touch
     * listener, which swaps its pressed background.
     */
    protected void bindViews(View contentView) {
        currencyText = (TextView) contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_currency"));
        amountText = (TextView) contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_amount"));
        productNameText = (TextView) contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_product_name"));
        channelsInfoView = contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_info"));
        channelsArea = contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_area"));
        userCenterLayout = contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_user_center_layout"));
        userNameText = (TextView) contentView.findViewById(
                ResourceIds.getViewId(activity, "com_prinevia_paysdk_user_name"));

        contentView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_about_us")).setOnClickListener(aboutUsClickListener);
        contentView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_dialog_dismiss")).setOnClickListener(dismissClickListener);

        userCenterLayout.setOnClickListener(userCenterClickListener);
        userCenterLayout.setOnTouchListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Cancelling by back or outside touch is turned off. The key listener below handles the
        // back key itself.
        setCancelable(false);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean eventRet = false;
                    // Only the key-down of back is consumed. With a ready page and any action but
                    // direct pay, notifyListener ends the page; the onFinish set in
                    // showChannelHandler then re-enables the user-center entry. Otherwise back
                    // counts as a user cancel and ends the payment.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (channelHandler != null && channelHandler.checkReady() && actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
                            channelHandler.notifyListener();
                            channelHandler = null;
                        } else {
                            onUserCancel();
                        }
                        eventRet = true;
                    }
                    return eventRet;
                }
            });
        }
        rootView = inflater.inflate(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_dialog_channels"),
                container);
        bindViews(rootView);
        // The event is tracked once per view creation. When the preorder or its channel container
        // is missing, it also carries an exception message.
        EventLog event = new EventLog(102);
        if (preorder != null && preorder.getChannelContainer() != null) {
            // The amount is first drawn from the preorder; the combined branch below draws it
            // again from the combined response.
            showAmount(preorder.getChannelContainer().getCurrency(), preorder.getChannelContainer().getAmount());
            //If combinePayment, show combine balance payment information
            if (preorder.getUserInfo().isCombination() && combineCheckBox != null && combineCheckBox.isChecked()
                    && combineInfo != null) {
                showChannels(combineInfo.getChannelContainer().getGroups());
                showAmount(combineInfo.getCurrency(), combineInfo.getReceivableAmount());
            } else {
                showChannels(preorder.getChannelContainer().getGroups());
            }
        } else {
            event.putParam(EventKey.ExceptionMsg, "fillChannelList exception");
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
        EventTracker.getInstance().track(event);
        // Must follow showChannels, because showChannels sets fallbackChannel, which decides
        // whether the balance and top-up rows are shown.
        bindBalanceViews();
        // True here only when the flag came back from saved state or survived a destroyed view, so
        // the combined list and amount are restored.
        if (combinePayment) {
            queryCombineBalance();
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        outState.putBoolean("mHasActivityCreated", hasActivityCreated);
        outState.putBoolean("isCombinePayment", combinePayment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated mHasActivityCreated==" + hasActivityCreated);

        // On the first creation of a first show, the dialog is hidden and the first channel is
        // tried. selectChannelAt makes it visible again when that channel cannot be paid at once.
        if (actionCode == PrineVia.ACTION_CODE_MOBILE) {
            boolean firstShow = getArguments().getBoolean("first_show");
            if (!hasActivityCreated && firstShow) {
                rootView.setVisibility(View.INVISIBLE);
                selectChannelAt(0);
            }
        } else if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
            // Direct pay never shows the picker. The channel id comes from the order's product
            // detail JSON. A missing "channelId" gives optString an empty string, which matches no
            // channel, so payWithChannelId ends the payment as failed.
            rootView.setVisibility(View.INVISIBLE);
            try {
                if (!hasActivityCreated) {
                    JSONObject jsonObject = new JSONObject(order.getProductDetail());
                    String channelId = jsonObject.optString("channelId");
                    payWithChannelId(channelId);
                } else {
                    // A re-created direct-pay fragment ends as cancelled instead of starting the
                    // payment a second time.
                    finishWithError(PaymentErrorCode.USER_CANCELED);
                }
            } catch (JSONException e) {
                // If the product detail is not valid JSON, there is no channel to pay with: the
                // payment ends as failed, as for an unknown channel id.
                e.printStackTrace();
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        } else if (actionCode == PrineVia.ACTION_CODE_PAY) {
            boolean firstShow = getArguments().getBoolean("first_show");
            Log.v(TAG, "firstShow=" + firstShow);
            if (firstShow) {
                // The channel id and type remembered in preferences are used for one-step payment.
                // If either is empty, the dialog stays visible as inflated.
                String easyPayChannelId = SdkPreferences.getInstance(activity).getChannelId();
                String easyPayChannelType = SdkPreferences.getInstance(activity).getChannelType();
                if (!TextUtils.isEmpty(easyPayChannelId) && !TextUtils.isEmpty(easyPayChannelType)) {
                    // For these four types, the dialog is shown for a manual choice when the SIM
                    // does not match the order's country, and no channel is started. Any other
                    // type is paid at once, with the dialog hidden.
                    if ((easyPayChannelType.equals(String.valueOf(79)) || easyPayChannelType.equals(String.valueOf(71)) ||
                            easyPayChannelType.equals(String.valueOf(80)) || easyPayChannelType.equals(String.valueOf(17)))
                            && !PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        rootView.setVisibility(View.INVISIBLE);
                        if (!hasActivityCreated) {
                            payWithChannelId(easyPayChannelId);
                        }
                    }
                }
            }
        }
        // Set after all branches, so each branch sees whether this is the first run.
        hasActivityCreated = true;
    }

    /**
     * Builds "<amount>  <currency> \n" plus a fee line, and shrinks everything after the amount to
     * 14dip. If FormatAmount gives "9.99" and the currency is "USD", the span runs from index 4 to
     * the end, so only "9.99" keeps the view's own size. The separate currency view is hidden
     * because the currency is part of this text.
     */
    private void showAmount(String currency, double amount) {
        currencyText.setText(currency);
        currencyText.setVisibility(View.GONE);
        String orderAmount = Utils.FormatAmount(amount);

        StringBuffer amountValue = new StringBuffer();
        amountValue.append(orderAmount);
        amountValue.append("  ");
        amountValue.append(currency);
        amountValue.append(" \n");
        String need =
                getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_genies_need"));

        if (actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
            // The string resource is used as a format with the fee as an int argument, so a fee of
            // 12.7 prints as 12.
            amountValue.append(String.format(need, (int) preorder.getUserInfo().getFee()));
        }

        SpannableString amountStr = new SpannableString(amountValue.toString());
        amountStr.setSpan(new AbsoluteSizeSpan(14, true), orderAmount.length(),
                amountValue.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        amountText.setText(amountStr);

        productNameText.setText(order.getProductName());

        // The user name is refreshed here as well as in onResume, so every redraw of the amount
        // also shows it.
        String userName = SdkPreferences.getInstance(activity).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            userNameText.setText(userName);
        }
    }

    @SuppressLint("NewApi")
    private void showChannels(List<ChannelGroup> channelGroupList) {
        for (ChannelGroup channelGroup : channelGroupList) {
            // Only groups with a category type of 2 are drawn. Each such group clears and refills the
            // same list, so if several qualify, the last one wins.
            if (channelGroup.getCategoryType() == 2) {
                // The whole group list is kept, including entries skipped below. selectChannelAt
                // and payWithChannelId therefore search entries that have no icon.
                channelItems = channelGroup.getChannels();
                channelListView = channelsInfoView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channel_list"));
                LinearLayout channelList = (LinearLayout) channelListView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_1"));
                // Clearing first makes a redraw after the combined request replace the icons
                // instead of adding a second set.
                channelList.removeAllViews();

                TextView categoryInfo = (TextView) channelListView.findViewById(
                        ResourceIds.getViewId(activity, "com_prinevia_paysdk_category_info"));
                categoryInfo.setText(channelGroup.getName());

                for (ChannelInfo ci : channelItems) {
                    String channelCode = ci.getTitle();
                    // If several entries have the title "-1", the last one becomes the fallback.
                    // None of them gets an icon.
                    if (channelCode.equals(String.valueOf(-1))) {
                        //hide the common channels layout ,use the new ui to replace display
                        fallbackChannel = ci;
                        continue;
                    }
                    // A channel counts as available unless its code is listed below. Some codes
                    // depend on a named class being present, as reported by
                    // Utils.isClassAvailable; others depend on country or SIM checks.
                    boolean available = true;
                    if (channelCode.equals(String.valueOf(17))) {
                        available = FortumoActivity.isAvailable(activity, order.getCountry());
                    } else if (channelCode.equals(String.valueOf(63))) {
                        available = Utils.isClassAvailable("net.metaps.sdk.Offer");
                    } else if (channelCode.equals(String.valueOf(64))) {
                        available = Utils.isClassAvailable("com.tapjoy.TapjoyConnect");
                    } else if (channelCode.equals(String.valueOf(62))) {
                        available = Utils.isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity");
                    } else if (channelCode.equals(String.valueOf(1))) {
                        available = Utils.isClassAvailable("com.mopay.android.api.MopayActivity");
                    } else if (channelCode.equals(String.valueOf(13)) ||
                            channelCode.equals(String.valueOf(12)) ||
                            channelCode.equals(String.valueOf(91)) ||
                            channelCode.equals(String.valueOf(90)) ||
                            channelCode.equals(String.valueOf(15))) {
                        available = (Utils.isClassAvailable("com.mimopay.Mimopay") && Utils.isClassAvailable("com.mimopay.merchant.Merchant"));
                    } else if (channelCode.equals(String.valueOf(3))) {
                        available = Utils.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity");
                    } else if (channelCode.equals(String.valueOf(66))) {
                        available = Easy2PayActivity.isAvailable(activity, order.getCountry());
                    } else if (channelCode.equals(String.valueOf(79))) {
                        available = PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry());
                    } else if (channelCode.equals(String.valueOf(80))) {
                        available = PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry());
                    } else if (channelCode.equals(String.valueOf(71))) {
                        available = PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry());
                    }

                    // An unavailable channel only loses its icon. It stays in channelItems.
                    if (available) {
                        ImageView channelView = createChannelView(ci);
                        channelList.addView(channelView);
                    }
                }

            }
        }
    }

    /**
     * The ChannelInfo goes into the view's tag, where channelClickListener reads it back. A
     * bundled drawable is chosen first by the logo URL's last path segment in lower case, for
     * example "Logo.PNG" becomes "logo.png", and then by the channel title. Only when logoResId
     * stays 0 is the URL loaded through the image loader.
     */
    private ImageView createChannelView(ChannelInfo ci) {
        ImageView channelView = new ImageView(activity);
        channelView.setBackgroundResource(ResourceIds.getDrawableId(activity, "com_mobogenie_paysdk_bg_pressed"));
        channelView.setTag(ci);
        channelView.setContentDescription(ci.getChannelName());
        channelView.setOnClickListener(channelClickListener);
        channelView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int imageWidth = getResources().getDimensionPixelSize(ResourceIds.getDimenId(
                getActivity(), "com_prinevia_paysdk_channel_image_width"));
        // The icon is a square whose side is the channel image width dimension.
        channelView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));

        int logoResId = 0;
        Uri iconUri = Uri.parse(ci.getLogoUrl());
        String fileName = (iconUri != null && !TextUtils.isEmpty(iconUri.getLastPathSegment()))
                ? iconUri.getLastPathSegment().toLowerCase(Locale.US) : "";

        String resName = PaymentResources.logoToResource.get(fileName);
        if (!TextUtils.isEmpty(resName)) {
            logoResId = ResourceIds.getDrawableId(activity, resName);
        } else {
            resName = PaymentResources.typeToResource.get(ci.getTitle());
            if (!TextUtils.isEmpty(resName)) {
                logoResId = ResourceIds.getDrawableId(activity, resName);
            }
        }

        if (logoResId == 0) {
            imageLoader.loadImage(ci.getLogoUrl(), channelView);
        } else {
            channelView.setImageResource(logoResId);
        }

        return channelView;
    }

    private void bindBalanceViews() {
        View balanceLayout = rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_banlance_root"));
        View topupLayout = rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_topup_root"));

        // Without a fallback channel, neither row is shown or made clickable.
        if (fallbackChannel == null) {
            balanceLayout.setVisibility(View.GONE);
            topupLayout.setVisibility(View.GONE);
        } else {
            balanceLayout.setOnClickListener(balanceClickListener);
            topupLayout.setOnClickListener(topUpClickListener);
        }

        // These views are bound whether or not the rows are shown, because refreshBalanceDisplay
        // and the click listeners use them.
        balanceText = (TextView) rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_banlenth"));
        balanceArrow = (ImageView) rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_banlenth_right_arrow"));
        clickToPayText = (TextView) rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_click_to_pay"));
        combineCheckBox = (CheckBox) rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_checkbox"));
        // The int cast truncates the rate. The extra balance keeps its fraction.
        genieBalance = (int) preorder.getUserInfo().getRate();
        extraBalance = preorder.getUserInfo().getBalance();
        refreshBalanceDisplay();
    }

    /**
     * Text is "<count> <label>" plus " (<extra> <currency>)" when the extra balance is above zero.
     * The extra value is joined as a double, so 5 prints as "5.0". The last part picks one of
     * three states for the checkbox, arrow and pay hint.
     */
    private void refreshBalanceDisplay() {
        //Refresh the balance information
        String genies = activity.getResources().getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_genies"));
        String balanceString = String.valueOf(genieBalance) + " " + genies;
        SpannableString balanceSpannable;
        if (extraBalance > 0) {
            // When the count equals the fee exactly, the extra value shown is the order amount,
            // and that amount is also stored into extraBalance. With a fee of 100, a count of 100
            // and an amount of 0.99, the text reads "100 <label> (0.99 <currency>)".
            if (genieBalance == preorder.getUserInfo().getFee()) {
                extraBalance = preorder.getChannelContainer().getAmount();
            }
            balanceString += (" (" + extraBalance + " " + preorder.getChannelContainer().getCurrency() + ")");
            balanceSpannable = new SpannableString(balanceString);
        } else {
            balanceSpannable = new SpannableString(balanceString);
        }

        // The count's digits are coloured red and bold. For 250 the spans cover characters 0 to 3.
        // A zero count is left plain.
        if (genieBalance > 0) {
            int start = 0;
            int end = String.valueOf(genieBalance).length();
            balanceSpannable.setSpan(new ForegroundColorSpan(0xFFFF0000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            balanceSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (balanceText != null) {
            balanceText.setText(balanceSpannable);
        }

        double cydPrice = preorder.getUserInfo().getFee();
        // With a fee of 100: a count of 120 shows the arrow and the pay hint. A count of 60 with
        // combination allowed and a combination token of 50 shows only the checkbox. A count of 50
        // or below shows the arrow again, because the test is strictly greater.
        // balanceClickListener uses the same thresholds.
        if (genieBalance >= cydPrice) {//G balance enough
            combineCheckBox.setVisibility(View.GONE);
            balanceArrow.setVisibility(View.VISIBLE);
            clickToPayText.setVisibility(View.VISIBLE);
        } else {
            if (genieBalance > 0 && preorder.getUserInfo().isCombination() &&
                    genieBalance > preorder.getUserInfo().getCombinationToken()) {
                combineCheckBox.setVisibility(View.VISIBLE);
                balanceArrow.setVisibility(View.GONE);
                clickToPayText.setVisibility(View.GONE);
            } else {
                combineCheckBox.setVisibility(View.GONE);
                balanceArrow.setVisibility(View.VISIBLE);
                clickToPayText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void payWithChannel(ChannelInfo ci) {
        // Without a user click, a check-type-0 channel whose rate differs from the order amount
        // is not started in action 0. The dialog is shown instead so the user picks. Clicks set
        // the description to "user_click" and always pass this check.
        if (ci.getCheckType() == 0 && ci.getRate() != preorder.getChannelContainer().getAmount()
                && (actionCode == PrineVia.ACTION_CODE_PAY) && !ci.getChannelDesc().equals("user_click")) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            // Starting a channel needs the host to be PrineViaMainActivity. Any other host fails
            // this cast.
            PrineViaMainActivity activity = (PrineViaMainActivity) this.activity;
            // The fee keeps the channel's own price before the rate may be replaced by the
            // combined receivable amount. These setters change the ChannelInfo held in
            // channelItems, so a later call on the same entry starts from the rate set here.
            ci.setFee(ci.getRate());
            if (combineCheckBox.isChecked() && combineInfo != null && preorder.getUserInfo().isCombination()) {
                ci.setRate(combineInfo.getReceivableAmount());
            }
            // The checkbox state goes to the host, so the host knows whether the started channel
            // uses combined payment.
            activity.startChannel(ci, preorder, combineCheckBox.isChecked());
            String channelCode = ci.getTitle();
            // The dialog stays open only for codes in keepOpenCodes whose channel has a method
            // of exactly 1. Those are the codes for which showChannelHandler builds an in-dialog
            // page, and dismissing would remove the view that page draws into.
            if (!(keepOpenCodes.contains(channelCode) && ci.getChannelMethod() == 1)) {
                dismiss();
            }
        }
    }

    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set in createChannelView. The "user_click" mark stays on that shared
            // ChannelInfo until another caller sets a different description.
            ChannelInfo ci = (ChannelInfo) v.getTag();
            ci.setChannelDesc("user_click");
            payWithChannel(ci);
        }
    };

    private View.OnClickListener userCenterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker is dismissed before the user center opens. The receivable amount is
            // turned into a string by concatenation, so 4.99 passes as "4.99". This entry passes 0
            // where the insufficient-balance login passes 1.
            dismiss();
            UserCenterActivity.start(activity, preorder.getUserInfo().getCyUserId(), preorder.getUserInfo().getReceivableAmount() + "",
                    preorder.getUserInfo().getCurrency(), 0, order.getCountry(), preorder.getUserInfo().getServiceUrl(), preorder.getUserInfo().isTempUser());
        }
    };

    private View.OnClickListener aboutUsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a fixed web address with whatever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse("http://about.example/");
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(viewIntent);
        }
    };

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same outcome as the back key when no page is open: an event is tracked and the
            // payment ends as cancelled.
            onUserCancel();
        }
    };

    private View.OnClickListener topUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openTopUp();
        }
    };

    /**
     * Finds a channel by its channel id, not by its title code, and pays with it. An empty or
     * missing list ends the payment as failed.
     */
    private void payWithChannelId(String channelId) {
        ChannelInfo target = null;
        // If no list has been drawn yet, the channels of the first group are used, whatever its
        // category type.
        if (channelItems == null) {
            List<ChannelGroup> channelGroupList = preorder.getChannelContainer().getGroups();
            if (channelGroupList != null && channelGroupList.size() > 0) {
                channelItems = channelGroupList.get(0).getChannels();
            }
        }

        if (channelItems != null && channelItems.size() > 0) {
            for (ChannelInfo ci : channelItems) {
                if (ci.getChannelId().equals(channelId)) {
                    target = ci;
                    break;
                }
            }
            if (target != null) {
                // The pay action marks the channel "easy_pay" and other actions mark it "top_up".
                // Neither is "user_click", so in the pay action a rate that differs from the order
                // amount still leaves the dialog open for the user.
                target.setChannelDesc(actionCode == PrineVia.ACTION_CODE_PAY ? "easy_pay" : "top_up");
                payWithChannel(target);
            } else {
                // An unknown id in the pay action shows the picker for a manual choice. In any
                // other action it ends the payment as failed.
                if (actionCode == PrineVia.ACTION_CODE_PAY) {
                    rootView.setVisibility(View.VISIBLE);
                } else {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }
        } else {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    /**
     * Only called with index 0. An index past the end of the list ends the payment as failed.
     */
    private void selectChannelAt(int index) {
        if (channelItems == null) {
            List<ChannelGroup> channelGroupList = preorder.getChannelContainer().getGroups();
            if (channelGroupList != null && channelGroupList.size() > 0) {
                channelItems = channelGroupList.get(0).getChannels();
            }
        }

        if (channelItems != null && channelItems.size() > index) {
            // Auto-pay happens only for a check-type-0 channel priced exactly at the order
            // amount. Otherwise the dialog is shown for a manual choice.
            if (channelItems.get(index).getCheckType() == 0 && channelItems.get(index).getRate() == preorder.getChannelContainer().getAmount()) {

                ChannelInfo channelInfo = channelItems.get(index);
                // These five codes must also pass the same availability checks that showChannels
                // uses. If a check fails, the dialog is shown instead of paying. Any other code is
                // paid at once.
                if (channelInfo.getTitle().equals(String.valueOf(17))) {
                    boolean available = (FortumoActivity.isAvailable(activity, order.getCountry()));
                    if (!available) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setChannelDesc("easy_pay");
                        payWithChannel(channelInfo);
                    }
                } else if (channelInfo.getTitle().equals(String.valueOf(79))) {
                    boolean available = PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry());
                    if (!available) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setChannelDesc("easy_pay");
                        payWithChannel(channelInfo);
                    }
                } else if (channelInfo.getTitle().equals(String.valueOf(80))) {
                    boolean available = PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry());
                    if (!available) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setChannelDesc("easy_pay");
                        payWithChannel(channelInfo);
                    }
                } else if (channelInfo.getTitle().equals(String.valueOf(66))) {
                    boolean available = Easy2PayActivity.isAvailable(activity, order.getCountry());
                    if (!available) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setChannelDesc("easy_pay");
                        payWithChannel(channelInfo);
                    }
                } else if (channelInfo.getTitle().equals(String.valueOf(71))) {
                    boolean available = PaymentDialogFragment.isSimMatchingCountry(activity, order.getCountry());
                    if (!available) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        channelInfo.setChannelDesc("easy_pay");
                        payWithChannel(channelInfo);
                    }
                } else {
                    channelInfo.setChannelDesc("easy_pay");
                    payWithChannel(channelInfo);
                }
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
        } else {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    /**
     * Called from outside with extras holding the started channel under "channel". The dialog is
     * shown, the user-center entry is disabled, and a page is chosen by code. Searching
     * channelsArea for its own id returns channelsArea itself, so every page draws into that area.
     */
    public void showChannelHandler(Bundle extras) {
        rootView.setVisibility(View.VISIBLE);
        setAreaEnabled(false);

        ChannelInfo ci = (ChannelInfo) extras.getSerializable("channel");
        String channelCode = ci.getTitle();
        if (channelCode.equals(String.valueOf(46))) {
            channelHandler = new CardChannelHandler(activity,
                    channelsArea.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_area")), extras);
        } else if (channelCode.equals(String.valueOf(13))
                || channelCode.equals(String.valueOf(12))
                || channelCode.equals(String.valueOf(91))
                || channelCode.equals(String.valueOf(90))
                || channelCode.equals(String.valueOf(15))) {
            channelHandler = new WalletChannelHandler(activity,
                    channelsArea.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_area")), extras);
        } else if (channelCode.equals(String.valueOf(40))
                || channelCode.equals(String.valueOf(42))
                || channelCode.equals(String.valueOf(41))
                || channelCode.equals(String.valueOf(43))) {
            channelHandler = new ChannelCardPage(activity,
                    channelsArea.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_area")), extras);
        } else if (channelCode.equals(String.valueOf(10))) {
            channelHandler = new VoucherChannelPage(activity,
                    channelsArea.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_channels_area")), extras);
        }

        if (null != channelHandler) {
            // When the page ends, onFinish re-enables the user-center entry that was disabled
            // above.
            channelHandler.setListener(new BasePaymentPage.OnFinishListener() {
                @Override
                public void onFinish() {
                    setAreaEnabled(true);
                }
            });
        }
    }

    private void setAreaEnabled(boolean isEnabled) {
        rootView.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_right_arrow"));
        // Only the user-center entry changes state. Channel icons and the balance rows stay
        // clickable while a page is open.
        userCenterLayout.setEnabled(isEnabled);

    }

    private void onUserCancel() {
        // Used by both the back key and the dismiss button, so every user cancel is tracked the
        // same way.
        EventLog evt = new EventLog(106);
        EventTracker.getInstance().track(evt);
        finishWithError(PaymentErrorCode.USER_CANCELED);
    }

    private void openTopUp() {
        // The picker is dismissed first. The top-up activity is started from the host, so request
        // code 2000 reaches the host's result callback; it gets the top-up action code, the
        // current orientation and the order.
        dismiss();
        Intent intent = new Intent();
        intent.setClass(activity, TopUpFragmentActivity.class);
        intent.putExtra("action_code", PrineVia.ACTION_CODE_TOPUP);
        intent.putExtra("orientation", activity.getResources().getConfiguration().orientation);
        intent.putExtra("order", order);
        activity.startActivityForResult(intent, 2000);
    }

    private String formatGenies(int amount) {
        // Gives "<amount> <label>", the same shape as the count part of the balance row.
        return amount + " " + getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_genies"));
    }

    /**
     * Shown when the balance covers the fee. It displays the fee, truncated to an int, next to the
     * current balance. Confirm starts the fallback channel without combined payment. Cancel closes
     * only this dialog, and the picker stays as it was.
     */
    private void showMakeSureDialog() {
        final Dialog dialog = new Dialog(activity, ResourceIds.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_makesure_dialog"));

        TextView setWalletPasswordText = (TextView) dialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_text"));
        int setWalletPasswordTextId = ResourceIds.getStringId(activity, "com_prinevia_paysdk_string_wallet_make_sure");
        setWalletPasswordText.setText(setWalletPasswordTextId);
        Button confirmBtn = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_ok"));
        Button cancelBtn = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_cancel"));

        TextView curTextView = (TextView) dialog.findViewById(ResourceIds.getViewId(getActivity(), "current_all_cents"));
        TextView requireTextView = (TextView) dialog.findViewById(ResourceIds.getViewId(getActivity(), "require_cents"));

        requireTextView.setText(formatGenies((int) preorder.getUserInfo().getFee()));
        curTextView.setText(formatGenies(genieBalance));

        dialog.show();
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((PrineViaMainActivity) activity).startChannel(fallbackChannel, preorder, false);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Shown after the picker has been dismissed. The view named needGenie gets the
     * available-balance label with the current balance. The view named balance gets the need label
     * with the fee.
     */
    private void showInsufficientBalanceDialog() {
        final Dialog dialog = new Dialog(activity, ResourceIds.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));
        dialog.setContentView(ResourceIds.getLayoutId(activity, "com_prinevia_paysdk_insufficient_balance"));
        Button btnLogin = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_login"));
        Button btnTopUp = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "com_mobogenie_mimo_btn_topup"));
        Button cancelButton = (Button) dialog.findViewById(ResourceIds.getViewId(activity, "cancel_btn"));
        TextView needGenie = (TextView) dialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_need_genies"));
        TextView balance = (TextView) dialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_balance"));

        ImageView dismissIcon = (ImageView) dialog.findViewById(ResourceIds.getViewId(activity, "com_prinevia_paysdk_dialog_dismiss"));
        needGenie.setText(getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_available_balance")) + formatGenies(genieBalance));
        balance.setText(getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_need_genies")) + formatGenies((int) preorder.getUserInfo().getFee()));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, not dismiss, fires the cancel listener below, which resumes the payment
                // fragment. Login uses dismiss and does not resume it. Top-up resumes it directly.
                dialog.cancel();
            }
        });

        dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UserCenterActivity.start(activity, preorder.getUserInfo().getCyUserId(), preorder.getUserInfo().getReceivableAmount() + "",
                        preorder.getUserInfo().getCurrency(), 1, order.getCountry(), preorder.getUserInfo().getServiceUrl(), preorder.getUserInfo().isTempUser());
            }
        });
        btnTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopUp();
                dialog.dismiss();

                if (activity instanceof PrineViaMainActivity) {
                    ((PrineViaMainActivity) activity).resumePaymentFragment();
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity instanceof PrineViaMainActivity) {
                    ((PrineViaMainActivity) activity).resumePaymentFragment();
                }
            }
        });

        // Back or an outside touch also cancels this dialog, which goes through the same resume
        // path.
        dialog.setCancelable(true);
        dialog.show();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    private void finishWithError(PaymentErrorCode errorCode) {
        // This assumes the host is PrineViaMainActivity. Any other host throws ClassCastException
        // here.
        PrineViaMainActivity activity = (PrineViaMainActivity) this.activity;
        activity.finishWithErrorCode(errorCode);
    }

    protected void showLoading() {
        showLoadingWithMessage(null);
    }

    /**
     * A single loading dialog is created lazily and reused. The user cannot cancel it. A null or
     * empty message falls back to the loading string. Calling this again while the dialog is
     * showing only updates its text.
     */
    protected void showLoadingWithMessage(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity, "");
            loadingDialog.setCancelable(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoading();
                }
            });
        }
        if (TextUtils.isEmpty(message)) {
            message = getString(ResourceIds.getStringId(activity, "com_prinevia_paysdk_loading"));
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void dismissLoading() {
        if (null != loadingDialog) {
            // Uses cancel, so the cancel listener set above also runs.
            loadingDialog.cancel();
        }
    }

    /**
     * Asks the server for the combined balance and the channel list for the preorder's amount,
     * currency and country. With no stored user id, no request is sent and nothing on screen
     * changes.
     */
    private void queryCombineBalance() {
        ChannelsRequest request = new ChannelsRequest();
        String uid = SdkPreferences.getInstance(activity).getUserId();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        request.setCyUserId(uid);
        request.setAppId(Utils.getAppId(activity));
        request.setReceivableAmount(preorder.getChannelContainer().getAmount());
        request.setCurrency(preorder.getChannelContainer().getCurrency());
        request.setCountryCode(preorder.getChannelContainer().getCountry());
        request.setOid(EventTracker.getInstance().operateId);
        request.setLogoSize(Utils.getLogoSize(activity));
        request.setDeviceType(1);
        request.setPhoneNum(Utils.getPhoneNumber(activity));
        request.setVersion("8");
        request.setSdkVersion("PRO-2.2.5.2767");
        request.setTo(Utils.getMCCMNC(activity));
        // Signing comes after every field is set. New fields should be set above this call.
        request.signRequest(order.getAppSecret());

        new GenericRequestTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(ChannelResponse result) {
                super.onSuccess(result);
                dismissLoading();
                combineInfo = result;
                if (result != null) {
                    genieBalance = (int) result.getCyd();
                    extraBalance = result.getCyTokenAmount();
                    // If the count covers the fee, only the balance row is redrawn. Otherwise the
                    // row, the channel icons and the amount are all redrawn from the combined
                    // response.
                    if (genieBalance >= preorder.getUserInfo().getFee()) {
                        refreshBalanceDisplay();
                    } else {
                        if (genieBalance != preorder.getUserInfo().getFee()) {
                            refreshBalanceDisplay();
                        }
                        showChannels(result.getChannelContainer().getGroups());
                        showAmount(result.getCurrency(), result.getReceivableAmount());
                    }
                }

            }

            @Override
            protected void onError(ApiException e) {
                super.onError(e);
                dismissLoading();
                // On failure, combined mode is switched off in both the checkbox and the flag, so
                // payWithChannel charges the plain rate.
                combineCheckBox.setChecked(false);
                combinePayment = false;
            }

        }.execute(request);
    }

    /**
     * Refreshes the count and extra balance for the stored user. With no user id, no request is
     * sent.
     */
    private void queryBalance() {
        BalanceRequest request = new BalanceRequest();
        String uid = SdkPreferences.getInstance(activity).getUserId();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        request.setCyUserId(uid);
        request.setCurrency(preorder.getChannelContainer().getCurrency());

        new RequestBalanceTask(activity) {

            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onSuccess(Amount result) {
                super.onSuccess(result);
                // A null activity skips the update entirely.
                if (null != ChannelDialogFragment.this.activity) {
                    genieBalance = result.getCount();
                    extraBalance = result.getAmount();
                    // When the fragment is not visible, for example while its root view is hidden
                    // for auto-pay, the values are stored but not drawn.
                    if (isVisible()) {
                        refreshBalanceDisplay();
                        if (genieBalance >= preorder.getUserInfo().getFee()) {
                            // A count that covers the fee restores the plain preorder amount,
                            // replacing any combined amount on screen.
                            showAmount(preorder.getChannelContainer().getCurrency(), preorder.getChannelContainer().getAmount());
                        }
                    }

                }
            }

            @Override
            protected void onError(ApiException e) {
                // Errors leave the previous balance in place.
                super.onError(e);
            }

        }.execute(request);
    }


    /**
     * Chooses an action by the same thresholds as refreshBalanceDisplay. If the count covers the
     * fee, it asks for confirmation. If combined payment is allowed and the count is above the
     * combination token, it toggles combined mode. Otherwise it closes the picker and shows the
     * insufficient-balance dialog.
     */
    private View.OnClickListener balanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            double cydPrice = preorder.getUserInfo().getFee();
            boolean combinePayValue = preorder.getUserInfo().isCombination();
            int minExpend = preorder.getUserInfo().getCombinationToken();

            if (genieBalance >= cydPrice) {//G balance enough
                showMakeSureDialog();
            } else {
                //Support combine payment
                if (combinePayValue && genieBalance > minExpend) {
                    combineCheckBox.setVisibility(View.VISIBLE);
                    balanceArrow.setVisibility(View.GONE);
                    clickToPayText.setVisibility(View.GONE);
                    // The checkbox and the flag are flipped together, so saved state matches what
                    // is shown.
                    combineCheckBox.setChecked(!combineCheckBox.isChecked());
                    combinePayment = !combinePayment;
                    if (combineCheckBox.isChecked()) {//query combine balance
                        queryCombineBalance();
                    } else {//restore
                        // Unchecking redraws the preorder's own icons and amount, replacing the
                        // combined ones.
                        showChannels(preorder.getChannelContainer().getGroups());
                        showAmount(preorder.getChannelContainer().getCurrency(), preorder.getChannelContainer().getAmount());
                    }
                } else {
                    dismiss();
                    showInsufficientBalanceDialog();
                }
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch down sets the pressed background and touch up clears it. Returning false lets the
        // click listener still receive the click.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                userCenterLayout.setBackgroundResource(ResourceIds.getDrawableId(activity, "com_prinevia_paysdk_usericon_clicked_bg"));
                break;
            case MotionEvent.ACTION_UP:
                userCenterLayout.setBackgroundResource(0);
                break;
        }
        return false;
    }
}
