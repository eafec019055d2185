/*
 * Hosts the user-center screens as a stack of fragments inside one container view. onCreate reads
 * the launch extras written by start, lays out the header, title, body and bottom-notice panels
 * for portrait or landscape, then pushes a root fragment: a login fragment or the main user-center
 * fragment. addFragment stamps the payment values into each fragment's arguments and records the
 * fragment in fragmentStack. That list must stay in step with the FragmentManager back stack,
 * because popFragment, the back key and the home button all index into it.
 */
package com.prinevia.paysdk.usercenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.BaseFragment;
import com.prinevia.sdk.UserCenterLoginFragment;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.UserCenterFragment;

import java.util.ArrayList;

public class UserCenterActivity extends FragmentActivity implements View.OnClickListener,View.OnTouchListener{
    private String country;
    private String currency;
    private String amount;
    private String cyUserId;
    private String pubKey;
    private TextView titleText;
    private TextView amountText;
    private TextView userNameText;
    private LinearLayout homeLinear;
    private LinearLayout headerLinear;
    private LinearLayout titleLinear;
    private LinearLayout bodyLinear;
    private LinearLayout bottomNoticeLinear;
    private LinearLayout titleBarLinear;
    private LinearLayout backLinear;

    /**
     * A value of 1 puts the screen in login mode, where the back key always goes to the root
     * fragment; any other value, including the default 0, uses normal stack handling.
     */
    private int actionLogin = 0;
    
    public int getHeaderOffset() {
        return headerOffset;
    }

    /**
     * Parallel record of pushed fragments: index 0 is the root and the last element is the visible
     * top. It is cleared and set to null in onDestroy, so no method that reads it may run
     * afterwards.
     */
    private ArrayList<BaseFragment> fragmentStack = new ArrayList<BaseFragment>();
    private int longSide = 0;
    private int shortSide = 0;
    /**
     * Orientation requested by the launching activity; -1 means the extra was absent and the
     * default orientation is left alone.
     */
    private int orientation = -1;
    private int smallMargin = 0;
    private int topMargin = 0;
    
    private int headerOffset = 0;

    public int getTopMargin() {
        return topMargin;
    }

    public int getShortSide() {
        return shortSide;
    }

    public int getLongSide() {
        return longSide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientation = getIntent().getIntExtra("orientation", -1);
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
        // The layout and every view are looked up by resource name through ResourceIds, so
        // setContentView must come before the findViewById calls below.
        setContentView(ResourceIds.getLayoutId(this, "com_prinevia_paysdk_layout_usercenter_container"));
        // Must run before the landscape branch, which reads longSide and the top margin.
        initScreenSize();
        actionLogin = getIntent().getIntExtra("action_login", 0);
        amount = getIntent().getStringExtra("amount");
        currency = getIntent().getStringExtra("currency");
        cyUserId = getIntent().getStringExtra("cyuserid");
        pubKey = getIntent().getStringExtra("pubkey");
        country = getIntent().getStringExtra("country");
        titleText = (TextView) findViewById(ResourceIds.getViewId(this, "title_tv"));
        amountText = (TextView) findViewById(ResourceIds.getViewId(this, "amount_tv"));
        userNameText = (TextView) findViewById(ResourceIds.getViewId(this, "user_name"));
        userNameText.setText(SdkPreferences.getInstance(this).getUserName());

        homeLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "home_linear"));
        // A click unwinds every fragment above the root; a touch only swaps the highlight
        // background.
        homeLinear.setOnClickListener(this);
        homeLinear.setOnTouchListener(this);

        headerLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "header"));
        titleLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "title"));
        bodyLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "body"));
        bottomNoticeLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "bootom_notice"));
        titleBarLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "title_linear"));
        backLinear = (LinearLayout) findViewById(ResourceIds.getViewId(this, "back_linear"));
        backLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through the same logic as the hardware key; the
                // event is null, so fragments must not rely on it.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });  
        // Sized from PrineViaMainActivity.screenHeight, not from this activity's metrics. For
        // example, 1920 gives a 480 header, a 120 title and a 120 bottom notice.
        int headerHeight = (int) (0.25 * PrineViaMainActivity.screenHeight);
        int titleHeight = (int) (PrineViaMainActivity.screenHeight * 0.0625);
        int bottomNoticeHeight = (int) (PrineViaMainActivity.screenHeight * 0.0625);
        
        // Portrait stacks header, title, body and notice top to bottom, with the body stretched
        // between title and notice. Any other value, including -1, keeps the sizes from the XML
        // layout.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams headerLinearParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, headerHeight);
            headerLinearParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, titleHeight);
            titleTextParams.addRule(RelativeLayout.BELOW, headerLinear.getId());
            RelativeLayout.LayoutParams bodyLinearParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            bodyLinearParams.addRule(RelativeLayout.BELOW, titleLinear.getId());
            bodyLinearParams.addRule(RelativeLayout.ABOVE, bottomNoticeLinear.getId());
            bodyLinearParams.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams bottomNoticeLinearParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    bottomNoticeHeight);
            bottomNoticeLinearParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            headerLinear.setLayoutParams(headerLinearParams);
            titleLinear.setLayoutParams(titleTextParams);
            bodyLinear.setLayoutParams(bodyLinearParams);
            bottomNoticeLinear.setLayoutParams(bottomNoticeLinearParams);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // The body takes 67% of the long side on the right, e.g. 1920 * 67 / 100 = 1286, and
            // the header fills what is left on the left.
            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(longSide * 67 / 100,
                    LayoutParams.MATCH_PARENT);
            bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bodyLinear.setLayoutParams(bodyLayoutParams);
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            headerParams.addRule(RelativeLayout.LEFT_OF, bodyLinear.getId());
            headerLinear.setLayoutParams(headerParams);
            // The notice, title bar and back area keep their XML layout rules; only height or top
            // margin is changed on their existing params.
            RelativeLayout.LayoutParams bottomNoticeParams = (RelativeLayout.LayoutParams) bottomNoticeLinear.getLayoutParams();
            bottomNoticeParams.height = bottomNoticeHeight;
            bottomNoticeLinear.setLayoutParams(bottomNoticeParams);
            // Unlike the portrait branch these are LinearLayout params, so in landscape the title
            // must sit inside a LinearLayout parent.
            LinearLayout.LayoutParams titleTxtParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    titleHeight);
            titleLinear.setLayoutParams(titleTxtParams);
            RelativeLayout.LayoutParams titleLinearParams = (RelativeLayout.LayoutParams) titleBarLinear.getLayoutParams();
            // For a 1080-pixel short side this is (int)(0.1 * 1080) = 108.
            titleLinearParams.topMargin = getTopMargin();
            titleBarLinear.setLayoutParams(titleLinearParams);
            RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) backLinear.getLayoutParams();
            backParams.height = titleHeight;
            backLinear.setLayoutParams(backParams);
        }
        // In login mode the root fragment gets action_login=1 in its own arguments. addFragment
        // adds to that bundle and does not replace it. A recreated activity drops the restored
        // back stack, which fragmentStack no longer mirrors, and starts again from a new root.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Both possible roots are pushed with isCharge false.
        if(actionLogin==1){
            UserCenterLoginFragment loginFragment = new UserCenterLoginFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("action_login", 1);
            loginFragment.setArguments(bundle);
            addFragment(loginFragment, cyUserId, amount, currency, false);
        }
        else{
            addFragment(new UserCenterFragment(), cyUserId, amount, currency, false);
        }
    }
    
    /**
     * Works the same in either orientation: a 1080 x 1920 display gives longSide 1920, shortSide
     * 1080, smallMargin 54 and topMargin 108.
     */
    private void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        if (screenWidth > screenHeight) {
            longSide = screenWidth;
            shortSide = screenHeight;
        } else {
            longSide = screenHeight;
            shortSide = screenWidth;
        }

        smallMargin = (int) (0.05 * shortSide);
        topMargin = (int) (0.1 * shortSide);
    }
    
    /**
     * Pushes f as the new top. An existing arguments bundle is reused, so keys set by the caller
     * survive while the six SDK keys are overwritten; country and pubKey come from the activity,
     * not the parameters. f must not be added yet, since setArguments is rejected on an active
     * fragment.
     */
    public void addFragment(BaseFragment f, String cyUserId, String amount, String currency, boolean isCharge) {
        // Recorded at once, while the transaction commits later; popFragment and onKeyDown depend
        // on this list matching the back stack.
        fragmentStack.add(f);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = null;
        if (f.getArguments() != null) {
            bundle = f.getArguments();
        } else {
            bundle = new Bundle();
        }
        bundle.putBoolean("ischarge", isCharge);
        bundle.putString("cyuserid", cyUserId);
        bundle.putString("amount", amount);
        bundle.putString("currency", currency);
        bundle.putString("country", country);
        bundle.putString("pubkey", pubKey);

        f.setArguments(bundle);
        ft.replace(ResourceIds.getViewId(this, "prinevia_container"), f);
        // The root goes on the back stack too, so a count of 1 in onKeyDown means only the root is
        // shown.
        ft.addToBackStack(null);
        // Allowing state loss lets this run after state is saved, but such a transaction is not
        // restored with the activity.
        ft.commitAllowingStateLoss();
    }
    
    /**
     * Removes the top entry from both stacks; the back-stack pop is asynchronous while the list
     * shrinks at once. With an empty list, remove(-1) throws IndexOutOfBoundsException.
     */
    public void popFragment(){
        getSupportFragmentManager().popBackStack();
        fragmentStack.remove(fragmentStack.size()-1);
    }

    /**
     * Launches for result with request code 3000 and passes on the caller's requested orientation,
     * so both screens face the same way. isCharge travels under the key "istemp".
     */
    public static void start(Activity activity, String cyUserId, String amount, String currency, int actionLogin,
            String country, String pubKey, boolean isCharge) {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        intent.putExtra("cyuserid", cyUserId);
        intent.putExtra("amount", amount);
        intent.putExtra("currency", currency);
        intent.putExtra("istemp", isCharge);
        intent.putExtra("pubkey", pubKey);
        intent.putExtra("country", country);
        intent.putExtra("action_login", actionLogin);
        intent.putExtra("orientation", activity.getRequestedOrientation());
        activity.startActivityForResult(intent, 3000);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (actionLogin==1) {
                fragmentStack.get(0).onBackKey(0,null);
                result = true;
            } else {
            	FragmentManager fm = getSupportFragmentManager();
                // Counts the FragmentManager entries rather than fragmentStack; the two agree once
                // pending transactions have run.
                if (fm.getBackStackEntryCount() == 1) {
                    finish();
                    result = true;
                } else {
                    result = fragmentStack.get(fragmentStack.size()-1).onBackKey(keyCode, event);
                }
            }
        } else 
            result = super.onKeyDown(keyCode, event);
        return result;
    }
    
    public void setTitleText(String s) {
        titleText.setText(s);
    }

    public void setUserName(String s) {
        userNameText.setText(s);
    }

    public void setAmount(String s) {
        amountText.setText(s);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		fragmentStack.clear();
		fragmentStack = null;
	}

	@Override
    public void onClick(View v) {
        // Walks from the top down to index 1, sending code 100 to each fragment and skipping the
        // root. With three fragments it calls index 2, then 1; with one or none it does nothing.
        for (int i=fragmentStack.size()-1; i>0; --i) {
            fragmentStack.get(i).onBackKey(100, null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the click listener still fires after the
        // highlight change. ACTION_CANCEL falls to default, which leaves the highlight in place.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            homeLinear.setBackgroundResource(ResourceIds.getDrawableId(this, "com_prinevia_paysdk_usericon_clicked_bg"));
            break;
        case MotionEvent.ACTION_UP:
            // Checks the orientation currently requested on this activity, not the orientation
            // field, when choosing the resting background.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                homeLinear.setBackgroundResource(ResourceIds.getColorId(this, "com_prinevia_paysdk_land_home_linear_bg"));
            }else{
                homeLinear.setBackgroundResource(0);
            }
            break;
        default:
            break;
        }
        return false;
    }
}
