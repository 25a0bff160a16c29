/**
 * Stand-in for the Tencent IM SDK configuration handed to TIMManager.init.
 */
package com.tencent.imsdk;

/**
 * Nothing here reads the log level, unlike the SDK, which applies it.
 */
public class TIMSdkConfig {
    final int sdkAppId;
    int logLevel;
    boolean crashReport = true;
    String appidAt3rd;
    String accountType;

    public TIMSdkConfig(int sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public TIMSdkConfig setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public TIMSdkConfig enableCrashReport(boolean enable) {
        this.crashReport = enable;
        return this;
    }

    public TIMSdkConfig setAppidAt3rd(String appidAt3rd) {
        this.appidAt3rd = appidAt3rd;
        return this;
    }

    public TIMSdkConfig setAccoutType(String accountType) {
        this.accountType = accountType;
        return this;
    }
}
