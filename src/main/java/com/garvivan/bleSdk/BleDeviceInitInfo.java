/*
 * Holds a device's identity and Bluetooth settings as plain fields behind getters and setters.
 * DeviceInfoParser fills them from TLV tags 0x01–0x04, 0x06 and 0x08–0x0B. Two constructors choose
 * the starting state. One puts the string "need" in every string field and 0xEE in both bytes. The
 * other gives empty strings and 0xEF, the same byte the parser stores when a one-byte tag arrives
 * empty. BleDeviceVisualInfo extends this class with the values read back from a device.
 */
package com.garvivan.bleSdk;

public class BleDeviceInitInfo {
    //SerialNumber
    private String strProdModel;    //产品型号
    /**
     * Only one raw byte is kept; the parser stores just the first value byte of tag 0x02.
     */
    private byte bytProdHwVer;      //产品硬件版本号
    private String strProdPn;       //产品料号
    private String strProdSn;       //产品流水号
    //PublicInfo
    private byte bytSysFlag;        //系统标识   "默认" == 0xEF

    private String strBtAuth;       //蓝牙认证密码
    private String strBtName;       //蓝牙名称
    private String strBtPin;        //蓝牙配对密码
    private String strBtAddr;     //蓝牙地址

    //构造函数1 --setNeed为true --设置这些字段为need-------------------------------------------------start
    public BleDeviceInitInfo(boolean setNeed ){
        // With setNeed false nothing is assigned, so the strings stay null and both bytes stay 0,
        // unlike the no-argument constructor.
        if(setNeed){
            strProdModel = "need";    //产品型号
            bytProdHwVer = (byte) 0xEE;      //产品硬件版本号

            strProdPn = "need";       //产品料号
            strProdSn = "need";       //产品流水号
            bytSysFlag = (byte) 0xEE;        //系统标识

            strBtAuth = "need";       //蓝牙认证密码
            strBtName = "need";       //蓝牙名称
            strBtPin = "need";        //蓝牙配对密码
            strBtAddr = "need";       //蓝牙地址
        }
    }
    //构造函数1 --setNeed为true --设置这些字段为need-------------------------------------------------end

    //构造函数2 --字段取默认值-------------------------------------------------start
    public BleDeviceInitInfo(){
        // Strings start empty rather than null and both bytes start at 0xEF, so a field whose tag
        // never appears in parsed data keeps these values.
        strProdModel = "";
        strProdPn = "";
        strProdSn = "";
        strBtAuth = "";
        strBtName = "";
        strBtPin = "";
        strBtAddr = "";
        bytProdHwVer = (byte) 0xEF;
        bytSysFlag = (byte) 0xEF;
    }
    //构造函数2-------------------------------------------------end

    public byte getBytProdHwVer() {
        return bytProdHwVer;
    }

    public byte getBytSysFlag() {
        return bytSysFlag;
    }

    public String getStrBtAddr() {
        return strBtAddr;
    }

    public String getStrBtAuth() {
        return strBtAuth;
    }

    public String getStrBtName() {
        return strBtName;
    }

    public String getStrBtPin() {
        return strBtPin;
    }

    public String getStrProdModel() {
        return strProdModel;
    }

    public String getStrProdPn() {
        return strProdPn;
    }

    public String getStrProdSn() {
        return strProdSn;
    }

    public void setBytProdHwVer(byte bytProdHwVer) {
        this.bytProdHwVer = bytProdHwVer;
    }

    public void setBytSysFlag(byte bytSysFlag) {
        this.bytSysFlag = bytSysFlag;
    }

    /**
     * Setters store the given value as passed, with no check, and null is accepted.
     */
    public void setStrBtAddr(String strBtAddr) {
        this.strBtAddr = strBtAddr;
    }

    public void setStrBtAuth(String strBtAuth) {
        this.strBtAuth = strBtAuth;
    }

    public void setStrBtName(String strBtName) {
        this.strBtName = strBtName;
    }

    public void setStrBtPin(String strBtPin) {
        this.strBtPin = strBtPin;
    }

    public void setStrProdModel(String strProdModel) {
        this.strProdModel = strProdModel;
    }

    public void setStrProdPn(String strProdPn) {
        this.strProdPn = strProdPn;
    }

    public void setStrProdSn(String strProdSn) {
        this.strProdSn = strProdSn;
    }
}
