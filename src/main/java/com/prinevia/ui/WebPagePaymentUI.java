/*
 * Shows a payment web page inside a cashier fragment and turns page events and back presses into
 * cancel, error or status-query calls on the fragment base. pageFinished records that a page
 * finished at a URL different from the start URL taken from traceBean; it survives state saving
 * and decides what back does. Before that happens, back finishes with USER_CANCELED; after it, the
 * first back press starts a query and later ones do nothing. Page script reaches the fragment
 * through the Android bridge, and its closePage call is routed through a Handler.
 */
package com.prinevia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.sdk.CashierFragment;
import com.prinevia.sdk.ResourceIds;

public class WebPagePaymentUI extends CashierFragment {
    private static final String TAG = WebPagePaymentUI.class.getName();
    private View rootView;
    private WebView webView;
    private boolean pageFinished = false;

    /**
     * JavaScript bridge calls arrive off the main thread, so closePage only posts message 1 here.
     * handleMessage then runs on the Looper of the thread that created the fragment and reports
     * PAYMENT_SERVER_ERROR if a listener is set; other message codes are ignored.
     */
    private Handler closePageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listener != null) {
                        listener.onPaymentError(WebPagePaymentUI.this, PaymentErrorCode.PAYMENT_SERVER_ERROR);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Makes a back press after the payment page starts a query only once per fragment instance;
     * this flag is not saved with the instance state.
     */
    private boolean backHandled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        rootView = inflater.inflate(ResourceIds.getLayoutId(activity, "webpage_layout"), null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.v("anql", "WebPagePaymentUI onActivityCreated");

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; the page URL is loaded
            // again afterwards in either case.
            pageFinished = savedInstanceState.getBoolean("mOnPageFinished");
        }
        initWebView();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mOnPageFinished", pageFinished);
        Log.v("anql", "WebPagePaymentUI onSaveInstanceState");
    }

    @SuppressLint("NewApi")
    private void initWebView() {
        webView = (WebView) rootView.findViewById(ResourceIds.getViewId(activity, "webpage"));
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Images are held back until the first page finishes, and onPageFinished then lifts the
        // block.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script calls showToast and closePage on the object exposed under the name Android.
        webView.addJavascriptInterface(new WebAppInterface(activity), "Android");
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
        // 5 * 1024 * 1024 = 5242880 bytes.
        webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses every certificate error, so a page with one is not loaded.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start shows the loading indicator, and each finish cancels it.
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.getSettings().setBlockNetworkImage(false);
                cancelLoading();
                // Navigation away from the initial URL marks the payment page as reached
                if (traceBean != null && !TextUtils.isEmpty(traceBean.toUrl()) && !TextUtils.isEmpty(url)
                        && !traceBean.toUrl().equals(url)) {
                    pageFinished = true;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        // traceBean must be set before onActivityCreated. Its URL is both loaded here and compared
        // in onPageFinished.
        String url = traceBean.toUrl();
        DebugUtils.v("anql", "url=" + url);
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @Override
    public boolean onBackPressed() {
        if (!pageFinished) {
            finishWithError(PaymentErrorCode.USER_CANCELED);
        } else {
            if (!backHandled) {
                backHandled = true;
                // true is passed here, while the showToast bridge call passes false.
                startQuery(true);
            }
        }
        return false;
    }

    public class WebAppInterface {
        Context context;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast() {
            // Calls startQuery directly on the bridge thread, unlike closePage, which goes through
            // the Handler.
            startQuery(false);
        }

        @JavascriptInterface
        public void closePage() {
            closePageHandler.sendEmptyMessage(1);
        }
    }
}
