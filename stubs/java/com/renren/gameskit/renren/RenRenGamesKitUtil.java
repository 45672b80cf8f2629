// Stand-in for the RenRen games platform SDK's utilities: the app's channel value and the phone's device id.
package com.renren.gameskit.renren;

import android.content.Context;
import android.telephony.TelephonyManager;

public class RenRenGamesKitUtil {

	// the app's "fvalue" string resource
	public static String getF(Context context) {
		return context.getString(context.getResources().getIdentifier("fvalue", "string", context.getPackageName()));
	}

	public static String getIMEI(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
}
