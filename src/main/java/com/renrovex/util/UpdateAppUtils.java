/*
 * Checks for an app update by fetching a JSON document over HTTP in an AsyncTask, then reports
 * either the data object or a failure to one UpdateAppListener. readJSONFeed runs off the main
 * thread; it reports HTTP and network failures itself and returns null. onPostExecute then parses
 * the body and reports format failures. Two static helpers open a download URL in a browser and
 * launch the package installer for an APK file.
 */
package com.renrovex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppUtils {
	public static final String LOGTAG = LogUtil.makeLogTag(UpdateAppUtils.class);
	/**
	 * Checked for null before every callback, and checkForUpdate refuses to start a task without
	 * it.
	 */
	UpdateAppListener mUpdateAppListener = null;

	private Activity mActivity;

	public UpdateAppUtils(Activity currentActivity, UpdateAppListener listener) {
		mActivity = currentActivity;
		mUpdateAppListener = listener;
	}

	/**
	 * 网络存取线程
	 */
	private class checkUpdateTask extends AsyncTask<String, Void, String> {
		/**
		 * Only the first URL argument is fetched.
		 */
		protected String doInBackground(String... str) {
			return readJSONFeed(str[0]);
		}

		/**
		 * 回调执行后
		 */
		protected void onPostExecute(String result) {
			// Reporting again here would call the listener a second time for the same failure.
			if (result == null) {
				return;//readJSONFeed已回调失败
			}
			try {
				JSONObject jsonObj = new JSONObject(result);
				String code = jsonObj.getString("code");
				// Success needs code J000000, a non-empty resultMap, and a data object inside that
				// map. For example, {"code":"J000000","resultMap":{}} is reported with code -1 as
				// empty.
				if (code.equals("J000000")) {
					JSONObject resultMap = jsonObj.getJSONObject("resultMap");
					// An empty map is detected by its serialized form being exactly "{}".
					if (resultMap.toString().equals("{}")) {
						checkUpdateFailedCallback(-1, "解析返回数据失败,返回内容为空:resultMap={}");
					} else {
						// A missing data key throws JSONException here, and the catch below
						// reports it as invalid JSON.
						JSONObject responseJSONObj = resultMap
								.getJSONObject("data");
						if (mUpdateAppListener != null) {
							mUpdateAppListener.checkUpdateSuccess(responseJSONObj);
						} else {
							Log.e(LOGTAG, "mUpdateAppUtilsListener is NULL");
						}
					}
				} else {
					checkUpdateFailedCallback(-1, "解析返回数据失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				checkUpdateFailedCallback(-1, "解析返回数据异常,可能不是有效的JSON数据;data:  " + result);
			}
		}
	}

	/**
	 * 获得自己的JSON 请求ulr表达式，JSON文件Hander
	 */
	private String readJSONFeed(String url) {
		StringBuilder stringBuilder = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		// The User-Agent carries the device product, manufacturer and model in the form
		// phoneType:X;manufacturer:Y;phoneModel:Z.
		String userAgent = "phoneType:" + android.os.Build.PRODUCT + ";manufacturer:"
				+ android.os.Build.MANUFACTURER + ";phoneModel:" + android.os.Build.MODEL;

		httpGet.setHeader("User-Agent", userAgent);
		try {

			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// readLine drops line breaks, so a multi-line body is joined into a single line
				// before parsing.
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
			} else {
				Log.e(LOGTAG, "Failed to check for update from:" + url);
				// Failures reported from readJSONFeed reach the listener on the background thread.
				// Those reported from onPostExecute arrive on the main thread.
				checkUpdateFailedCallback(statusCode, statusLine.getReasonPhrase());
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is passed through unchanged, and it can be null for some
			// exceptions.
			checkUpdateFailedCallback(-1, e.getMessage());
			return null;
		}
		return stringBuilder.toString();
	}

	private void checkUpdateFailedCallback(int code, String message) {
		if (mUpdateAppListener != null) {
			mUpdateAppListener.checkUpdateFailed(code, message);
		} else {
			Log.e(LOGTAG, "mUpdateAppUtilsListener is NULL");
		}
	}

	/**
	 * 检查应用是否有更新，仅检查
	 * 
	 * @return boolean
	 */
	public boolean checkForUpdate(String updateUrl) {
		// Returns false without starting a task for a null or empty URL or a missing listener.
		// true means only that the task was started, not that an update exists.
		if (updateUrl == null || updateUrl.length() == 0) {
			Log.e(LOGTAG, "url is NULL or length == 0");
			return false;
		}
		if (mUpdateAppListener == null) {
			Log.e(LOGTAG, "mUpdateAppUtilsListener is NULL, can't callback result.");
			return false;
		}
		new checkUpdateTask().execute(updateUrl);
		return true;
	}

	public static boolean openDownloadPageByBrowser(Activity activity,
					String url) {
		String baseUrl="";
		// A null or empty url falls back to the download base URL stored in AppDataUtils.
		if(url == null || url.length() == 0){
			baseUrl= AppDataUtils.getInstance().getAppDownloadBaseUrl();
		}else{
			baseUrl= url;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(baseUrl);
			intent.setData(content_url);
			// startActivity throws when no app can handle the URL, and the catch turns that into
			// false.
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, e.getMessage());
			return false;
		}
	}

	/**
	 * 安装程序
	 * 
	 */
	public static boolean installPackage(Context context, String apkPath) {
		
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
				//判读版本是否在7.0以上
				Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(apkPath));
				//添加这一句表示对目标应用临时授权该Uri所代表的文件
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				i.setDataAndType(apkUri, "application/vnd.android.package-archive");
			}else{
				i.setDataAndType(Uri.fromFile(new File(apkPath)),"application/vnd.android.package-archive");
			}
			context.startActivity(i);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		// true means only that the installer intent was started, not that installation finished.
		return true;
	}
}
