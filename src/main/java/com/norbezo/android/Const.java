/*
 * Holds the shared keys, request code and settings used by the activities, plus a helper that
 * tells a picture reference that is a file path apart from one that is a raw resource id.
 */
package com.norbezo.android;

public class Const {
	/**
	 * Request code used with startActivityForResult and matched again in onActivityResult.
	 */
	public static final int INT_RESULT = 151;
	
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	
	public static final String SINA_APP_SECRET = "YOUR_SINA_APP_SECRET";

	public static String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://NorbeZoCallBack";
	
	public static String SINA_WEIBO = "sina";
	
	public static String PREFS_NAME = "NorbeZo";

	public static String PREF_PREFIX_KEY = "prefix_";
	
	public static String INSTALL_DAY = "InstallDay";
	
	public static int needPoint = 20;
	
	public static long ShowPointDays = 10;
	
	public static String SHORT_CUT = "Shortcut";
	/**
	 * Values stored under SHORT_CUT in the preferences; NEXT_TIME is also the default when nothing
	 * is stored yet.
	 */
	public static String SHORT_CUT_CREATED = "0";
	public static String SHORT_CUT_NO_CREATE = "1";
	public static String SHORT_CUT_NEXT_TIME = "2";
	
	public static String SELECTEDPIC="selectedpic";
	
	/**
	 * Takes the text after the last dot, lowercased, and returns false only for jpg, gif, png,
	 * jpeg or bmp; a name with no dot gives index -1+1=0, so the whole string is tested, and a
	 * numeric id like "12345" returns true.
	 */
	public static boolean isRawFile(String strFileName){
		boolean returnVal = true;
		
		String strEnd = strFileName.substring(strFileName.lastIndexOf(".") + 1, strFileName.length()).toLowerCase();
		if(strEnd.equals("jpg")||strEnd.equals("gif")||strEnd.equals("png")||strEnd.equals("jpeg")||strEnd.equals("bmp")){
			returnVal = false;
		}
		
		return returnVal;
	}
}
