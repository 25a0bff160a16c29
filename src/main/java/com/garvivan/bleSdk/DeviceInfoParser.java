/*
 * Turns a byte buffer of tag-length-value records into a BleDeviceVisualInfo. Each record is one
 * tag byte, one length byte read as 0–255, then that many value bytes. The loop walks the records
 * in order and routes each known tag to a setter, so a later record with the same tag overwrites
 * an earlier one. Fields with no record keep the defaults of the no-argument constructor. Text
 * values are decoded with the platform default charset. One-byte fields take the first value byte,
 * or 0xEF when the value is empty.
 */
package com.garvivan.bleSdk;

public final class DeviceInfoParser {
    //按TLV格式解析设备信息
    public static BleDeviceVisualInfo parse(byte[] data)
    {
        // Built before the null check; on null input it is discarded and null is returned instead.
        BleDeviceVisualInfo info = new BleDeviceVisualInfo();

        //数据检查
        if(data == null){
            return null;
        }

        try {
            int Dataindex = 0;
            int content_len = data.length;
            // Example: {0x01,0x02,'A','B',0x0C,0x01,0x50} sets model "AB" and voltage percent
            // 0x50; the index moves to 4 and then to 7, which ends the loop.
            while (Dataindex < content_len) {
                //获取tag及len
                int tag = data[Dataindex++];
                int len = data[Dataindex++] & 0xFF;

                //原始数据
                byte[] tlvvalue = new byte[len];
                // If a tag or length byte is missing, or the length runs past the end of data, an
                // exception is thrown and the catch below returns the fields set so far.
                System.arraycopy(data, Dataindex, tlvvalue, 0, len);
                Dataindex += len;

                //switch分类赋值
                switch (tag) {
                    case 0x01://modelNumber
                        info.setStrProdModel(new String(tlvvalue));
                        break;
                    case 0x02://hwRevision
                        // An empty value maps to 0xEF, matching the constructor default; value
                        // bytes after the first are ignored.
                        if (tlvvalue.length == 0) {
                            info.setBytProdHwVer((byte) 0xEF);
                        } else {
                            info.setBytProdHwVer(tlvvalue[0]);
                        }
                        break;
                    case 0x03://partNumber
                        info.setStrProdPn(new String(tlvvalue));
                        break;
                    case 0x04://SN
                        info.setStrProdSn(new String(tlvvalue));
                        break;
                    case 0x05://swRevision
                        if (tlvvalue.length == 0) {
                            info.setBytProdSwVer((byte) 0xEF);
                        } else {
                            info.setBytProdSwVer(tlvvalue[0]);
                        }
                        break;
                    case 0x06://sysFlag
                        if (tlvvalue.length == 0) {
                            info.setBytSysFlag((byte) 0xEF);
                        } else {
                            info.setBytSysFlag(tlvvalue[0]);
                        }
                        break;
                    case 0x07://ChipUID
                        // Keeps the copied value array at whatever length arrived, replacing the
                        // 16-byte default.
                        info.setBytChipUid(tlvvalue);
                        break;
                    case 0x08://btAuth
                        info.setStrBtAuth(new String(tlvvalue));
                        break;
                    case 0x09://btName
                        info.setStrBtName(new String(tlvvalue));
                        break;
                    case 0x0A://btPin
                        info.setStrBtPin(new String(tlvvalue));
                        break;
                    case 0x0B://btAdress
                        info.setStrBtAddr(new String(tlvvalue));
                        break;
                    case 0x0C://VoltPercent
                        if (tlvvalue.length == 0) {
                            info.setBytVoltPercent((byte) 0xEF);
                        } else {
                            info.setBytVoltPercent(tlvvalue[0]);
                        }
                        break;
                    case 0x0D://ChgState
                        if (tlvvalue.length == 0) {
                            info.setBytChgState((byte) 0xEF);
                        } else {
                            info.setBytChgState(tlvvalue[0]);
                        }
                        break;
                    case 0x20://TdkVer
                        if (tlvvalue.length == 0) {
                            info.setBytTdkVer((byte) 0xEF);
                        } else {
                            info.setBytTdkVer(tlvvalue[0]);
                        }
                        break;
                    case 0x22://AmkVer
                        if (tlvvalue.length == 0) {
                            info.setBytAmkVer((byte) 0xEF);
                        } else {
                            info.setBytAmkVer(tlvvalue[0]);
                        }
                        break;
                    // Unknown tags are skipped; their length and value bytes were already consumed
                    // above, so the walk stays aligned on the next record.
                    default://不处理
                        break;
                }
            }
            return info;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
