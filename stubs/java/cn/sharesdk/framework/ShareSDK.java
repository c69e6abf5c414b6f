/** Stand-in for the ShareSDK social sign-in SDK (not served here): there is no sign-in service. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
