/*
 * Gives JavaScript a key-value store for strings and ints through the shared AppDataUtils
 * instance. Every method answers through its callback with a map holding errCode and errMsg plus a
 * result. errCode is -1 for a null or empty key, -2 when a save fails, and 0 on success.
 */
package com.renrovex.react;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.util.AppDataUtils;

public class TTStorage extends ReactContextBaseJavaModule {

    public TTStorage(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TTStorage";
    }




    @ReactMethod
    public void putString( String key ,String value, ReadableMap options, Callback callback){
        WritableMap map = Arguments.createMap();
        // TextUtils.isEmpty treats both null and "" as invalid, so neither reaches the store.
        if(TextUtils.isEmpty(key)){
            map.putInt("errCode",-1);
            map.putString("errMsg","参数错误");
            map.putBoolean("result", false);
            callback.invoke(map);
            return;
        }

        // The store's own return value decides whether errCode is 0 or -2, and that value is also
        // passed back as result.
        boolean result = AppDataUtils.getInstance().saveString(key, value);
        if(result){
            map.putInt("errCode", 0);
            map.putString("errMsg","成功");
        }else {
            map.putInt("errCode", -2);
            map.putString("errMsg","失败");
        }
        map.putBoolean("result", result);
        callback.invoke(map);
    }


    @ReactMethod
    public void putInt( String key ,int value, ReadableMap options, Callback callback){
        WritableMap map = Arguments.createMap();
        if(TextUtils.isEmpty(key)){
            map.putInt("errCode",-1);
            map.putString("errMsg","参数错误");
            map.putBoolean("result", false);
            callback.invoke(map);
            return;
        }

        // Uses the same success and failure mapping as putString, with the int saved through
        // saveInt.
        boolean result = AppDataUtils.getInstance().saveInt(key, value);
        if(result){
            map.putInt("errCode", 0);
            map.putString("errMsg","成功");
        }else {
            map.putInt("errCode", -2);
            map.putString("errMsg","失败");
        }
        map.putBoolean("result", result);
        callback.invoke(map);
    }

    @ReactMethod
    public void getString( String key ,String defaultValue, ReadableMap options, Callback callback){
        WritableMap map = Arguments.createMap();
        if(TextUtils.isEmpty(key)){
            map.putInt("errCode",-1);
            map.putString("errMsg","参数错误");
            // On a bad key the result is the empty string rather than defaultValue, and
            // isUseDefaultValue is not set.
            map.putString("result", "");
            callback.invoke(map);
            return;
        }
        Boolean isUseDefaultValue = true;
        map.putInt("errCode", 0);
        map.putString("errMsg","成功");
        String value = AppDataUtils.getInstance().getSavedString(key);
        // An empty stored string counts as missing. For example, a stored "" with defaultValue "x"
        // returns "x" with isUseDefaultValue true. A read never reports a failure, so errCode is
        // always 0 here.
        if(value != null && value.length() != 0){
            isUseDefaultValue = false;
        }else {
            value = defaultValue;
        }

        map.putBoolean("isUseDefaultValue", isUseDefaultValue);
        map.putString("result", value);
        callback.invoke(map);
    }


    @ReactMethod
    public void getInt( String key ,int defaultValue, ReadableMap options, Callback callback){
        WritableMap map = Arguments.createMap();
        if(TextUtils.isEmpty(key)){
            map.putInt("errCode",-1);
            map.putString("errMsg","参数错误");
            // On a bad key the result is -1 rather than defaultValue.
            map.putInt("result", -1);
            callback.invoke(map);
            return;
        }
        // The default is passed to the store, so unlike getString no isUseDefaultValue flag is
        // reported and callers cannot tell a stored value from the default.
        int value = AppDataUtils.getInstance().getSavedInt(key,defaultValue);
        map.putInt("errCode", 0);
        map.putString("errMsg","成功");
        map.putInt("result", value);
        callback.invoke(map);
    }
}
