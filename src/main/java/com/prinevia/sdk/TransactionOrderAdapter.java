/*
 * Adapts a list of transaction orders to list rows that show goods name, app name, payment date,
 * formatted amount with currency, and state. Rows are reused through a ViewHolder stored as each
 * row's tag, so a recycled row only rebinds its text. The caller's list is kept as given and read
 * by position on every bind.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class TransactionOrderAdapter extends BaseAdapter implements Serializable {

  private LayoutInflater inflater;
  private Context context;
  private List<TransactionOrder> orders;

  public TransactionOrderAdapter(List<TransactionOrder> orders, Context context) {
    this.orders = orders;
    this.context = context;
    this.inflater = LayoutInflater.from(this.context);
  }

  @Override
  public int getCount() {
    // Follows the list's current size, since the list is not copied.
    return orders.size();
  }

  @Override
  public Object getItem(int position) {
    return orders.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row id is simply the position, so ids shift when orders are inserted or removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A new row is inflated, its text views are found and bound, and they are cached in a holder
    // set as the row's tag. A reused row takes the holder from its tag and only resets the text.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(ResourceIds.getLayoutId(context, "com_prinevia_transaction_order_item"), null);
      TextView goodsNameTv = (TextView) convertView.findViewById(ResourceIds.getViewId(context, "goodsname"));
      TextView moneyTv = (TextView) convertView.findViewById(ResourceIds.getViewId(context, "money"));
      TextView dateTv = (TextView) convertView.findViewById(ResourceIds.getViewId(context, "date"));
      TextView stateTv = (TextView) convertView.findViewById(ResourceIds.getViewId(context, "state"));
      TextView appNameTv = (TextView) convertView.findViewById(ResourceIds.getViewId(context, "appname"));
      // Only the part before the first space is shown as the date. For example, "X Y" shows "X",
      // and a time with no space is shown whole.
      String[] timestr = this.orders.get(position).getPaymentTime().split(" ");
      goodsNameTv.setText(this.orders.get(position).getGoodsName());
      appNameTv.setText(this.orders.get(position).getAppName());
      dateTv.setText(timestr[0]);
      // The amount string is parsed as a double before formatting, so a non-numeric amount throws
      // NumberFormatException.
      moneyTv.setText(Utils.FormatAmount(Double.parseDouble(this.orders.get(position).getAmount()))+" "+this.orders.get(position).getCurrency());
      stateTv.setText(this.orders.get(position).getState());
      holder.goodsNameTv = goodsNameTv;

      holder.dateTv = dateTv;

      holder.moneyTv = moneyTv;

      holder.stateTv = stateTv;
      holder.appNameTv = appNameTv;
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
      holder.goodsNameTv.setText(this.orders.get(position).getGoodsName());
      holder.appNameTv.setText(this.orders.get(position).getAppName());
      String[] timestr = this.orders.get(position).getPaymentTime().split(" ");
      holder.dateTv.setText(timestr[0]);
      holder.moneyTv.setText(Utils.FormatAmount(Double.parseDouble(this.orders.get(position).getAmount()))+" "+this.orders.get(position).getCurrency());
      holder.stateTv.setText(this.orders.get(position).getState());
    }
    return convertView;
  }

  /**
   * Holds a row's five text views so recycled rows skip the findViewById lookups.
   */
  class ViewHolder implements Serializable {
    TextView goodsNameTv;
    TextView appNameTv;
    TextView moneyTv;
    TextView dateTv;
    TextView stateTv;
  }

}
