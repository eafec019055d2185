/*
 * Shows the user's wallet balance and lets them pick a payment channel and a token pack to buy.
 * onCreate locks the orientation, sizes the header, title, body and bottom notice, then requests
 * the channel list; its RuleContainer fills a row of logo buttons, and the first logo is selected
 * so productList shows packs through ProductAdapter. When the incoming order's amount is 0, an
 * access token is fetched, user data is stored in SdkPreferences and the balance is queried, and
 * onResume queries the balance again whenever a user id is stored. Tapping a pack builds a new
 * Order and starts PrineViaMainActivity for a result. The callbacks share state: ruleContainer and
 * channel are set asynchronously and later read by the adapter and the item click handler.
 */
package com.prinevia.paysdk.topup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.BalanceRequest;
import com.prinevia.sdk.PaymentResources;
import com.prinevia.sdk.ApiException;
import com.prinevia.sdk.ImageCache;
import com.prinevia.sdk.ImageLoader;
import com.prinevia.sdk.PaymentDialogFragment;
import com.prinevia.sdk.EventTracker;
import com.prinevia.sdk.AccessTokenRequest;
import com.prinevia.sdk.AccessTokenResult;
import com.prinevia.sdk.RequestAccessTokenTask;
import com.prinevia.sdk.ChannelListRequest;
import com.prinevia.sdk.RequestChannelListTask;
import com.prinevia.sdk.RuleContainer;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.RequestBalanceTask;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.ToastUtil;
import com.prinevia.sdk.EventLog;
import com.prinevia.sdk.EventKey;
import com.prinevia.sdk.Amount;
import com.prinevia.sdk.ChannelGroup;
import com.prinevia.sdk.ChannelInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-up screen that lists payment channels as logo buttons and shows the token packs of the
 * selected channel. Tapping a pack starts PrineViaMainActivity with a new order. The activity
 * finishes with result 200 on success, or with 201 and an "ec" error code otherwise.
 */
public class TopUpFragmentActivity extends FragmentActivity implements OnItemClickListener {
    /**
     * Currently selected channel, set only by selectChannel. ProductAdapter.getView and
     * onItemClick dereference it, so a pack can only be shown or chosen after a channel is
     * selected.
     */
    protected ChannelInfo channel;
    private LinearLayout channelsContainer;
    private View channelsInfoView;
    /**
     * Incoming order from the "order" intent extra. It supplies the country, currency, user id,
     * order time and app secret that are copied into each new order.
     */
    protected Order order;
    private TextView amountText;
    private TextView productNameText;
    private TextView userNameText;
    private TextView currencyText;
    private TextView titleText;
    private ListView productList;
    /**
     * Set when the channel list request succeeds. It provides the shared pack rules, and the
     * currency and country for prices and new orders.
     */
    private RuleContainer ruleContainer;
    private ImageLoader imageLoader;
    private LinearLayout header;
    private LinearLayout title;
    private LinearLayout body;
    private LinearLayout bottomNotice;
    private LinearLayout titleLinear;
    private LinearLayout backLinear;
    /**
     * 10% of the shorter screen side, set by computeScreenSizes; used as the landscape title's top
     * margin.
     */
    private int topMargin = 0;
    /**
     * screenWidth always holds the longer display side and screenHeight the shorter, whatever the
     * current orientation.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Created lazily and reused by every request, so overlapping requests share one dialog.
     */
    private LoadingDialog loadingDialog;

    public int getTopMargin() {
        return topMargin;
    }

    protected void showLoading() {
        showLoadingMessage(null);
    }

    /**
     * A null or empty message falls back to the loading string. The dialog is built once; later
     * calls only change its text and show it again if it is hidden.
     */
    protected void showLoadingMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(ResourceIds.getStringId(this, "com_prinevia_paysdk_loading"));
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, message);
            // The user cannot dismiss it; it closes only through hideLoading.
            loadingDialog.setCancelable(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    hideLoading();
                }
            });
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    protected void hideLoading() {
        if (loadingDialog != null) {
            // cancel rather than release, so showLoadingMessage can show the same dialog again
            // later.
            loadingDialog.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to 1. A value of 1 locks portrait and any other value locks
        // landscape; for example 2 gives landscape.
        int orientation = this.getIntent().getIntExtra("orientation", 1);
        if (orientation == 1) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        setRequestedOrientation(orientation);

        // Must run before any channel logo is loaded or onResume runs, since both use imageLoader.
        initImageLoader();
        order = (Order) this.getIntent().getSerializableExtra("order");
        setContentView(ResourceIds.getLayoutId(this, "com_prinevia_paysdk_dialog_topup"));
        // Runs after setContentView and before the landscape branch, which needs screenWidth and
        // topMargin.
        computeScreenSizes();
        amountText = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_amount"));
        currencyText = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_currency"));
        productNameText = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_product_name"));
        userNameText = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_user_name"));
        channelsInfoView = findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_channels_info"));
        productList = (ListView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_topup_product_list"));
        titleLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "title_linear"));
        productList.setOnItemClickListener(this);
        productNameText.setText(ResourceIds.getStringId(this, "com_prinevia_paysdk_topup_my_wallet"));
        titleText = (TextView) findViewById(ResourceIds.getViewId(this, "title_tv"));
        titleText.setText(getResources().getString(ResourceIds.getStringId(this, "com_prinevia_paysdk_recharge_cents_title_text")));
        header = (LinearLayout)findViewById(ResourceIds.getViewId(this, "header"));
        title = (LinearLayout)findViewById(ResourceIds.getViewId(this, "title"));
        body = (LinearLayout)findViewById(ResourceIds.getViewId(this, "body"));
        bottomNotice = (LinearLayout)findViewById(ResourceIds.getViewId(this, "bootom_notice"));
        backLinear = (LinearLayout)findViewById(ResourceIds.getViewId(this, "back_linear"));

        // These heights come from PrineViaMainActivity's static screenHeight, not from this class's
        // field. With a value of 1920, the header is 480 px and the title and bottom notice are
        // 120 px each.
        int headerHeight = (int)(PrineViaMainActivity.screenHeight * 0.25);
        int titleHeight = (int)(PrineViaMainActivity.screenHeight * 0.0625);
        int bottomNoticeHeight = (int)(PrineViaMainActivity.screenHeight * 0.0625);
        int bodyWidth = 0;
        // Portrait stacks the blocks with RelativeLayout rules: header at the top, title below it,
        // bottom notice at the bottom, and body filling the space between title and notice.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            LayoutParams headerLayout = new LayoutParams(LayoutParams.MATCH_PARENT,headerHeight);
            headerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LayoutParams titleLayout = new LayoutParams(LayoutParams.MATCH_PARENT,titleHeight);
            titleLayout.addRule(RelativeLayout.BELOW, header.getId());
            LayoutParams bodyLayout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            bodyLayout.addRule(RelativeLayout.BELOW, title.getId());
            bodyLayout.addRule(RelativeLayout.ABOVE, bottomNotice.getId());
            bodyLayout.setMargins(0,0,0,0);
            LayoutParams bottomNoticeLayout = new LayoutParams(LayoutParams.MATCH_PARENT,bottomNoticeHeight);
            bottomNoticeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            header.setLayoutParams(headerLayout);
            title.setLayoutParams(titleLayout);
            body.setLayoutParams(bodyLayout);
            bottomNotice.setLayoutParams(bottomNoticeLayout);

        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

            // The back control is wired only in landscape; in portrait only the hardware back key
            // cancels.
            backLinear.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelPayment(PaymentErrorCode.USER_CANCELED);
                }
            });

            // The body takes 67% of the longer side: with 1920 px, 1920*67/100 = 1286 px,
            // right-aligned, and the header fills the remaining space to its left.
            bodyWidth = (screenWidth * 67) / 100;
            LayoutParams bodyLayout = new LayoutParams(bodyWidth,LayoutParams.MATCH_PARENT);
            bodyLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            body.setLayoutParams(bodyLayout);

            LayoutParams headerLayout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            headerLayout.addRule(RelativeLayout.LEFT_OF, body.getId());
            header.setLayoutParams(headerLayout);

            // These casts require bottomNotice, titleLinear and backLinear to sit in
            // RelativeLayout parents, while the title block gets LinearLayout params, so its
            // parent must be a LinearLayout.
            LayoutParams  bottomNoticeLayout = (LayoutParams)bottomNotice.getLayoutParams();
            bottomNoticeLayout.height = bottomNoticeHeight;
            bottomNotice.setLayoutParams(bottomNoticeLayout);

            LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,titleHeight);
            title.setLayoutParams(titleLayout);

            LayoutParams titleLinearLayout = (LayoutParams)titleLinear.getLayoutParams();
            // With a shorter side of 1080 px, the title block is pushed down by 108 px.
            titleLinearLayout.topMargin = getTopMargin();
            titleLinear.setLayoutParams(titleLinearLayout);

            LayoutParams backLinearLayout = (LayoutParams)backLinear.getLayoutParams();
            backLinearLayout.height = titleHeight;
            backLinear.setLayoutParams(backLinearLayout);
        }

        // The channel list is always requested. The token request runs only when the incoming
        // amount is exactly 0; otherwise the balance appears only if onResume finds a stored user
        // id.
        loadChannelList();
        if (order.getAmount() == 0) {
            requestAccessToken();
        }
    }


    private void computeScreenSizes() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // These locals shadow the fields, and the comparison puts the longer side in the field
        // screenWidth. A 1080x1920 portrait display yields screenWidth 1920, screenHeight 1080 and
        // topMargin 108.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (screenWidth > screenHeight) {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        } else {
            this.screenWidth = screenHeight;
            this.screenHeight = screenWidth;
        }
        topMargin = (int) (this.screenHeight * 0.1);
    }

    /**
     * Fetches an access token for the order's cp user id. On success it stores the user name, user
     * id and channel type in SdkPreferences, which onResume later reads, and then chains into
     * queryBalance. A failed result or an error only hides the loading dialog, so no balance is
     * shown.
     */
    public void requestAccessToken() {
        AccessTokenRequest request = new AccessTokenRequest();
        request.setCpUserId(order.getCpUserId());
        final RequestAccessTokenTask task = new RequestAccessTokenTask(this) {

            @Override
            protected void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(AccessTokenResult result) {
                super.onSuccess(result);
                // The dialog is hidden here and shown again by queryBalance's onStart, so the user
                // sees loading for both requests.
                hideLoading();
                if (result != null && result.isSuccess()) {
                    SdkPreferences.getInstance(TopUpFragmentActivity.this)
                            .setUserName(result.getUserName());
                    SdkPreferences.getInstance(TopUpFragmentActivity.this).setUserId(result.getUserId());
                    SdkPreferences.getInstance(TopUpFragmentActivity.this)
                            .setChannelType(result.getChannelType());
                    // query balance after access token is retrieved
                    queryBalance(result.getUserId());
                }
            }

            @Override
            protected void onError(ApiException error) {
                super.onError(error);
                hideLoading();
            }
        };
        task.execute(request);
    }

    /**
     * Requests the balance for the given user id and shows its count through showAmount. On an
     * error the dialog is hidden and the amount text keeps its previous value.
     */
    public void queryBalance(String cyUserId) {
        BalanceRequest balanceRequest = new BalanceRequest();
        balanceRequest.setCyUserId(cyUserId);
        RequestBalanceTask task = new RequestBalanceTask(this) {

            @Override
            protected void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(Amount result) {
                super.onSuccess(result);
                hideLoading();
                int count = result.getCount();
                showAmount(count);
            }

            @Override
            protected void onError(ApiException error) {
                super.onError(error);
                hideLoading();
            }
        };
        task.execute(balanceRequest);
    }

    private void showAmount(int count) {
        // The count is shown as a plain integer, so a count of 250 shows "250" with the genies
        // label in currencyText.
        amountText.setText("" + count);

        currencyText.setText(getString(ResourceIds.getStringId(this, "com_prinevia_paysdk_genies")));

    }

    /**
     * Builds the channel request from the order's country and currency, type "8", the device's
     * MCC/MNC and phone number from Utils, the locale's language code and the logo size, then
     * fills the channel row from the result.
     */
    private void loadChannelList() {
        ChannelListRequest request = new ChannelListRequest();
        request.setCountry(this.order.getCountry());
        request.setCurrency(this.order.getCurrency());
        request.setType("8");
        request.setMccMnc(Utils.getMCCMNC(this));
        request.setPhoneNumber(Utils.getPhoneNumber(this));
        request.setLanguage(getResources().getConfiguration().locale.getLanguage());
        request.setLogoSize(Utils.getLogoSize(getApplicationContext()));
        new RequestChannelListTask(this) {

            @Override
            protected void onStart() {
                super.onStart();
                showLoadingMessage(null);
            }

            @Override
            protected void onSuccess(RuleContainer result) {
                super.onSuccess(result);
                hideLoading();
                // Stored before populateChannels, because selecting the first channel may read
                // ruleContainer.getRules() and the adapter reads its currency.
                ruleContainer = result;
                populateChannels(result);
            }

            @Override
            protected void onError(ApiException error) {
                super.onError(error);
                hideLoading();
                ToastUtil.makeToast(getApplicationContext(),
                        getString(ResourceIds.getStringId(getApplicationContext(), "com_mobogenie_paysdk_no_connection")),
                        Toast.LENGTH_LONG).show();
                // A failed channel list ends the screen with result 201 and CONNECTION_ERROR under
                // "ec".
                cancelPayment(PaymentErrorCode.CONNECTION_ERROR);
            }
        }.execute(request);
    }

    private void populateChannels(RuleContainer ruleContainer) {
        // The same event is tracked on both paths; only the failure path adds an ExceptionMsg
        // parameter before cancelling with CONNECTION_ERROR.
        EventLog event = new EventLog(102);
        if (ruleContainer != null && ruleContainer.getChannelGroup() != null) {
            EventTracker.getInstance().track(event);
            ChannelGroup group = ruleContainer.getChannelGroup();
            List<ChannelInfo> channels = group.getChannels();
            // With a non-null root, inflate attaches the layout to channelsInfoView and returns
            // that root, so the lookups below search inside channelsInfoView.
            View view = this.getLayoutInflater().inflate(
                    ResourceIds.getLayoutId(this, "com_prinevia_paysdk_channel_list"),
                    (ViewGroup) this.channelsInfoView);
            this.channelsContainer = (LinearLayout) view
                    .findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_channels_1"));
            TextView categoryInfo = (TextView) view
                    .findViewById(ResourceIds
                            .getViewId(this, "com_prinevia_paysdk_category_info"));
            categoryInfo.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            categoryInfo.setText(group.getName());
            Iterator<ChannelInfo> iterator = channels.iterator();
            while (iterator.hasNext()) {
                ChannelInfo channel = iterator.next();
                // A title of "-1" is never shown. Each title checked below is skipped when its
                // availability check fails, by country support, by a required class missing from
                // the classpath, or by a SIM country mismatch. A title not listed below is always
                // kept.
                if (!channel.getTitle().equals(String.valueOf(-1))) {
                    if (channel.getTitle().equals(String.valueOf(17))
                            && !FortumoActivity.isAvailable(this, this.order.getCountry())) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(63)))
                            && !Utils.isClassAvailable("net.metaps.sdk.Offer")) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(64)))
                            && !Utils.isClassAvailable("com.tapjoy.TapjoyConnect")) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(62)))
                            && !Utils.isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity")) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(1)))
                            && !Utils.isClassAvailable("com.mopay.android.api.MopayActivity")) {
                        continue;
                    }
                    // These five titles need both classes present; one missing class drops all
                    // five.
                    if (((channel.getTitle().equals(String.valueOf(13)))
                            || (channel.getTitle().equals(String.valueOf(12)))
                            || (channel.getTitle().equals(String.valueOf(91)))
                            || (channel.getTitle().equals(String.valueOf(90)))
                            || (channel.getTitle().equals(String.valueOf(15))))
                            && !(Utils.isClassAvailable("com.mimopay.Mimopay")
                            && Utils.isClassAvailable("com.mimopay.merchant.Merchant"))) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(3)))
                            && !Utils.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity")) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(66)))
                            && !Easy2PayActivity.isAvailable(this, order.getCountry())) {
                        continue;
                    }
                    // Titles 79, 80 and 71 are kept only when
                    // PaymentDialogFragment.isSimMatchingCountry accepts the order's country.
                    if ((channel.getTitle().equals(String.valueOf(79)))
                            && !PaymentDialogFragment.isSimMatchingCountry(this,
                            this.order.getCountry())) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(80)))
                            && !PaymentDialogFragment.isSimMatchingCountry(this,
                            this.order.getCountry())) {
                        continue;
                    }
                    if ((channel.getTitle().equals(String.valueOf(71)))
                            && !PaymentDialogFragment.isSimMatchingCountry(this,
                            this.order.getCountry())) {
                        continue;
                    }
                    ImageView channelLogo = new ImageView(this);
                    channelLogo
                            .setBackgroundResource(ResourceIds
                                    .getDrawableId(this, "com_mobogenie_paysdk_bg_pressed"));
                    // The ChannelInfo tag is what selectChannel and highlightChannel read back.
                    // The view id is the title parsed as an int, so a non-numeric title throws
                    // NumberFormatException.
                    channelLogo.setTag(channel);
                    channelLogo.setId(Integer.parseInt(channel.getTitle()));
                    channelLogo.setContentDescription(channel.getChannelName());
                    channelLogo.setOnClickListener(this.channelClickListener);
                    channelLogo.setScaleType(ScaleType.FIT_CENTER);
                    int logoSize = this
                            .getResources()
                            .getDimensionPixelSize(
                                    ResourceIds
                                            .getDimenId(
                                                    this,
                                                    "com_prinevia_paysdk_channel_image_width"));
                    LinearLayout.LayoutParams channelLogoLp = new LinearLayout.LayoutParams(
                            logoSize, logoSize);
                    channelLogo.setLayoutParams(channelLogoLp);
                    this.channelsContainer.addView(channelLogo);
                    // The logo is resolved in three steps: the lowercased last URL path segment is
                    // looked up in logoToResource, then the title in typeToResource, and only if
                    // neither yields a drawable id does imageLoader download the URL. For example,
                    // a URL ending in Logo.PNG looks up "logo.png".
                    Uri logoUrl = Uri.parse(channel.getLogoUrl());
                    String lastSegment = "";
                    if (logoUrl != null
                            && !TextUtils.isEmpty(logoUrl.getLastPathSegment())) {
                        lastSegment = logoUrl.getLastPathSegment()
                                .toLowerCase(Locale.US);
                    }

                    String logoResource = PaymentResources.logoToResource.get(
                            lastSegment);
                    int logoResourceId = 0;

                    if (!TextUtils.isEmpty(logoResource)) {
                        logoResourceId = ResourceIds.getDrawableId(this, logoResource);
                    } else {

                        String typeResource = PaymentResources.typeToResource.get(
                                channel.getTitle());
                        if (!TextUtils.isEmpty(typeResource)) {
                            logoResourceId = ResourceIds.getDrawableId(this, typeResource);
                        }
                    }
                    if (logoResourceId == 0) {
                        this.imageLoader.loadImage(channel.getLogoUrl(), channelLogo);
                    } else {
                        channelLogo.setImageResource(logoResourceId);
                    }
                }
            }

            // Selecting the first logo fills the pack list right away. If every channel was
            // filtered out, nothing is selected and the list stays empty.
            if ((this.channelsContainer != null)
                    && (this.channelsContainer.getChildCount() > 0)) {
                this.selectChannel(this.channelsContainer.getChildAt(0));
            }

        } else {
            event.putParam(EventKey.ExceptionMsg, "fillChannelList topup exception");
            EventTracker.getInstance().track(event);
            cancelPayment(PaymentErrorCode.CONNECTION_ERROR);
        }
    }

    /**
     * Shared by every logo: it selects the tapped channel and animates the pack list, sliding from
     * the top in portrait and using the alpha animation otherwise.
     */
    private OnClickListener channelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            selectChannel(view);
            Animation anim = null;
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        ResourceIds.getAnimId(getApplicationContext(), "com_prinevia_paysdk_slide_from_top"));
            } else {
                anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        ResourceIds.getAnimId(getApplicationContext(), "com_prinevia_paysdk_from_alpha"));
            }
            productList.startAnimation(anim);
        }
    };

    private void selectChannel(View channelLogo) {
        channel = (ChannelInfo) channelLogo.getTag();
        // Highlighting runs before the adapter is replaced, so the tapped logo changes background
        // even if reading the rules throws.
        highlightChannel(channelLogo);
        // Channels whose isCard is 1 or 2 carry their own packs. Every other channel uses the container-wide
        // rules, which requires ruleContainer to have been set by loadChannelList first.
        if ((channel.getIsCard() == 2) || (channel.getIsCard() == 1)) {
            productList.setAdapter(new ProductAdapter(channel.getRules()));
        } else {
            productList.setAdapter(new ProductAdapter(ruleContainer.getRules()));
        }
    }

    /**
     * Appends the genies label to the count, so 100 becomes "100 " followed by the label.
     */
    private String formatGenies(int genies) {
        return genies + " " + getString(ResourceIds.getStringId(this, "com_prinevia_paysdk_genies"));
    }

    /**
     * Highlight selected channel
     */
    private void highlightChannel(View selected) {
        // Every child of channelsContainer must carry a ChannelInfo tag. Logos are matched by
        // channel id, so two logos with the same id are highlighted together.
        ChannelInfo channelInfo = (ChannelInfo) selected.getTag();
        for (int i = 0; i < channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            ChannelInfo tag = (ChannelInfo) child.getTag();
            if (channelInfo.getChannelId().equals(tag.getChannelId())) {
                child.setBackgroundResource(ResourceIds.getDrawableId(this,
                        "com_prinevia_paysdk_btn_hover_bg"));
            } else {
                child.setBackgroundResource(ResourceIds.getDrawableId(this, "com_mobogenie_paysdk_bg_pressed"));
            }
        }
    }

    /**
     * Lists the token packs of one rule list. A null list gives a count of 0, so the ListView
     * shows nothing instead of failing.
     */
    class ProductAdapter extends BaseAdapter {
        private List<RuleContainer.ChannelRule> items;

        public ProductAdapter(List<RuleContainer.ChannelRule> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused as they are, and only their texts are reset below.
            if (convertView == null) {
                view = getLayoutInflater().inflate(
                        ResourceIds.getLayoutId(TopUpFragmentActivity.this, "com_prinevia_paysdk_list_item"),
                        null);
            }
            TextView name = (TextView) view.findViewById(ResourceIds.getViewId(
                    TopUpFragmentActivity.this, "com_prinevia_paysdk_product_name"));
            TextView amount = (TextView) view.findViewById(ResourceIds.getViewId(
                    TopUpFragmentActivity.this, "com_prinevia_paysdk_amount"));
            RuleContainer.ChannelRule rule = this.items.get(position);
            name.setText(formatGenies(rule.getTokenCount()));
            // The price always uses the container's currency, even when the rules come from the
            // channel itself. For title "-2" the amount text is not set.
            String priceText = rule.getPrice() + " " + ruleContainer.getCurrency();
            if (!channel.getTitle().equals(String.valueOf(-2))) {
                amount.setText(priceText);
            }
            return view;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance refresh below depends on a user id that requestAccessToken stored earlier,
        // possibly in a previous session.
        imageLoader.setExitTasksEarly(false);
        // The balance is queried again on every resume so it reflects a top-up completed in
        // PrineViaMainActivity. Nothing is requested until a user id is stored in SdkPreferences.
        String userId = SdkPreferences.getInstance(this).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            queryBalance(userId);
        }
        // The order's cp user name takes priority; otherwise the stored name is used, and if both
        // are empty the text is left unchanged.
        if (!TextUtils.isEmpty(order.getCpUserName())) {
            userNameText.setText(order.getCpUserName());
        } else {
            String otherUsername = SdkPreferences.getInstance(this).getUserName();
            if (!TextUtils.isEmpty(otherUsername)) {
                userNameText.setText(otherUsername);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with addImageCache in initImageLoader, and runs after super.onDestroy.
        imageLoader.closeCache();
    }

    /**
     * Sets up the shared logo loader: images are requested at Utils.getLogoSize, cached under
     * PrineVia.IMAGE_CACHE_DIR as PNG with a memory cache of 25% set via
     * setMemCacheSizePercent(0.25f), and shown without fade-in. The cache is registered through
     * the support fragment manager.
     */
    private void initImageLoader() {
        Resources resources = this.getResources();
        resources.getDimensionPixelSize(ResourceIds.getDimenId(this,
                "com_prinevia_paysdk_channel_image_width"));
        imageLoader = new ImageLoader(this, Utils.getLogoSize(getApplicationContext()));
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, PrineVia.IMAGE_CACHE_DIR);
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        //add memory cache
        cacheParams.setMemCacheSizePercent(0.25f);
        imageLoader.setImageFadeIn(false);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RuleContainer.ChannelRule rule = (RuleContainer.ChannelRule) productList.getAdapter()
                .getItem(position);
        // A random UUID without its dashes gives a 32-character hex order id.
        String orderId = UUID.randomUUID().toString().replaceAll("-", "");
        double amount = rule.getPrice();
        Order newOrder = new Order();
        newOrder.setProductName(formatGenies(rule.getTokenCount()));
        // Country and currency come from the channel response, not from the incoming order, while
        // the user id, order time and app secret are copied from the incoming order.
        newOrder.setCountry(ruleContainer.getCountry());
        newOrder.setCurrency(ruleContainer.getCurrency());
        newOrder.setAmount(amount);
        newOrder.setOrderID(orderId);
        newOrder.setCpUserId(order.getCpUserId());
        newOrder.setCpOrderTime(order.getCpOrderTime());
        newOrder.setAppSecret(order.getAppSecret());
        newOrder.setIsCpDeal(true);

        JSONObject productDetail = new JSONObject();
        // If a put throws, the stack trace is printed and the order still goes out with whatever
        // keys were added before the failure.
        try {
            productDetail.put("channelId", channel.getChannelId());
            productDetail.put("isCard", channel.getIsCard());
            productDetail.put("cyToken", rule.getTokenCount());
            productDetail.put("cytokenSetId", rule.getTokenSetId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        newOrder.setProductDetail(productDetail.toString());
        Intent intent = new Intent();
        intent.setClass(this, PrineViaMainActivity.class);
        intent.putExtra("action_code", PrineVia.ACTION_CODE_DIRECT_PAY);
        // This passes the Configuration value, where ORIENTATION_PORTRAIT is 1, in the same
        // "orientation" extra this activity reads in onCreate.
        int orientation = getResources().getConfiguration().orientation;
        intent.putExtra("orientation", orientation);
        intent.putExtra("order", newOrder);
        // The request code is not checked in onActivityResult, so any result is handled the same
        // way.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 passes the payment result data back to the caller and closes. 201 only shows a toast
        // and keeps the screen open so another pack can be chosen; other codes are ignored.
        if (resultCode == 200) {
            finishWithResult(data);
        } else if (resultCode == 201) {
            ToastUtil.makeToast(
                    getApplicationContext(),
                    getString(ResourceIds.getStringId(getApplicationContext(), "com_prinevia_paysdk_recharge_unsuccessful")),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void finishWithResult(Intent data) {
        setResult(200, data);
        finish();
    }

    private void finishWithFailure(Intent data) {
        setResult(201, data);
        finish();
    }

    /**
     * Every failure exit goes through here: the error code is put under "ec" and the activity
     * finishes with result 201.
     */
    private void cancelPayment(PaymentErrorCode errorCode) {
        Intent intent = new Intent();
        intent.putExtra("ec", errorCode);
        finishWithFailure(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is consumed and always cancels with USER_CANCELED; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            cancelPayment(PaymentErrorCode.USER_CANCELED);
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }
}
