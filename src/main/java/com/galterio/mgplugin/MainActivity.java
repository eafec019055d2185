/*
 * Serves as the Unity player activity that connects the game to in-app payment, ad and analytics
 * SDKs. On create it records the device model, country and ID, starts a background lookup of the
 * advertising ID, and sends a device-info event through UMGameAgent. The game then calls
 * initMGPlugin with a wallet name, which chooses the payment setup and the second ad unit. Next it
 * calls a upay* method, which stores the Unity callback target and level and starts a PrineVia or
 * Fortumo purchase. Payment results come back through onActivityResult and go to per-provider
 * handlers, which notify Unity via payDone and log completion or failure events. Displayed and
 * submitted prices come from a tier-by-country table indexed by the detected country.
 */
package com.galterio.mgplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ninegame.payment.sdk.SDKCore;
import com.nx.a.m;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import mp.PaymentRequest;
import mp.PaymentResponse;

public class MainActivity extends UnityPlayerActivity{

	public final String LOG_TAG = "MainActivity";

	/**
	 * Set to this activity at the start of onCreate; every SDK call and the advertising-ID thread
	 * use it, so nothing here may run before onCreate.
	 */
	public static Context mContext;

	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	
	//for fortumo
	private static String FORTUMO_SERVICE_ID[] = {"YOUR_FORTUMO_SERVICE_ID_1","YOUR_FORTUMO_SERVICE_ID_2","YOUR_FORTUMO_SERVICE_ID_3","YOUR_FORTUMO_SERVICE_ID_4"};
	private static String FORTUMO_APP_SECRET[] = {"YOUR_FORTUMO_APP_SECRET_1","YOUR_FORTUMO_APP_SECRET_2","YOUR_FORTUMO_APP_SECRET_3","YOUR_FORTUMO_APP_SECRET_4"};
	/**
	 * The ...2 arrays serve wallet ZD and the arrays above serve wallet BD; all four are indexed 0
	 * to 3 by GetFMKeyType, and paybyFortumo checks that range before indexing.
	 */
	private static String FORTUMO_SERVICE_ID2[]={"YOUR_FORTUMO_SERVICE_ID2_1","YOUR_FORTUMO_SERVICE_ID2_2","YOUR_FORTUMO_SERVICE_ID2_3","YOUR_FORTUMO_SERVICE_ID2_4"};
	private static String FORTUMO_APP_SECRET2[]={"YOUR_FORTUMO_APP_SECRET2_1","YOUR_FORTUMO_APP_SECRET2_2","YOUR_FORTUMO_APP_SECRET2_3","YOUR_FORTUMO_APP_SECRET2_4"};
	/**
	 * Request code that makePayment starts the Fortumo activity with and that onActivityResult
	 * matches to route the result back.
	 */
	private static final int FORTUMO_REQUEST_CODE = 30001;
	private static final String[] Paycodes = {"YOUR_PAYCODE_1", "YOUR_PAYCODE_2", "YOUR_PAYCODE_3", "YOUR_PAYCODE_4", "YOUR_PAYCODE_5", "YOUR_PAYCODE_6"};

	private static final String PAYCODE = "Paycode";
	private static final String PRODUCTNUM = "ProductNUM";
	private static final int PRODUCT_NUM = 1;
	private Context context;

	/**
	 * Formats the order time in paybyPrineVia as year-month-day and 24-hour time; Locale.US keeps
	 * the digits ASCII whatever the device locale is.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);

	//for hummermobi
	private static String HUMMERMOBI_KEY_TEST = "YOUR_HUMMERMOBI_TEST_KEY";
	private static String HUMMERMOBI_KEY = "YOUR_HUMMERMOBI_KEY";
	//for admob
	private AdMob mAdMob;
	/**
	 * Second interstitial source, built from WALLET_UNIT_ID; showAdmob alternates between it and
	 * mAdMob.
	 */
	private AdMob mWalletAdMob;
	private static String UNIT_ID = "YOUR_ADMOB_UNIT_ID";
	/**
	 * Overwritten by initMGPlugin for wallets CY and BD before initAdmob reads it; other wallet
	 * names keep the current value.
	 */
	private static String WALLET_UNIT_ID = "";

	private static String[] UNIT_IDs = {"", "YOUR_ADMOB_UNIT_ID_2", "",""};	
	private boolean isNextTrue = false;

	private ProgressDialog mProgressDialog;
	private EditText mPaycodeView;
	private EditText mProductNumView;
	private String mPaycode;
	private int mProductNum = PRODUCT_NUM;

	////for UCPAY
	private static final String UCPay_APP_ID = "YOUR_UCPAY_APP_ID";
	private static final String UCPay_PRI_KEY = "bTkwBcObDyzCqMOpP8KNL8Khw4txwpPCo8O4FzkbwporMUhpwoHDhcOUF3jDrR8ZP8OLw4DCggNdw53DojTDr3JBEsOvwpvCs8Obw6LDqMOmJ8K+WVEIw7tswp4uIRErwo/DicKiOyrDrsOlw4wzwpMRw4BXecK9w5rDk8O5wq9mw6HDm395PcOvw6Q1w4RwPAhvw5B0wp3CpsOvw6vDpsKtwpnDlH/DnDfCkjwbwrAvw4rDkgZKIsKkMsOtbMOYwoc+w7J5eBcdwoAAw5XCtMKLbS7CkMOqwpHDsmoaVMKqZsOvZlMQW2Rkw4jCsMO1UcOwwqkMw67Dg8KkeE7DnHsOHxHCsCzDjGbCjyDCm8OvwrjCh8OKImkQH2nCuhZbwo3CtVtaVMKUw7o9bBA6w43Cs8K/XcOaf1QJXjVkw4PCicOIw6zDocO6w4VMWkbDrkDCoiBsXcOELV/DucOjwpI3WsOaw4RRJsOow4HCi28Awq7DpsOZw4JqV3DCoX7ChgbClsOaw5R2LiZuPMKDB8KVQcKIw6Uaw5XCmsK/KDdlwrnDtFHCjAzCuHzDpURdw73Cq05LHsOINw0mwpDDoMOiFDvCo8KlwrhKWMKGM8KZw7fCsjltw6sDLQlld1IyH8OLEsOrDgjDpVzDlCA+RcO0w55edQ0Xw6bDrsKEwpTDgWI4wrPDgVU4dCwdw7RIw7YuGjbCmT8Aw5DDgsKEw4zCgSR0wo44w4tgwp9fVVBtMcOMwpV1AcOkIcKnw7PDmnsXw6BKGcOyEsOSw4DCs8Kfw5PCtHXDv8KIVsO4cwLDkMOswqDCkA3CmyvCmcONCzzCmsKYccOEGsKdwozDsMK9MhzCgMKmwoMBYcK4wqfDi1nCocO9wqcYw5FKwqLDt0jCk8OYwqfCt8O9QsKrw7bCumwJw4orPmQ2wrjDrcO/aMOJwoI9wpHCq2JlbcKOwovDkRjCsMKHGiU0X8KQwpp2RcK+SMK+Ul7Dg0hYYGN2w7k9F3PDk8OCQMKEw43Dn8OeQkLCsV4VfcKaC03Dsxtpwr4VU8K5QRTDtwttwpbDqwQQw55PfDbClsKkwrkiw6jDuyDCp15/w4gOT8KDEBs/LlMxwoY8K8O0wrfDrMO2VhLCnh16wqfCinEjw6Y3GMKoTm7CmcOeJBk6WDNUDMOJwrHChMO0O8Knw7vCiMOQw4xJw7DDlcOhwpHDucKdecOVw50hVFxbw57DhcKTw7vCpBvDlMOmw7M8F8ORBMK/wql4wq3Cj8Oxw77DlMKJSMKnwqA/bsOhYGo9CsKLM8Ovw4DDiCjDjsKMwqjDscKmwpDCucK3woTCvMKUZWnCqRnDml9SwoXCgMOYwpHCocOOG8O9YTF3wqJbcMOQSkDDnArCjMO5U8OCwrFxPsO3woF9woEsCXt8b8OHw53DgMOiwp5Sw73DpMKcwqEZwr7Ds0UWTUsRO2dZesO8D0zCjsKdC8O7OA/CkiktwrnDqF8qwqR9YMKBRcKJwopew4zDnWppJBMQPFzCn2nCpcKRN8KCwrnDmQYIdMOSw57DjMOvasOybB9jwrEjw73Cq2cww5A1EsOGw7Q8wrEgIMKnw7pTwpU5wqE8w4rCrcKswpXDr8OwIz8bdmAawqwQw4gOw4VsasOIw73Cjj8GOMOdw6rDhcKsAlc5E8Kew55cwq/DlsKxTsKPUHXDo8ObKBY=";
	private static final String UCPay_PUB_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCJ/WjLrSFl7fnjr5p61wTsKmo4xZhu7QrG00cL4mM1fFocOSMq4bHAJ8nklCKd4aNlwEaKk7JzBUiUOjrulSIvsv/KLhwZrjR9WICva4fbO3r7YNstCCQg8JkWES3NSAQwXZog/qba59AvjNPyBv5biwnTkIHemqrjMFq+wbBmQQIDAQAB";

	// price table: rows are price tiers, columns follow countryCodes
	private double prices[][] = {
			{0.99,2.85,1200,69,11000,52.43, 70, 5, 15000, 3, 100, 5,60,0.1},
			{1.99,5.72,2400,150,20000,84.53, 140, 10, 15000, 7, 100, 12,100,0.3},
			{2.99,9.99,2400,150,25000,99, 200, 10, 15000, 10, 100, 12,150,0.4},
			{9.99,9.99,2400,150,500000,159.43, 300, 10, 15000, 20, 500, 12,400,0.5}};
	/**
	 * currencySign, countryCodes and currencyCodes run parallel to the 14 price columns, so a
	 * single index from getCountryId picks the sign, country, currency and price together.
	 */
	private String currencySign[] = {"$", "R$", "د.ع", "INR","Rp","฿","ру","Kr","₫","RM","₨","﷼","₱","¥"};
	private String countryCodes[] = {"DEFAULT","BR", "IQ", "IN","ID","TH","RU","TR","VN","MY","PK","SA","PH","CN"};
	private String currencyCodes[] = {"USD","BRL", "IQD", "INR","IDR","THB","RUB","TRY","VND","MYR","PKR","SAR","PHP","CNY"};

	private String DeviceCountry = "";
	private String DeviceModel = "";
	private String DeviceId = "";

	/**
	 * Column into the price and currency arrays; it stays 0 (DEFAULT, USD) when the detected
	 * country is not listed.
	 */
	private int DeviceCountryId = 0;

	private String uProductName = "";
	/**
	 * Unity GameObject and method names that payDone sends the purchased item to; the upay*
	 * methods set them before each purchase.
	 */
	private String uGameObject = "";
	private String uCallBack = "";
	/**
	 * Level reported with PayComplete events; the three-argument upay* overloads leave the
	 * previous value in place.
	 */
	private String uLevel = "";

	/**
	 * Filled in by the background thread in getIdThread; they stay empty until it finishes, so
	 * events sent earlier report empty strings.
	 */
	private String advertise_id = "";
	private String advertise_isLAT = "";
	
	private String WalletName = "";

	/**
	 * Chooses which ad unit the next showAdmob call uses; starting as true means mAdMob goes
	 * first.
	 */
	private boolean isMGAD = true;

	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// mContext must be set first, because the ID thread, getDeviceInfo and the analytics calls
		// all use it.
		mContext = this;
		
		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(mContext);
		//to get advertise id
		createGetIdThread();

		// getDeviceInfo must run before sendDeviceInfo, which sends the country, model and ID that
		// getDeviceInfo stores.
		getDeviceInfo();
		
		sendDeviceInfo();
	}
		
	/**
	 * Selects per-wallet setup from a short code. CY initialises PrineVia and takes UNIT_IDs[0] as
	 * the wallet ad unit, BD takes UNIT_IDs[1], UC only logs, and any other name logs an error.
	 * initAdmob runs in every case, after WALLET_UNIT_ID is chosen, so the wallet ad is built from
	 * the chosen unit.
	 */
	public void initMGPlugin( String _WalletName)
	{
		Log.d(LOG_TAG, "initMGPlugin");
		WalletName = _WalletName;
				
		if(WalletName.equals("CY")){
			Log.d(LOG_TAG, "cy");
			initPrineVia();
			WALLET_UNIT_ID = UNIT_IDs[0];
		}
		else if(WalletName.equals("BD")){
			Log.d(LOG_TAG, "bd");
			WALLET_UNIT_ID = UNIT_IDs[1];
		}
		else if(WalletName.equals("UC"))			{
			Log.d(LOG_TAG, "uc");
		}
		else{
			Log.d(LOG_TAG, "init error no such wallet");
		}

		initAdmob();
	}

	/**
	 * Logs an onpayClick event when a purchase starts, tagged with the device and advertising
	 * details.
	 */
	private void UMPayClick(String item_id){
			Log.d(LOG_TAG, "onpayClick");
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("Country", DeviceCountry);
			map.put("ProductName",item_id);
			map.put("advertise_id", advertise_id);
			map.put("advertise_isLAT",  advertise_isLAT);
			map.put("DeviceModel", DeviceModel);
			map.put("DeviceId", DeviceId);
			UMGameAgent.onEvent(mContext,"onpayClick", map);
	}

	/**
	 * Reports a PrineVia success using the country, currency and amount from the returned order
	 * rather than the device values, plus the stored level.
	 */
	private void UMCYPayComplete(PaymentResult result){
		Log.d(LOG_TAG, "UMCYPayComplete");
		HashMap<String, String> map=new HashMap<String, String>();
			map.put("Country", result.getOrder().getCountry());
			map.put("Currency", result.getOrder().getCurrency());
			map.put("Amount", Double.toString(result.getOrder().getAmount()));
			map.put("ProductName",result.getOrder().getProductName());
			map.put("Level", uLevel);
			map.put("advertise_id", advertise_id);
			map.put("advertise_isLAT",  advertise_isLAT);
			map.put("DeviceModel", DeviceModel);
			map.put("DeviceId", DeviceId);
		UMGameAgent.onEvent(mContext,"PayComplete", map);
	}	
	
	/**
	 * Reports a Fortumo success; amount and currency come from the response as strings, while the
	 * country is the detected device country.
	 */
	private void UMBDPayComplete(PaymentResponse mResponse){
		Log.d(LOG_TAG, "UMBDPayComplete");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("Country", DeviceCountry);
		map.put("Currency", mResponse.getPriceCurrency());
		map.put("Amount", mResponse.getPriceAmount());
		map.put("ProductName",mResponse.getProductName());
		map.put("Level", uLevel);
		map.put("advertise_id", advertise_id);
		map.put("advertise_isLAT",  advertise_isLAT);
		map.put("DeviceModel", DeviceModel);
		map.put("DeviceId", DeviceId);
		UMGameAgent.onEvent(mContext,"PayComplete", map);
	}

	/**
	 * Records a PayComplete with only the item id, level and device details, with no amount or
	 * currency.
	 */
	private void UMCMMBPayComplete(String item_id){
		Log.d(LOG_TAG, "UMBDPayComplete");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("Country", DeviceCountry);
		map.put("ProductName",item_id);
		map.put("Level", uLevel);
		map.put("advertise_id", advertise_id);
		map.put("advertise_isLAT",  advertise_isLAT);
		map.put("DeviceModel", DeviceModel);
		map.put("DeviceId", DeviceId);
		UMGameAgent.onEvent(mContext,"PayComplete", map);
	}
	
	/**
	 * Sends the PrineVia error code's string form together with the device country.
	 */
	private void UMCYPayFailed(PaymentErrorCode errorCode){
		Log.d(LOG_TAG, "UMBDPayFailed");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("errorCode", errorCode.toString());
		map.put("Country", DeviceCountry);
		UMGameAgent.onEvent(mContext,"PayFailed", map);
		
	}	
	
	/**
	 * Used when the Fortumo activity returns without RESULT_OK; the reason is always reported as
	 * user cancel.
	 */
	private void UMBDPayFailed(){
		Log.d(LOG_TAG, "UMBDPayFailed");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("errorCode", "user cancel");
		map.put("Country", DeviceCountry);
		UMGameAgent.onEvent(mContext,"PayFailed", map);
	}	
	
	/**
	 * Used when Fortumo reports billing status 3; it records what was being bought but no level or
	 * device details.
	 */
	private void UMBDPayFailed(PaymentResponse mResponse){
		Log.d(LOG_TAG, "UMBDPayFailed");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("Country", DeviceCountry);
		map.put("Currency", mResponse.getPriceCurrency());
		map.put("Amount", mResponse.getPriceAmount());
		map.put("ProductName",mResponse.getProductName());
		UMGameAgent.onEvent(mContext,"PayFailed", map);
	}

	/**
	 * Adds Country to the caller's map before sending, so the map passed in is changed.
	 */
	public void UMCMMBPayFailed(HashMap<String, String> map){
		Log.d(LOG_TAG, "UMBDPayFailed");
		map.put("Country", DeviceCountry);
		UMGameAgent.onEvent(mContext,"PayFailed", map);
	}
	
	/**
	 * Forwards level progress to UMGameAgent under whatever level name the game supplies.
	 */
	public void startLevel(String level){
		Log.d(LOG_TAG, "startLevel");
		UMGameAgent.startLevel(level);
	}
	
	public void failLevel(String level){
		Log.d(LOG_TAG, "failLevel");
		UMGameAgent.failLevel(level);
	}
	
	
	
	public void finishLevel(String level){
		Log.d(LOG_TAG, "finishLevel");
		UMGameAgent.finishLevel(level);
	}
	
	/**
	 * Sends the values getDeviceInfo stored; onCreate calls it right after that method.
	 */
	public void sendDeviceInfo(){
		Log.d(LOG_TAG, "sendDeviceInfo");
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("DeviceCountry", DeviceCountry);
		map.put("DeviceModel", DeviceModel);
		map.put("DeviceId", DeviceId);



		UMGameAgent.onEvent(mContext,"deviceinfo", map);
		Log.d(LOG_TAG, map.toString());

	}

	/**
	 * Case-insensitive linear search, so the lowercase SIM ISO code from getDeviceInfo still
	 * matches: "br" returns 1. Unknown codes, and "DEFAULT" itself, return 0.
	 */
	public int getCountryId(String CountryCode){
		int id = 0;
		for(id=0;id<countryCodes.length; id++){
			if(CountryCode.equalsIgnoreCase(countryCodes[id])){
				return id;
			}
		}

		return 0;
	}
		
	/**
	 * Maps the item to a price tier the same way GetFMKeyType does, then joins the sign and price
	 * for the device country. Example: VALUE_PACK is tier 1, so with DeviceCountryId 4 it returns
	 * "Rp 20000.0", since String.valueOf on a double keeps the .0. Unknown ids return "999999".
	 */
	public String getPrice(String item_id){		
		Log.d(LOG_TAG, DeviceCountry+" "+DeviceCountryId+" ");
		
		
		if (item_id.equals("COINS_10K")) {
			return  currencySign[DeviceCountryId]+" "+String.valueOf(prices[0][DeviceCountryId]);
    	} else if (item_id.equals("FULL_LIFE")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[0][DeviceCountryId]);
    	} else if (item_id.equals("WIPE_BOMB")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[0][DeviceCountryId]);
    	} else if (item_id.equals("UNLOCK_WEAPONS")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[1][DeviceCountryId]);
    	} else if (item_id.equals("VALUE_PACK")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[1][DeviceCountryId]);
    	} else if (item_id.equals("MAX_POWERUP")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[2][DeviceCountryId]);
    	} else if (item_id.equals("MAX_3LIFE")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[1][DeviceCountryId]);
    	} else if (item_id.equals("COINS_150K")) {
    		return currencySign[DeviceCountryId]+" "+String.valueOf(prices[3][DeviceCountryId]);
    	} 
		return "999999";

	}

	////CY pay/////
	public void initPrineVia(){
		Log.d(LOG_TAG,  "init PrineVia!");	
		PrineVia.init(getApplicationContext());	
	}
	
	/**
	 * Builds a PrineVia order that carries a price for every country column of the item's tier, so
	 * the SDK receives the full 14-entry price list rather than one price. item_id must be one
	 * that GetFMKeyType maps, because its result indexes prices directly.
	 */
	public void paybyPrineVia(String item_id){
		Log.d(LOG_TAG, "paybyPrineVia itemId: " + item_id);
		UMPayClick(item_id);
		int price_idx = GetFMKeyType(item_id);
		// A random UUID with its dashes removed gives a 32-character hex order ID.
		String orderId = UUID.randomUUID().toString().replaceAll("-", "");
	    Order order = new Order();
	    for(int i = 0; i < prices[price_idx].length; i++){
	    	Log.d(LOG_TAG, "order: country: " + countryCodes[i] + " currency" + currencyCodes[i] + " price: "+ prices[price_idx][i]);
			Price priceTmp = new Price();
			priceTmp.setProductName(item_id);
    		priceTmp.setCountry(countryCodes[i]);
    		priceTmp.setCurrency(currencyCodes[i]);
    		priceTmp.setAmount(prices[price_idx][i]);
    		order.addPrice(priceTmp);    		    		
		
		}
	    order.setOrderID(orderId);
   		order.setCpUserId("");
    	order.setIsCpDeal(false);
    	// The app secret comes from a string resource, not from the constants declared above.
    	order.setAppSecret(getResources().getString(
                    R.string.cypaysdk_app_secret));
    	Date curDate = new Date(System.currentTimeMillis());
		String formattedTime = sdf.format(curDate);
    	order.setCpOrderTime(formattedTime);

	    Log.d(LOG_TAG, "paybyPrineVia order: " + order.toString());
	    PrineVia.payWithMobile((Activity) mContext, order); 
	
		}
	
	/**
	 * Reads the SDK result from the intent extras: code 200 carries a PaymentResult under
	 * "result", and 201 carries a PaymentErrorCode under "ec". Any other code is ignored.
	 */
	private void onPaymentResultByCY(int resultCode, Intent data){
	
        if(resultCode == 200) { // payment succeeded
            PaymentResult result = (PaymentResult) data.getSerializableExtra("result");
    		Log.d(LOG_TAG, "PrineVia payment successful!!" +" order: " + result.getOrder().toString());
    		// Unity is told before the analytics event is sent, using the product name echoed back
    		// in the returned order.
    		payDone( result.getOrder().getProductName());
    		UMCYPayComplete(result);

          
        } else if(resultCode == 201) { // payment failed
            PaymentErrorCode errorCode = (PaymentErrorCode) data.getSerializableExtra("ec");
            Log.d(LOG_TAG, "PrineVia payment failed!!" +" errorCode: "+ errorCode.toString());
        	
            UMCYPayFailed(errorCode);
        	Toast.makeText(this,"Payment Failed :"+ errorCode.toString(),Toast.LENGTH_LONG).show();
        }		
	}
	
	/**
	 * Starts a consumable Fortumo purchase with the service ID and secret chosen by key type and
	 * wallet. The click event is sent before the range check, so even an unknown item (key type
	 * -1) is logged as a click before returning.
	 */
	public void paybyFortumo(String item_id){
		Log.d(LOG_TAG, "paybyFortumo itemId: " + item_id);
		UMPayClick(item_id);
		int keytype = GetFMKeyType(item_id);
		if(keytype < 0 ||keytype > 3)return;

		PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder(); 

		builder.setDisplayString("coin"); 

		// Wallet BD uses the first array pair and ZD the second; any other wallet name leaves the
		// service unset on the builder.
		if(WalletName.equals("BD"))
		{builder.setService(FORTUMO_SERVICE_ID[keytype], FORTUMO_APP_SECRET[keytype]);}
		else if(WalletName.equals("ZD"))
		{builder.setService(FORTUMO_SERVICE_ID2[keytype], FORTUMO_APP_SECRET2[keytype]);}

		builder.setProductName(item_id);

		builder.setConsumable(true);

		makePayment(builder.build());
	}
	
	
	/**
	 * A null intent is ignored entirely. With RESULT_OK the billing status decides the outcome:
	 * pending only logs and neither notifies Unity nor sends an event, failed sends PayFailed, and
	 * billed calls payDone and then PayComplete.
	 */
	private void onPaymentResultByFM(int resultCode, Intent data){
		if (data != null)
		{
			if (resultCode == RESULT_OK) { 
				// PaymentResponse class is used to parse response
				PaymentResponse response = new PaymentResponse(data);

				switch (response.getBillingStatus()) { 
					case 1: // pending
						Log.d(LOG_TAG, "fortumo payment pending!!");
						break; 
					case 3: // failed
						Log.d(LOG_TAG, "fortumo payment failed!!");	
						UMBDPayFailed(response);					
						break; 
					case 2: // billed
						Log.d(LOG_TAG, "fortumo payment success!!");
						
						payDone(response.getProductName());  
						UMBDPayComplete(response);
						
						break; 
					default: 
					break; 
				}
			} 
			else
			{
			// handle failed/cancelled payments
				Log.d(LOG_TAG, "fortumo payment cancel!!");
				UMBDPayFailed();
				

			}
		}
	}
	
	
	/**
	 * Launches the Fortumo activity for a result so that its outcome returns through
	 * onActivityResult under FORTUMO_REQUEST_CODE.
	 */
	protected final void makePayment(PaymentRequest payment) {

        startActivityForResult(payment.toIntent(mContext), FORTUMO_REQUEST_CODE);
    }
	
	/**
	 * Maps each of the eight item ids to a price tier from 0 to 3, which indexes both the rows of
	 * prices and the Fortumo arrays. For example, MAX_3LIFE gives 1 and unknown ids give -1.
	 * getPrice repeats this mapping and must stay in step with it.
	 */
	private int GetFMKeyType(String item_id){
		
		if(item_id.equals("COINS_10K")) return 0;
		else if(item_id.equals("FULL_LIFE")) return 0;
		else if(item_id.equals("WIPE_BOMB")) return 0;
		else if(item_id.equals("UNLOCK_WEAPONS")) return 1;
		else if(item_id.equals("VALUE_PACK")) return 1;
		else if(item_id.equals("MAX_POWERUP")) return 2;
		else if(item_id.equals("MAX_3LIFE")) return 1;
		else if(item_id.equals("COINS_150K")) return 3;
		else return -1;
	}
	
	/**
	 * Returns fixed rupee prices whatever the detected country, though the country is still
	 * logged; for example, COINS_150K gives "INR 99" and unknown ids give "999999".
	 */
	public String getUCPrice(String item_id){
		
		Log.d(LOG_TAG, DeviceCountry+" "+DeviceCountryId+" ");
		
		
        
		if (item_id.equals("COINS_10K")) {
			return  "INR "+"10";
		} else if (item_id.equals("FULL_LIFE")) {
    		return  "INR "+"10";
    	} else if (item_id.equals("WIPE_BOMB")) {
    		return  "INR "+"10";
    	} else if (item_id.equals("UNLOCK_WEAPONS")) {
    		return  "INR "+"20";
    	} else if (item_id.equals("VALUE_PACK")) {
    		return  "INR "+"20";
    	} else if (item_id.equals("MAX_POWERUP")) {
    		return  "INR "+"30";
    	} else if (item_id.equals("MAX_3LIFE")) {
    		return  "INR "+"20";
    	} else if (item_id.equals("COINS_150K")) {
    		return  "INR "+"99";
    	} 
		return "999999";

	}

	////admob//////
	public void initAdmob(){
		Log.d(LOG_TAG, "initAdmob");
		// Both units are built here, so initAdmob must run after WALLET_UNIT_ID is chosen;
		// initMGPlugin calls it in that order.
		mAdMob = new AdMob((Activity) mContext, UNIT_ID, "MEDIUM_RECTANGLE", true, UNIT_ID, "", false);
		mWalletAdMob = new AdMob((Activity) mContext, WALLET_UNIT_ID, "MEDIUM_RECTANGLE", true, WALLET_UNIT_ID, "", false);
	}

	// alternates between the two interstitial units
	public void showAdmob(){
		Log.d(LOG_TAG, "showAdmob");
		// Each call flips isMGAD, so successive calls go mAdMob, wallet unit, mAdMob, and so on.
		if(isMGAD)
			{
				mAdMob.requestInterstitial();
				isMGAD = false;
				Log.d(LOG_TAG, "1");
		}
		else
			{
				mWalletAdMob.requestInterstitial();	
				isMGAD = true;
				Log.d(LOG_TAG, "2");
		}
	}
		
	////Hummermobi////
	public void initHummermobi(){

			Log.d(LOG_TAG, "mb");


		m nxInstance=m.getInstance( getApplicationContext() );

        com.ose.a.m oseInstance = com.ose.a.m.getInstance( getApplicationContext() );
        nxInstance.setKey(HUMMERMOBI_KEY_TEST);
        oseInstance.setKey(HUMMERMOBI_KEY_TEST);
				
	}
			
	/**
	 * Stores the Unity callback target and level before paying, because payDone and the
	 * PayComplete event read them later when the result arrives.
	 */
	public void upaybyCY(String item_id, String _ugameobject, String _ucallback, String _Level){			
	    uProductName = item_id;
		uGameObject = _ugameobject;
		uCallBack = _ucallback;
		uLevel = _Level;
			
		paybyPrineVia(item_id);
	}

	
	////Fortumo pay BD//////	
	public void upaybyBD(String item_id, String _ugameobject, String _ucallback, String _Level){			
		uProductName = item_id;
		uGameObject = _ugameobject;
		uCallBack = _ucallback;
		uLevel = _Level;
		paybyFortumo(item_id);
	}
	////UC pay/////	

	
	
	public void upaybyUC(String item_id, String _ugameobject, String _ucallback, String _Level){			
		uProductName = item_id;
		uGameObject = _ugameobject;	
		uLevel = _Level;	
		uCallBack = _ucallback;
	}	
	
	public void uinit7K(){					
		Log.d(LOG_TAG, "init7k");
	}
	
	public void upayby7K(String item_id, String _ugameobject, String _ucallback, String _Level){			
		uProductName = item_id;
		uGameObject = _ugameobject;
		uLevel = _Level;
		uCallBack = _ucallback;
	}
	
	/**
	 * Same as the four-argument form, but uLevel keeps whatever an earlier call set.
	 */
	public void upaybyCY(String item_id, String _ugameobject, String _ucallback){			
	    uProductName = item_id;
		uGameObject = _ugameobject;
		uCallBack = _ucallback;
		
		paybyPrineVia(item_id);
		
		
	}
	
	public void upaybyBD(String item_id, String _ugameobject, String _ucallback){			
		uProductName = item_id;
		uGameObject = _ugameobject;		
		uCallBack = _ucallback;
		paybyFortumo(item_id);
	}

	public void upaybyUC(String item_id, String _ugameobject, String _ucallback){			
		uProductName = item_id;
		uGameObject = _ugameobject;
		uCallBack = _ucallback;
	}	
	
	/**
	 * UnitySendMessage calls the method named uCallBack on the GameObject named uGameObject, with
	 * the item id as its string argument; a upay* call must have set both first.
	 */
	private void payDone( String item_id){
		UnityPlayer.UnitySendMessage(uGameObject, uCallBack, item_id);
	}

	private void getDeviceInfo(){

		DeviceModel = Build.BRAND  + " " +Build.MODEL;
		Log.d(LOG_TAG, "DeviceModel: " + DeviceModel);

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null)
		{
			// getSimCountryIso gives a lowercase two-letter code, or an empty string when no SIM
			// country is known, which triggers the locale fallback below.
			DeviceCountry = tm.getSimCountryIso();// sim card
		}

		if(DeviceCountry.equals(""))
		{
			DeviceCountry = mContext.getResources().getConfiguration().locale.getCountry();// fall back to locale
		}

		// Must follow the country lookup; an unlisted country maps to column 0.
		DeviceCountryId = getCountryId(DeviceCountry);

		DeviceId = tm.getDeviceId();
		Log.e(LOG_TAG, "info: " + DeviceId);

	}

	/**
	 * Runs the lookup off the main thread, since AdvertisingIdClient.getAdvertisingIdInfo blocks
	 * and must not be called on the main thread.
	 */
	public void createGetIdThread(){
		new Thread(new Runnable() {
			public void run() {
				getIdThread();
			}
		}).start();
	}

	private void getIdThread(){
		Log.d(LOG_TAG, "getidthread start");
		AdvertisingIdClient.Info mInfo = null;
		try {
			mInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
			advertise_id = mInfo.getId();
			advertise_isLAT = mInfo.isLimitAdTrackingEnabled()?"true":"false";
			Log.d(LOG_TAG, "getidthread advertise: "+ advertise_id);

		} catch (IOException e) {
			// Each handled failure except IllegalStateException stores an error text in
			// advertise_id, so events show why no ID is present; advertise_isLAT keeps its
			// previous value.
			Log.d(LOG_TAG, "error connecting");	
			advertise_id = "error connecting";
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.d(LOG_TAG, "Google Play services is not available");	
			advertise_id = "Google Play services is not available";
		}catch(IllegalStateException e){
			Log.d(LOG_TAG, "IllegalStateException");	
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			Log.d(LOG_TAG, "GooglePlayServicesRepairableException");	
			advertise_id = "GooglePlayServicesRepairableException";
			e.printStackTrace();
		}	 

	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results are routed by request code: 1000 goes to the PrineVia handler,
		// FORTUMO_REQUEST_CODE is the code makePayment uses, and any other code reaches the Unity
		// activity's own handler.
		if(requestCode == 1000)
		{
			onPaymentResultByCY( resultCode, data);
		}		
		else if (requestCode == FORTUMO_REQUEST_CODE) 
		{ 
			onPaymentResultByFM( resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	@Override 
	public void onPause() { 
		super.onPause();
		// Pairs with the onResume call below so that UMGameAgent can track sessions.
		UMGameAgent.onPause(mContext);
	}
 
	@Override 
	public void onResume() { 
		super.onResume();
		UMGameAgent.onResume(mContext);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		UMGameAgent.onKillProcess(mContext);
		SDKCore.exitSDK(this);
	}

}
