package com.renrovex.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.renrovex.service.NativeDownLoadService;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.DeviceUtils;
import com.renrovex.util.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device, app and time facts for the headers of crash reports and runtime logs, and the
 * directories the crash reports are kept in.
 */
public class LogCollectorUtility {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd-HHmmss";

    public static String getVerName(Context context) {
        return AppDataUtils.getApplicationVersion(context);
    }

    public static int getVerCode(Context context) {
        return AppDataUtils.getApplicationBuildCode(context);
    }

    /** The machine id: the device's unique id, "" when it has none. */
    public static String getMid(Context context) {
        String id = DeviceUtils.getUniqueID(context);
        return id == null ? "" : id;
    }

    public static String getApplicationName(Context context) {
        return NativeDownLoadService.getApplicationName(context);
    }

    public static boolean isSDcardExsit() {
        // Only fully mounted storage counts; a read-only or missing card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Fills the crash date for the report and the date part of the report's file name. */
    public static void getCurrentTime(CrashHandler.CrashTime crashTime) {
        // Both formats take this one instant, so the report's time and its file name always agree
        // to the second.
        Date now = new Date();
        crashTime.mTime = new SimpleDateFormat(DATE_FORMAT).format(now);
        crashTime.mFileName = new SimpleDateFormat(FILE_DATE_FORMAT).format(now);
    }

    /** The signed-in user's id as JavaScript stored it, "" when there is none. */
    public static String getTTUserId(Context context) {
        return AppDataUtils.getInstance().getSavedString(AppDataUtils.KEY_USER_ID);
    }

    public static String getNetworkType(Context context) {
        return NetworkUtils.getNetworkType(context);
    }

    /** Name of the SIM's operator, "" without a SIM. */
    public static String getSimOperatorInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony may have no manager; a null manager or name both end as "".
        String name = tm == null ? null : tm.getSimOperatorName();
        return name == null ? "" : name;
    }

    public static String getfirstInstallTime(Context context) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and reports can be
        // built from any thread.
        try {
            long time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Time of the app's first start, recorded by AppDataUtils. */
    public static String getfristStartlTime(Context context) {
        return AppDataUtils.getInstance().getSavedString(AppDataUtils.KEY_FIRST_START_TIME);
    }

    public static String getMD5Str(String str) {
        return InnerTools.getMD5(str);
    }

    /** &lt;external storage&gt;/&lt;package&gt;/&lt;sub&gt;, beside the runtime log directory. */
    public static File getExternalDir(Context context, String sub) {
        // For sub "crash" this is <external storage>/<package>/crash, which stays readable after
        // the app's private files are cleared.
        return new File(InnerTools.GetSDCardPath(context) + "/" + context.getPackageName() + "/" + sub);
    }

    public static File getInternalDir(Context context, String sub) {
        // App-private storage, needing no storage permission; the fallback when the card is not
        // mounted.
        return new File(context.getFilesDir(), sub);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }
}
