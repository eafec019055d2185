package com.prinevia.paysdk.channel.creditcard;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.sdk.BindCardFragment;
import com.prinevia.sdk.CashierFragment;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.CreditCardFragment;
import com.prinevia.sdk.CreditCardSecondFragment;
import com.prinevia.sdk.CreditCardSignUpFragment;
import com.prinevia.sdk.ForgotPwdFragment;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.OrderRequest;
import com.prinevia.sdk.OrderResponse;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.PaymentFragment;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.ToastUtil;

import java.util.List;

/**
 * Hosts the credit-card payment fragments in one container and switches between them on the codes
 * passed to onActivityResult. It returns the outcome to the launching activity.
 */
@SuppressWarnings("ucd")
public class CreditCardFragmentActivity extends FragmentActivity implements PaymentFragment.ResultListener, CashierFragment.PaymentListener {
    private final static String TAG = CreditCardFragmentActivity.class.getName();
    private int topMargin = 0;
    private int screenLongSide = 0;
    private int screenShortSide = 0;
    // Payment Resource
    protected Order order;
    protected Price price;
    protected PaymentConfig preOrderData;
    protected ChannelInfo channel;
    protected OrderRequest traceBean;
    protected OrderResponse trace;
    /**
     * Stays true once the first fragment has been shown. It is saved so that a recreated activity
     * does not add a second starting fragment over the restored back stack.
     */
    private boolean hasStartedPayment = false;
    /**
     * When true, a CreditCardFragment still on the back stack no longer claims the back key.
     * skipLoginFragment does the same for LoginFragment.
     */
    private boolean skipCreditCardFragment = false;
    private boolean skipLoginFragment = false;
    private PaymentFragment currentFragment;
    private PaymentFragment loginFragment;
    private PaymentFragment creditCardSecondFragment;
    private PaymentFragment creditCardFragment;
    private PaymentFragment bindCardFragment;
    private PaymentFragment forgotPwdFragment;
    private PaymentFragment bindCardAndSignUpFragment;
    /**
     * Handed to every fragment shown through showFragment, so keys written here reach the next
     * fragment shown.
     */
    private Bundle savedArguments;
    private LinearLayout headerLayout;
    private LinearLayout titleLayout;
    private LinearLayout backLinear;
    private LinearLayout titleLinear;
    private LinearLayout bodyLayout;
    private LinearLayout bottomNoticeLayout;
    private TextView titleTv;
    private TextView productNameTv;
    private TextView currencyTv;
    private TextView amountTv;
    private TextView userNameTv;
    private LoadingDialog loadingDialog;

    public int getTopMargin() {
        return topMargin;
    }


    public void setProductName(String productName) {
        productNameTv.setText(productName);
    }

    public void setCurrency(String currency) {
        currencyTv.setText(currency);
    }

    public void setAmount(String amount) {
        amountTv.setText(amount);
    }

    public void setUserName(String userName) {
        userNameTv.setText(userName);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the app screen orientation same as the parent activity
        int orientation = getIntent().getIntExtra(PrineVia.EXTRA_APP_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
        // Any value other than portrait, including undefined, locks the screen to landscape. An
        // Intent without the extra counts as portrait.
        int targetOrientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            targetOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        setRequestedOrientation(targetOrientation);
        setContentView(ResourceIds.getLayoutId(this, "com_prinevia_paysdk_creditcard_container"));
        // Must run before the layout code below, which reads screenLongSide and topMargin.
        initScreenMetrics();

        productNameTv = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_product_name"));
        currencyTv = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_currency"));
        amountTv = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_amount"));
        userNameTv = (TextView) findViewById(ResourceIds.getViewId(this, "com_prinevia_paysdk_user_name"));

        headerLayout = (LinearLayout) findViewById(ResourceIds.getViewId(this, "header"));
        titleLayout = (LinearLayout) findViewById(ResourceIds.getViewId(this, "title"));
        bodyLayout = (LinearLayout) findViewById(ResourceIds.getViewId(this, "body"));
        bottomNoticeLayout = (LinearLayout) findViewById(ResourceIds.getViewId(this, "bootom_notice"));
        titleLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "title_linear"));
        titleTv = (TextView) findViewById(ResourceIds.getViewId(this, "title_tv"));
        backLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "back_linear"));
        backLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleBackPressed()) {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });


        double scalePhone = 0.25;

        // These heights come from PrineViaMainActivity.screenHeight, not from this window's metrics.
        // At 1920 px the header is 480 and the title and bottom notice are 120 each.
        int headerLayoutHeight = (int) (scalePhone * PrineViaMainActivity.screenHeight);
        int titleLayoutHeight = (int) (0.0625 * PrineViaMainActivity.screenHeight);
        int bottomNoticeLayoutHeight = (int) (0.0625 * PrineViaMainActivity.screenHeight);

        if (targetOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

            RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerLayoutHeight);
            headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleLayoutHeight);
            titleLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());

            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            bodyLayoutParams.addRule(RelativeLayout.BELOW, titleLayout.getId());
            bodyLayoutParams.addRule(RelativeLayout.ABOVE, bottomNoticeLayout.getId());
            bodyLayoutParams.setMargins(0, 0, 0, 0);

            RelativeLayout.LayoutParams bottomNoticeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomNoticeLayoutHeight);
            bottomNoticeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            headerLayout.setLayoutParams(headerLayoutParams);
            titleLayout.setLayoutParams(titleLayoutParams);
            bodyLayout.setLayoutParams(bodyLayoutParams);

            bottomNoticeLayout.setLayoutParams(bottomNoticeLayoutParams);
        } else if (targetOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // The body takes 67% of the long side. Multiplying before dividing keeps integer
            // precision, so 1920 gives 1286.
            int bodyWidth = screenLongSide * 67 / 100;

            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(bodyWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

            bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bodyLayout.setLayoutParams(bodyLayoutParams);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, bodyLayout.getId());
            headerLayout.setLayoutParams(layoutParams);

            // The casts here and below assume the landscape layout gives these views
            // RelativeLayout params.
            RelativeLayout.LayoutParams bottomNoticeLayoutParams = (RelativeLayout.LayoutParams) bottomNoticeLayout.getLayoutParams();
            bottomNoticeLayoutParams.height = bottomNoticeLayoutHeight;
            bottomNoticeLayout.setLayoutParams(bottomNoticeLayoutParams);

            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleLayoutHeight);
            titleLayout.setLayoutParams(titleLayoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLinear.getLayoutParams();
            // 10% of the screen's short side, as computed in initScreenMetrics.
            lp.topMargin = getTopMargin();
            titleLinear.setLayoutParams(lp);

            RelativeLayout.LayoutParams backLp = (RelativeLayout.LayoutParams) backLinear.getLayoutParams();
            backLp.height = titleLayoutHeight;
            backLinear.setLayoutParams(backLp);

        }

        // Reset here, then possibly restored from the saved state below.
        hasStartedPayment = false;

        // The keys read here must match those written in onSaveInstanceState. Absent keys come
        // back as null or false.
        if (savedInstanceState != null) {
            savedArguments = savedInstanceState;
            order = (Order) savedInstanceState.getSerializable(PrineVia.EXTRA_ORDER);
            price = (Price) savedInstanceState.getSerializable(PrineVia.EXTRA_TARGET_PRICE);
            preOrderData = (PaymentConfig) savedInstanceState.getSerializable(PrineVia.EXTRA_PRE_ORDER_DATA);
            channel = (ChannelInfo) savedInstanceState.getSerializable(PrineVia.EXTRA_CHANNEL);
            traceBean = (OrderRequest) savedInstanceState.getSerializable(PrineVia.EXTRA_TRACE_BEAN);
            trace = (OrderResponse) savedInstanceState.getSerializable(PrineVia.EXTRA_TRACE);
            hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
            skipLoginFragment = savedInstanceState.getBoolean("shouldSkipLoginFragment");
            skipCreditCardFragment = savedInstanceState.getBoolean("shouldSkipBrainTreeFragment");
        } else {
            // On first launch the values come from the launching Intent, which must carry extras.
            savedArguments = getIntent().getExtras();
            order = (Order) savedArguments.getSerializable(PrineVia.EXTRA_ORDER);
            price = (Price) savedArguments.getSerializable(PrineVia.EXTRA_TARGET_PRICE);
            preOrderData = (PaymentConfig) savedArguments.getSerializable(PrineVia.EXTRA_PRE_ORDER_DATA);
            channel = (ChannelInfo) savedArguments.getSerializable(PrineVia.EXTRA_CHANNEL);
            traceBean = (OrderRequest) savedArguments.getSerializable(PrineVia.EXTRA_TRACE_BEAN);
            trace = (OrderResponse) savedArguments.getSerializable(PrineVia.EXTRA_TRACE);
        }


        // Runs only on first start. After recreation the FragmentManager restores the fragments
        // itself.
        if (!hasStartedPayment) {
            // Temporary users start on CreditCardFragment with show_login set. Everyone else goes
            // straight to CreditCardSecondFragment.
            if (SdkPreferences.getInstance(this).isTempUser()) {
                skipCreditCardFragment = false;
                savedArguments.putBoolean("show_login", true);
                creditCardFragment = new CreditCardFragment();
                showFragment(creditCardFragment, false);
            } else {
                creditCardSecondFragment = new CreditCardSecondFragment();
                showFragment(creditCardSecondFragment, true);
            }
        }
        hasStartedPayment = true;

        // Tracks the showing fragment for onPaymentError. The first resumed fragment in this order
        // wins, and if none is resumed the previous value stays.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (creditCardFragment != null && creditCardFragment.isResumed()) {
                    currentFragment = creditCardFragment;
                } else if (creditCardSecondFragment != null && creditCardSecondFragment.isResumed()) {
                    currentFragment = creditCardSecondFragment;
                } else if (bindCardFragment != null && bindCardFragment.isResumed()) {
                    currentFragment = bindCardFragment;
                } else if (forgotPwdFragment != null && forgotPwdFragment.isResumed()) {
                    currentFragment = forgotPwdFragment;
                } else if (bindCardAndSignUpFragment != null && bindCardAndSignUpFragment.isResumed()) {
                    currentFragment = bindCardAndSignUpFragment;
                } else if (loginFragment != null && loginFragment.isResumed()) {
                    currentFragment = loginFragment;
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are left out and restore as null.
        if (order != null) {
            outState.putSerializable(PrineVia.EXTRA_ORDER, order);
        }

        if (price != null) {
            outState.putSerializable(PrineVia.EXTRA_TARGET_PRICE, price);
        }

        if (preOrderData != null) {
            outState.putSerializable(PrineVia.EXTRA_PRE_ORDER_DATA, preOrderData);
        }

        if (channel != null) {
            outState.putSerializable(PrineVia.EXTRA_CHANNEL, channel);
        }

        if (traceBean != null) {
            outState.putSerializable(PrineVia.EXTRA_TRACE_BEAN, traceBean);
        }

        if (trace != null) {
            outState.putSerializable(PrineVia.EXTRA_TRACE, trace);
        }
        outState.putBoolean("mHasStartedPayment", hasStartedPayment);
        outState.putBoolean("shouldSkipLoginFragment", skipLoginFragment);
        outState.putBoolean("shouldSkipBrainTreeFragment", skipCreditCardFragment);
    }

    /**
     * Sorts width and height into long and short sides so the values are the same in either
     * orientation. For example, 1080 by 1920 gives long 1920, short 1080 and top margin 108.
     */
    private void initScreenMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        if (screenWidth > screenHeight) {
            screenLongSide = screenWidth;
            screenShortSide = screenHeight;
        } else {
            screenLongSide = screenHeight;
            screenShortSide = screenWidth;
        }
        topMargin = (int) (0.1 * screenShortSide);
    }

    /**
     * Each replace after the first goes on the back stack so that back returns to the previous
     * fragment, and a back that the first fragment does not claim leaves the activity.
     * commitAllowingStateLoss lets this run after state is saved, at the risk that the change is
     * not restored.
     */
    private void showFragment(Fragment fragment, boolean enableTransition) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment.setArguments(savedArguments);
        fragmentTransaction.replace(ResourceIds.getViewId(this, "credit_container"), fragment);
        if (hasStartedPayment) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void dismissLoading() {
        if (loadingDialog != null)
            loadingDialog.cancel();
    }


    private void popFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Attaches the channel and returns success to the launcher. paymentResult must not be null.
     */
    private void finishWithResult(PaymentResult paymentResult) {
        dismissLoading();
        Intent intentData = new Intent();
        paymentResult.setChannel(channel);
        intentData.putExtra(PrineVia.EXTRA_PAYMENT_RESULT, paymentResult);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intentData);
        finish();
    }

    private void finishWithError(PaymentErrorCode errorCode) {
        dismissLoading();
        // An unconsumed payment also shows a long toast before the error is returned.
        if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            ToastUtil.makeToastFromRes(CreditCardFragmentActivity.this,
                    ResourceIds.getStringId(CreditCardFragmentActivity.this, "com_prinevia_paysdk_unconfumed_tip"),
                    Toast.LENGTH_LONG).show();
        }

        Intent intentData = new Intent();
        intentData.putExtra(PrineVia.EXTRA_ERROR_CODE, errorCode);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, intentData);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when a fragment claims it. Otherwise the default back
        // handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (handleBackPressed()) {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 按返回键处理
     *
     * @return true 表示处理过了，false 交给基类处理
     */
    private boolean handleBackPressed() {
        // getFragments can hold null slots, so those are skipped. The first fragment of a listed
        // type whose onBackPressed returns true claims back, and the loop stops there.
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean ret = false;
        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }
            if (fragment instanceof CreditCardSecondFragment) {
                if (((CreditCardSecondFragment) fragment).onBackPressed()) {
                    Log.v(TAG, "CreditCardSecondFragment");
                    ret = true;
                    break;
                }
            }
            if (fragment instanceof CreditCardFragment) {
                // Ignored once skipCreditCardFragment has been set by cases 5 and 6.
                if (!skipCreditCardFragment && ((CreditCardFragment) fragment).onBackPressed()) {
                    Log.v(TAG, "CreditCardFragment");
                    ret = true;
                    break;
                }
            }
            if (fragment instanceof CreditCardSignUpFragment) {
                if (((CreditCardSignUpFragment) fragment).onBackPressed()) {
                    Log.v(TAG, "BindCardAndSignUpFragment");
                    ret = true;
                    break;
                }
            }
            if (fragment instanceof BindCardFragment) {
                if (((BindCardFragment) fragment).onBackPressed()) {
                    Log.v(TAG, "BindCardFragment");
                    ret = true;
                    break;
                }
            }
            if (fragment instanceof LoginFragment) {
                if (!skipLoginFragment
                        && ((LoginFragment) fragment).onBackPressed()) {
                    Log.v(TAG, "LoginFragment");
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }


    /**
     * These codes come from the fragments. Every case except 0, 2 and 8 reads data, so data must
     * be non-null for them. Case 0 checks for null itself.
     */
    @Override
    public void onActivityResult(int requestCode, Intent data) {
        switch (requestCode) {
            case 0: // show login
                if (data != null) {
                    savedArguments.putSerializable(PrineVia.EXTRA_PAYMENT_RESULT, data.getSerializableExtra(PrineVia.EXTRA_PAYMENT_RESULT));
                }
                skipLoginFragment = false;
                loginFragment = new LoginFragment();
                showFragment(loginFragment, true);
                break;
            case 3: // forgot password
                forgotPwdFragment = new ForgotPwdFragment();
                savedArguments.putSerializable("card", data.getSerializableExtra("card"));
                showFragment(forgotPwdFragment, true);
                break;
            case 2: // signed up
                // Clearing loginFragment and setting the skip flag stop the old LoginFragment from
                // claiming back or being tracked as current.
                loginFragment = null;
                skipLoginFragment = true;
                creditCardSecondFragment = new CreditCardSecondFragment();
                showFragment(creditCardSecondFragment, true);
                break;
            case 8: // back to previous fragment
                popFragment();
                break;
            case 9: // payment error
                finishWithError((PaymentErrorCode) data.getSerializableExtra(PrineVia.EXTRA_ERROR_CODE));
                break;
            case 7: // payment success
                finishWithResult((PaymentResult) data.getSerializableExtra(PrineVia.EXTRA_PAYMENT_RESULT));
                break;
            case 4: // sign in
                savedArguments.putBoolean("from_second", data.getBooleanExtra("from_second", false));
                savedArguments.putBoolean("show_login", data.getBooleanExtra("show_login", false));
                skipCreditCardFragment = false;
                skipLoginFragment = true;
                creditCardFragment = new CreditCardFragment();
                showFragment(creditCardFragment, false);
                break;
            case 6: // signed in, bind card
                savedArguments.putSerializable(PrineVia.EXTRA_PAYMENT_RESULT, data.getSerializableExtra(PrineVia.EXTRA_PAYMENT_RESULT));
                savedArguments.putString("card_info", data.getStringExtra("card_info"));
                // Likewise for CreditCardFragment once the flow moves to card binding.
                creditCardFragment = null;
                skipCreditCardFragment = true;
                bindCardFragment = new BindCardFragment();
                showFragment(bindCardFragment, true);
                break;
            case 5: // signed in, bind card and sign up
                savedArguments.putSerializable(PrineVia.EXTRA_PAYMENT_RESULT, data.getSerializableExtra(PrineVia.EXTRA_PAYMENT_RESULT));
                savedArguments.putString("card_info", data.getStringExtra("card_info"));
                creditCardFragment = null;
                skipCreditCardFragment = true;
                bindCardAndSignUpFragment = new CreditCardSignUpFragment();
                showFragment(bindCardAndSignUpFragment, false);
                break;
            default:
                break;

        }
    }


    @Override
    public void onPaymentError(Fragment fragment, PaymentErrorCode errorCode) {
        // Removes only the tracked fragment. No result is set and the activity stays open, and if
        // no fragment was ever tracked nothing happens.
        if (currentFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(currentFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
