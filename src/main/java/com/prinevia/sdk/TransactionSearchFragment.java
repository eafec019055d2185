/*
 * Lets the user pick a date range, queries the server for orders in that range and lists them,
 * then fetches one order's detail when a row is tapped. The isCharge flag, taken from the
 * arguments or from saved state, picks the title and goes into the search request. The two date
 * fields start at the first of the current month and today, and a dialog date picker writes them
 * back as year-MM-dd. While a search task runs, the searching flag makes the back key be
 * swallowed. Tapping a result calls openSearchResult, which pushes a detail fragment whether or
 * not the detail fetch succeeds.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class TransactionSearchFragment extends BaseFragment implements
		View.OnClickListener , AdapterView.OnItemClickListener{
	private View rootView;
	private EditText startDateEdit;
	private EditText endDateEdit;
	private Button searchButton;
	private LinearLayout progessLayout;
	private LinearLayout searchLayout;
	private Button sureButton;
	private Button cancelButton;
	private DatePicker datePicker;
	private Dialog datePickerDialog;
	private boolean isCharge = false;// false：交易记录，true：充值明细
	private ListView resultList;
	/**
	 * Kept across view recreation, so a list built by an earlier search is bound again in
	 * onCreateView.
	 */
	private TransactionOrderAdapter resultAdapter;
	/**
	 * True from a search task's start until its success or error callback; onBackKey reads it.
	 */
	private boolean searching = false;
	private String cyUserId;
	@Override
	public void onResume() {
		super.onResume();
		if (isCharge) {
			hostActivity.setTitleText(hostActivity.getResources().getString(ResourceIds.getStringId(hostActivity, "com_prinevia_paysdk_string_transactionserachfragment_title_recharge")));
		} else {
			hostActivity.setTitleText(hostActivity.getResources().getString(ResourceIds.getStringId(hostActivity, "com_prinevia_paysdk_string_transactionserachfragment_title_transaction")));
		}
		// Every resume hides the progress layout and shows the list, whatever the searching flag
		// holds.
		progessLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		// super.onAttach already reads the shared arguments and builds the loading dialog. This
		// override also stores the user id in its own field and reads the ischarge flag.
		super.onAttach(activity);
		hostActivity = (UserCenterActivity) getActivity();
		Bundle bundle = this.getArguments();
		amount=bundle.getString("amount");
		currency=bundle.getString("currency");
		cyUserId=bundle.getString("cyuserid");
		this.isCharge = bundle.getBoolean("ischarge");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys as the arguments, so onCreate can restore them after the
		// fragment is recreated.
		outState.putString("amount", amount);
		outState.putString("currency", currency);
		outState.putString("cyuserid", cyUserId);
		outState.putBoolean("ischarge", isCharge);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(ResourceIds.getLayoutId(
				getActivity(),"com_prinevia_paysdk_layout_transaction_search"),	null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(params);
		startDateEdit = (EditText) rootView.findViewById(ResourceIds.getViewId(
				getActivity(), "start_edt"));
		endDateEdit = (EditText) rootView.findViewById(ResourceIds.getViewId(
				getActivity(), "end_edt"));
		searchButton = (Button) rootView.findViewById(ResourceIds.getViewId(
				getActivity(), "search_btn"));
		progessLayout = (LinearLayout) rootView.findViewById(ResourceIds
				.getViewId(getActivity(), "progress"));
		searchLayout = (LinearLayout) rootView.findViewById(ResourceIds
				.getViewId(getActivity(), "search_layout"));
		String month = "";
		// Calendar months are zero-based, hence the +1. One-digit months and days are zero-padded,
		// so month 3 becomes "03" and day 12 stays "12".
		int currentmonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		if (currentmonth < 10)
			month = "0" + currentmonth;
		else {
			month += currentmonth;
		}
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		String day="";
		if(currentDay<10){
			day="0"+currentDay;
		}else{
			day+=currentDay;
		}
		startDateEdit.setText(Calendar.getInstance().get(Calendar.YEAR) + "-"
				+ month + "-" + "01");
		endDateEdit.setText(Calendar.getInstance().get(Calendar.YEAR) + "-"
				+ month + "-" + day);

		startDateEdit.setOnClickListener(this);
		endDateEdit.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		resultList=(ListView)rootView.findViewById(ResourceIds.getViewId(getActivity(), "data_list"));
		// Only a restored or earlier adapter is bound here. A fresh fragment gets its adapter and
		// item listener when a search succeeds.
		if(null!=resultAdapter){
			resultList.setAdapter(resultAdapter);
			resultList.setOnItemClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach runs before onCreate, so the saved values here override those just read from
		// the arguments.
		if(null!=savedInstanceState){
			amount=savedInstanceState.getString("amount");
			currency=savedInstanceState.getString("currency");
			cyUserId=savedInstanceState.getString("cyuserid");
			isCharge = savedInstanceState.getBoolean("ischarge");
			resultAdapter=(TransactionOrderAdapter)savedInstanceState.getSerializable("adapter");
		}
	}

	@Override
	public void onClick(View v) {
		Utils.hideSoftInput(hostActivity);
		if (v.equals(startDateEdit)) {
			// A new picker opens only when none exists yet or the last one is no longer shown, so
			// a second tap while the dialog is up is ignored.
			if (null == datePicker || !datePicker.isShown())
				showDatePicker(true, startDateEdit);
		} else if (v.equals(endDateEdit)) {
			if (null == datePicker || !datePicker.isShown())
				showDatePicker(false, endDateEdit);
		} else if (v.equals(searchButton)) {
			String startDate=startDateEdit.getText().toString();
			String endDate=endDateEdit.getText().toString();
			// Starts as true, so an empty date on either side skips the check and the search goes
			// ahead.
			boolean compare=true;
			if(!TextUtils.isEmpty(startDate)&&!TextUtils.isEmpty(endDate)){
				String[] startStrings=startDate.split("-");
				// The text is split on dashes into year, month and day. Both dates are built the
				// same way, so only their order matters, and a start after the end sets compare to
				// false.
				Date start=new Date(Integer.valueOf(startStrings[0]), Integer.valueOf(startStrings[1]), Integer.valueOf(startStrings[2]));
				String[] endStrings=endDate.split("-");
				Date end=new Date(Integer.valueOf(endStrings[0]), Integer.valueOf(endStrings[1]), Integer.valueOf(endStrings[2]));
				compare=start.after(end)?false:true;
			}
			// An inverted range shows a toast and sends no request.
			if(!compare){
				ToastUtil.makeToast(
						getActivity(),
						hostActivity
								.getResources()
								.getString(
										ResourceIds
												.getStringId(
														hostActivity,
														"com_prinevia_paysdk_string_transactionserachfragment_choose_correct_time")),
						Toast.LENGTH_LONG).show();
			}else{
				TransactionSearchTask task=new TransactionSearchTask(getActivity()){
					
					@Override
					protected void onStart() {
						super.onStart();
						searching = true;
						showProgress();
					}
					@Override
					protected void onSuccess(TransactionSearchResponse response) {
						super.onSuccess(response);
						searching = false;
						hideProgress();
						if (null != response) {
							if (response.getCode() == 0) {
								// A success code with a null order list counts as no results: a
								// toast is shown and the list is emptied.
								if (null == response.getOrders()) {
									ToastUtil
											.makeToast(
													getActivity(),

													hostActivity
															.getResources()
															.getString(
																	ResourceIds
																			.getStringId(
																					hostActivity,
																					"com_prinevia_paysdk_string_transactionfragment_search_toast")),
													Toast.LENGTH_LONG).show();
									resultList.setAdapter(null);
								}else{
									// A new adapter replaces the old one each time. The item
									// listener is attached here because onCreateView attaches it
									// only when an adapter already existed.
									resultAdapter=new TransactionOrderAdapter(response.getOrders(), getActivity());
									resultList.setAdapter(resultAdapter);
									resultList.setOnItemClickListener(TransactionSearchFragment.this);
								}
							}else{
								// A nonzero code shows the server's message and leaves the
								// previous list in place.
								ToastUtil.makeToast(hostActivity, response.getMessage(), Toast.LENGTH_LONG).show();
							}
							}
						}
					@Override
					protected void onError(ApiException e) {
						searching = false;
						super.onError(e);
						hideProgress();
						ToastUtil
								.makeToast(
										getActivity(),
										hostActivity
												.getResources()
												.getString(
														ResourceIds
																.getStringId(
																		hostActivity,
																		"com_mobogenie_paysdk_network_err")),
										Toast.LENGTH_LONG).show();
					}
				};
				// The request takes the dates from the fields at send time, and the user id from
				// stored preferences rather than from the cyUserId argument.
				TransactionSearchRequest request=new TransactionSearchRequest();
				request.setIsCharge(isCharge);
				request.setStartDate(startDateEdit.getText().toString());
				request.setEndDate(endDateEdit.getText().toString());
				request.setCyUserId(SdkPreferences.getInstance(getActivity()).getUserId());
				task.execute(request);
			}
		}
	}

	/**
	 * Builds a fresh dialog on every call, replacing the fields held for the previous one.
	 * isStartTime chooses which field the confirm button writes.
	 */
	private void showDatePicker(final boolean isStartTime, EditText editText) {
		datePickerDialog = new Dialog(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(
				ResourceIds.getLayoutId(getActivity(),
						"com_prinevia_paysdk_time_picker"), null);
		datePicker = (DatePicker) view.findViewById(ResourceIds.getViewId(
				getActivity(), "dpPicker"));
		sureButton = (Button) view.findViewById(ResourceIds.getViewId(
				getActivity(), "sure"));
		cancelButton = (Button) view.findViewById(ResourceIds.getViewId(
				getActivity(), "cancel"));
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTime(new Date());
		int year = tempCalendar.get(Calendar.YEAR);
		int moth = tempCalendar.get(Calendar.MONTH);
		int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
		// The field text is parsed back from year-MM-dd, and the month is lowered by one for the
		// zero-based picker, so "03" opens on picker month 2. An empty field starts the picker on
		// today.
		if (!TextUtils.isEmpty(editText.getText().toString())) {
			String str = editText.getText().toString();
			String[] dates = str.split("-");
			datePicker.init(Integer.valueOf(dates[0]),
					Integer.valueOf(dates[1]) - 1, Integer.valueOf(dates[2]),
					null);
		} else {
			datePicker.init(year, moth, day, null);
		}
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker month is raised back by one and, like the day, padded to two digits,
				// matching the format set in onCreateView.
				String m = datePicker.getMonth() + 1 + "";
				String d = datePicker.getDayOfMonth() + "";
				if (datePicker.getMonth() + 1 < 10)
					m = "0" + m;
				if (datePicker.getDayOfMonth() < 10)
					d = "0" + d;
				if (isStartTime)
					startDateEdit.setText(datePicker.getYear() + "-" + m + "-"
							+ d);
				else
					endDateEdit.setText(datePicker.getYear() + "-" + m + "-"
							+ d);
				dismissDatePicker();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDatePicker();
			}
		});
		datePickerDialog.setContentView(view);
		datePickerDialog.show();
	}
	/**
	 * Fetches the full detail for a tapped order. On code 0 the detail is attached to the order;
	 * otherwise the server's message is shown. In both cases, and also on a network error, a
	 * detail fragment is pushed with the order under "searchresult", so it opens even without the
	 * detail.
	 */
	public void openSearchResult(final TransactionOrder order){
		TransactionDetailTask task=new TransactionDetailTask(hostActivity){
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}
			@Override
			protected void onSuccess(TransactionDetailResponse response) {
				super.onSuccess(response);
				hideLoading();
				if(response.getCode()==0){
					order.setDetail(response.getOrder());
				}else{
					ToastUtil.makeToast(hostActivity, response.getMessage(), Toast.LENGTH_LONG).show();
				}
				Bundle bundle=new Bundle();
				TransactionDetailFragment fragment = new TransactionDetailFragment();
				bundle.putSerializable("searchresult", order);
				fragment.setArguments(bundle);
				hostActivity.addFragment(fragment, cyUserId, amount, currency, isCharge);
			}
			
			@Override
			protected void onError(ApiException e) {
				super.onError(e);
				hideLoading();
				Bundle bundle=new Bundle();
				TransactionDetailFragment fragment = new TransactionDetailFragment();
				bundle.putSerializable("searchresult", order);
				fragment.setArguments(bundle);
				hostActivity.addFragment(fragment, cyUserId, amount, currency, isCharge);
			}
		};
		TransactionDetailRequest request=new TransactionDetailRequest();
		request.setOrderId(order.getOrderId());
		task.execute(request);
		
	}

	private void dismissDatePicker() {
		if(null!=datePickerDialog){
			datePickerDialog.cancel();	
		}
	}
	/**
	 * showProgress and hideProgress swap visibility, so exactly one of the progress layout and the
	 * list is shown.
	 */
	private void showProgress(){
		progessLayout.setVisibility(View.VISIBLE);
		resultList.setVisibility(View.GONE);
	}
	private void hideProgress(){
		progessLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
	}
	@Override
	public boolean onBackKey(int keyCode,KeyEvent event) {
		// Key code 100 pops the fragment even while a search runs. Any other key is swallowed by
		// returning true during a search, and otherwise pops the fragment.
		if (keyCode == 100) {
			hostActivity.popFragment();
			return false;
		} else {
			if (searching) {
				// 搜索中，拦截返回键
				return true;
			} else {
				// 返回上级页面
				hostActivity.popFragment();
				return false;
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter comes from the clicked list, so the item matches the rows currently shown.
		TransactionOrderAdapter adapter=(TransactionOrderAdapter)parent.getAdapter();
		TransactionOrder result=(TransactionOrder)adapter.getItem(position);
		openSearchResult(result);
	}

}
