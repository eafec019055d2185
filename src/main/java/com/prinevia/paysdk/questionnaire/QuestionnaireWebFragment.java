/*
 * Shows a web page in a WebView and lets its JavaScript call back into the fragment. onCreate
 * reads the URL from the "url" argument, and onCreateView inflates the layout and hands it to
 * setupWebView, which configures the WebView and loads that URL. Pages reach Java through the
 * WebAppInterface object exposed as "Android". The inherited loading indicator is shown when each
 * page starts and cancelled when it finishes. Back press finishes the hosting PrineViaMainActivity
 * with USER_CANCELED.
 */
package com.prinevia.paysdk.questionnaire;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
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
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.PaymentFragment;
import com.prinevia.sdk.ResourceIds;

public class QuestionnaireWebFragment extends PaymentFragment {
    private WebView mWebView;
    private String url = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, because a null bundle throws on
        // the next line; url must be set here before setupWebView loads it.
        Bundle bundle = this.getArguments();
        url = bundle.getString("url");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceIds.getLayoutId(getActivity(), "webpage_layout"), null);
        setupWebView(view);
        return view;
    }

    @SuppressLint("NewApi")
	private void setupWebView(View view) {
        mWebView = (WebView) view.findViewById(ResourceIds.getViewId(activity,"webpage"));
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Network images stay blocked while the first page loads and are unblocked in
        // onPageFinished, so text renders before images are fetched.
        mWebView.getSettings().setBlockNetworkImage(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts see this object as window.Android, and only its @JavascriptInterface
        // methods can be called from JavaScript.
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);


        mWebView.getSettings().setAppCacheEnabled(true);

        String cacheDirPath = "/data/data/com.prinevia.paysdk/cache";
        mWebView.getSettings().setAppCachePath(cacheDirPath);


        // 1024*1024*5 = 5,242,880 bytes, a 5 MB app cache limit.
        mWebView.getSettings().setAppCacheMaxSize(1024*1024*5);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {


			@Override
             public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                 handler.cancel(); // do not load pages whose certificate fails validation
             }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // showLoading and cancelLoading come from PaymentFragment; they pair up once for
                // every page load, redirects included.
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This runs on every finished page, so after the first load images are never
                // blocked again.
                mWebView.getSettings().setBlockNetworkImage(false);

                cancelLoading();
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });

        // Loads the URL read in onCreate, after all settings and clients are in place so the first
        // page already uses them.
        mWebView.loadUrl(url);
        mWebView.requestFocus();
    }

    /**
     * The WebView calls these methods on its own background thread, not on the UI thread.
     */
    public class WebAppInterface {
        Context context;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast() {

            // The JavaScript name and the Java action differ: a page calling Android.showToast()
            // triggers startQuery(false) from PaymentFragment.
            startQuery(false);
        }

        @JavascriptInterface
        public void closePage(){
        }
    }

    @Override
    public boolean onBackPressed() {
        ((PrineViaMainActivity) activity).finishWithErrorCode(PaymentErrorCode.USER_CANCELED);
        return false;
    }


}
