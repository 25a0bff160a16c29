/*
 * Exposes a React Native logging module that sends JavaScript log messages to the system log and,
 * when enabled, also appends them to a file named after the app launch time. Settings live in a
 * TTLOG_SWITCH.cfg key=value file. setLogSwitch writes that file through setLogCfgToFile and then
 * re-reads it with logInit, so mLogLevel and isWriteFile end up as logInit derives them from the
 * file. Logger opens the writer lazily through logOpen, which writes a device and app header for a
 * new file. Each line is flushed by logPrint, and the writer is closed when logging is switched
 * off or the host is destroyed.
 */
package com.renrovex.react;

import android.content.Context;
import android.os.Build;

import com.baidu.android.common.logging.Log;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.renrovex.crash.LogCollectorUtility;
import com.renrovex.fatboy.MainApplication;
import com.renrovex.tools.AppInfo;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registered with React Native under the name TTLog. mWriter is the one open log file shared by
 * Logger, logPrint, logClose and onHostDestroy, and it is null while no file is open.
 */
public class TTLog extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String LOGTAG = LogUtil.makeLogTag(TTLog.class);

    //日志开关是否生效，
    //  Text 有效期	文件存在，并且当前时间小于此值，才有效
    private static final String LOG_DEADLINE = "LOG_DEADLINE";
    //  TRUE/FALSE  true 启用， false 停用。
    private static final String LOG_SWITCH = "LOG_SWITCH";
    //  LOG_TYPE d/w/e   标示日志级别 debug/warn/error
    private static final String LOG_TYPE = "LOG_TYPE";
    //  LOG_WRITE_TO_FILE TRUE/FALSE   标示是否将日志写到文件
    private static final String LOG_WRITE_TO_FILE = "LOG_WRITE_TO_FILE";
    public static final String LOG_CREATE_DATE = "logCreateDate";
    /**
     * Set by logOpen to the yyyy-MM-dd-HHmmss.log name it chose; it stays null until a file is
     * opened.
     */
    public static String CURRENT_LOG_FILENAME = null;
    public static final String LOG_UPLOADNETTYPE = "LOG_UPLOADNETTYPE";
    private int mLogLevel = 0;  //0-不写   10-debug级别  9-warn  8-error
    /**
     * True when messages should also go to the log file; logInit can set it from the config file
     * or for debug builds, and it only matters while mLogLevel is above 0.
     */
    private boolean isWriteFile = false;

    private ReactApplicationContext mReactContext;

    /**
     * Registering as a lifecycle listener lets onHostDestroy close the log file; logInit then
     * loads the stored settings before any JavaScript method can run.
     */
    public TTLog(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        logInit(reactContext);
    }


    /**
     * Saves the requested settings and reloads them, so the stored file normalizes the level. A
     * level of 5 is written as LOG_TYPE=d and read back as 10, and a level of 0 writes
     * LOG_SWITCH=false, which logInit turns back into 0. delay is the number of hours the settings
     * stay valid, uploadNetType is only stored, and data is not read.
     */
    @ReactMethod
    /**
     * 设置日志的级别
     **/
    public void setLogSwitch(int logLevel, boolean isWriteFile, int delay, int uploadNetType,ReadableMap data) {
        mLogLevel = logLevel;
        this.isWriteFile = isWriteFile;
        //保存到sd卡
        setLogCfgToFile(logLevel, isWriteFile, delay, uploadNetType);
        logInit(mReactContext);
        // A switch that turns logging or file output off closes the open log file.
        if (mWriter != null && (mLogLevel == 0 || !this.isWriteFile)) {
            logClose();
        }
    }

    /**
     * Reports the level after logInit has applied the config file, which may differ from the last
     * value passed to setLogSwitch.
     */
    @ReactMethod
    public void getLogLevel(Callback callback)
    {
        callback.invoke(mLogLevel);
    }

    /**
     * The type is written only as text in each line; mLogLevel does not filter messages by type,
     * it only decides whether a file gets opened.
     */
    @ReactMethod
    /**
     * 写入日志文件
     **/
    public void Logger(String type, String tag, String str) {
        Log.i(LOGTAG, type + " " + tag + ":" + str);
        // The log file is opened lazily on the first message once logging and file output are
        // enabled; if opening fails, mWriter stays null and messages go only to the system log.
        if (mWriter == null && isWriteFile && mLogLevel > 0) {
            String SDPATH = InnerTools.GetSDCardPath(mReactContext);
            File logFilePath = new File(SDPATH + "/" + mReactContext.getPackageName() + "/" + "Log");
            logOpen(logFilePath.getAbsolutePath());
        }
        if (mWriter != null) {
            logPrint(type + " " + tag + ":" + str);
        }
    }

    @Override
    public String getName() {
        return "TTLog";
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        if (mWriter != null) {
            logClose();
        }
    }

    /**
     * 把日志配置写入sd卡上的配置文件
     */
    private void setLogCfgToFile(int logLevel, boolean isWriteFile, int delay, int uploadNetType) {
        String SDPATH = InnerTools.GetSDCardPath(mReactContext);
        File file1 = new File(SDPATH + "/" + mReactContext.getPackageName() + "/" + "TTLOG_SWITCH.cfg");
        // The old file is removed first; if writing the new one then fails, no config file remains
        // and the next logInit uses the defaults for a missing file.
        file1.delete();

        //初始化要写入的文件数据
        String logstr = "";
        // The deadline is now plus delay hours, so delay 0 gives a deadline that logInit already
        // treats as expired, which turns logging off.
        String strTime = getTimeString(delay);
        logstr += LOG_DEADLINE + "=" + strTime + "\r\n";
        if (logLevel != 0) {
            logstr += LOG_SWITCH + "=true" + "\r\n";
        } else {
            logstr += LOG_SWITCH + "=false" + "\r\n";
        }
        if (isWriteFile) {
            logstr += LOG_WRITE_TO_FILE + "=true" + "\r\n";
        } else {
            logstr += LOG_WRITE_TO_FILE + "=false" + "\r\n";
        }

        // Levels 9 and 8 map to w and e; every other value, including 0 and 10, is stored as d.
        if (logLevel == 9) {
            logstr += LOG_TYPE + "=w" + "\r\n";
        } else if (logLevel == 8) {
            logstr += LOG_TYPE + "=e" + "\r\n";
        } else {
            logstr += LOG_TYPE + "=d" + "\r\n";
        }
        logstr += LOG_UPLOADNETTYPE + "=" + uploadNetType + "\r\n";
        //把存卡状态写入文件中
        try {
            file1.getParentFile().mkdirs();
            FileOutputStream outStream = new FileOutputStream(file1, false);
            outStream.write(logstr.getBytes("UTF-8"));
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从配置文件中读取日志上传的网络类型
     */
    public static int getLogUploadNetType(Context context) {
        // Returns the value on the first LOG_UPLOADNETTYPE line. When the file is missing, has no
        // such line, or the value is not a number, the result is 1 for debug builds and 0
        // otherwise.
        String SDPATH = InnerTools.GetSDCardPath(context);
        File file1 = new File(SDPATH + "/" + context.getPackageName() + "/" + "TTLOG_SWITCH.cfg");
        if (file1.exists() && file1.isFile()) {
            //读取配置文件
            BufferedReader reader;
            try {
                reader = new BufferedReader(new FileReader(file1));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    if (tempString.startsWith(LOG_UPLOADNETTYPE)) {
                        tempString = tempString.substring(18);
                        reader.close();
                        return Integer.parseInt(tempString);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AppInfo.isApkInDebug(context)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Formats now plus delay hours as yyyy-MM-dd HH:mm:ss. The 1000L keeps the product in long
     * arithmetic, so delay 24 adds 86,400,000 ms without int overflow.
     */
    private String getTimeString(int delay) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis() + delay * 1000L * 60 * 60);//获取当前时间
        String str = formatter.format(curDate);
        return str;
    }

    /**
     * Returns true only when endTime lies strictly after the current time; an unparsable string
     * returns false, which logInit treats as an expired deadline.
     */
    private boolean compareTime(String endTime) {   //比较时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = formatter.parse(endTime);   //结束时间
            Date mydate = new Date(System.currentTimeMillis());
            long diff = date.getTime() - mydate.getTime();
            if (diff > 0) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 在sdcard中读取配置文件
     */
    private void logInit(Context context) {
        // Reads each line into the fields, then resolves them. An expired deadline turns logging
        // off and rewrites the file, a switch not set to true gives level 0, and an enabled switch
        // with no LOG_TYPE line gives 10. Without a config file, debug builds log at level 10 to a
        // file and other builds log nothing.
        String SDPATH = InnerTools.GetSDCardPath(context);
        File file1 = new File(SDPATH + "/" + context.getPackageName() + "/" + "TTLOG_SWITCH.cfg");
        if (file1.exists() && file1.isFile()) {
            BufferedReader reader;
            try {
                reader = new BufferedReader(new FileReader(file1));
                String tempString = null;
                // True when the deadline has passed or cannot be parsed.
                boolean logdate_ok = false;
                boolean logsw_ok = false;
                int uploadNetType = 1;

                while ((tempString = reader.readLine()) != null) {
                    if (tempString.startsWith(LOG_DEADLINE)) {
                        // 13 skips LOG_DEADLINE and its equals sign; the same rule gives the
                        // offsets 11, 18, 9 and 18 below.
                        tempString = tempString.substring(13);
                        if (tempString != null && compareTime(tempString)) {
                            Log.d(LOGTAG, "TTLOG_SWITCH.cfg deadline is ok!");
                        } else {
                            Log.d(LOGTAG, "TTLOG_SWITCH.cfg deadline is " + tempString + ", time is out!");
                            logdate_ok = true;
                        }
                    } else if (tempString.startsWith(LOG_SWITCH)) {
                        tempString = tempString.substring(11);
                        if (tempString.contains("true")) {
                            logsw_ok = true;
                            Log.d(LOGTAG, "TTLOG_SWITCH is open");
                        }
                    } else if (tempString.startsWith(LOG_WRITE_TO_FILE)) {
                        tempString = tempString.substring(18);
                        if (tempString.contains("true")) {
                            // Only a true value sets the field; false leaves whatever value it
                            // already had.
                            isWriteFile = true;
                            Log.d(LOGTAG, "TTLOG_SWITCH is write file");
                        }
                    } else if (tempString.startsWith(LOG_TYPE)) {
                        tempString = tempString.substring(9);
                        if (tempString.contains("d")) {
                            mLogLevel = 10;
                        } else if (tempString.contains("w")) {
                            mLogLevel = 9;
                        } else if (tempString.contains("e")) {
                            mLogLevel = 8;
                        } else {
                            mLogLevel = 10;
                        }
                        Log.d(LOGTAG, "TTLOG_SWITCH log level is " + tempString);
                    } else if (tempString.startsWith(LOG_UPLOADNETTYPE)) {
                        tempString = tempString.substring(18);
                        // A non-numeric value throws, which skips the rest of the file and the
                        // resolution below, leaving the fields as they were read so far.
                        uploadNetType = Integer.parseInt(tempString);
                    }
                }
                reader.close();
                if (logdate_ok == true) {
                    if (mLogLevel > 0) {
                        // The rewrite keeps the stored upload network type and stores a deadline
                        // of now, so the file stays expired on later loads.
                        setLogCfgToFile(0, false, 0, uploadNetType);
                    }
                    mLogLevel = 0;
                    isWriteFile = false;
                } else if (logsw_ok == false) {
                    mLogLevel = 0;
                } else if (mLogLevel == 0) {
                    mLogLevel = 10;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mLogLevel = 0;
            if (AppInfo.isApkInDebug(context)) {
                mLogLevel = 10;
                isWriteFile = true;
            }
        }
        if (mLogLevel > 0 && isWriteFile) {
            File logFilePath = new File(SDPATH + "/" + context.getPackageName() + "/" + "Log");
            if ((!logFilePath.exists()) || (!logFilePath.isDirectory())) {
                logFilePath.mkdirs();
            }
        }
    }

    private Writer mWriter;

    /**
     * Opens the file named after the app launch time under mPath, so every open within one launch
     * appends to the same file. The header is written only when the file did not exist yet. If
     * anything throws before the writer is assigned, mWriter keeps its previous value.
     */
    public void logOpen(String mPath) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

        try {
            Date date = ((MainApplication)mReactContext.getApplicationContext()).mLaunchDate;
            CURRENT_LOG_FILENAME = formatter.format(date) + ".log";
            String filepath = mPath + "/" + CURRENT_LOG_FILENAME;
            Boolean isNewFile = true;
            File file = new File(filepath);
            if (file.exists()) {
                isNewFile = false;
            }
            // Appends in GBK with a 2 KB buffer, so earlier lines from the same launch are kept.
            mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filepath), true), "GBK"), 2 * 1024);
            if (isNewFile) {
                logWriteAppinfo(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes key:value lines describing the device, user and app versions, then a separator line,
     * and flushes so the header reaches the file at once.
     */
    private void logWriteAppinfo(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String userId = "userId:" + LogCollectorUtility.getTTUserId(mReactContext);
        String phoneModel = "phoneModel:" + android.os.Build.BRAND + " " + android.os.Build.MODEL;
        String phoneVersion = "phoneVersion:" + android.os.Build.VERSION.RELEASE;
        String operator = "operator:" + LogCollectorUtility.getSimOperatorInfo(mReactContext);
        String network = "network:" + LogCollectorUtility.getNetworkType(mReactContext);
        String logCreateDate = LOG_CREATE_DATE + ":" + formatter.format(date);
        String appVersion = "appVersion:" + LogCollectorUtility.getVerName(mReactContext);
        int codePushJsVerInt = AppDataUtils.getInstance().getLocalCodePushJsVer();
        String codePushJsVer = "jsVersion:" + codePushJsVerInt;
        String packageName = "packageName:" + mReactContext.getPackageName();
        String appName = "appName:" + LogCollectorUtility.getApplicationName(mReactContext);

        try {
            mWriter.write("platform:Android\r\n"
                    + userId + "\r\n"
                    + phoneModel + "\r\n"
                    + phoneVersion + "\r\n"
                    + operator + "\r\n"
                    + network + "\r\n"
                    + logCreateDate + "\r\n"
                    + appVersion + "\r\n"
                    + codePushJsVer + "\r\n"
                    + packageName + "\r\n"
                    + appName + "\r\n"
                    + "------------------------------------------------------以上是系统信息，以下是打印的日志------------------------------------------------------\r\n"
            );  //记录日志初始化
            mWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting mWriter to null lets Logger open the file again on the next message; if close
     * throws, the field keeps the old writer.
     */
    public void logClose() {
        try {
            mWriter.close();
            mWriter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each message becomes one line ending in \n, while the header uses \r\n; flushing after every
     * line keeps the file current if the process dies.
     */
    public void logPrint(String logstr) {
        try {
            mWriter.write(logstr);
            mWriter.write("\n");
            mWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
