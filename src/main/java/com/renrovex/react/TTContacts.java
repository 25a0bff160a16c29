/*
 * React Native module that lets JavaScript pick one phone number from the device contacts.
 * selectContacts stores the JS callback in a field and opens the system picker, limited to phone
 * rows. The constructor registers the module for activity results, so the picker's result reaches
 * onActivityResult. That method reads the chosen row and answers with errCode, contact_name and a
 * one-element number_list. The callback is cleared after its first use, so each request gets at
 * most one answer, and a second call made before a result arrives replaces the earlier callback.
 */
package com.renrovex.react;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.util.LogUtil;

public class TTContacts extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String LOGTAG = LogUtil.makeLogTag(TTContacts.class);
    private Activity mActivity;
    private ReactApplicationContext mReactContext;
    /**
     * Pending JS callback; it is null when no request is waiting, and then results and errors are
     * dropped.
     */
    private Callback mSelectContactCallBack;

    public TTContacts(ReactApplicationContext react_context) {
        super(react_context);
        mReactContext = react_context;
        // Without this registration the picker's result would never reach onActivityResult.
        react_context.addActivityEventListener(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the request code sent by selectContacts is handled; results for any other request
        // fall to default and are ignored.
        switch (requestCode) {
            // 选择完联系人信息之后的逻辑操作
            case 0x2717:
                if(Activity.RESULT_OK==resultCode){
                    try{
                        ContentResolver contentResolver = mReactContext.getContentResolver();
                        Uri contactData = data.getData();
                        Cursor cursor = contentResolver.query(contactData, null, null, null,
                                null);
                        cursor.moveToFirst();
                        // An empty cursor is answered with errCode -11, and the cursor is closed
                        // before the callback runs.
                        if(cursor.getCount() == 0){
                            WritableMap errMap = Arguments.createMap();
                            errMap.putInt("errCode", -11);
                            errMap.putString("errMsg", "数据获取失败，请检查权限是否打开!");
                            cursor.close();
                            execSelectContactCallBack(errMap);
                            return;
                        }
                        String username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        Cursor phone = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = " + contactId, null, null);
                        // On success, errCode is 0 and number_list holds a single entry.
                        WritableMap rspMap = Arguments.createMap();
                        rspMap.putInt("errCode", 0);
                        rspMap.putString("errMsg", "成功");

                        rspMap.putString("contact_name", username);
                        WritableArray numberArray = Arguments.createArray();
                        // The picked row is a phone data row and carries the chosen number and type
                        String cleanedNumber = getNum(cursor.getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        String type = cursor.getString(cursor.
                                getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        cursor.close();
                        phone.close();
                        Log.i(LOGTAG,"联系人电话 " + cleanedNumber+" ,type="+type);
                        WritableMap singleNumberMap = Arguments.createMap();
                        // The type column is read as a string and parsed; a non-numeric value
                        // throws NumberFormatException, which the catch below turns into errCode
                        // -10.
                        singleNumberMap.putInt("type", Integer.parseInt(type));
                        singleNumberMap.putString("number", cleanedNumber);
                        numberArray.pushMap(singleNumberMap);
                        rspMap.putArray("number_list", numberArray);
                        execSelectContactCallBack(rspMap);
                    }catch (Exception e){
                        // Any exception thrown above is reported to JS as errCode -10, with the
                        // exception message as errMsg.
                        WritableMap errMap = Arguments.createMap();
                        errMap.putInt("errCode", -10);
                        errMap.putString("errMsg", e.getMessage());
                        execSelectContactCallBack(errMap);
                    }
                }else{
                    // Any non-OK result code, such as the user backing out of the picker, gives
                    // errCode -1.
                    WritableMap errMap = Arguments.createMap();
                    errMap.putInt("errCode", -1);
                    errMap.putString("errMsg", "用户取消");
                    execSelectContactCallBack(errMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A React Native Callback may be invoked only once, so it is cleared right after use.
     */
    private void execSelectContactCallBack(WritableMap rspMap) {
        if (mSelectContactCallBack != null) {
            mSelectContactCallBack.invoke(rspMap);
            mSelectContactCallBack=null;
        }
    }

    /**
     * An empty input returns null. A '+' after the first character is dropped like any other
     * non-digit.
     */
    private String getNum(String str) {
        if (str.isEmpty()) {
            return null;
        } else {
            str = str.trim();
            String num = "";
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) >= '0' && str.charAt(i) <= '9'
                        || ((i==0)&&(str.charAt(i)=='+'))) {
                    num += str.charAt(i);
                }
            }
            return num;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @ReactMethod
    public void selectContacts(ReadableMap params, Callback cb) {
        mActivity = getCurrentActivity();
        // The callback is stored before the activity check so the error path below can answer
        // through execSelectContactCallBack, which also clears it.
        mSelectContactCallBack = cb;
        if (mActivity == null) {
            WritableMap errMap = Arguments.createMap();
            errMap.putInt("errCode", -10);
            errMap.putString("errMsg", "当前没有页面");
            execSelectContactCallBack(errMap);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // setType clears the data URI set above, so the picker lists phone data rows, and the
        // returned URI points at one such row.
        intent.setType("vnd.android.cursor.dir/phone_v2");
        mActivity.startActivityForResult(intent, 0x2717);
    }

    @Override
    public String getName() {
        // Name the module is registered under for JavaScript.
        return "TTContacts";
    }

}
