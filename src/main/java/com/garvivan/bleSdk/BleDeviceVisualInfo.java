/*
 * Extends the device record with values read back from a device: software version, a chip UID
 * array, voltage percent, charge state and two firmware version bytes. DeviceInfoParser.parse
 * builds one with the no-argument constructor. It sets these fields from tags 0x05, 0x07, 0x0C,
 * 0x0D, 0x20 and 0x22, alongside the inherited ones. As in the parent, one constructor fills
 * placeholder bytes of 0xEE and the other defaults of 0xEF.
 */
package com.garvivan.bleSdk;

public class BleDeviceVisualInfo extends BleDeviceInitInfo{
    //存放解析后的数据
    //FirmUUID
    private byte bytProdSwVer;    //产品软件版本号
    //ChipUID
    private byte[] bytChipUid;
    //PublicInfo
    private byte bytVoltPercent;    //电压百分比
    private byte bytChgState;       //充电状态   "默认" == 0xEF
    //固件
    private byte bytTdkVer;         //电磁开发标包固件版本号
    private byte bytAmkVer;         //外设管理标包固件版本号
    //构造函数1 --setNeed为true --设置这些字段为need-------------------------------------------------start
    public BleDeviceVisualInfo(boolean setNeed){
        // Always passes true to the parent, so inherited fields get the "need" placeholders even
        // when setNeed is false; only this class's own fields depend on the flag.
        super(true); //调用父类构造函数
        if(setNeed){
            //ChipUID
            bytChipUid = new byte[]{(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE,(byte) 0xEE};
            //PublicInfo
            bytVoltPercent = (byte) 0xEE;    //电压百分比
            bytChgState = (byte) 0xEE;       //充电状态
            //固件
            bytTdkVer = (byte) 0xEE;         //电磁开发标包固件版本号
            bytAmkVer = (byte) 0xEE;         //外设管理标包固件版本号
        }
    }
    //构造函数1 --setNeed为true --设置这些字段为need-------------------------------------------------end
    //构造函数2 --字段取默认值-------------------------------------------------start
    public BleDeviceVisualInfo(){
        // This constructor implicitly runs super(), giving empty strings and 0xEF in the parent
        // fields. bytProdSwVer is set by neither constructor and stays 0 until tag 0x05 is parsed.
        bytChipUid = new byte[]{(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF,(byte) 0xEF};
        bytVoltPercent = (byte) 0xEF;
        bytChgState = (byte) 0xEF;
        bytTdkVer = (byte) 0xEF;
        bytAmkVer = (byte) 0xEF;
    }
    //构造函数2-------------------------------------------------end
    public byte getBytAmkVer() {
        return bytAmkVer;
    }

    public byte getBytChgState() {
        return bytChgState;
    }

    /**
     * Returns the stored array itself, so caller changes show in this object; setBytChipUid
     * likewise keeps the caller's array rather than a copy.
     */
    public byte[] getBytChipUid() {
        return bytChipUid;
    }

    public byte getBytProdSwVer() {
        return bytProdSwVer;
    }

    public byte getBytTdkVer() {
        return bytTdkVer;
    }

    public byte getBytVoltPercent() {
        return bytVoltPercent;
    }

    public void setBytAmkVer(byte bytAmkVer) {
        this.bytAmkVer = bytAmkVer;
    }

    public void setBytChgState(byte bytChgState) {
        this.bytChgState = bytChgState;
    }

    public void setBytChipUid(byte[] bytChipUid) {
        this.bytChipUid = bytChipUid;
    }

    public void setBytProdSwVer(byte bytProdSwVer) {
        this.bytProdSwVer = bytProdSwVer;
    }

    public void setBytTdkVer(byte bytTdkVer) {
        this.bytTdkVer = bytTdkVer;
    }

    public void setBytVoltPercent(byte bytVoltPercent) {
        this.bytVoltPercent = bytVoltPercent;
    }
}
