/*
 * Reads and writes crash and runtime log files. Crash reports are written as UTF-8 to files named
 * fileName plus ".html" in a "crash" directory, on the SD card when one is present and in internal
 * storage otherwise. The getUpload methods each pick one file for the uploader, and
 * deleteUploadFile removes it. The two static parsers turn a file's key:value lines into an HTTP
 * parameter map.
 */
package com.renrovex.crash;

import android.content.Context;
import android.util.Log;

import com.renrovex.react.TTLog;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class LogFileStorage {

	private static final String TAG = LogUtil.makeLogTag(LogFileStorage.class);
	
	private static LogFileStorage sInstance;
	
	private Context mContext;
	
	private LogFileStorage(Context context) {
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Because the method is synchronized, concurrent first calls create one instance; a null
	 * context returns null.
	 */
	public static synchronized LogFileStorage getInstance(Context context) {
		if (context == null) {
			Log.e(TAG, "Context is null");
			return null;
		}
		
		if (sInstance == null) {
			sInstance = new LogFileStorage(context);
		}
		
		return sInstance;
	}
	
	// 取crash目录中的第一个文件，没有SD卡时取内部存储的crash目录
	public File getUploadCrashLogFile() {
		File file = null;
		
		// Uses the same storage choice as CrashHandler's save, so it looks where crashes were
		// written while the SD card state is unchanged. It returns whichever entry listFiles gives
		// first, or null if the directory is missing or empty.
		if (LogCollectorUtility.isSDcardExsit()) {
			file = getExternalLogDir();
			if (file != null && file.exists()) {
				File[] array = file.listFiles();
				if (array != null && array.length > 0) {
					return array[0];
				} else {
					return null;
				}
			} else {
				return null;
			}
			
		} else {
			file = getInternalLogDir();
			if (file != null && file.exists()) {
				File[] array = file.listFiles();
				if (array != null && array.length > 0) {
					return array[0];
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}
	
	// 待上传的运行日志，跳过当前正在写入的日志文件
	public File getUploadLogFile() {
		String sdCardPath = InnerTools.GetSDCardPath(this.mContext);
		
		// Runtime logs sit under the SD card path, then the package name, then "Log", apart from
		// the crash directory.
		File file = new File(sdCardPath + "/" + mContext.getPackageName() + "/Log");
		if (file.exists()) {
			File[] array = file.listFiles();
			if (array != null && array.length > 0) {
				// 如果当前日志文件的名字相等
				if (TTLog.CURRENT_LOG_FILENAME != null && TTLog.CURRENT_LOG_FILENAME.equals(array[0].getName()) ) {
					if  (array.length >= 2) {
						return array[1];
					} else {
						return null;
					}
				} else {			
					return array[0];
				}
			}  else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public boolean deleteUploadFile(File file) {
		// A false result means the file is still in the directory and can be picked again.
		return file.delete();
	}
	
	public boolean saveCrashLogFile2Internal(String crashInfo, String fileName) {
		try {
			File dirs = getInternalLogDir();
			// If mkdirs fails, opening the stream throws, and the catch below turns that into
			// false.
			if (!dirs.exists()) {
				dirs.mkdirs();
			}	
			File crashLogFile = new File(dirs, fileName + ".html");
			// Opens in append mode, so repeated saves under one name grow a single file;
			// try-with-resources closes the stream even when write throws.
			try (FileOutputStream fos = new FileOutputStream(crashLogFile, true)) {
				fos.write(crashInfo.getBytes("UTF-8"));
			}
			return true;
		} catch (Exception e) {
			// Any exception is printed and reported as false rather than propagated.
			e.printStackTrace();
			Log.e(TAG, "saveCrashLogFile2Internal failed!");
		}
		return false;
	}
	
	public boolean saveCrashLogFile2SDcard(String crashInfo, boolean append,String fileName) {
		try {
			File dirs = getExternalLogDir();
			if (!dirs.exists()) {
				dirs.mkdirs();
			}	
			File crashLogFile = new File(dirs, fileName + ".html");
			
			// A directory or other non-file at the target path is deleted so the stream can open
			// it as a file.
			if (crashLogFile.exists() && crashLogFile.isFile() == false) {
				crashLogFile.delete();	
			}
			Log.d(TAG, crashLogFile.getPath());
			// With append false, an existing file is truncated; CrashHandler passes true.
			try (FileOutputStream fos = new FileOutputStream(crashLogFile, append)) {
				fos.write(crashInfo.getBytes("UTF-8"));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "saveCrashLogFile2SDcard failed!");
		}
		return false;
	}
	
	private File getExternalLogDir() {
		// The returned File must be non-null, since getPath is called on it.
		File dir = LogCollectorUtility.getExternalDir(mContext, "crash");
		Log.d(TAG, dir.getPath());
		return dir;
	}
	
	private File getInternalLogDir() {
		File dir = LogCollectorUtility.getInternalDir(mContext, "crash");
		Log.d(TAG, dir.getPath());
		return dir;
	}
	
	// 转成Http相关参数
	public static Map<String, String> getHttpParameters(File file) {
		// readLine strips the CRLF endings CrashHandler writes. Each known prefix maps to the text
		// after it, e.g. "userId:42" gives userId "42", since substring(7) skips the 7-character
		// prefix. The HTML preamble, stack-trace lines and unlisted keys add nothing, and a
		// repeated key keeps its last value. Any read error returns null.
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			Map<String, String> httpParameters = new HashMap<String, String>();
			String content = "";
			
			while ((content = bufferedReader.readLine()) != null) {
				if (content.startsWith("platform:")) {
					httpParameters.put("platform", content.substring(9));
				} else if (content.startsWith("userId:")) {
					httpParameters.put("userId", content.substring(7));
				} else if (content.startsWith("phoneModel:")) {
					httpParameters.put("phoneModel", content.substring(11));
				} else if (content.startsWith("phoneVersion:")) {
					httpParameters.put("phoneVersion", content.substring(13));
				} else if (content.startsWith("operator:")) {
					httpParameters.put("operator", content.substring(9));
				} else if (content.startsWith("network:")) {
					httpParameters.put("network", content.substring(8));
				} else if (content.startsWith("installDate:")) {
					httpParameters.put("installDate", content.substring(12));
				} else if (content.startsWith("crashDate:")) {
					httpParameters.put("crashDate", content.substring(10));
				} else if (content.startsWith("appVersion:")) {
					httpParameters.put("appVersion", content.substring(11));
				} else if (content.startsWith("appBuildVersion:")) {
					httpParameters.put("appBuildVersion", content.substring(16));
				} else if (content.startsWith("jsVersion:")) {
					httpParameters.put("jsVersion", content.substring(10));
				} else if (content.startsWith("crashMD5:")) {
					httpParameters.put("crashMD5", content.substring(9));
				} else if (content.startsWith("packageName:")) {
					httpParameters.put("packageName", content.substring(12));
				} else if (content.startsWith("appName:")) {
					httpParameters.put("appName", content.substring(8));
				} else if (content.startsWith("appCode:")) {
					httpParameters.put("appCode", content.substring(8));
				} else if (content.startsWith("isDebug:")) {
					httpParameters.put("isDebug", content.substring(8));
				} else if (content.startsWith("crashReason:")) {
					httpParameters.put("crashReason", content.substring(12));	
				} else if (content.startsWith("crashName:")) {
					httpParameters.put("crashName", content.substring(10));
				}
			}
			
			return httpParameters;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// 转成运行日志Http相关参数
public static Map<String, String> getRuntimeLogHttpParameters(File file) {
		
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			Map<String, String> httpParameters = new HashMap<String, String>();
			String content = "";
			int linenum = 0;
			// Only the first 11 lines are examined; readLine runs before the count check, so a
			// 12th line is read and discarded. Keys differ from the crash parser, e.g.
			// logCreateDate replaces crashDate.
			while ((content = bufferedReader.readLine()) != null && linenum < 11) {
				if (content.startsWith("platform:")) {
					httpParameters.put("platform", content.substring(9));
				} else if (content.startsWith("userId:")) {
					httpParameters.put("userId", content.substring(7));
				} else if (content.startsWith("phoneModel:")) {
					httpParameters.put("phoneModel", content.substring(11));
				} else if (content.startsWith("phoneVersion:")) {
					httpParameters.put("phoneVersion", content.substring(13));
				} else if (content.startsWith("operator:")) {
					httpParameters.put("operator", content.substring(9));
				} else if (content.startsWith("network:")) {
					httpParameters.put("network", content.substring(8));
				} else if (content.startsWith("logCreateDate:")) {
					httpParameters.put("logCreateDate", content.substring(14));
				} else if (content.startsWith("appVersion:")) {
					httpParameters.put("appVersion", content.substring(11));
				} else if (content.startsWith("jsVersion:")) {
					httpParameters.put("jsVersion", content.substring(10));
				} else if (content.startsWith("packageName:")) {
					httpParameters.put("packageName", content.substring(12));
				} else if (content.startsWith("appName:")) {
					httpParameters.put("appName", content.substring(8));
				}
				
				linenum++;
			}

			return httpParameters;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
