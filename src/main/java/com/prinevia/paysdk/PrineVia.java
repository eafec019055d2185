package com.prinevia.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinevia.sdk.BaseApi;
import com.prinevia.sdk.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Starts the payment screens for a caller activity. Results come back through the caller's
 * onActivityResult with the REQUEST_ codes below.
 */
public class PrineVia {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final static String TAG = PrineVia.class.getName();

    public static final String BUILD_CODE = "8";
    public static final String BUILD = "PRO-2.2.5.2767";

    public static final String EXTRA_PAYMENT_RESULT = "result";
    public static final String EXTRA_TRACE = "trace";
    public static final String EXTRA_ORDER = "order";
    public static final String EXTRA_PRE_ORDER = "preorder";
    public static final String EXTRA_PRE_ORDER_DATA = "preorder_data";
    public static final String EXTRA_TARGET_PRICE = "price";
    public static final String EXTRA_TRACE_BEAN = "trace_bean";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_ERROR_CODE = "ec";
    public static final String EXTRA_ACTION_CODE = "action_code";
    public static final String EXTRA_FIRST_SHOW = "first_show";
    public static final String EXTRA_APP_ORIENTATION = "orientation";

    public static final int REQUEST_PAY_CODE = 1000;
    public static final int REQUEST_TOP_UP_CODE = 2000;
    public static final int REQUEST_USER_CENTER_CODE = 3000;
    public static final int REQUEST_USER_CENTER_CODE_LOGIN = 4000;
    public static final int REQUEST_VERIFY_ORDER = 5000;

    /**
     * Result codes set by the payment activities: 200 carries EXTRA_PAYMENT_RESULT and 201 carries
     * EXTRA_ERROR_CODE.
     */
    public static final int RESULT_PAY_CODE_SUCCESS = 200;
    public static final int RESULT_PAY_CODE_ERROR = 201;

    public static final int ACTION_CODE_PAY = 0;
    public static final int ACTION_CODE_VERIFY_ORDER = 1;
    public static final int ACTION_CODE_MOBILE = 2;
    public static final int ACTION_CODE_TOPUP = 3;
    public static final int ACTION_CODE_DIRECT_PAY = 4;

    public static final String IMAGE_CACHE_DIR = "thumbs";

    private static PrineVia instance;

    private Environment environment = Environment.LIVE; // 默认使用正式环境


    /**
     * The environment is always set to LIVE here, which replaces any earlier setEnvironment value.
     */
    public static void init(Context context) {

        Environment env = Environment.LIVE;

        Log.v(TAG, "BUILD:" + BUILD);
        Log.v(TAG, "BUILD_CODE:" + BUILD_CODE);
        Log.v(TAG, "Environment:" + env.toString());

        FileUtils.getInstance().init(context, true);

        getInstance().setEnvironment(env);
        BaseApi.applySandboxHosts();

    }

    protected void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return this.environment;
    }


    /**
     * Created lazily. Synchronized so that two concurrent first calls cannot create two instances.
     */
    public synchronized static PrineVia getInstance() {
        if (instance == null) {
            instance = new PrineVia();
        }
        return instance;
    }


    /**
     * Opens the main payment activity in order-verification mode. The result arrives under
     * REQUEST_VERIFY_ORDER.
     */
    public static void verifyOrder(Activity context, PaymentResult paymentResult) {
        Intent intent = new Intent();
        intent.setClass(context, PrineViaMainActivity.class);
        intent.putExtra(EXTRA_ACTION_CODE, ACTION_CODE_VERIFY_ORDER);
        // The caller's current orientation is passed along so the payment screens can lock to the
        // same one.
        intent.putExtra(EXTRA_APP_ORIENTATION, context.getResources().getConfiguration().orientation);
        intent.putExtra(EXTRA_PAYMENT_RESULT, paymentResult);
        // CLEAR_TOP: if the target activity is already in the task, the activities above it are
        // cleared instead of another copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, REQUEST_VERIFY_ORDER);

    }

    public static void pay(Activity context, Order order) {
        startPayment(context, order, ACTION_CODE_PAY);

    }

    public static void payWithMobile(Activity context, Order order) {
        startPayment(context, order, ACTION_CODE_MOBILE);
    }

    /**
     * pay and payWithMobile differ only in the action code. Both report back under
     * REQUEST_PAY_CODE.
     */
    private static void startPayment(Activity context, Order order, int actionCode) {
        Intent intent = new Intent();
        intent.setClass(context, PrineViaMainActivity.class);
        intent.putExtra(EXTRA_ACTION_CODE, actionCode);
        intent.putExtra(EXTRA_APP_ORIENTATION, context.getResources().getConfiguration().orientation);
        intent.putExtra(EXTRA_ORDER, order);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, REQUEST_PAY_CODE);
    }


}
