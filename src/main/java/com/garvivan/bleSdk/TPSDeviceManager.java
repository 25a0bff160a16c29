/*
 * Builds card commands for a Bluetooth reader and runs the reader side of a DESFire
 * authentication. Each public command goes through a native builder, then transmit wraps it with
 * processData_native, using mode 0x20 as plain or 0x22 after encryptData with sessionKey. transmit
 * then overwrites the last packet byte with an XOR checksum and sends the packet raw or as an APDU
 * request. handleResponse overrides the base class and steps desfireState from STEP1 to STEP2 and
 * back to NONE, with readerNonce and desfireKey shared between the two steps. UHL_DES,
 * transferMode, sessionKey, debugEnabled and the send methods come from BleDeviceManagerBase.
 */
package com.garvivan.bleSdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;

public class TPSDeviceManager extends BleDeviceManagerBase {
    /**
     * Read by transmit: when true, the next packet goes through sendRawData and the flag is reset,
     * so it covers one packet only.
     */
    private boolean rawSendPending = false;
    /**
     * Key passed to desfireDES_CbcDe in both authentication steps; its 16-byte length makes
     * dea_decrypt use UHL_DES mode 3.
     */
    private byte[] desfireKey = new byte[16];
    private final SecureRandom nonceRandom = new SecureRandom();
    /**
     * Reader random created in STEP1 and held until STEP2 compares it, then set back to null.
     */
    private byte[] readerNonce;

    static {
        // Loads the native library behind every native method below; it runs once when the class
        // is loaded and throws UnsatisfiedLinkError if the library is absent.
        System.loadLibrary("tps");
    }

    public TPSDeviceManager(Context context) {
        super(context);
    }

    //封装命令、附加校验字节后发送
    private void transmit(byte[] command)
    {
        byte[] packet;
        // Any mode other than UNENCRYPTED takes the encrypted path, which encrypts the command
        // under sessionKey before wrapping it.
        if(transferMode == TransferMode.UNENCRYPTED)//未加密发送
            packet = processData_native((byte) 0x20, command);
        else
        {
            packet = processData_native((byte) 0x22, encryptData(command, sessionKey));
        }
        // The checksum is taken over the plain command, not the wrapped packet, and replaces the
        // packet's last byte.
        byte checksum = xordata(command, command.length - 1);
        packet[(packet.length - 1)] = checksum;
        if (debugEnabled)
            Log.e("APDU",HexAscByteUtil.byteArr2HexStr(packet));
        if(rawSendPending)
        {
            rawSendPending = false;
            sendRawData(packet);
        }
        else
        {
            requestRfmSentApduCmd(packet);
        }
    }

    public void Xor8Bytes(byte[] target, int targetOffset, byte[] source, int sourceOffset)
    {
        int i = 0;
        // XORs eight bytes of source into target in place; both arrays need eight bytes from their
        // offsets.
        while (i < 8)
        {
            target[(targetOffset + i)] = (byte) (target[(targetOffset + i)] ^ source[(sourceOffset + i)]);
            i += 1;
        }
    }

    public void dea_decrypt(byte[] input, byte[] key, byte[] output)
    {
        // Runs UHL_DES over each whole 8-byte block, using mode 3 for a 16-byte key and mode 1
        // otherwise. Each result is written at the same offset in output, so input and output may
        // be one array, as desfireDES_CbcDe passes them.
        byte[] block = new byte[8];
        byte[] result = new byte[8];
        int j = 0;
        while (j < 8)
        {
            result[j] = ((byte)-1);
            block[j] = ((byte)-1);
            j += 1;
        }
        int keyLength = key.length;
        int inputLength = input.length;
        int blockCount = inputLength / 8;

        for (int i = 0; i < blockCount; i += 1)
        {
            int offset = i * 8;
            System.arraycopy(input, offset, block, 0, 8);
            //16字节密钥用3DES，否则用DES
            if (keyLength == 16)
            {
                UHL_DES(3, result, block, key);
            }
            else
            {
                UHL_DES(1, result, block, key);
            }
            System.arraycopy(result, 0, output, offset, 8);
        }
        for (j = 0; j < 8; j += 1)
        {
            block[j] = 0;
        }
        // Example: 11 input bytes give one full block and a 3-byte tail, padded as b0 b1 b2 0x80
        // followed by four zeros.
        int remainder = inputLength % 8;
        if (remainder != 0)
        {
            System.arraycopy(input, blockCount * 8, block, 0, remainder);
            block[remainder] = ((byte)-128);
            if (keyLength == 16)
            {
                UHL_DES(3, result, block, key);
            }
            else
            {
                UHL_DES(1, result, block, key);
            }
            return;
        }
        System.arraycopy(result, 0, output, 0, 8);
    }

    public void desfireDES_CbcDe(byte[] input, byte[] key, byte[] output)
    {
        // Works in 8-byte blocks. Each input block is XORed with the previous result, zeros for
        // the first, before dea_decrypt, and that result becomes the next chain value. For a
        // 16-byte challenge, block two depends on block one; a tail under 8 bytes is ignored.
        byte[] block = new byte[8];
        byte[] chain = new byte[8];

        int blockCount = input.length / 8;
        for (int i = 0; i < blockCount; i += 1)
        {
            int offset = i * 8;
            System.arraycopy(input, offset, block, 0, 8);

            Xor8Bytes(block, 0, chain, 0);
            dea_decrypt(block, key, block);

            System.arraycopy(block, 0, output, offset, 8);
            System.arraycopy(block, 0, chain, 0, 8);
        }
    }

    public static enum TransferMode
    {
        /**
         * transmit compares only against UNENCRYPTED.
         */
        UNENCRYPTED, ENCRYPTED;
    }

    private native byte[] appendRecord_native(byte fileNo, byte[] recordData);

    private native byte[] changeFilesettings_native(byte fileNo, byte[] fileSettings);

    private native byte[] changeKeySettings_native(byte[] keySet);

    private native byte[] changeKey_native(byte keyNo, byte[] keyData);

    public void cmdAF(byte[] data)
    {
        // handleResponse uses this to send its STEP1 answer back to the card.
        transmit(cmdAF_native(data));
    }

    private native byte[] cmdAF_native(byte[] data);

    private native byte[] createApplication_native(byte keySettings, byte keyNumbers, byte[] appId);

    private native byte[] createBackupDataFile_native(byte fileNo, byte commMode, byte[] rw_changeAcc, byte[] cr_debitAcc);

    private native byte[] createCyclicRecordFile_native(byte fileNo, byte commMode, byte[] rw_changeAcc, byte[] recordSizeAndNumber);

    private native byte[] createLinearRecordFile_native(byte fileNo, byte commMode, byte[] rw_changeAcc, byte[] recordSizeAndNumber);

    private native byte[] createStdDataFile_native(byte fileNo, byte commMode, byte[] rw_changeAcc, byte[] size);

    private native byte[] createValueFile_native(byte fileNo, byte commMode, byte[] rw_changeAcc, byte[] valueInfo);

    private native byte[] creditForLoad_native(byte[] amount, byte[] terminalId, byte[] transDateTime);

    private native byte[] credit_native(byte fileNo, byte[] value);

    private native byte[] debitForCappPurchase_native(byte[] data1, byte[] data2, byte[] data3, byte[] data4);

    private native byte[] debitForPurchaseCashWithdraw_native(byte[] data1, byte[] data2, byte[] data3, byte[] data4);

    private native byte[] debit_native(byte fileNo, byte[] value);

    private native byte[] deleteApplication_native(byte[] appId);

    //注意：加密使用的是会话密钥，而非参数key
    public byte[] encryptData(byte[] data, byte[] key)
    {
        // The native output is then transformed block by block in place with UHL_DES mode 2 under
        // sessionKey; bytes past the last full 8-byte block are left as the native call returned
        // them.
        byte[] encrypted = encryptData_native(data);
        byte[] block = new byte[8];
        int i = 0;
        while (i < encrypted.length / 8)
        {
            int offset = i * 8;
            System.arraycopy(encrypted, offset, block, 0, 8);
            UHL_DES(2, block, block, sessionKey);
            System.arraycopy(block, 0, encrypted, offset, 8);
            i += 1;
        }
        return encrypted;
    }

    private native byte[] encryptData_native(byte[] data);

    private native byte[] generateAC_native(byte type, byte[] data);

    //DESFire认证流程的应答处理
    @Override
    protected final void handleResponse(byte[] response)
    {
        // In both steps byte 0 of the reply is skipped and bytes 1–8 are used; a one-byte reply
        // returns with the state unchanged and nothing sent.
        switch (desfireState)
        {
            case DESFIRE_AUTHENTICATION_STEP1:
                if (response.length == 1)
                {
                    return;
                }
                byte[] decrypted = new byte[8];
                byte[] rotated = new byte[8];
                System.arraycopy(response, 1, rotated, 0, 8);
                // Bytes 1–8 of the reply pass through the chained routine with desfireKey to give
                // the card random.
                desfireDES_CbcDe(rotated, desfireKey, decrypted);

                //卡片随机数循环左移一个字节
                System.arraycopy(decrypted, 1, rotated, 0, 7);
                // Example: 01 02 03 04 05 06 07 08 becomes 02 03 04 05 06 07 08 01.
                rotated[7] = decrypted[0];

                byte[] challenge = new byte[16];
                byte[] encrypted = new byte[16];

                readerNonce = new byte[8];
                // A fresh 8-byte random is kept in readerNonce for the STEP2 check. It fills the
                // first half of the 16-byte challenge, and the rotated card random fills the
                // second.
                nonceRandom.nextBytes(readerNonce);
                System.arraycopy(readerNonce, 0, challenge, 0, 8);

                System.arraycopy(rotated, 0, challenge, 8, 8);

                // The two halves are chained, so the second block depends on the first; the
                // 16-byte result leaves through cmdAF and transmit.
                desfireDES_CbcDe(challenge, desfireKey, encrypted);

                cmdAF(encrypted);

                // The state advances only after sending, so the next reply is handled as STEP2.
                desfireState = DesfireState.DESFIRE_AUTHENTICATION_STEP2;

                break;

            case DESFIRE_AUTHENTICATION_STEP2:
                if (response.length == 1) {
                    return;
                }
                byte[] cardData = new byte[8];
                byte[] expected = new byte[8];
                System.arraycopy(response, 1, cardData, 0, 8);
                // Processed in place and then rotated right one byte, so c0..c7 becomes c7 c0..c6,
                // which must equal readerNonce byte for byte.
                desfireDES_CbcDe(cardData, desfireKey, cardData);
                //循环右移一个字节后应与发送的随机数一致
                System.arraycopy(cardData, 0, expected, 1, 7);
                expected[0] = cardData[7];

                for(int u =0;u <8;u++) {
                    // On a mismatch or a missing nonce, the nonce is cleared and the state returns
                    // to NONE at once.
                    if (readerNonce == null || expected[u] != readerNonce[u]) {
                        readerNonce = null;
                        desfireState = DesfireState.DESFIRE_AUTHENTICATION_NONE;
                        return;
                    }
                }

                // A full match also clears the nonce and returns to NONE, so a new authentication
                // can start from STEP1.
                readerNonce = null;
                desfireState = DesfireState.DESFIRE_AUTHENTICATION_NONE;
                return;

            default:
                // Replies in any other state are ignored here.
                return;
        }
    }

    private native byte[] getBalance_native(byte fileNo);

    private native byte[] getChallenge_native(byte length);

    private native byte[] getData_native(short data_type);

    private native byte[] getProcessingOption_native(byte[] PDOL);

    private native byte[] getTransProve_native(int type);

    private native byte[] initializeForCappPurchase_native(byte keyNo, byte[] data1, byte[] data2);

    private native byte[] initializeForLoad_native(byte keyNo, byte fileNo, byte[] data1, byte[] data2);

    private native byte[] initializeForPurchase_native(byte keyNo, byte fileNo, byte[] param, byte[] terminalInfo);

    private native byte[] limitCredit_native(byte fileNo, byte[] value);

    private native byte[] pboc_ExternalAuthenticate_native(byte[] script);

    private native byte[] pboc_InternalAuthenticate_native(byte[] challenge);

    private native byte[] pboc_UpdateCappDataCache_native(byte protocol, byte[] adt);

    private native byte[] processData_native(byte mode, byte[] data);

    private native byte[] readBinary_native(byte b1, short b2, byte b3);

    private native byte[] readCappData_native(byte protocol, byte[] adt);

    private native byte[] readData_native(byte fileNo, byte[] offset, byte[] length);

    private native byte[] readRecord_native(byte fileNo, byte recordNo, byte length);

    private native byte[] readRecord_native(byte fileNo, byte[] recordInfo, byte[] length);

    private native byte[] selectApplication_native(byte[] appId);

    private native byte[] selectFileByAID_native(byte[] fileID);

    private native byte[] selectFileByFID_native(byte[] fileID);

    public void sendApduCmd(byte[] apdu)
    {
        // Goes through transmit, so the APDU is encrypted whenever transferMode is not
        // UNENCRYPTED.
        transmit(sendApduCmd_native(apdu));
    }

    private native byte[] sendApduCmd_native(byte[] apdu);

    private native byte[] sendMifareCmd_native(byte[] command);

    private native byte[] sendOneByteCmd_native(byte command);

    private native byte[] sendTwoBytesCmd_native(byte command, byte param);

    //异或校验：从下标1起到下标length止
    public byte xordata(byte[] data, int length)
    {
        byte checksum = 0;
        short index = 0;
        // Example: data {0x90,0x0A,0x00} with length 2 gives 0x0A ^ 0x00 = 0x0A; index 0 is never
        // included, and length must be below data.length.
        while (index < length)
        {
            index += 1;
            checksum = (byte) (checksum ^ data[index]);
        }

        return checksum;
    }

    private native byte[] updateBinary_native(byte b1,short b2, byte [] value);
    private native byte[] updateCappDataCache_native(byte b1,byte b2,byte[] value);
    private native byte[] updateRecord_native(byte b1,byte b2,byte[] value);
    private native byte[] writeData_native(byte b1, byte[] b2, byte[] b3, byte[] value);
    private native byte[] putData_native(short tag, byte[] data);
    private native byte[]  writeRecord_native(byte b1, byte[]b2, byte[]b3, byte[]value);


}
