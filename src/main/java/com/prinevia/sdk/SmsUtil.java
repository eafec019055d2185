/*
 * Sends one text SMS. On API level 15 and one device model it first tries a nine-argument
 * multipart overload found by reflection, and falls back to the standard single-part send when
 * that returns false.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsUtil {

	@SuppressLint("NewApi")
	public static void sendTextMessage(String phoneNumber, String body, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		if (Build.VERSION.SDK_INT == 15 && "GT-I9100".equals(Build.MODEL)) {
			if (sendMultipartTextMessage(phoneNumber, body, sentIntent, deliveryIntent)) {
				return;
			}
		}// 否则就用自带的短信发送方法
		// Null service-centre address, so the platform default is used.
		SmsManager.getDefault().sendTextMessage(phoneNumber, null, body, sentIntent, deliveryIntent);
	}

	@SuppressLint("NewApi")
	private static boolean sendMultipartTextMessage(String destinationAddress, String text, 
			PendingIntent sentIntent, PendingIntent deliveryIntent) {  
		boolean ret = true;       
		SmsManager smsManager = null;
		try {
			smsManager = SmsManager.getDefault();
		} catch (Exception e) {
			ret = false;
			return ret;
		}      

		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		// Null intents give empty lists rather than lists holding null.
		if(sentIntent != null) {
			sentIntents.add(sentIntent);
		}
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		if(deliveryIntent != null) {
			deliveryIntents.add(deliveryIntent);
		}

		try { 
			// Found by reflection; a failed lookup or invocation is caught and returns false, so
			// the caller falls back to the standard send.
			Method sendMultipartTextMessage = smsManager.getClass().getMethod
					("sendMultipartTextMessage", new Class[]{String.class, String.class, ArrayList.class, 
							ArrayList.class, ArrayList.class, boolean.class,
							int.class, int.class, int.class});
			// The text is split with divideMessage; the trailing false, 0, 0 and 0 are passed as
			// fixed values.
			sendMultipartTextMessage.invoke(smsManager, new Object[]{destinationAddress, null, 
					smsManager.divideMessage(text), 
					sentIntents, deliveryIntents, false, 0, 0, 0});

		} catch (Exception e) {
			ret = false;
		}  

		return ret;        
	} 
}
