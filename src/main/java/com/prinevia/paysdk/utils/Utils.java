/*
 * Static helpers for the payment SDK: device and network identity (country, SIM operator, app and
 * device IDs, MAC, IMEI, IP address), hex digests, URL building, amount formatting and small UI
 * helpers. Several lookups keep results in static string caches that start empty. An empty or null
 * cache counts as unset, so a lookup that yielded nothing is tried again on the next call. Several
 * lookup failures are logged and turned into empty strings or null, while getAppId throws when its
 * manifest entry is missing.
 */
package com.prinevia.paysdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.prinevia.sdk.LogUtils;
import com.prinevia.sdk.NetworkUtils;
import com.prinevia.sdk.ResourceIds;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils
{
    /**
     * Name of the meta-data entry under the manifest's application element that getAppId reads.
     */
    public static final String APP_ID = "com.prinevia.sdk.ApplicationId";
    private static final String TAG = Utils.class.getName();
    private static String cachedAppId = "";
    private static String cachedDeviceId = "";
    private static String cachedMacAddress = "";
    private static String cachedImei = "";
    /**
     * IDR amounts are grouped in US style; every other currency falls back to the device locale in
     * formatCurrencyAmount.
     */
    private static final HashMap<String, Locale> currencyLocales =
            new HashMap<String, Locale>() {{put("IDR", Locale.US);}};

    /**
     * Class.forName also initializes the class, running its static initializers. Only
     * ClassNotFoundException is caught and turned into false; linkage errors propagate.
     */
    public static boolean isClassAvailable(String className)
    {
        boolean result = false;
        try
        {
            Class.forName(className);
            result = true;
        }
        catch (ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
        }
        return result;
    }

    /**
     * Captures the current thread's stack, joins the frames with no separator, logs it between two
     * marker lines and returns it.
     */
    public static String logStack(String tag)
    {
        Log.d(tag, "------------------------------------>>>>>>>>");
        final StackTraceElement[] ste = Thread.getAllStackTraces().get(Thread.currentThread());
        StringBuffer stackNode = new StringBuffer();
        final int length = ste.length;
        for (int i = 0; i < length; i++)
            stackNode.append("" + ste[i]);
        Log.d(tag, stackNode.toString());
        Log.d(tag, "<<<<<<<<<<<------------------------------------");
        return stackNode.toString();
    }

    /**
     * @param context context of the calling application
     * @param country preferred country ISO code; if empty it is taken from the SIM or the locale
     * @return valid country ISO code, default return "US"
     */
    public static String getCountryIso(Context context, final String country)
    {
        LogUtils.checkNotNull(context, "Class : Utils   Method: getCountryIso "
                        + "Context");
        String realCountry = "";
        // An explicit country is only trimmed, not checked, so "IDN" is returned as is; the
        // two-letter check and the "US" default apply only to the fallback path.
        if (!TextUtils.isEmpty(country)) {
            realCountry = country.trim();  
        } else {
            // Fall back to the SIM country, then to the locale
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = "";
            if (manager != null) {
                iso = manager.getSimCountryIso();
            }
            // Example: with no SIM country and locale country "GB" the result is "GB"; an empty
            // locale country ends as "US".
            realCountry = !TextUtils.isEmpty(iso) ? iso : getDefaultCountry(context);
            realCountry = realCountry.trim();
            if (TextUtils.isEmpty(realCountry) || realCountry.length() != 2) {
                realCountry = "US";  
            }
        }
        return realCountry;
    }

    private static String getDefaultCountry(Context context)
    {
        // Empty when the locale carries no country, which getCountryIso turns into "US".
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * MCC is Mobile Country Code
     * MNC is Mobile Network Code
     * @param context context of the calling application
     * @return MCC+MNC of the SIM operator, or "" without a telephony service
     */
    public static String getMCCMNC(Context context)
    {
        String mccmnc = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            // Empty without a SIM or operator; otherwise three MCC digits followed by two or three
            // MNC digits.
            mccmnc = manager.getSimOperator();
        }
        return mccmnc;
    }

    public static String getPhoneNumber(Context context)
    {
        TelephonyManager telMr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMr.getLine1Number();   
    }

    /**
     * Returns the cached id after the first success. With no meta-data block at all, info.metaData
     * is null, and the NullPointerException comes from getString without the explanatory message.
     */
    public static String getAppId(Context context)
    {
        LogUtils.checkNotNull(context, "context");
        String appId = "";
        if (!TextUtils.isEmpty(cachedAppId))
        {
            appId = cachedAppId; 
        }
        else
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info;
            try
            {
                info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = info.metaData;
                cachedAppId = bundle.getString(APP_ID);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                DebugUtils.v(TAG, "NameNotFoundException:" + e.getMessage()); 
            }
            // Also reached after NameNotFoundException, which leaves the cache empty, so the
            // explicit exception is thrown.
            if (!TextUtils.isEmpty(cachedAppId))
            {
                appId = cachedAppId;
            }
            else
            {
                throw new NullPointerException("Please check AndroidManifest.xml file if there"
                        + " is a  meta-data tag named "
                        + APP_ID
                        + ".");
            }
        }
        return appId;
    }

    /**
     * Reads ANDROID_ID on every call, since nothing here stores it in cachedDeviceId.
     */
    public static String getDeviceId(Context context)
    {
        String deviceId = "";
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            deviceId = cachedDeviceId;
        } else {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
    
    /**
     * The Calendar's GMT zone does not reach the output: SimpleDateFormat uses the device's
     * default zone, so "Z" yields its current offset, such as "+0530", which is reshaped to
     * "GMT+05:30".
     */
    public static String getTimeZone()
    {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String timeZone = sdf.format(cal.getTime());
        return "GMT" + timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);
    }

    public static boolean isSimCardAvailable(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // Any other state, including locked or not-ready SIMs, counts as available.
        return (simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN);
    }

    /**
     * Returns 32 lowercase hex digits of the UTF-8 bytes, or null if the digest or encoding is
     * unavailable; a null input throws.
     */
    public static String md5(final String strSrc)
    {
        MessageDigest md;
        String strDes = null;
        try
        {
            md = MessageDigest.getInstance("MD5");
            byte[] bt = strSrc.getBytes("UTF-8");
            byte[] digest = md.digest(bt);

            StringBuilder hexString = new StringBuilder(digest.length * 2);
            for (byte data : digest)
            {
                // Masking with 0xFF reads the byte as unsigned, so -1 prints as "ff" rather than
                // as a negative number.
                hexString.append(String.format("%02x", data & 0xFF));
            }
            strDes = hexString.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return strDes;
    }

    /**
     * A non-empty algorithmName such as "SHA-1" replaces SHA-256, and an unknown name returns
     * null. Unlike md5, the input is encoded with the platform default charset, so non-ASCII text
     * hashes according to that charset.
     */
    public static String SHA256(String szData, String algorithmName)
    {
        byte[] buff = szData.getBytes();
        MessageDigest mdEnc;
        try
        {
            String digestAlgorithm = "SHA-256";
            if (algorithmName != null && !algorithmName.equals(""))
                digestAlgorithm = algorithmName;
            mdEnc = MessageDigest.getInstance(digestAlgorithm);
            mdEnc.update(buff);
            return bytes2Hex(mdEnc.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
        }
        return null;
    }
    /**
     * Adding 0x100 forces three hex digits, so dropping the first keeps a zero-padded pair: 0x0a
     * becomes "10a", then "0a". The output matches bytes2Hex.
     */
    public static String byteArrayToHexString(byte[] b)
    {
        String result = "";
        for (int i = 0; i < b.length; i++)
        {
          result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }
    /**
     * Pads single digits by hand, e.g. 5 gives "5", then "05".
     */
    public static String bytes2Hex(byte[] bytes)
    {
        String result = "";
        for (int i = 0; i < bytes.length; i++)
        {
            String strTemp = Integer.toHexString(bytes[i] & 0xFF);
            if (strTemp.length() == 1)
                result += "0";
            result += strTemp;
        }
        return result;
    }

    /**
     * The path is used as already encoded, while keys and values are percent-encoded, e.g. "/pay"
     * with a="1 2" gives "/pay?a=1%202". Parameter order follows HashMap iteration, not insertion.
     */
    public static String buildURL(String path, HashMap<String, String> params)
    {
        Uri.Builder builder = new Uri.Builder().encodedPath(path);
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.toString();
    }

    /**
     * The currency code is matched case-insensitively. Example: "idr" with 15000.5 gives
     * "15,000.5", while another currency under a German default locale gives "15.000,5". A null
     * currency throws.
     */
    public static String formatCurrencyAmount(String currency, double amount)
    {
        Locale locale = currencyLocales.get(currency.toUpperCase(Locale.US));
        if (locale == null)
            locale = Locale.getDefault();
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        return nf.format(amount);
    }

    /**
     * An empty cache triggers a Wi-Fi lookup. On SecurityException the error is logged and the
     * still-empty cache is returned, so the next call tries again.
     */
    public static String getMacAddress(Context context)
    {
        String result = "";
        if (!TextUtils.isEmpty(cachedMacAddress))
        {
            result = cachedMacAddress;
        }
        else
        {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                result = wifiInfo.getMacAddress();
                cachedMacAddress = result;
            }
            catch (SecurityException e)
            {
                DebugUtils.e(TAG, DebugUtils.printStackTrace(e));
            }
            result = cachedMacAddress;
        }
        return result;
    }

    /**
     * getDeviceId may return null, which is cached and returned; TextUtils.isEmpty treats null as
     * unset, so the lookup repeats on the next call.
     */
    public static String getIMEI(Context context)
    {
        String result = "";
        if (!TextUtils.isEmpty(cachedImei))
        {
            result = cachedImei;
        }
        else
        {
            try 
            {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                cachedImei = tm.getDeviceId();
            } 
            catch (SecurityException e) 
            {
                e.printStackTrace();
            }
            result = cachedImei;
        }
        return result;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order, uppercased. IPv6 zone suffixes are cut, e.g. "FE80::1%WLAN0" becomes "FE80::1". No
     * match, or any exception including a null interface list, yields "".
     */
    public static String getIPAddress(boolean isIPv4)
    {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface network : interfaces) {
                List<InetAddress> addrs = Collections.list(network.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress().toUpperCase();
                        boolean isIPv4Address = InetAddressUtils.isIPv4Address(ip);
                        if (isIPv4) {
                           if (isIPv4Address) 
                               return ip;
                        } 
                        else
                        {
                            if (!isIPv4Address)
                            {
                                // strip the IPv6 zone suffix
                                int delim = ip.indexOf('%'); 
                                return delim<0 ? ip : ip.substring(0,delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        return "";
    }

    /**
     * Locale.toString gives forms like "en_US" or just "en"; an empty default locale string falls
     * back to "en_US".
     */
    public static String getLanguage()
    {
        String lang = Locale.getDefault().toString();
        return TextUtils.isEmpty(lang) ? "en_US" : lang;
    }

    /**
     * Unlike the rest, this is an instance method, so it needs a Utils object. It returns "" when
     * the package is not found.
     */
    public String getVersionName(Context context)
    {
        String versionName = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionName = pinfo.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        }
        return versionName;
    }
    
    @SuppressLint("NewApi")
	public static void hideSoftInput(Activity activity)
    {
        // peekDecorView returns null until the window's decor exists, in which case nothing is
        // hidden.
        View focusView = activity.getWindow().peekDecorView();
        if (focusView != null) 
        {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }
    
    /**
     * Adds 32 to the channel image width dimension. Only on Wi-Fi with a result above 160 is 256
     * returned; otherwise 128. For example, 140 px gives 172, so Wi-Fi yields 256 and mobile data
     * 128.
     */
    public static int getLogoSize(Context context)
    {
        int landHeight = context.getResources().getDimensionPixelSize(
                ResourceIds.getDimenId(context, "com_prinevia_paysdk_channel_image_width")) + 32;
        boolean isWifi = NetworkUtils.isWifiConnected(context);
        return isWifi && landHeight > 160 ? 256 : 128;
    }
    
    /**
     * Uses the default locale with no per-currency override; US formatting of 1234.5678 gives
     * "1,234.568", with at most three fraction digits.
     */
    public static String FormatAmount(double amount)
    {
        NumberFormat instance = NumberFormat.getInstance();
        return instance.format(amount);
    }
}
