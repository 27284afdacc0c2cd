/*
 * Picks device-dependent call audio settings from the running API level and the build's product
 * string. getApiLevel finds the level once and caches it, and isCompatible and getAudioMode rely
 * on it.
 */
package com.lanbedex.sip;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

public class SipSettings {
	private static final String	TAG				= "tagvc";
	
	/**
	 * Cache for getApiLevel. A value of 0 means the level is not yet known, so a failed lookup is
	 * retried on the next call.
	 */
	private static int			currentApi		= 0;
	
	/**
	 * Devices at GINGERBREAD or later get MODE_NORMAL. Older ones get MODE_IN_CALL unless the
	 * product string matches the one name checked below.
	 */
	public static int getAudioMode() {
		if (isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
			return AudioManager.MODE_NORMAL;
		} else {
			String MODEL = Build.DEVICE.toUpperCase();
			MODEL.startsWith("GT-I9000");
			
			if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
				return AudioManager.MODE_NORMAL;
			} else return AudioManager.MODE_IN_CALL;
		}
	}
	
	public static int getApiLevel() {
		if (currentApi > 0)
			return currentApi;
		
		if (Build.VERSION.SDK.equalsIgnoreCase("3")) {
			currentApi = 3;
		} else {
			try {
				Field SDK_INT = Build.VERSION.class.getDeclaredField("SDK_INT");
				currentApi = (Integer) SDK_INT.get(null);
			} catch (Exception e) {
				currentApi = 0;
			}
		}
		
		return currentApi;
	}
	
	public static float getSndMicLevel() {
		if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
			Log.d(TAG, "evo 4");
			return 0.5f;
		}
		return 0.4f;
	}
	
	public static boolean isCompatible(int apiLevel) {
		return getApiLevel() >= apiLevel;
	}
}
