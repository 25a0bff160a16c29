/*
 * Receives the result of an update check: the data object on success, or a failure code and
 * message.
 */
package com.renrovex.util;

import org.json.JSONObject;

/**
 * 检查更新的回调接口
 */
public interface UpdateAppListener {
	void checkUpdateSuccess(JSONObject updateData);

	void checkUpdateFailed(int code, String message);
}
