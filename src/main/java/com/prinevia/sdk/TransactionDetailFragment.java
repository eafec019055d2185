/*
 * Shows the details of one transaction order passed in the fragment arguments: id, formatted
 * amount with currency, state, payment time, goods name and app name. The received-token row stays
 * hidden unless the needed tokens exceed the returned ones. Any back key pops the fragment from
 * the host activity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

public class TransactionDetailFragment extends BaseFragment {
  private View rootView;
  private TransactionOrder order;
  private TextView orderIdTv, paymentAmountTv, paymentTimeTv, paymentStateTv;
  private TextView goodsNameTv, appNameTv;
  private TextView receivedTokenTv;
  private RelativeLayout rtokenRel;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must be a UserCenterActivity, or the cast throws ClassCastException. The order is
    // read from the "searchresult" argument, and the other values from "amount", "currency" and
    // "cyuserid".
    hostActivity = (UserCenterActivity) getActivity();
    order = (TransactionOrder) getArguments().get("searchresult");
    amount=getArguments().getString("amount");
    currency=getArguments().getString("currency");
    userId=getArguments().getString("cyuserid");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(ResourceIds.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_transaction_search_detail"), null);

    rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    orderIdTv = (TextView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "orderid_tv"));
    paymentAmountTv = (TextView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "paymentamount_tv"));
    paymentStateTv = (TextView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "paymentstate_tv"));
    paymentTimeTv = (TextView) rootView.findViewById(ResourceIds.getViewId(getActivity(), "paymenttime_tv"));
    goodsNameTv = (TextView) rootView.findViewById(ResourceIds.getViewId(hostActivity, "goodsname_tv"));
    appNameTv = (TextView) rootView.findViewById(ResourceIds.getViewId(hostActivity, "appname_tv"));
    receivedTokenTv = (TextView) rootView.findViewById(ResourceIds.getViewId(hostActivity, "received_token"));
    rtokenRel = (RelativeLayout) rootView.findViewById(ResourceIds.getViewId(hostActivity, "rtoken_rel"));
    // Hidden by default and revealed below only for a positive token count.
    rtokenRel.setVisibility(View.GONE);

    orderIdTv.setText(order.getOrderId());
    // The amount string is parsed as a double before formatting, so a non-numeric amount throws
    // NumberFormatException here.
    paymentAmountTv.setText(Utils.FormatAmount(Double.parseDouble(order.getAmount())) + " " + order.getCurrency());
    paymentStateTv.setText(order.getState());
    paymentTimeTv.setText(order.getPaymentTime());
    goodsNameTv.setText(order.getGoodsName());
    appNameTv.setText(order.getAppName());
    // received tokens are the needed tokens minus the returned ones
    int needToken=Integer.parseInt(order.getNeedToken());
    int returnToken=Integer.parseInt(order.getReturnToken());
    int rtoken=needToken-returnToken;
    // Example: 10 needed and 3 returned shows 7. With 5 and 5 the result is 0 and the row stays
    // GONE.
    if(rtoken>0){
      rtokenRel.setVisibility(View.VISIBLE);
      receivedTokenTv.setText(""+rtoken);
    }
    return rootView;
  }

  /**
   * Both branches pop the fragment, so every key code leaves this screen.
   */
  @Override
  public boolean onBackKey(int keyCode, KeyEvent event) {
    if (keyCode == 100) {
      hostActivity.popFragment();
    } else
      hostActivity.popFragment();
    return false;
  }
}
