package com.renrovex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.renrovex.bean.VersionGetBean;
import com.renrovex.fatboy.MainApplication;
import com.renrovex.tools.InnerTools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * App-wide data: the settings of the manifest's application meta-data, and the values stored in
 * SharedPreferences (the update check result, push registration ids, and the key-value store
 * that TTStorage offers to JavaScript).
 */
public class AppDataUtils {
    private static final String TAG = LogUtil.makeLogTag(AppDataUtils.class);
    /**
     * The name of the preferences file. Renaming it loses every stored value, the JavaScript
     * key-value store included.
     */
    private static final String PREFS_NAME = "AppData";

    private static final String KEY_VERSION_GET_RESULT = "VersionGetResult";
    private static final String KEY_UPDATE_APK_VERSION = "UpdateApkVersion";
    private static final String KEY_UPDATE_APK_DESCRIPTION = "UpdateApkDescription";
    private static final String KEY_UPDATE_APK_DOWNLOAD_URL = "UpdateApkDownloadUrl";
    private static final String KEY_UPDATE_APK_FILE_SIZE = "UpdateApkFileSize";
    private static final String KEY_UPDATE_APK_MD5 = "UpdateApkMd5";
    private static final String KEY_DOWNLOAD_APK_VERSION = "DownloadApkVersion";
    private static final String KEY_SERVER_JS_VER = "ServerJsVer";
    private static final String KEY_LOCAL_CODE_PUSH_JS_VER = "LocalCodePushJsVer";
    private static final String KEY_DEVICE_TOKEN = "DeviceToken";
    private static final String KEY_XIAOMI_REG_ID = "XiaomiRegId";
    private static final String KEY_HUAWEI_TOKEN = "HuaweiToken";
    private static final String KEY_OPPO_PUSH_REGISTER_ID = "OPPOPushRegisterId";
    private static final String KEY_VIVO_PUSH_REG_ID = "VIVOPushRegId";
    /** The signed-in user's id, as JavaScript stores it through TTStorage. */
    public static final String KEY_USER_ID = "userId";
    /** Time of the first start of the app, written once. */
    public static final String KEY_FIRST_START_TIME = "FirstStartTime";

    private static AppDataUtils sInstance;

    /** Name of the downloaded update APK, appended to its directory. */
    public String updateDownloadFileName = "/fatboy_appfile.apk";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private AppDataUtils(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!mPrefs.contains(KEY_FIRST_START_TIME)) {
            // Stored as local time text, and never overwritten once the key exists.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            mPrefs.edit().putString(KEY_FIRST_START_TIME, now).commit();
        }
    }

    /**
     * Synchronized, so threads starting at the same time share one instance and write the first
     * start time once.
     */
    public static synchronized AppDataUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AppDataUtils(MainApplication.getGlobalContext());
        }
        return sInstance;
    }

    // ---- settings: the <meta-data> of <application> ----

    /**
     * The text of a meta-data value, or "" when it is missing. aapt stores values that look like
     * numbers or booleans as such, so they are turned back into their text.
     */
    public String getMetaDataStringFromAppication(String name) {
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // get returns null both for a missing name and for a Bundle that holds no such key.
            if (metaData != null && metaData.get(name) != null) {
                // For example, android:value="123" is read back as Integer 123 and returned as
                // "123", and "true" comes back as Boolean true, returned as "true".
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "meta-data " + name + " not found");
        return "";
    }

    private long getMetaDataLong(String name) {
        try {
            // A missing or non-numeric value gives 0.
            return Long.parseLong(getMetaDataStringFromAppication(name).trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "meta-data " + name + " is not a number");
            return 0;
        }
    }

    public String getAppId() {
        return getMetaDataStringFromAppication("AppId");
    }

    public String getAppJsModuleName() {
        return getMetaDataStringFromAppication("AppJsModuleName");
    }

    public String getCheckUpdateUrl() {
        return getMetaDataStringFromAppication("CheckUpdateUrl");
    }

    /** Where the crash logs are uploaded. */
    public String getCrashUploadUrl() {
        return getMetaDataStringFromAppication("CrashUploadUrl");
    }

    public String getAppDownloadBaseUrl() {
        return getMetaDataStringFromAppication("AppDownloadBaseUrl");
    }

    public String getRNCodePushDeploymentKey() {
        return getMetaDataStringFromAppication("RNCodePushDeploymentKey");
    }

    public String getCodePushServerURL() {
        return getMetaDataStringFromAppication("CodePushServerURL");
    }

    /** True for a debug or test build, which uploads no crash logs. */
    public boolean getForTest() {
        // Only "true", in any case, is true, so a missing value gives false.
        return Boolean.parseBoolean(getMetaDataStringFromAppication("ForTest").trim());
    }

    public String getXiaomiPushAppId() {
        return getMetaDataStringFromAppication("XiaomiPushAppId");
    }

    public String getXiaomiPushAppKey() {
        return getMetaDataStringFromAppication("XiaomiPushAppKey");
    }

    public String getOPPOPushAppKey() {
        return getMetaDataStringFromAppication("OPPOPushAppKey");
    }

    public String getOPPOPushAppSecret() {
        return getMetaDataStringFromAppication("OPPOPushAppSecret");
    }

    public String getWeiXinAppID() {
        return getMetaDataStringFromAppication("WeiXinAppID");
    }

    public String getBaiduSSAppId() {
        return getMetaDataStringFromAppication("BaiduSSAppId");
    }

    public String getBaiduSSApiKey() {
        return getMetaDataStringFromAppication("BaiduSSApiKey");
    }

    public String getBaiduSSSecretKey() {
        return getMetaDataStringFromAppication("BaiduSSSecretKey");
    }

    public String getTIMAccountType() {
        return getMetaDataStringFromAppication("TIMAccountType");
    }

    public String getTIMAppIdAt3rd() {
        return getMetaDataStringFromAppication("TIMAppIdAt3rd");
    }

    public long getTIMSdkAppId() {
        return getMetaDataLong("TIMSdkAppId");
    }

    public long getXiaomiBussId() {
        return getMetaDataLong("XiaomiBussId");
    }

    public long getHuaweiBussId() {
        return getMetaDataLong("HuaweiBussId");
    }

    public long getOPPOBussId() {
        return getMetaDataLong("OPPOBussId");
    }

    public long getVIVOBussId() {
        return getMetaDataLong("VIVOBussId");
    }

    // ---- the application's own version ----

    /** versionName of the installed package, "" when it cannot be read. */
    public static String getApplicationVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** versionCode of the installed package, 0 when it cannot be read. */
    public static int getApplicationBuildCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares dotted version strings part by part as numbers: true when serverVersion is newer
     * than localVersion. A missing part counts as 0; a missing server version needs no update.
     */
    public static boolean isNeedUpdate(String localVersion, String serverVersion) {
        // A missing or blank server version means no update, whatever the local version is.
        if (serverVersion == null || serverVersion.trim().length() == 0) {
            return false;
        }
        if (localVersion == null) {
            localVersion = "";
        }
        // Splits on a literal dot. "1.2.10" against "1.2.9" is newer because 10 > 9. "1.2" against
        // "1.2.0" is equal, so no update is needed.
        String[] local = localVersion.trim().split("\\.");
        String[] server = serverVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(local.length, server.length); i++) {
            long l = i < local.length ? versionPart(local[i]) : 0;
            long s = i < server.length ? versionPart(server[i]) : 0;
            if (s != l) {
                return s > l;
            }
        }
        return false;
    }

    private static long versionPart(String part) {
        // Non-digits are dropped, not used as separators: "3-beta" gives 3, "rc" gives 0 and "1b2"
        // gives 12.
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            // A part with too many digits to fit a long counts as the largest version.
            return Long.MAX_VALUE;
        }
    }

    // ---- the update check result ----

    public void setVersionGetResult(String json) {
        saveString(KEY_VERSION_GET_RESULT, json);
    }

    /** The last update check reply, or null when there is none or it does not parse. */
    public VersionGetBean getVersionGetResult() {
        String json = getSavedString(KEY_VERSION_GET_RESULT);
        // getSavedString returns "" for a missing key, so "" stands for no reply stored.
        if (json.length() == 0) {
            return null;
        }
        return JsonUtil.fromJson(json, VersionGetBean.class);
    }

    public void setUpdateApkVersion(String version) {
        saveString(KEY_UPDATE_APK_VERSION, version);
    }

    public String getUpdateApkVersion() {
        return getSavedString(KEY_UPDATE_APK_VERSION);
    }

    public void setUpdateApkDescription(String description) {
        saveString(KEY_UPDATE_APK_DESCRIPTION, description);
    }

    public String getUpdateApkDescription() {
        return getSavedString(KEY_UPDATE_APK_DESCRIPTION);
    }

    public void setUpdateApkDownloadUrl(String url) {
        saveString(KEY_UPDATE_APK_DOWNLOAD_URL, url);
    }

    public String getUpdateApkDownloadUrl() {
        return getSavedString(KEY_UPDATE_APK_DOWNLOAD_URL);
    }

    public void setUpdateApkFileSize(String fileSize) {
        saveString(KEY_UPDATE_APK_FILE_SIZE, fileSize);
    }

    public void setUpdateApkMd5(String md5) {
        saveString(KEY_UPDATE_APK_MD5, md5);
    }

    public String getUpdateApkMd5() {
        return getSavedString(KEY_UPDATE_APK_MD5);
    }

    /** Version of the update APK that has been downloaded and checked. */
    public void setDownLoadApkVersion(String version) {
        saveString(KEY_DOWNLOAD_APK_VERSION, version);
    }

    public String getDownloadApkVersion() {
        return getSavedString(KEY_DOWNLOAD_APK_VERSION);
    }

    /** JS bundle version that the update server offers ("apkJsVersion"). */
    public void setServerJsVer(long version) {
        // commit writes synchronously and blocks the calling thread until the file is written.
        mPrefs.edit().putLong(KEY_SERVER_JS_VER, version).commit();
    }

    public long getServerJsVer() {
        // Throws ClassCastException if the key holds a value of another type.
        return mPrefs.getLong(KEY_SERVER_JS_VER, 0L);
    }

    /** Version of the JS bundle installed through CodePush; 0 when none is known. */
    public int getLocalCodePushJsVer() {
        return getSavedInt(KEY_LOCAL_CODE_PUSH_JS_VER, 0);
    }

    // ---- push registration ----

    public String getDeviceToken() {
        return getSavedString(KEY_DEVICE_TOKEN);
    }

    public void setXiaomiRegId(String regId) {
        saveString(KEY_XIAOMI_REG_ID, regId);
    }

    public String getXiaomiRegId() {
        return getSavedString(KEY_XIAOMI_REG_ID);
    }

    public void setHuaweiToken(String token) {
        saveString(KEY_HUAWEI_TOKEN, token);
    }

    public String getHuaweiToken() {
        return getSavedString(KEY_HUAWEI_TOKEN);
    }

    public void setOPPOPushRegisterId(String registerId) {
        saveString(KEY_OPPO_PUSH_REGISTER_ID, registerId);
    }

    public String getOPPOPushRegisterId() {
        return getSavedString(KEY_OPPO_PUSH_REGISTER_ID);
    }

    public void setVIVOPushRegId(String regId) {
        saveString(KEY_VIVO_PUSH_REG_ID, regId);
    }

    public String getVIVOPushRegId() {
        return getSavedString(KEY_VIVO_PUSH_REG_ID);
    }

    // ---- user ----

    /** MD5 of the signed-in user's id, "" when no user id is stored. */
    public String getUserIdMd5() {
        String userId = getSavedString(KEY_USER_ID);
        // "" marks no signed-in user, so no MD5 is computed for an empty id.
        return userId.length() == 0 ? "" : InnerTools.getMD5(userId);
    }

    // ---- key-value store ----

    public boolean saveString(String key, String value) {
        // commit writes synchronously and returns false when the write fails. apply would not
        // report a failure.
        return mPrefs.edit().putString(key, value).commit();
    }

    /** The stored string, "" when the key holds none. */
    public String getSavedString(String key) {
        String value = mPrefs.getString(key, "");
        return value == null ? "" : value;
    }

    public boolean saveInt(String key, int value) {
        return mPrefs.edit().putInt(key, value).commit();
    }

    public int getSavedInt(String key, int defaultValue) {
        // Throws ClassCastException if the key holds a value of another type, such as a string
        // stored by saveString.
        return mPrefs.getInt(key, defaultValue);
    }
}
