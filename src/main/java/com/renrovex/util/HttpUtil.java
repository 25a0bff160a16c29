/*
 * Downloads a URL into a given local file on a newly started thread and reports the result through
 * an optional listener. Both listener callbacks run on that worker thread, not on the caller's
 * thread.
 */
package com.renrovex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	
	public static void HttpDownLoadFile(final String address, final File pLocalFile,
			final HttpCallbackListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL(address);
					urlConnection = (HttpURLConnection) url.openConnection();
					
					urlConnection.setRequestMethod("GET");
					// Both timeouts are 8000 ms, so a stalled connect or a stalled read fails
					// after 8 seconds and reaches the catch block.
					urlConnection.setConnectTimeout(8000);
					urlConnection.setReadTimeout(8000);
					// Any status other than 200 skips writing the file and reports the status code
					// and message as an error.
					if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK)
					{
						//下载到本地文件
						pLocalFile.createNewFile(); 
						// try-with-resources closes both streams before onFinish runs, so the file
						// is fully written by the time the listener reads it.
						try (InputStream in = urlConnection.getInputStream(); FileOutputStream out = new FileOutputStream(pLocalFile)) {
							byte [] bytes = new byte[1024];
							int c;						
							// Copies the body in chunks of up to 1024 bytes, writing only the c
							// bytes that each read returned.
							while((c = in.read(bytes)) != -1){						
								out.write(bytes, 0, c);
							}
						}
						if (listener != null) {
							listener.onFinish(pLocalFile.getPath());
						}
					}
					else
					{
						if (listener != null) {
							listener.onError(new Exception("连接失败"+urlConnection.getResponseCode()+urlConnection.getResponseMessage()));
						
						}
					}
				} catch (Exception e) {
					pLocalFile.delete(); // a partial download must not pass for a cached file
					if (listener != null) {
						listener.onError(e);
					}
				} finally {
					// disconnect runs on the success path, the error-status path and the exception
					// path.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();
	}
}
