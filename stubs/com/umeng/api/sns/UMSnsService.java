/*
 * Stand-in for the Umeng share SDK's UMSnsService, which can't be had here. It signs in to no
 * account and posts nothing: it only shows a toast of what it was handed, so a share can be seen
 * to arrive. Only the two calls that the app makes are here.
 */
package com.umeng.api.sns;

import android.app.Activity;
import android.widget.Toast;

public class UMSnsService {
	public static void share(Activity activity, String text, Object listener) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	public static void share(Activity activity, byte[] picture, String text, Object listener) {
		Toast.makeText(activity, text + " [" + picture.length + " bytes]", Toast.LENGTH_SHORT).show();
	}
}
