/*
 * A Cordova plugin that routes a JavaScript call by its action name to AppHelper, passing fields
 * from the first JSON argument. Each call first stores its callback context in the static ctx. Of
 * the handled actions, only GetBaseSysInfo answers the callback before returning. An empty
 * argument array or an unknown action reports an error and returns false.
 */
package com.dorsaza.plugin;

import android.util.Log;

import com.dorsaza.AppHelper;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhoneGap接口实现
 */
public class UPosPlugin extends CordovaPlugin {
	private static final String TAG = "UPosPlugin";
	public static CallbackContext ctx = null;

	public UPosPlugin() {
		a.a = this;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// This is overwritten on every call, so ctx only ever holds the most recent invocation's
		// callback.
		UPosPlugin.ctx = callbackContext;
		
		if (args.length() < 1) {
			callbackContext.error("需要传入至少1个参数!");
			return false;
		}
		JSONObject jsonParam = args.getJSONObject(0);
		
		Log.d(TAG, "执行调用方法:" + action + " 输入参数:" + jsonParam.toString());
		if ("CallTrans".equals(action)) {
			String AppName = jsonParam.getString("AppName");
			String BizName = jsonParam.getString("BizName");
			// TransData must be a JSON object. getJSONObject throws JSONException otherwise, and
			// that exception propagates out of execute.
			JSONObject tmp = jsonParam.getJSONObject("TransData");
			AppHelper.callTrans(this.cordova.getActivity(), AppName, BizName,
					tmp);
			return true;
		}
		else if ("CallPrint".equals(action)) {
			String filePath = jsonParam.getString("FilePath");
			AppHelper.callPrint(this.cordova.getActivity(), filePath);
			return true;
		}
		else if ("GetBaseSysInfo".equals(action)) {
			callbackContext.success(AppHelper.getBaseSysInfo(this.cordova
					.getActivity()));
			return true;
		}
		else if ("CallCashBox".equals(action)) {
			AppHelper.callCashBox(this.cordova.getActivity());
			return true;
		}
		callbackContext.error("不支持的调用功能");
		return false;
	}
}
