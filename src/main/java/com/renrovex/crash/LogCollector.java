/*
 * Stores a context and two upload URLs set once by init, and upload checks that setup and the
 * network before handing both URLs to UploadLogManager.
 */
package com.renrovex.crash;

import android.content.Context;
import android.util.Log;

import com.renrovex.util.LogUtil;

public class LogCollector {
	
	private static final String TAG = LogUtil.makeLogTag(LogCollector.class);

	private static Context mContext;
		
	private static boolean isInit = false; 
	
	private static String Upload_CrashUrl;
	private static String Upload_LogUrl;
	
	public static void init(Context context, String crashUrl, String logUrl) {
		if (context == null) {
			return;
		}
		
		// Only the first call with a non-null context takes effect; later URLs are ignored.
		if (isInit) {
			return;
		}
		
		Upload_CrashUrl = crashUrl;
		Upload_LogUrl = logUrl;
		mContext = context;
		
		isInit = true;
	}
	
	// 调用前先确保init()函数已经调用
	public static void upload(boolean isWifiOnly) {
		if (mContext == null || Upload_CrashUrl == null) { 
			Log.d(TAG, "please check if init() or not");
			return; 
		}
		if (!LogCollectorUtility.isNetworkConnected(mContext))  {
			return; 
		}
		
		boolean isWifi = LogCollectorUtility.isWifiConnected(mContext);
		// With isWifiOnly true, nothing is uploaded over a non-Wi-Fi connection.
		if (isWifiOnly && !isWifi) {
			return;
		}
		
		UploadLogManager.getInstance(mContext).uploadLogFile(Upload_CrashUrl, Upload_LogUrl);
	}
}
