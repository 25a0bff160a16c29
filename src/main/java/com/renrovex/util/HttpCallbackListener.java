/*
 * Reports the outcome of a download: the local file path on success, or the exception on failure.
 */
package com.renrovex.util;

/**
 * Http请求的回调接口
 */
public interface HttpCallbackListener {
	void onFinish(String nLocalPathFile);
   
	void onError(Exception e);
}
