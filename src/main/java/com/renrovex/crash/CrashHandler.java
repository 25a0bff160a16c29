/*
 * Installs itself as the process-wide default uncaught-exception handler. When a thread dies, it
 * turns the throwable, plus device, app and user details, into key:value lines, prefixes an HTML
 * preamble and saves the result through LogFileStorage, on the SD card when one is present and in
 * internal storage otherwise. Callers must call getInstance and then init. After saving, the crash
 * goes on to the previously installed handler, or the process is killed if there was none.
 */
package com.renrovex.crash;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.renrovex.util.AppDataUtils;
import com.renrovex.util.DeviceUtils;
import com.renrovex.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

public class CrashHandler implements UncaughtExceptionHandler {

	private static final String TAG = LogUtil.makeLogTag(CrashHandler.class);
	
	private static CrashHandler sInstance;

	private Context mContext;
	
	private UncaughtExceptionHandler mDefaultCrashHandler;

	/**
	 * These app and device fields already carry their key prefix and are computed once in the
	 * constructor, then reused for every report; per-crash fields are built in fomatCrashInfo.
	 */
	String appVersion;
	String phoneVersion;
	String manufacturer;
	String phoneModel;
	String mid;
	String appName;
	String appVerCode;
	
	
	private CrashHandler(Context context) {
		// The application context outlives any Activity passed in, so the singleton can keep it.
		mContext = context.getApplicationContext();
		appVersion = "appVersion:" + LogCollectorUtility.getVerName(mContext);
		appVerCode = "appBuildVersion:" + LogCollectorUtility.getVerCode(mContext);
		phoneVersion = "phoneVersion:" + android.os.Build.VERSION.RELEASE;
		manufacturer = "manufacturer:" + Build.MANUFACTURER;
		// Example: brand "B" and model "M" give "phoneModel:B M".
		phoneModel = "phoneModel:" + Build.BRAND + " " + Build.MODEL;
		mid = "mid:" + LogCollectorUtility.getMid(mContext);
		appName = "appName:" + LogCollectorUtility.getApplicationName(mContext);
	}

	/**
	 * Returns null for a null context; otherwise the first call creates the instance and later
	 * calls return it, ignoring their context.
	 */
	public static CrashHandler getInstance(Context context) {
		if (context == null) {
			Log.e(TAG, "Context is null");
			return null;
		}
		
		if (sInstance == null) {
			sInstance = new CrashHandler(context);
		}
		
		return sInstance;
	}
	
	public void init() {
		if (mContext == null) {
			return;
		}
		
		// The previous default handler is kept so uncaughtException can pass the crash on after
		// saving it.
		mDefaultCrashHandler =	Thread.getDefaultUncaughtExceptionHandler();	
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is written first because the delegated handler or killProcess may end the
		// process.
		handleException(ex);
		ex.printStackTrace();
		if (mDefaultCrashHandler != null) {
			mDefaultCrashHandler.uncaughtException(thread, ex);
		} else {
	        android.os.Process.killProcess(android.os.Process.myPid());
		}
	} 

	/**
	 * LogCollectorUtility.getCurrentTime fills mTime and mFileName inside fomatCrashInfo, so
	 * handleException reads mFileName only after that call.
	 */
	CrashTime mCrashTime = new CrashTime();
	
	private void handleException(Throwable ex) {
		String crashLogInfo = fomatCrashInfo(ex);

		Log.e(TAG, crashLogInfo);
		
		// fomatCrashInfo returns an empty string for the one stack-trace digest it filters, so
		// that crash is logged but not saved.
		if (crashLogInfo == null || crashLogInfo.length() == 0) {
			Log.e(TAG, "crash log string is null or length == 0. maybe ignore this crash.");
			return;
		}
		// 加上HTML的描述
		crashLogInfo = "<!DOCTYPE HTML>" +
				"<html>" +
				"<head>" +
				"<meta charset=\"utf-8\">" +
				"</head><pre>\n" + crashLogInfo;
		
		// The file name is "crash-" plus the time-based name; LogFileStorage adds ".html".
		if (LogCollectorUtility.isSDcardExsit()) {
			LogFileStorage.getInstance(mContext).saveCrashLogFile2SDcard(crashLogInfo, true, "crash-" + mCrashTime.mFileName);
		} else {
			LogFileStorage.getInstance(mContext).saveCrashLogFile2Internal(crashLogInfo, "crash-" + mCrashTime.mFileName);
		}
	}
	
	private String fomatCrashInfo(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		
		LogCollectorUtility.getCurrentTime(mCrashTime);

		String platform = "platform:Android";
		String userId = LogCollectorUtility.getTTUserId(mContext); 
		userId = "userId:" + (userId == null ? "" : userId);
		
		String crashDate =  "crashDate:" + mCrashTime.mTime;
		String network = "network:" + LogCollectorUtility.getNetworkType(mContext);
		String operator = "operator:" + LogCollectorUtility.getSimOperatorInfo(mContext);
		String firstInstallTime =  "firstInstallTime:" + LogCollectorUtility.getfirstInstallTime(mContext);
		String installDate =  "installDate:" + LogCollectorUtility.getfristStartlTime(mContext);
		String jsVersion = "jsVersion:" + AppDataUtils.getInstance().getLocalCodePushJsVer();
		String appCode = "appCode:" + AppDataUtils.getInstance().getAppId();
		
		
		String crashReason = "crashReason:" + ex.toString();
		String isDebug = "isDebug:" + 0;
	
		String uniqueIdentifier = DeviceUtils.getUniqueID(mContext); 
		uniqueIdentifier = "uniqueIdentifier:" + (uniqueIdentifier == null ? "" : uniqueIdentifier);
		String packageName = "packageName:" + mContext.getPackageName();
		String gitVersion = "gitVersion:" + "gitxxx";
		String buildTime = "buildTime:" + "timexxxx";
		String sourceCodeVersion = "sourceCodeVersion:" + "RNxxx";
		String crashName = "crashName:";
		
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		String stackInfo = writer.toString();	
		
		String crashMd5 = LogCollectorUtility.getMD5Str(stackInfo);
		
		// A stack trace with exactly this digest yields no report.
		if (crashMd5.equals("90fceecec27ba0e07afc8ef94f456b6c")) {
			return "";
		}
		crashMd5 = "crashMD5:" + crashMd5;
		
		// The multi-line stack trace is wrapped in braces and placed last; parsers that match on
		// line prefixes pass over its lines.
		String crashLog = "crashLog:{" + stackInfo + "}";
		
		printWriter.close();
		// Each field becomes one key:value line ending in CRLF; LogFileStorage.getHttpParameters
		// matches these exact prefixes, so renaming a key needs the same change there.
		sb.append(platform).append("\r\n");
		sb.append(userId).append("\r\n");
		sb.append(phoneModel).append("\r\n");
		sb.append(phoneVersion).append("\r\n");
		sb.append(operator).append("\r\n");
		sb.append(network).append("\r\n");	
		sb.append(installDate).append("\r\n");
		sb.append(crashDate).append("\r\n");
		sb.append(appVersion).append("\r\n");
		sb.append(jsVersion).append("\r\n");
		sb.append(crashMd5).append("\r\n");
		sb.append(appCode).append("\r\n");
		sb.append(isDebug).append("\r\n");
		
		
		sb.append(uniqueIdentifier).append("\r\n");	
		sb.append(packageName).append("\r\n");
		sb.append(appName).append("\r\n");	
		sb.append(firstInstallTime).append("\r\n");	
		sb.append(appVerCode).append("\r\n");
		sb.append(manufacturer).append("\r\n");	
		sb.append(sourceCodeVersion).append("\r\n");	
		sb.append(gitVersion).append("\r\n");
		sb.append(buildTime).append("\r\n");
		sb.append(mid).append("\r\n");	
		sb.append(crashName).append("\r\n");
		sb.append(crashReason).append("\r\n");	
		sb.append(crashLog).append("\r\n");
		return sb.toString();
	}
	
	
	public class CrashTime {
		String mTime;
		String mFileName;
	}
}
