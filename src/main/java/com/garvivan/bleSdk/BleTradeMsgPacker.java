/*
 * Builds outgoing command frames and parses incoming replies for the device protocol. Every pack
 * method lays out sequence, command, two length bytes, payload and a trailing BCC from
 * HexAscByteUtil.getBCC. The sequence comes from one static counter, seeded from Math.random when
 * the singleton is created, which advances once per frame. Incoming data goes through static
 * methods that first undo 0x7D escaping and then expect a frame that starts with 0x7E and ends
 * with 0x7F. unpackRevApdu returns the payload, and checkRevApduStatus returns the status byte
 * after checking the BCC.
 */
package com.garvivan.bleSdk;

import android.util.Log;

public final class BleTradeMsgPacker {
    private static BleTradeMsgPacker instance;
    private static boolean debugLog = false;
    private static byte sequence;

    private BleTradeMsgPacker() {
        Log.i("BleTradeMsgPack", "Init JniConnectMsg");
        // Math.random() * 255.0 truncates to 0..254, and the cast to byte turns 128..254 negative;
        // nextSequence treats these as ordinary byte values.
        BleTradeMsgPacker.sequence = (byte)(Math.random() * 255.0);
    }

    /**
     * Synchronized, so concurrent first calls create one instance; the private constructor runs
     * only here, so the sequence is seeded once.
     */
    public static synchronized BleTradeMsgPacker getInstance() {
        if(BleTradeMsgPacker.instance == null) {
            BleTradeMsgPacker.instance = new BleTradeMsgPacker();
        }

        return BleTradeMsgPacker.instance;
    }

    /**
     * Writes value big-endian into start..start+3, e.g. 0x12345678 becomes 12 34 56 78; the array
     * must have four bytes from start.
     */
    private static void putInt(byte[] byteArr, int start, int value) {
        byteArr[start] = ((byte)(value >>> 24));
        byteArr[start + 1] = ((byte)(value >> 16));
        byteArr[start + 2] = ((byte)(value >> 8));
        byteArr[start + 3] = ((byte)value);
    }

    public static byte[] unpackRevApdu(byte[] dataCmd) {
        Log.i("BleTradeMsgPack", "Enter unPackRevApduCmd!");
        byte[] bytArrTmp = new byte[dataCmd.length];
        int count = 0;
        int index = 0;

        // Unescaping: 0x7D means the next byte is stored plus 0x20, e.g. 7D 5E becomes 7E, and
        // index and count both track the output length. The input must not end in 0x7D, since the
        // escape step reads the byte after it.
        for(int i = 0; i < bytArrTmp.length; ++index) {
            if(dataCmd[i] == 125) {
                ++i;
                bytArrTmp[index] = ((byte)(dataCmd[i] + 32));
            } else {
                bytArrTmp[index] = dataCmd[i];
            }

            ++i;
            ++count;
        }

        byte[] bytArrTmpCut = new byte[count];
        System.arraycopy(bytArrTmp, 0, bytArrTmpCut, 0, count);
        if(BleTradeMsgPacker.debugLog) {
            Log.i("unPackRevDataCmd", HexAscByteUtil.byteArr2HexStr(bytArrTmpCut));
        }

        // Needs at least three unescaped bytes, because indexes 0 and 2 are read before any length
        // check. Requires 0x7E first, 0x7F last and a zero at index 2; any other frame, including
        // one with a nonzero status, returns null.
        if(bytArrTmpCut[0] == 126 && bytArrTmpCut[2] == 0 && bytArrTmpCut[count - 1] == 127) {
            // Drops 0x7E, the last two bytes and then the four bytes after 0x7E. Example: 7E a 00
            // c d P1 P2 x 7F has count 9, count becomes 6, dataCmd is a 00 c d P1 P2, and P1 P2 is
            // returned.
            count -= 3;
            // If fewer than four bytes sit between 0x7E and the last two, the array size goes
            // negative, and the catch turns that into null.
            try {
                dataCmd = new byte[count];
                System.arraycopy(bytArrTmpCut, 1, dataCmd, 0, count);
                byte[] bytUnpack = new byte[dataCmd.length - 4];
                System.arraycopy(dataCmd, 4, bytUnpack, 0, dataCmd.length - 4);
                return bytUnpack;
            } catch(Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static byte checkRevApduStatus(byte[] dataCmd) {
        Log.i("BleTradeMsgPack", "Enter unPackRevApduCmd!");
        // The same unescaping as unpackRevApdu, with the same rule that the input must not end in
        // 0x7D.
        byte[] bytArrTmp = new byte[dataCmd.length];
        int count = 0;
        int index = 0;

        for(int i = 0; i < bytArrTmp.length; ++index) {
            if(dataCmd[i] == 125) {
                ++i;
                bytArrTmp[index] = ((byte)(dataCmd[i] + 32));
            } else {
                bytArrTmp[index] = dataCmd[i];
            }

            ++i;
            ++count;
        }

        byte[] bytArrTmpCut = new byte[count];
        System.arraycopy(bytArrTmp, 0, bytArrTmpCut, 0, count);

        // Empty input returns 0, the same value a zero status gives.
        if(bytArrTmpCut.length == 0) {
            return 0;
        } else if(bytArrTmpCut[0] == 126 && bytArrTmpCut[count - 1] == 127) {
            // The BCC sits just before 0x7F. After count -= 3, count is the index of the byte just
            // before the BCC, and getBCC starts at index 1, right after 0x7E.
            byte bcc = bytArrTmpCut[count - 2];
            count -= 3;
            if(bcc != HexAscByteUtil.getBCC(bytArrTmpCut, 1, count)) {
                return -1;
            } else {
                // Both branches of the conditional yield the byte at index 2, so the result is the
                // raw status byte; a BCC mismatch or a frame without 0x7E/0x7F gives -1.
                return (byte)(bytArrTmpCut[2] != 0 ? bytArrTmpCut[2] : 0);
            }
        } else {
            return -1;
        }
    }

    /**
     * Pre-increments, so the first frame uses seed + 1. The cast wraps 127 to -128 and the check
     * wraps -1 to 0, so all 256 byte values recur in order.
     */
    private static byte nextSequence() {
        BleTradeMsgPacker.sequence = (byte)(BleTradeMsgPacker.sequence == -1 ? 0 : BleTradeMsgPacker.sequence + 1);
        return BleTradeMsgPacker.sequence;
    }

    // Frame layout: sequence, command, 2-byte length, payload, BCC
    public final byte[] packSearchCard(byte cardType) {
        Log.i("BleTradeMsgPack", "Enter packSearchCardCmd!");
        // Payload is 30 01 plus cardType, sent under command 0x20, giving an 8-byte frame (1 + 1 +
        // 2 + 1 + 3).
        byte[] data = new byte[]{0x30, 0x01, cardType};
        byte[] bytAllData = new byte[1 + 1 + 2 + 1 + data.length];

        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x20;
        bytAllData[2] = HexAscByteUtil.getByteFromInt(data.length, 2);
        bytAllData[3] = HexAscByteUtil.getByteFromInt(data.length, 3);

        System.arraycopy(data, 0, bytAllData, 4, data.length);
        // bytAllData.length - 2 is the index of the last byte before the BCC slot; every pack
        // method closes the frame this way.
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }

    public final byte[] packCleanFlash(int flashAddr) {
        Log.i("BleTradeMsgPack", "Enter packCleanFlashCmd!");
        int intDataLen = 9;
        byte[] data = new byte[intDataLen];
        // The 9-byte payload is 05, four zero bytes, then flashAddr big-endian, sent under command
        // 0x13 in a 14-byte frame.
        data[0] = 5;
        putInt(data, 1, 0);
        putInt(data, 5, flashAddr);
        byte[] bytAllData = new byte[1 + 1 + 2 + 1 + data.length];
        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x13;
        bytAllData[2] = HexAscByteUtil.getByteFromInt(intDataLen, 2);
        bytAllData[3] = HexAscByteUtil.getByteFromInt(intDataLen, 3);
        System.arraycopy(data, 0, bytAllData, 4, intDataLen);
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }

    /**
     * Encodes each field as a tag, length, value triple into a scratch buffer, then copies the
     * used part into a frame with command 0x02. For string fields, "need" in any case sends the
     * tag with length 0, an empty string leaves the field out, and anything else sends its trimmed
     * bytes in the default charset; BT name "AB", for example, gives 09 02 41 42. For byte fields,
     * -18 sends a zero-length tag, -17 leaves the field out, and any other value sends tag, 1,
     * value.
     */
    public final byte[] packDeviceInfo(BleDeviceVisualInfo bleDeviceInfo) {
        int index = 0;
        // Each value must fit a one-byte length (over 127 turns negative, over 255 wraps), and all
        // entries together must fit 512 bytes, or indexing or arraycopy throws.
        byte[] data = new byte[512];

        //ID1:Production Model
        String strProdModel = bleDeviceInfo.getStrProdModel();
        // The string getters must not return null, since equalsIgnoreCase is called on each
        // result. A whitespace-only string passes the empty check and goes out with length 0 after
        // trimming.
        if(strProdModel.equalsIgnoreCase("need")) {
            data[index++] = 1;
            data[index++] = 0;
        } else if(!strProdModel.equalsIgnoreCase("")) {
            data[index++] = 1;
            int length = strProdModel.trim().getBytes().length;
            data[index++] = (byte)length;
            System.arraycopy(strProdModel.trim().getBytes(), 0, data, index, length);
            index += length;
        }
        //ID2:Production Hardware Version
        byte bytProdHwVer = bleDeviceInfo.getBytProdHwVer();
        if(bytProdHwVer == -18) {
            data[index++] = 2;
            data[index++] = 0;
        } else if(bytProdHwVer != -17) {
            data[index++] = 2;
            data[index++] = 1;
            data[index++] = bytProdHwVer;
        }
        //ID3:Production P/N
        String strProdPn = bleDeviceInfo.getStrProdPn();
        if(strProdPn.equalsIgnoreCase("need")) {
            data[index++] = 3;
            data[index++] = 0;
        } else if(!strProdPn.equalsIgnoreCase("")) {
            data[index++] = 3;
            int len = strProdPn.trim().getBytes().length;
            data[index++] = (byte)len;
            System.arraycopy(strProdPn.trim().getBytes(), 0, data, index, len);
            index += len;
        }
        //ID4:Production S/N
        String strProdSn = bleDeviceInfo.getStrProdSn();
        if(strProdSn.equalsIgnoreCase("need")) {
            data[index++] = 4;
            data[index++] = 0;
        } else if(!strProdSn.equalsIgnoreCase("")) {
            data[index++] = 4;
            int len = strProdSn.trim().getBytes().length;
            data[index++] = (byte)len;
            System.arraycopy(strProdSn.trim().getBytes(), 0, data, index, len);
            index += len;
        }
        //ID5:Hardware Version
        byte bytPcbaHwVer = bleDeviceInfo.getBytProdHwVer();
        if(bytPcbaHwVer == -18) {
            data[index++] = 5;
            data[index++] = 0;
        } else if(bytPcbaHwVer != -17) {
            data[index++] = 5;
            data[index++] = 1;
            data[index++] = bytPcbaHwVer;
        }
        //ID6:System Flag
        byte bytSysFlag = bleDeviceInfo.getBytSysFlag();
        if(bytSysFlag == -18) {
            data[index++] = 6;
            data[index++] = 0;
        } else if(bytSysFlag != -17) {
            data[index++] = 6;
            data[index++] = 1;
            data[index++] = bytSysFlag;
        }
        //ID7:Chip UID
        byte[] bytChipUid = bleDeviceInfo.getBytChipUid();
        // A null or empty array leaves tag 7 out. Otherwise the first byte is checked: -18 sends a
        // zero-length tag, -17 leaves the field out, and any other value sends the whole array.
        if(bytChipUid != null && bytChipUid.length != 0 && bytChipUid[0] == -18) {
            data[index++] = 7;
            data[index++] = 0;
        } else if(bytChipUid != null && bytChipUid.length != 0 && bytChipUid[0] != -17) {
            data[index++] = 7;
            int length = bytChipUid.length;
            data[index++] = (byte)length;
            System.arraycopy(bytChipUid, 0, data, index, length);
            index += length;
        }
        //ID8:BT Auth
        String strBtAuth = bleDeviceInfo.getStrBtAuth();
        if(strBtAuth.equalsIgnoreCase("need")) {
            data[index++] = 8;
            data[index++] = 0;
        } else if(!strBtAuth.equalsIgnoreCase("")) {
            data[index++] = 8;
            int length = strBtAuth.trim().getBytes().length;
            data[index++] = (byte)length;
            System.arraycopy(strBtAuth.trim().getBytes(), 0, data, index, length);
            index += length;
        }
        //ID9:BT Name
        String strBtName = bleDeviceInfo.getStrBtName();
        if(strBtName.equalsIgnoreCase("need")) {
            data[index++] = 9;
            data[index++] = 0;
        } else if(!strBtName.equalsIgnoreCase("")) {
            data[index++] = 9;
            int length = strBtName.trim().getBytes().length;
            data[index++] = (byte)length;
            System.arraycopy(strBtName.trim().getBytes(), 0, data, index, length);
            index += length;
        }
        //ID10: BT PIN Code
        String strBtPinCode = bleDeviceInfo.getStrBtPin();
        if(strBtPinCode.equalsIgnoreCase("need")) {
            data[index++] = 10;
            data[index++] = 0;
        } else if(!strBtPinCode.equalsIgnoreCase("")) {
            data[index++] = 10;
            int length = strBtPinCode.trim().getBytes().length;
            data[index++] = (byte)length;
            System.arraycopy(strBtPinCode.trim().getBytes(), 0, data, index, length);
            index += length;
        }
        //ID11: BT address
        String strBtMfhBoardMac = bleDeviceInfo.getStrBtAddr();
        if(strBtMfhBoardMac.equalsIgnoreCase("need")) {
            data[index++] = 11;
            data[index++] = 0;
        } else if(!strBtMfhBoardMac.equalsIgnoreCase("")) {
            data[index++] = 11;
            int length = strBtMfhBoardMac.trim().getBytes().length;
            data[index++] = (byte)length;
            System.arraycopy(strBtMfhBoardMac.trim().getBytes(), 0, data, index, length);
            index += length;
        }
        //ID12: Battery voltage percent
        byte bytBat = bleDeviceInfo.getBytVoltPercent();
        if(bytBat == -18) {
            data[index++] = 12;
            data[index++] = 0;
        } else if(bytBat != -17) {
            data[index++] = 12;
            data[index++] = 1;
            data[index++] = bytBat;
        }
        //ID13: Charge state
        byte bytCharge = bleDeviceInfo.getBytChgState();
        if(bytCharge == -18) {
            data[index++] = 13;
            data[index++] = 0;
        } else if(bytCharge != -17) {
            data[index++] = 13;
            data[index++] = 1;
            data[index++] = bytCharge;
        }
        //ID32: TDK Version
        byte bytTdkVer = bleDeviceInfo.getBytTdkVer();
        if(bytTdkVer == -18) {
            data[index++] = 0x20;
            data[index++] = 0;
        } else if(bytTdkVer != -17) {
            data[index++] = 0x20;
            data[index++] = 1;
            data[index++] = bytTdkVer;
        }
        //ID34: AMK Version
        byte bytAmkVer = bleDeviceInfo.getBytAmkVer();
        if(bytAmkVer == -18) {
            data[index++] = 0x22;
            data[index++] = 0;
        } else if(bytAmkVer != -17) {
            data[index++] = 0x22;
            data[index++] = 1;
            data[index++] = bytAmkVer;
        }
        // With no fields the payload is empty, and the frame is only five bytes: sequence, 0x02,
        // two length bytes and the BCC.
        byte[] bytAllDataValid = new byte[0];
        if(index != 0) {
            bytAllDataValid = new byte[index];
            System.arraycopy(data, 0, bytAllDataValid, 0, index);
        }

        byte[] bytAllData = new byte[1 + 1 + 2 + 1 + bytAllDataValid.length];
        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x02;
        bytAllData[2] = HexAscByteUtil.getByteFromInt(bytAllDataValid.length, 2);
        bytAllData[3] = HexAscByteUtil.getByteFromInt(bytAllDataValid.length, 3);
        System.arraycopy(bytAllDataValid, 0, bytAllData, 4, bytAllDataValid.length);
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }

    public final byte[] packSentApdu(byte[] data) {
        Log.i("BleTradeMsgPack", "Enter packSentApduCmd!");
        // Wraps data unchanged under command 0x22; the frame is data.length + 5 bytes.
        byte[] bytAllData = new byte[1 + 1 + 2 + 1 + data.length];
        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x22;
        bytAllData[2] = HexAscByteUtil.getByteFromInt(data.length, 2);
        bytAllData[3] = HexAscByteUtil.getByteFromInt(data.length, 3);
        System.arraycopy(data, 0, bytAllData, 4, data.length);
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }

    public final byte[] packWriteFlash(byte[] writeData, int flashAddr, int intDataLen) {
        Log.i("BleTradeMsgPack", "Enter packWriteFlashCmd!");
        // The payload is 05, then flashAddr and intDataLen as big-endian ints, then writeData,
        // sent under command 0x12. The length field counts writeData.length + 9, and intDataLen is
        // copied as given without being compared with writeData.
        byte[] data = new byte[9];
        data[0] = 5;
        putInt(data, 1, flashAddr);
        putInt(data, 5, intDataLen);
        byte[] byteData = new byte[9 + writeData.length];
        System.arraycopy(data, 0, byteData, 0, 9);
        System.arraycopy(writeData, 0, byteData, 9, writeData.length);
        byte[] bytAllData = new byte[1 + 1 + 2 + 1 + byteData.length];
        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x12;
        bytAllData[2] = HexAscByteUtil.getByteFromInt(byteData.length, 2);
        bytAllData[3] = HexAscByteUtil.getByteFromInt(byteData.length, 3);
        System.arraycopy(byteData, 0, bytAllData, 4, byteData.length);
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }

    public final byte[] packHandshake() {
        // Command 0x00 with an empty payload: a 5-byte frame whose length bytes are written
        // directly as 00 00.
        byte[] bytAllData = new byte[1 + 1 + 2 + 1];
        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x00;
        bytAllData[2] = 0x00;
        bytAllData[3] = 0x00;
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }

    public final byte[] packDefaultDeviceInfo() {
        // Packs whatever the BleDeviceVisualInfo(true) constructor sets, under the same rules as
        // packDeviceInfo.
        return packDeviceInfo(new BleDeviceVisualInfo(true));
    }

    public final byte[] packStatusQuery() {
        Log.i("BleTradeMsgPack", "Enter packSearchCardCmd!");
        // Command 0x21 with an empty payload, the same 5-byte shape as packHandshake.
        byte[] bytAllData = new byte[1 + 1 + 2 + 1];
        bytAllData[0] = nextSequence();
        bytAllData[1] = 0x21;
        bytAllData[2] = 0x00;
        bytAllData[3] = 0x00;
        bytAllData[bytAllData.length - 1] = HexAscByteUtil.getBCC(bytAllData, 0, bytAllData.length - 2);

        return bytAllData;
    }
}
