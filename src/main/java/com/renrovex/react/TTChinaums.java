/*
 * Bridges a React Native app to a POS payment component reached through AppHelper, for sign-in,
 * card payment, void, refund, reprint, device info and payload encryption. The transaction methods
 * check their arguments, build a JSON payload, store the JS callback in mTransCallback and call
 * AppHelper.callTrans with the captured activity. The reply comes back later through
 * onActivityResult, which takes the stored callback, clears it and invokes it. getPosSysInfo and
 * encrypt answer through their own callback and never touch mTransCallback. Every reply is a map
 * with errCode (0 on success, negative on failure) and errMsg, plus errDetail holding the
 * exception text where one was caught.
 */
package com.renrovex.react;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.util.LogUtil;
import com.renrovex.util.RSAUtil;
import com.renrovex.util.StringUtils;
import com.dorsaza.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as an activity event listener in the constructor, so activity results reach
 * onActivityResult below for the lifetime of the React context.
 */
public class TTChinaums extends ReactContextBaseJavaModule implements ActivityEventListener{
    /**
     * Base64 text of the RSA public key that encrypt loads through RSAUtil.loadPublicKey on every
     * call; it is kept as a compile-time constant and only used for encryption.
     */
    private static final String mSignPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHtTcjtS7IGspHqjK3FNgRNIBQgK5cbKcRhb0z0sqpYv/le57SXPhcqrGE6dVqirVkdPl3sg1hvMTY/cdrmbLYIG+XAxMCEA9eVpCV1j79MpbU2Xi82LULNd5T5AFCcoFzQrnJAqj7dwPgceU8jwnf5mkYhnBsOfBb7vT0jGaJ7wIDAQAB";

    private static final String LOGTAG = LogUtil.makeLogTag(TTChinaums.class);

    /**
     * Kept alongside the base class's own context reference; used here only to register the
     * listener.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Activity captured once at construction and passed to every AppHelper call; it is never
     * refreshed, so every call uses the activity that was current when the module was built.
     */
    private Activity mActivity;
    /**
     * Single slot for the JS callback of the transaction in flight. It is set before callTrans,
     * cleared on every synchronous failure path, and taken-then-nulled in onActivityResult so it
     * is invoked at most once. Starting a second transaction before the first result arrives
     * replaces the earlier callback, and the result that arrives is then delivered to the newer
     * caller.
     */
    private Callback mTransCallback;

    /**
     * Needs the current activity up front because AppHelper launches transactions from it;
     * listener registration here is what routes results back to this instance.
     */
    public TTChinaums(ReactApplicationContext context, Activity currActivity) {
        super(context);
        this.mReactContext = context;
        this.mReactContext.addActivityEventListener(this);
        this.mActivity = currActivity;
    }

    @Override
    public String getName() {
        // JS reaches this module under this exact name, so renaming it breaks every caller in the
        // JS layer.
        return "TTChinaums";
    }

    /**
     * A null callback is only logged; the sign-in still launches, and every later invoke is
     * guarded, so the outcome is silently dropped. The callback is stored before callTrans so that
     * the result delivered to onActivityResult can find it.
     */
    @ReactMethod
    public void signIn (ReadableMap options, Callback callback) {
      if(null == callback){
          Log.e(LOGTAG, "signIn callback is null.");
      }
      mTransCallback = callback;
      try {
          // Sign-in takes no parameters, so an empty JSON object is sent as the payload.
          JSONObject jsonObject = new JSONObject();
          AppHelper.callTrans(mActivity, "公共资源", "签到", jsonObject);
      } catch (ActivityNotFoundException e) {
          mTransCallback = null;
          if (null != callback) {
              WritableMap errorReturn = Arguments.createMap();
              errorReturn.putInt("errCode", -2);
              errorReturn.putString("errMsg", "未找到银联支付模块,请确保该程序运行在银联POS终端，且银联智能桌面及资源包需在3.1及以上版本");
              errorReturn.putString("errDetail", e.toString());
              callback.invoke(errorReturn);
          }
          e.printStackTrace();
      }
    }

    /**
     * Answers synchronously from AppHelper.getBaseSysInfo rather than through onActivityResult.
     * Reports -1 when the info string is null or empty, -2 when it is not valid JSON, -3 when
     * rebuilding the output fails, and 0 with the six device fields otherwise.
     */
    @ReactMethod
    public void getPosSysInfo(ReadableMap options, Callback callback) {
        if(null == callback){
            Log.e(LOGTAG, "getPosSysInfo callback is null.");
        }

        String baseSysInfoStr = AppHelper.getBaseSysInfo(mActivity);
        // A null and an empty string are treated the same way and both take the -1 branch below.
        if(null != baseSysInfoStr && 0 != baseSysInfoStr.length()){
            try{
                JSONObject bsjo = new JSONObject(baseSysInfoStr);
                String vendor = "";
                // isNull is true for an absent key and for a JSON null, and both leave the field
                // as an empty string. Example: {"Vendor":"V1","SN":null} yields Vendor "V1" and
                // empty strings for SN and the other four keys. Any other keys in the input are
                // dropped.
                if(!bsjo.isNull("Vendor")){
                    vendor = bsjo.getString("Vendor");
                }
                String sn = "";
                if(!bsjo.isNull("SN")){
                    sn = bsjo.getString("SN");
                }
                String termType = "";
                if(!bsjo.isNull("TermType")){
                    termType = bsjo.getString("TermType");
                }
                String softwareVer = "";
                if(!bsjo.isNull("SoftwareVer")){
                    softwareVer = bsjo.getString("SoftwareVer");
                }
                String location = "";
                if(!bsjo.isNull("Location")){
                    location = bsjo.getString("Location");
                }
                String sim = "";
                if(!bsjo.isNull("Sim")){
                    sim = bsjo.getString("Sim");
                }
                // This inner try keeps failures while assembling the output (-3) apart from
                // failures while parsing the input, which fall through to the outer catch (-2).
                try {
                    JSONObject posSysInfoJo = new JSONObject();
                    posSysInfoJo.put("Vendor", vendor);
                    posSysInfoJo.put("SN", sn);
                    posSysInfoJo.put("TermType", termType);
                    posSysInfoJo.put("SoftwareVer", softwareVer);
                    posSysInfoJo.put("Location", location);
                    posSysInfoJo.put("Sim", sim);

                    //拼装返回结果
                    if (null != callback) {
                        WritableMap resultReturn = Arguments.createMap();
                        resultReturn.putInt("errCode", 0);
                        resultReturn.putString("errMsg", "成功");
                        // posSysInfo is a serialized JSON string rather than a nested map, so the
                        // JS side has to parse it.
                        resultReturn.putString("posSysInfo", posSysInfoJo.toString());
                        callback.invoke(resultReturn);
                    }
                } catch (Exception e) {
                    if (null != callback) {
                        WritableMap errorReturn = Arguments.createMap();
                        errorReturn.putInt("errCode", -3);
                        errorReturn.putString("errMsg", "拼装设备信息数据出错");
                        errorReturn.putString("errDetail", e.toString());
                        callback.invoke(errorReturn);
                    }
                    e.printStackTrace();
                }
            }catch (Exception e){
                if(null != callback){
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -2);
                    errorReturn.putString("errMsg", "解析设备信息数据出错");
                    errorReturn.putString("errDetail", e.toString());
                    callback.invoke(errorReturn);
                }
                e.printStackTrace();
            }
        }else {
            Log.e("baseSysInfoStr","获取银联设备信息失败");
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "获取银联POS设备信息失败,请确保该程序运行在银联POS终端，且银联智能桌面及资源包需在3.1及以上版本");
                callback.invoke(errorReturn);
            }
        }
    }

    /**
     * Starts a card sale. An empty appId is allowed only when orderNo and billNo are also empty.
     * Example: appId "" with orderNo "A1" replies -1 without calling AppHelper, while appId ""
     * with no order or bill number sends a payload holding only amt. When appId is empty and both
     * numbers are present, orderNo is checked first and its message is the one returned.
     */
    @ReactMethod
    public void bankCardPayment (int amt, boolean isPwdTrans, final String appId, String orderNo, String billNo, ReadableMap options, Callback callback) {
        if(null == callback){
            Log.e(LOGTAG, "bankCardPayment callback is null.");
        }
        // Stored before validation so the early-return paths can clear it. Each rejection resets
        // it to null before replying, so no result is expected for a rejected call.
        mTransCallback = callback;
        if(null == appId || 0 == appId.length()){
            if(null != orderNo && 0 != orderNo.length()){
                mTransCallback = null;
                if (null != callback) {
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -1);
                    errorReturn.putString("errMsg", "参数异常;orderNO非空,appId为空或长度为0,无法进行交易");
                    callback.invoke(errorReturn);
                }
                return;
            }
            if(null != billNo && 0 != billNo.length()){
                mTransCallback = null;
                if (null != callback) {
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -1);
                    errorReturn.putString("errMsg", "参数异常;billNO非空,appId为空或长度为0,无法进行交易");
                    callback.invoke(errorReturn);
                }
                return;
            }
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // The amount travels as a decimal string, for example amt 1234 becomes "1234"; no unit
            // conversion or range check happens here.
            jsonObject.put("amt", String.valueOf(amt));
            // Optional identifiers are added only when they are non-empty, so the payload never
            // carries blank appId, extOrderNo or extBillNo keys.
            if (null != appId && 0 != appId.length()) {
                jsonObject.put("appId", appId);
            }
            if (null != orderNo && 0 != orderNo.length()) {
                jsonObject.put("extOrderNo", orderNo);
            }
            if (null != billNo && 0 != billNo.length()) {
                jsonObject.put("extBillNo", billNo);
            }
            try {
                String transName = "消费";
                // isPwdTrans selects which of the two transaction names is passed to callTrans;
                // the payload itself is identical for both.
                if(isPwdTrans){
                    transName = "凭密消费";
                }
                AppHelper.callTrans(mActivity, "银行卡收款", transName, jsonObject);
            } catch (ActivityNotFoundException e) {
                mTransCallback = null;
                if (null != callback) {
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -2);
                    errorReturn.putString("errMsg", "未找到银联支付模块,请确保该程序运行在银联POS终端，且银联智能桌面及资源包需在3.1及以上版本");
                    errorReturn.putString("errDetail", e.toString());
                    callback.invoke(errorReturn);
                }
                e.printStackTrace();
            }
        } catch (JSONException e) {
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -3);
                errorReturn.putString("errMsg", "拼装交易数据出错");
                errorReturn.putString("errDetail", e.toString());
                callback.invoke(errorReturn);
            }
            e.printStackTrace();
        } catch(Exception e){
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -2);
                errorReturn.putString("errMsg", "其他异常,详情参见LOGCAT日志");
                errorReturn.putString("errDetail", e.toString());
                callback.invoke(errorReturn);
            }
            e.printStackTrace();
        }
    }

    /**
     * Voids a transaction. refNO is sent under the key orgTraceNo. Both refNO and appId must be
     * non-empty, and refNO is checked first, so with both empty the reply names orgTraceNo. Any
     * exception other than ActivityNotFoundException is reported as -3.
     */
    @ReactMethod
    public void cancelTrans(String refNO, String appId, ReadableMap options, Callback callback){
        if(null == callback){
            Log.e(LOGTAG, "cancelTrans callback is null.");
        }
        mTransCallback = callback;
        if(null == refNO || 0 == refNO.length()){
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "参数异常;orgTraceNo为空或长度为0");
                callback.invoke(errorReturn);
            }
            return;
        }
        if(null == appId || 0 == appId.length()){
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "参数异常;appId为空或长度为0");
                callback.invoke(errorReturn);
            }
            return;
        }
        // The payload has exactly two keys. The outer catch also receives runtime exceptions from
        // callTrans, not only errors from building the JSON.
        try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("orgTraceNo", refNO.toString());
                jsonObject.put("appId", appId);
                try {
                    AppHelper.callTrans(mActivity, "公共资源", "撤销", jsonObject);
                } catch (ActivityNotFoundException e) {
                    mTransCallback = null;
                    if (null != callback) {
                        WritableMap errorReturn = Arguments.createMap();
                        errorReturn.putInt("errCode", -2);
                        errorReturn.putString("errMsg", "未找到银联支付模块,请确保该程序运行在银联POS终端，且银联智能桌面及资源包需在3.1及以上版本");
                        errorReturn.putString("errDetail", e.toString());
                        callback.invoke(errorReturn);
                    }
                    e.printStackTrace();
                }
        }catch (Exception e) {
                mTransCallback = null;
                if (null != callback) {
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -3);
                    errorReturn.putString("errMsg", "拼装撤销交易数据出错");
                    errorReturn.putString("errDetail", e.toString());
                    callback.invoke(errorReturn);
                }
                e.printStackTrace();
        }
    }

    /**
     * Refunds a transaction. refNO is sent as refNo and amt as a decimal string. transDate is
     * forwarded as date without any check, and because org.json's put removes the mapping when
     * given a null value, a null transDate leaves the date key out entirely. refNO and appId are
     * validated in that order.
     */
    @ReactMethod
    public void refundAndReturnPurchase(int amt, String appId, String transDate, String refNO, ReadableMap options, Callback callback){
        if(null == callback){
            Log.e(LOGTAG, "cancelTrans callback is null.");
        }
        mTransCallback = callback;
        if(null == refNO || 0 == refNO.length()){
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "参数异常;refNo为空或长度为0");
                callback.invoke(errorReturn);
            }
            return;
        }
        if(null == appId || 0 == appId.length()){
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "参数异常;appId为空或长度为0");
                callback.invoke(errorReturn);
            }
            return;
        }
        try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("refNo",refNO.toString());
                jsonObject.put("amt",String.valueOf(amt));
                jsonObject.put("date",transDate);
                jsonObject.put("appId",appId);
                try {
                    AppHelper.callTrans(mActivity, "公共资源", "退货", jsonObject);
                } catch (ActivityNotFoundException e) {
                    mTransCallback = null;
                    if (null != callback) {
                        WritableMap errorReturn = Arguments.createMap();
                        errorReturn.putInt("errCode", -2);
                        errorReturn.putString("errMsg", "未找到银联支付模块,请确保该程序运行在银联POS终端，且银联智能桌面及资源包需在3.1及以上版本");
                        errorReturn.putString("errDetail", e.toString());
                        callback.invoke(errorReturn);
                    }
                    e.printStackTrace();
                }
        }catch (Exception e) {
                mTransCallback = null;
                if (null != callback) {
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -3);
                    errorReturn.putString("errMsg", "拼装撤销交易数据出错");
                    errorReturn.putString("errDetail", e.toString());
                    callback.invoke(errorReturn);
                }
                e.printStackTrace();
        }
    }

    /**
     * Asks the payment component to show or reprint a transaction's details. Only traceNo is
     * required; isNeedPrintReceipt goes into the JSON as a boolean, unlike amt in the other
     * methods, which is sent as a string.
     */
    @ReactMethod
    public void rePrint(String traceNo, boolean isNeedPrintReceipt, ReadableMap options, Callback callback){
        if(null == callback){
            Log.e(LOGTAG, "cancelTrans callback is null.");
        }
        mTransCallback = callback;
        if(null == traceNo || 0 == traceNo.length()){
            mTransCallback = null;
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "参数异常;traceNO为空或长度为0");
                callback.invoke(errorReturn);
            }
            return;
        }
        try {
                JSONObject jsonObject = new JSONObject();
                // traceNo is non-empty at this point because the check above returned early
                // otherwise.
                jsonObject.put("traceNo", traceNo);
                jsonObject.put("isNeedPrintReceipt", isNeedPrintReceipt);
                try {
                    AppHelper.callTrans(mActivity, "公共资源", "交易明细", jsonObject);
                } catch (ActivityNotFoundException e) {
                    mTransCallback = null;
                    if (null != callback) {
                        WritableMap errorReturn = Arguments.createMap();
                        errorReturn.putInt("errCode", -2);
                        errorReturn.putString("errMsg", "未找到银联支付模块,请确保该程序运行在银联POS终端，且银联智能桌面及资源包需在3.1及以上版本");
                        errorReturn.putString("errDetail", e.toString());
                        callback.invoke(errorReturn);
                    }
                    e.printStackTrace();
                }
        }catch (Exception e) {
                mTransCallback = null;
                if (null != callback) {
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -3);
                    errorReturn.putString("errMsg", "拼装重打印数据出错");
                    errorReturn.putString("errDetail", e.toString());
                    callback.invoke(errorReturn);
                }
                e.printStackTrace();
        }
    }

    /**
     * Signs and then encrypts a JSON payload, answering synchronously. The steps are: parse
     * jsonString, choose the signing key, compute the signature with StringUtils.getSign and add
     * it as an uppercase sign field, serialize the object again, RSA-encrypt the bytes with
     * mSignPublicKey, and Base64-encode the result into encryptedString. The reply codes are -1
     * for empty input, -2 when there is no key, -4 when signing fails, -5 when encryption or
     * encoding fails, -3 when an exception is thrown, and 0 on success.
     */
    @ReactMethod
    public void encrypt(String jsonString, String key, String appId, ReadableMap options, Callback callback){
        if(null == callback){
            Log.e(LOGTAG, "encrypt callback is null");
        }
        if(null == jsonString || 0 == jsonString.length()){
            if(null != callback){
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -1);
                errorReturn.putString("errMsg", "参数错误,jsonString为空或长度为0");
                callback.invoke(errorReturn);
            }
            return;
        }
        if(null != appId && 0 != appId.length()){

        }
        try{
            // Everything from here on shares the single catch at the end, so an RSA failure is
            // also reported as -3 with the message about parsing jsonString.
            JSONObject jo = new JSONObject(jsonString);
            // An explicit key takes priority; otherwise the payTime value inside the payload
            // becomes the key. Example: key "" with {"payTime":"X","amt":"1"} signs using key "X",
            // while key "" with no payTime replies -2.
            if(null == key || 0 == key.length()){
                if(!jo.isNull("payTime")){
                    key = jo.getString("payTime");
                }else{
                    if(null != callback){
                        WritableMap errorReturn = Arguments.createMap();
                        errorReturn.putInt("errCode", -2);
                        errorReturn.putString("errMsg", "未设定签名key，jsonString字段中也未找到约定的签名字段");
                        callback.invoke(errorReturn);
                    }
                    return;
                }
            }
            // The signature is computed from the parsed fields, with "&" and "key" passed as
            // getSign's remaining arguments, before the sign field is added, so the signature does
            // not cover itself.
            String sign = StringUtils.getSign(StringUtils.parseOptions(jo), "&", "key", key);
            if(null != sign) {
                // put replaces any sign value that was already present in the input.
                jo.put("sign", sign.toUpperCase());
            }else{
                if(null != callback){
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode", -4);
                    errorReturn.putString("errMsg", "签名失败");
                    callback.invoke(errorReturn);
                }
                return;
            }

            //RSA加密后Base64编码

            jsonString = jo.toString();
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] signBytes = RSAUtil.encryptByPublicKey(RSAUtil.loadPublicKey(mSignPublicKey), jsonString.getBytes());
            String signStr = signBytes.toString();
            if(null == signStr || 0 == signStr.length()){
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -5);
                errorReturn.putString("errMsg", "加密失败");
                callback.invoke(errorReturn);
                return;
            }else{
                // Base64.DEFAULT output includes line breaks every 76 characters and a trailing
                // newline.
                signStr = Base64.encodeToString(signBytes, Base64.DEFAULT);
            }
            // Only the outcome of the Base64 step decides between -5 and success here.
            if(null == signStr || 0 == signStr.length()){
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -5);
                errorReturn.putString("errMsg", "Base64失败");
                callback.invoke(errorReturn);
            }else {
                if (null != callback) {
                    WritableMap resultReturn = Arguments.createMap();
                    resultReturn.putInt("errCode", 0);
                    resultReturn.putString("errMsg", "加密成功");
                    resultReturn.putString("encryptedString", signStr);
                    callback.invoke(resultReturn);
                }
            }
        } catch (Exception e) {
            if (null != callback) {
                WritableMap errorReturn = Arguments.createMap();
                errorReturn.putInt("errCode", -3);
                errorReturn.putString("errMsg", "解析jsonString失败");
                errorReturn.putString("errDetail", e.toString());
                callback.invoke(errorReturn);
            }
            e.printStackTrace();
        }
    }

    /**
     * Handles only requestCode 1000; any other code is logged at debug level and ignored, and
     * mTransCallback stays set. For 1000, RESULT_OK with data reads the "result" extra: a missing
     * or empty value gives -12, a value missing any of the five required fields gives -12 with the
     * raw text, a parse failure gives -11, and complete fields give errCode 0. Without data the
     * reply is -11. RESULT_CANCELED gives -9, and any other resultCode gives -10.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        Log.e(LOGTAG, "onActivityResult activity");
        if(1000 == requestCode){
            if(Activity.RESULT_OK == resultCode){//银联回调结果
                if(null != data) {
                    JSONObject resultObj = null;
                    try {
                        String resultRetStr = data.getStringExtra("result");
                        // Every branch copies the callback to a local and clears the field before
                        // invoking it. A React Native callback may only be invoked once, and
                        // clearing the field first keeps a later result from reaching the same
                        // callback.
                        if (null == resultRetStr || resultRetStr.isEmpty()) {
                            if (null != this.mTransCallback) {
                                Callback callback = this.mTransCallback;
                                this.mTransCallback = null;
                                WritableMap errorReturn = Arguments.createMap();
                                errorReturn.putInt("errCode", -12);
                                errorReturn.putString("errMsg", "银联回调无有效数据字段:result");
                                callback.invoke(errorReturn);
                            } else {
                                Log.e(LOGTAG, "callback is null.银联回调无有效数据字段:result");
                            }
                            return;
                        }
                        resultObj = new JSONObject(resultRetStr);

                        // isNull treats a missing key and a JSON null alike. Example:
                        // {"appName":"a","transId":"t","resultCode":"0","resultMsg":"ok"} lacks
                        // transData, so the caller receives -12 with that string appended to
                        // errMsg.
                        if (resultObj.isNull("appName") || resultObj.isNull("transId") || resultObj.isNull("resultCode") || resultObj.isNull("resultMsg") || resultObj.isNull("transData")) {
                            if (null != this.mTransCallback) {
                                Callback callback = this.mTransCallback;
                                this.mTransCallback = null;
                                WritableMap errorReturn = Arguments.createMap();
                                errorReturn.putInt("errCode", -12);
                                errorReturn.putString("errMsg", "银联回调无有效数据字段:" + resultRetStr);
                                callback.invoke(errorReturn);
                            } else {
                                Log.e(LOGTAG, "callback is null.银联回调无有效数据字段:" + resultRetStr);
                            }
                            return;
                        }

                        //字段齐全时作为正确回调返回
                        if (null != this.mTransCallback) {
                            Callback callback = this.mTransCallback;
                            this.mTransCallback = null;
                            WritableMap resultReturn = Arguments.createMap();
                            resultReturn.putInt("errCode", 0);
                            resultReturn.putString("errMsg", "调用接口成功");
                            // The result is the re-serialized JSONObject rather than the original
                            // extra string, and it is passed as a string, not as a map.
                            resultReturn.putString("result", resultObj.toString());
                            callback.invoke(resultReturn);
                        }
                    } catch (Exception e) {
                        if (null != this.mTransCallback) {
                            Callback callback = this.mTransCallback;
                            this.mTransCallback = null;
                            WritableMap errorReturn = Arguments.createMap();
                            errorReturn.putInt("errCode", -11);
                            errorReturn.putString("errMsg", "解析返回数据出错");
                            errorReturn.putString("errDetail", e.toString());
                            callback.invoke(errorReturn);
                        } else {
                            Log.e(LOGTAG, "callback is null.解析返回数据出错");
                        }
                        e.printStackTrace();
                    }
                }else{
                    if(null != this.mTransCallback){
                        Callback callback = this.mTransCallback;
                        this.mTransCallback = null;
                        WritableMap errorReturn = Arguments.createMap();
                        errorReturn.putInt("errCode",-11);
                        errorReturn.putString("errMsg","银联回调无有效数据");
                        callback.invoke(errorReturn);
                    }else{
                        Log.e(LOGTAG, "callback is null.银联回调无有效数据");
                    }
                }
            }else if(Activity.RESULT_CANCELED == resultCode){
                if(null != this.mTransCallback){
                    Callback callback = this.mTransCallback;
                    this.mTransCallback = null;
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode",-9);
                    errorReturn.putString("errMsg","用户取消");
                    callback.invoke(errorReturn);
                }else{
                    Log.e(LOGTAG, "callback is null.用户取消:" + requestCode);
                }
            }else {
                if(null != this.mTransCallback){
                    Callback callback = this.mTransCallback;
                    this.mTransCallback = null;
                    WritableMap errorReturn = Arguments.createMap();
                    errorReturn.putInt("errCode",-10);
                    errorReturn.putString("errMsg","银联回调错误");
                    callback.invoke(errorReturn);
                }else{
                    Log.e(LOGTAG, "callback is null.银联回调错误:" + requestCode);
                }
            }
        }else{
            Log.d(LOGTAG, "非银联request!   requestCode:" + requestCode);
        }
    }

    /**
     * Required by ActivityEventListener; new intents carry nothing this module handles.
     */
    @Override
    public void onNewIntent(Intent intent){
    }

}
