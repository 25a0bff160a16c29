/*
 * Serializable holder of version, download and push data, whose public fields are read and
 * assigned directly.
 */
package com.renrovex.bean;

public class VersionGetBean extends BaseBean {
    public String ENV = "";
    public String apkJsVersion = "";
    public String appCode = "";
    public String appIcon = "";
    public String appName = "";
    public String createTime = "";
    public String downLoadUrl = "";
    /**
     * Numeric fields start at -1000 and most strings start empty, so any field left unfilled keeps
     * these defaults. version starts as a single space instead.
     */
    public int forceUpdate = -1000;
    public String iosAppStoreUrl = "";
    public String iosJsVersion = "";
    public String iosPlistUrl = "";
    public String md5 = "";
    public String remark = "";
    public String size = "";
    public String version = " ";

    public String pushChannel = "";
    public boolean certDactylogramResult = true;
    public int pushType = -1000;
    public String timeStamp = "";
    public long timeDiff = 0l;
}
