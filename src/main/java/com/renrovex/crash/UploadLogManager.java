package com.renrovex.crash;

import android.content.Context;
import android.util.Log;

import com.renrovex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Uploads the files that LogFileStorage picks: crash reports to the crash URL and, when a log URL
 * is given, runtime logs to the log URL. Each file goes as one form POST with its parsed
 * parameters plus fileName and fileContent (the whole file, so the lines the parser skips are
 * kept), and is deleted once the server answered 200. The network is used on the calling thread.
 */
public class UploadLogManager {

	private static final String TAG = LogUtil.makeLogTag(UploadLogManager.class);

	private static UploadLogManager sInstance;

	private Context mContext;

	private UploadLogManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized UploadLogManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UploadLogManager(context);
		}
		return sInstance;
	}

	public void uploadLogFile(String crashUrl, String logUrl) {
		LogFileStorage storage = LogFileStorage.getInstance(mContext);
		if (crashUrl != null) {
			File file;
			// The first file that fails to post or to delete stops the crash uploads and stays for
			// the next call. Runtime logs are still tried below.
			while ((file = storage.getUploadCrashLogFile()) != null) {
				if (!post(crashUrl, LogFileStorage.getHttpParameters(file), file) || !storage.deleteUploadFile(file)) {
					break;
				}
			}
		}
		if (logUrl != null) {
			File file;
			while ((file = storage.getUploadLogFile()) != null) {
				if (!post(logUrl, LogFileStorage.getRuntimeLogHttpParameters(file), file) || !storage.deleteUploadFile(file)) {
					break;
				}
			}
		}
	}

	/** True when the server took the file (HTTP 200). */
	private boolean post(String url, Map<String, String> params, File file) {
		// A file without parameters is not sent and, since false stops its loop, is kept.
		if (params == null) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
			}
			// fileName and fileContent come after the parsed parameters, so a parameter of the
			// same name would be sent twice.
			body.append("fileName=").append(URLEncoder.encode(file.getName(), "UTF-8"));
			body.append("&fileContent=").append(URLEncoder.encode(readFile(file), "UTF-8"));
			byte[] data = body.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// The length is in bytes of the encoded body, not characters; the body goes out with a
			// Content-Length instead of chunked.
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			// The body has to be complete before getResponseCode, which sends the request and
			// waits for the answer.
			os.close();
			int code = conn.getResponseCode();
			Log.d(TAG, "upload " + file.getName() + " to " + url + ": " + code);
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e(TAG, "upload " + file.getName() + " failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readFile(File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end, and with a non-empty buffer never 0, so > 0 reads to the
			// end.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			// The whole file is held in memory as bytes and again as text, and is sent
			// URL-encoded.
			return bos.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
