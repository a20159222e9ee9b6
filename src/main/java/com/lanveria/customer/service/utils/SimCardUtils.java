/*
 * Finds the subscriber ID (IMSI) of the SIM in use, and an operator code from it, on single- and
 * dual-SIM phones. getOperatorCode calls getImsi, which asks isDualSim and getMainCardIndex and
 * then reads IDs per slot through getSubscriberIdBySlot. Where the public TelephonyManager API
 * does not reach, hidden methods are looked up by reflection; a failed lookup yields -1 or moves
 * on to the next attempt.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class SimCardUtils {
	/**
	 * Calls SmsManager.getDefault and then getPreferredSmsSubscription by reflection. A missing
	 * method gives -1 silently, and any other failure, a null result that cannot unbox included,
	 * is printed and gives -1.
	 */
	private static int getPreferredSmsSubscription() {
		try {
			Class<?> clazz = Class.forName("android.telephony.SmsManager");
			Method method = clazz.getDeclaredMethod("getDefault");
			method.setAccessible(true);
			Object obj = method.invoke(null);
			Class<?> clazz2 = Class
					.forName("android.telephony.SmsManager");
			Method method2 = clazz2
					.getDeclaredMethod("getPreferredSmsSubscription");
			method2.setAccessible(true);
			return (Integer) method2.invoke(obj);
		} catch (NoSuchMethodException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static String getSubscriberIdBySlot(int slot, Context context) {
		// Only slot 0 reads the default manager directly; every other value, not only 1, goes to
		// the fallback, which ignores the slot.
		if (slot == 0) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getSubscriberId();
		}else{
			return getSimSubscriberIdFallback(context);
		}
	}

	/**
	 * Tries sources in order until one gives a non-empty value: the default subscriber ID, the SIM
	 * operator code, then three reflective calls passing 1. Failures in those calls are ignored.
	 * The result is never null: all-empty sources or any exception give "000000".
	 */
	public static String getSimSubscriberIdFallback(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String subscriberId = manager.getSubscriberId();
			if (subscriberId == null || "".equals(subscriberId))
				subscriberId = manager.getSimOperator();
			Class<?>[] EmptyParams = new Class<?>[1];
			EmptyParams[0] = int.class;
			Integer Slot1 = new Integer(1);
			if (subscriberId == null || "".equals(subscriberId)) {
				try {
					Method mtd1 = manager.getClass().getDeclaredMethod(
							"getSubscriberIdGemini", EmptyParams);
					mtd1.setAccessible(true);
					subscriberId = (String) mtd1.invoke(manager, Slot1);
				} catch (Exception e) {

				}
			}
			if (subscriberId == null || "".equals(subscriberId)) {
				try {
					Class<?> phoneFactory = Class
							.forName("com.android.internal.telephony.PhoneFactory");
					Method mtd1 = phoneFactory.getMethod("getServiceName",
							String.class, int.class);
					String serviceName = (String) mtd1.invoke(phoneFactory,
							Context.TELEPHONY_SERVICE, 1);

					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(serviceName);
					subscriberId = tm.getSubscriberId();
				} catch (Exception e) {
				}
			}
			if (subscriberId == null || "".equals(subscriberId)) {
				try {
					Method mtd1 = manager.getClass().getDeclaredMethod(
							"getSimSerialNumber", EmptyParams);
					mtd1.setAccessible(true);
					subscriberId = (String) mtd1.invoke(manager, Slot1);
				} catch (Exception e) {

				}
			}
			if (subscriberId == null || "".equals(subscriberId)) {
				subscriberId = "000000";
			}
			return subscriberId;
		} catch (Exception e){
			return "000000";
		}

	}

	private static int getSmsDefaultSim(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
			Method method = clazz.getDeclaredMethod("getSmsDefaultSim");
			method.setAccessible(true);
			return (Integer) method.invoke(manager);

		} catch (NoSuchMethodException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static String getImsi(Context context) {
		String operator = null;
		try {
			boolean isDualMode = isDualSim(context);
			Log.i("cardType", "isDualMode=" + isDualMode);
			// On a dual-SIM phone only the main card's slot is read, and an index of -1 leaves
			// operator null. Otherwise slot 0 is tried, and slot 1 only if slot 0 gave nothing.
			if (isDualMode) {
				int index = getMainCardIndex(context);
				Log.i("cardType", "getMainCardIndex index=" + index);
				if (index != -1) {
					operator = getSubscriberIdBySlot(index, context);
					Log.i("cardType", "getSubscriberId(index) IMSI=" + operator);
				}
			} else {
				operator = getSubscriberIdBySlot(0, context);
				Log.i("cardType", "getSubscriberId(0) IMSI=" + operator);
				if (operator == null || operator.length() == 0) {
					operator = getSubscriberIdBySlot(1, context);
					Log.i("cardType", "getSubscriberId(1) IMSI=" + operator);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null, from any branch or a caught exception, is retried once on the default manager,
		// which may still return null; an empty string is kept as is.
		if (operator == null) {
			operator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			Log.i("cardType", "null IMSI=" + operator);
		}
		
		return operator;
	}

	/**
	 * Tries three reflective probes in turn, moving on only while the result is -1.
	 */
	public static int getMainCardIndex(Context context) {
		int index = getSmsDefaultSim(context);
		Log.i("cardType", "getMTK index=" + index);
		if (index == -1) {
			index = getDefaultDataPhoneId(context);
			Log.i("cardType", "getSPR index=" + index);
			if (index == -1) {
				index = getPreferredSmsSubscription();
				Log.i("cardType", "getGaotong index=" + index);
			}
		}
		// Any index other than 0 or 1 is resolved by matching the default subscriber ID against
		// each slot. Since slot 0 reads that same ID, a non-null ID returns 0, and null gives -1.
		if ((index != 0) && (index != 1)) {
			String operator = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSubscriberId();
			Log.i("cardType", "IMSI=" + operator);
			if ((operator != null) && (operator.equals(getSubscriberIdBySlot(0, context)))) {
				return 0;
			}
			if ((operator != null) && (operator.equals(getSubscriberIdBySlot(1, context)))) {
				return 1;
			}
			return -1;
		}
		return index;
	}

	public static int getOperatorCode(Context context) {
		int simState = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		if (simState != TelephonyManager.SIM_STATE_ABSENT) {
			String operator = getImsi(context);
			Log.i("cardType", "operator=" + operator);
			try {
				// Parses the first five characters, so an ID such as 123456789012345 gives 12345;
				// a null, short or non-numeric ID throws and ends at -1.
				return Integer.valueOf(operator.substring(0, 5));
			} catch (Exception e) {
			}
		}
		return -1;
	}

	private static int getDefaultDataPhoneId(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
			Method method = clazz.getDeclaredMethod("getDefaultDataPhoneId");
			method.setAccessible(true);
			return (Integer) method.invoke(manager);

		} catch (NoSuchMethodException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Slot 1 is read through getSimSubscriberIdFallback, whose result is never null, so this comes
	 * down to whether slot 0 returns a non-null ID.
	 */
	public static boolean isDualSim(Context context) {
		String operatorGemini0 = getSubscriberIdBySlot(0, context);
		String operatorGemini1 = getSubscriberIdBySlot(1, context);
		return (operatorGemini0 != null) && (operatorGemini1 != null);
	}
	
}
