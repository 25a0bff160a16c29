/*
 * Exposes IC card reader and NFC card operations to React Native JavaScript and turns each result
 * into maps passed to a callback. Two static backends are shared by all instances: icCardOs for
 * the card reader and icNfcOs for NFC. setConnectMode stores the mode and creates the backend it
 * needs; later APDU calls pick NFC for mode 1 and the reader for any other value. Reader commands
 * answer asynchronously through ICCardOs.SendAPDUListener, while NFC commands return their
 * response bytes directly. Internal authentication is a chain: authenticate once, and on a status
 * word other than 9000 select the applet, then the MF, then authenticate again.
 */
package com.renrovex.react;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.garvivan.bleSdk.HexAscByteUtil;
import com.renrovex.iccard.ICCardOs;
import com.renrovex.iccard.IcNfcOs;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.LogUtil;

/**
 * Most replies have the same shape: a first map with errCode and errMsg, and for card commands an
 * optional second map with hex strings under "data" and sometimes "code". The second map is null
 * on failure.
 */
public class TTICCard extends ReactContextBaseJavaModule {
    /**
     * Used only for the log written when internalAuth gets no callback.
     */
    private static final String LOGTAG = LogUtil.makeLogTag(TTICCard.class);

    private ReactApplicationContext mReactContext;
    private Activity mActivity;
    /**
     * Static, so every module instance and every caller of the factory methods below share one
     * reader backend and one NFC backend. Most methods dereference them without a null check, so
     * one of the creators must run first.
     */
    public static ICCardOs icCardOs;
    public static IcNfcOs icNfcOs;
    /**
     * 1 routes sendAPDU through NFC and any other value through the reader. It starts at 0, so the
     * reader is used until setConnectMode says otherwise. internalAuth takes its own mode argument
     * and does not read this field.
     */
    private int mMode = 0;

    public TTICCard(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        this.mActivity = activity;
        this.mReactContext = reactContext;
    }

    /**
     * Builds a new ICCardOs on every call and overwrites the shared field, so any earlier instance
     * is no longer used by this module.
     */
    public static ICCardOs getICCardInstance(Context context, Activity activity) {
        icCardOs = new ICCardOs(context, activity);
        return icCardOs;
    }

    /**
     * Like getICCardInstance: each call replaces the shared NFC backend with a new IcNfcOs.
     */
    public static IcNfcOs getNFCInstance(Activity activity) {
        icNfcOs = new IcNfcOs(activity);
        return icNfcOs;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return "TTICCard";
    }

    /**
     * 设置连接模式
     *
     * @param mode     模式 1 nfc，其他为读卡器
     */
    @ReactMethod
    public void setConnectMode(int mode, ReadableMap options, Callback callback) {
        // The mode is kept so later APDU calls choose between NFC and the reader.
        mMode = mode;
        // Only modes other than 1 are passed to the reader through setICCardConnectMode. Mode 1
        // just makes sure an NFC backend exists. Each backend is created only if it is absent, so
        // an existing instance and its state are kept. The callback is never invoked here.
        if (mode != 1) {
            if (icCardOs == null) {
                icCardOs = new ICCardOs(mReactContext, mActivity);
            }
            icCardOs.setICCardConnectMode(mode);
        } else {
            if (icNfcOs == null) {
                icNfcOs = new IcNfcOs(mActivity);
            }
        }
    }


    /**
     * 搜索ic卡设备
     *
     * @param timeout  搜索设备超时时间
     */
    @ReactMethod
    public void searchDevice(int timeout, ReadableMap options, Callback callback) {
        // The callback goes unused. The search receives the React context, so ICCardOs can report
        // devices through that context rather than through a callback.
        icCardOs.TTICCardSearchDevice(timeout, mReactContext);
    }

    /**
     * 停止搜索ic读卡器设备
     */
    @ReactMethod
    public void stopSearchDevice(ReadableMap options, Callback callback) {
        // The reply is a fixed success with errCode 0, whatever the stop call did, and it is sent
        // only when a callback was given.
        icCardOs.TTICCardStopSearchDevice();
        if (callback != null) {
            WritableMap dataMap = Arguments.createMap();
            dataMap.putInt("errCode", 0);
            dataMap.putString("errMsg", "成功");
            callback.invoke(dataMap);
        }
    }

    /**
     * 连接ic读卡器蓝牙设备
     *
     * @param deviceId 设备id
     */
    @ReactMethod
    public void connectDevice(int type, String deviceId, ReadableMap options, Callback callback) {

        // With a null callback nothing happens at all, not even a connect attempt. A null deviceId
        // gets errCode -1 before icCardOs is touched.
        if (callback != null) {
            if (deviceId == null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", -1);
                dataMap.putString("errMsg", "参数异常");
                callback.invoke(dataMap);
                return;
            }
            icCardOs.TTICCardConnectDevice(type, deviceId, callback);
        }
    }

    /**
     * 断开与ic读卡器蓝牙设备的连接
     */
    @ReactMethod
    public void disconnectDevice(String deviceId, ReadableMap options, Callback callback) {
        // deviceId is ignored. ICCardOs disconnects whatever device it holds and answers the
        // callback itself.
        icCardOs.TTICCardDisconnectDevice(callback);
    }

    /**
     * 获取IC读卡器当前连接状态
     */
    @ReactMethod
    public void getDeviceStatus(ReadableMap options, Callback callback) {
        // Skipped without a callback, because the status has nowhere to go.
        if (callback != null) {
            icCardOs.TTICCardGetDeviceStatus(callback);
        }
    }

    /**
     * 连接IC卡
     */
    @ReactMethod
    public void connectCard(ReadableMap options, Callback callback) {
        // Without a callback the card is not connected. setScanCard calls
        // TTICCardConnectCard(null) directly to start a connect with no reply.
        if (callback != null) {
            icCardOs.TTICCardConnectCard(callback);
        }
    }

    /**
     * 断开IC卡
     */
    @ReactMethod
    public void disconnectCard(ReadableMap options, Callback callback) {
        // Passes the callback straight to ICCardOs, even when it is null.
        icCardOs.TTICCardDisconnectCard(callback);
    }

    /**
     * isListenCard 是否启用监听
     * errCode 0：设置成功或无需设置
     * -1：参数错误
     * time 监听的时间间隔
     */
    @ReactMethod
    public void setScanCard(boolean isListenCard, int time, ReadableMap options, Callback callback) {
        // The one map is shared by every reply path below.
        WritableMap dataMap = Arguments.createMap();

        // When the requested listen state equals the current one and a callback exists, the code
        // replies and returns without changing the state. With a null callback the same request
        // falls through and is applied again.
        if ((icCardOs.isListenCard == isListenCard) && (callback != null)) {
            String errMsg = "已处于扫描状态，无需设置";
            // Example: a request to turn listening off while it is already off replies errCode 0
            // with the already-off message.
            if (!isListenCard) {
                dataMap.putInt("errCode", 0);
                errMsg = "已处于关闭扫描状态，无需设置";
                dataMap.putString("errMsg", errMsg);
                callback.invoke(dataMap);
                return;
            } else {
                // Already listening. Example: at interval 500, a request of (true, 800) sets the
                // interval to 800 with errCode 0, while (true, -1) gives errCode -1 and keeps 500.
                // If the interval is unchanged, the reply holds only the already-scanning message.
                if (icCardOs.ScanCardTimeInterval != time) {
                    if (time < 0) {
                        errMsg = "参数错误:timeInterval < 0";
                        dataMap.putInt("errCode", -1);
                    } else {
                        errMsg = "已更新扫描时间间隔";
                        icCardOs.ScanCardTimeInterval = time;
                        dataMap.putInt("errCode", 0);
                    }
                }
                dataMap.putString("errMsg", errMsg);
                callback.invoke(dataMap);
                return;
            }
        }

        // This is the state-change path. Turning on stores the given interval, and turning off
        // resets the interval to 0.
        icCardOs.isListenCard = isListenCard;
        if (icCardOs.isListenCard) {
            icCardOs.ScanCardTimeInterval = time;
        } else {
            icCardOs.ScanCardTimeInterval = 0;
        }

        // Turning listening on also starts a card connect with no callback, so its result stays
        // inside ICCardOs.
        if (icCardOs.isListenCard) {
            icCardOs.TTICCardConnectCard(null);
        }
        if (callback != null) {
            dataMap.putInt("errCode", 0);
            dataMap.putString("errMsg", "设置成功");
            callback.invoke(dataMap);
        }
    }

    /**
     * 将IC读卡器当前识别到的IC卡信息同步获取
     */
    @ReactMethod
    public void getCardStatus(ReadableMap options, Callback callback) {
        // Skipped without a callback, like getDeviceStatus.
        if (callback != null) {
            icCardOs.TTICCardGetCardStatus(callback);
        }
    }

    /**
     * 向IC卡发送一个APDU ICCardSendAPDU
     *
     * @param APDU     APDU 指令
     */
    @ReactMethod
    public void sendAPDU(String APDU, int timeout, ReadableMap options, final Callback callback) {

        // The NFC path runs synchronously on the calling thread: the hex APDU is turned into bytes
        // and sent. timeout is not passed to either backend.
        if (mMode == 1) {
            byte[] response = icNfcOs.sendCommand(InnerTools.HexStringToByteArray(APDU));
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                WritableMap statusMap = null;
                // A null response means no usable NFC connection. It gets errCode 1 and a null
                // second map.
                if (response == null) {
                    dataMap.putInt("errCode", 1);
                    dataMap.putString("errMsg", "连接不存在或者异常");
                } else {
                    dataMap.putInt("errCode", 0);
                    dataMap.putString("errMsg", "成功");
                    // The last two bytes are the status word and the rest is the data. Example: a
                    // response 01 02 03 04 90 00 gives "data" as the hex of 01 02 03 04 and "code"
                    // as the hex of 90 00. errCode stays 0 whatever the status word is.
                    int allLength = response.length;
                    byte[] temp = new byte[2];
                    byte[] current_resp = new byte[allLength - 2];
                    System.arraycopy(response, 0, current_resp, 0, current_resp.length);
                    System.arraycopy(response, current_resp.length, temp, 0, temp.length);
                    statusMap = Arguments.createMap();
                    statusMap.putString("code", HexAscByteUtil.byteArr2HexStr(temp));
                    statusMap.putString("errMsg", "");
                    statusMap.putString("data", HexAscByteUtil.byteArr2HexStr(current_resp));
                }
                callback.invoke(dataMap, statusMap);
            }
        } else {
            // The reader path is asynchronous. The listener builds the reply when ICCardOs
            // delivers the data, and the reader has already split off the status bytes.
            icCardOs.TTICCardSendAPDU(APDU, new ICCardOs.SendAPDUListener() {
                @Override
                public void onReceiveData(int errCode, String errMsg, byte[] statusBytes, byte[] dataBytes) {
                    if (callback != null) {
                        WritableMap dataMap = Arguments.createMap();
                        dataMap.putInt("errCode", errCode);
                        dataMap.putString("errMsg", errMsg);

                        WritableMap statusMap = null;
                        // The second map is built only on errCode 0. Any other code reaches
                        // JavaScript with a null second argument.
                        if (errCode == 0) {
                            statusMap = Arguments.createMap();

                            statusMap.putString("code", HexAscByteUtil.byteArr2HexStr(statusBytes));
                            statusMap.putString("errMsg", "");
                            statusMap.putString("data", HexAscByteUtil.byteArr2HexStr(dataBytes));
                        }

                        callback.invoke(dataMap, statusMap);
                    }
                }
            });
        }
    }

    /**
     * 内部认证
     *
     * @param random   Base64 编码的随机数
     * @param mode     连接模式
     */
    @ReactMethod
    public void internalAuth(String random, int mode, ReadableMap options, final Callback callback) {
        // With a null callback, no authentication command is sent at all; the only effect is a log
        // line. The chain below may call callback without checking for null, so this check
        // protects it.
        if (callback != null) {
            internalAuthenticationFirst(random, mode, callback);
        } else {
            Log.e(LOGTAG, "internalAuth callback is null.");
        }
    }

    @ReactMethod
    public void showMessage(String message, int mode, int time, int deviceType, ReadableMap options, Callback callback) {
        // 仅 deviceType 为 2 的设备支持显示
        if (deviceType == 2) {
            icCardOs.TTShowMessage(message, mode, time, callback);
        } else {
            // Other device types get errCode 4 without icCardOs being touched.
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", 4);
                dataMap.putString("errMsg", "设备不支持");
                callback.invoke(dataMap);
            }
        }
    }

    @ReactMethod
    public void clearScreen(int time, int deviceType, ReadableMap options, Callback callback) {
        // 仅 deviceType 为 2 的设备支持清屏
        if (deviceType == 2) {
            icCardOs.TTClearScreen(time, callback);
        } else {
            // The same unsupported reply as showMessage: errCode 4, and the reader is not
            // contacted.
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", 4);
                dataMap.putString("errMsg", "设备不支持");
                callback.invoke(dataMap);
            }
        }
    }

    /**
     * 是否启用设备状态变化回调
     *
     * @param isCall
     */
    @ReactMethod
    public void enableDeviceStatusNotify(boolean isCall, ReadableMap options, Callback callback) {
        // The callback is never invoked here. ICCardOs receives the React context, presumably to
        // report status changes through it.
        icCardOs.TTICCardSetDeviceAutoDisconnectIsCall(isCall, mReactContext);
    }

    /**
     * 判断是否支持IC读卡器功能
     */
    @ReactMethod
    public void isDeviceSupportICCard(ReadableMap options, Callback callback) {
        // The whole reply, including what to do with a null callback, is left to ICCardOs.
        icCardOs.TTICCardDeviceIsSupport(callback);
    }

    /**
     * 获取手机是否支持NFC功能
     */
    @ReactMethod
    public void isNFCSupport(ReadableMap options, Callback callback) {
        // The query runs before the callback check, so it needs an icNfcOs created by
        // setConnectMode(1) or getNFCInstance. errCode is always 0, and support is given only
        // through the boolean.
        boolean isSupport = icNfcOs.isSupporNfc();

        if (callback != null) {
            WritableMap dataMap = Arguments.createMap();
            dataMap.putBoolean("isNFCSupport", isSupport);
            dataMap.putInt("errCode", 0);
            dataMap.putString("errMsg", "");
            callback.invoke(dataMap);
        }

    }

    @ReactMethod
    public void isNFCOpen(ReadableMap options, Callback callback) {
        // Like isNFCSupport: this needs icNfcOs to exist, always reports errCode 0, and gives the
        // switch state in isNFCOpen.
        boolean isNFCOpen = icNfcOs.isNfcEnabled();
        if (callback != null) {
            WritableMap dataMap = Arguments.createMap();
            dataMap.putInt("errCode", 0);
            dataMap.putString("errMsg", "");
            dataMap.putBoolean("isNFCOpen", isNFCOpen);
            callback.invoke(dataMap);
        }

    }

    @ReactMethod
    public void setNFCListen(boolean isListen, ReadableMap options, Callback callback) {
        // The gate is whether NFC is switched on, not just whether it is supported. When NFC is
        // off, listening is left unchanged and the reply carries errCode -1 with isListen false.
        boolean isSupport = icNfcOs.isNfcEnabled();

        if (isSupport) {
            icNfcOs.setIsListen(isListen, mReactContext);
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", 0);
                dataMap.putString("errMsg", "");
                dataMap.putBoolean("isListen", isListen);
                callback.invoke(dataMap);
            }
        } else {
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", -1);
                dataMap.putString("errMsg", "NFC is closed or NOT support.");
                dataMap.putBoolean("isListen", false);
                callback.invoke(dataMap);
            }
        }

    }

    @ReactMethod
    public void setNFCStatusListen(boolean isListen, ReadableMap options, Callback callback) {
        // This gate checks only support, so it passes even when NFC is switched off. The success
        // reply carries isListen true whatever value was passed.
        boolean isSupport = icNfcOs.isSupporNfc();

        if (isSupport) {
            icNfcOs.setStatusListen(isListen, mReactContext);
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", 0);
                dataMap.putString("errMsg", "");
                dataMap.putBoolean("isListen", true);
                callback.invoke(dataMap);
            }
        } else {
            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                dataMap.putInt("errCode", -1);
                dataMap.putString("errMsg", "NFC is NOT support.");
                dataMap.putBoolean("isListen", false);
                callback.invoke(dataMap);
            }
        }

    }

    /**
     * SELECT APPLET
     * CLA=00 INS=A4 P1=04 P2=00 LC=06 DATA=D15600000002
     */
    private void seleceApplet(String random, int nfcMode, Callback callback) {
        // Builds an 11-byte SELECT-by-name APDU: 5 header bytes and 6 data bytes, with no Le byte.
        byte[] selectApplet = new byte[11];
        //header + body
        //header
        selectApplet[0] = (byte) 0x00;
        selectApplet[1] = (byte) 0xA4;
        selectApplet[2] = (byte) 0x04;
        selectApplet[3] = (byte) 0x00;
        selectApplet[4] = (byte) 0x06;
        //body
        String L6Data = "D15600000002";
        // The 12 hex digits give exactly 6 bytes, matching Lc 0x06 at index 4. The copy fills
        // indices 5 to 10.
        byte[] La = HexAscByteUtil.hexStr2ByteArr(L6Data);
        System.arraycopy(La, 0, selectApplet, 5, 6);
        // On NFC, any non-null response counts as success and the status word is not checked
        // before moving on to SELECT MF.
        if (nfcMode == 1) {
            if (icNfcOs.sendCommand(selectApplet) != null) {
                seleceMF(random, nfcMode, callback);
            } else {
                // NFC failure at this step reports errCode 3. It is the only step in the chain
                // that uses this code.
                if (callback != null) {
                    WritableMap dataMap = Arguments.createMap();
                    dataMap.putInt("errCode", 3);
                    dataMap.putString("errMsg", "nfc没有连接");
                    callback.invoke(dataMap);
                }
            }
        } else {
            // On the reader, errCode 0 moves on whatever the status word. The callback is non-null
            // here because internalAuth only starts the chain with one. The try keeps a throwing
            // callback inside this listener.
            icCardOs.TTICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(selectApplet), new ICCardOs.SendAPDUListener() {
                @Override
                public void onReceiveData(int errCode, String errMsg, byte[] statusBytes, byte[] dataBytes) {
                    if (errCode == 0) {
                        seleceMF(random, nfcMode, callback);
                    } else {
                        WritableMap dataMap = Arguments.createMap();
                        dataMap.putInt("errCode", errCode);
                        dataMap.putString("errMsg", errMsg);
                        try {
                            callback.invoke(dataMap, null);
                        } catch (Exception e) {
                            Log.e("SendAPDU", "回调异常");
                        }
                    }
                }
            });
        }

    }

    /**
     * SELECT MF
     * CLA=00 INS=A4 P1=00 P2=00 Lc=02 Data=3F00
     */
    private void seleceMF(String random, int mode, Callback callback) {
        // Builds a 7-byte SELECT APDU: 5 header bytes with P1 00 and Lc 02, then the 2-byte file
        // identifier 3F00.
        byte[] selectMF = new byte[7];
        //header + body
        //header
        selectMF[0] = (byte) 0x00;
        selectMF[1] = (byte) 0xA4;
        selectMF[2] = (byte) 0x00;
        selectMF[3] = (byte) 0x00;
        selectMF[4] = (byte) 0x02;
        //body
        String L6Data = "3F00";
        byte[] La = HexAscByteUtil.hexStr2ByteArr(L6Data);
        System.arraycopy(La, 0, selectMF, 5, 2);


        //call
        if (mode == 1) {
            byte[] response = icNfcOs.sendCommand(selectMF);

            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                if (response == null) {
                    dataMap.putInt("errCode", 1);
                    dataMap.putString("errMsg", "连接不存在或者异常");
                } else {
                    //return resp
                    int allLength = response.length;
                    byte[] statusBytes = new byte[2];
                    System.arraycopy(response, allLength - 2, statusBytes, 0, statusBytes.length);

                    // The status word is read big-endian: the first status byte is the high byte.
                    // Example: 6A 82 gives 0x6A82, which is 27266, and that number is sent back as
                    // errCode.
                    int mStatus = (statusBytes[1] & 0xFF) | ((statusBytes[0] & 0xFF) << 8);
                    if (mStatus != 0x9000) {
                        dataMap.putInt("errCode", mStatus);
                        dataMap.putString("errMsg", "选择MF失败");
                    } else {
                        // On 9000 the next step owns the callback. The return stops a second
                        // invoke below.
                        internalAuthentication(random, mode, callback);
                        return;
                    }
                }

                try {
                    callback.invoke(dataMap, null);
                } catch (Exception e) {
                    Log.e("SendAPDU", "回调异常");
                }

            }
        } else {
            // The reader path checks the status word here, unlike the applet step, and stops the
            // chain with errCode set to that word.
            icCardOs.TTICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(selectMF), new ICCardOs.SendAPDUListener() {
                @Override
                public void onReceiveData(int errCode, String errMsg, byte[] statusBytes, byte[] dataBytes) {
                    if (errCode == 0) {
                        int mStatus = (statusBytes[1] & 0xFF) | ((statusBytes[0] & 0xFF) << 8);
                        if (mStatus != 0x9000) {
                            WritableMap dataMap = Arguments.createMap();
                            dataMap.putInt("errCode", mStatus);
                            dataMap.putString("errMsg", "选择MF失败");

                            try {
                                callback.invoke(dataMap, null);
                            } catch (Exception e) {
                                Log.e("SendAPDU", "回调异常");
                            }
                        } else {
                            internalAuthentication(random, mode, callback);
                        }

                    } else {
                        WritableMap dataMap = Arguments.createMap();
                        dataMap.putInt("errCode", errCode);
                        dataMap.putString("errMsg", errMsg);
                        try {
                            callback.invoke(dataMap, null);
                        } catch (Exception e) {
                            Log.e("SendAPDU", "回调异常");
                        }
                    }
                }
            });
        }

    }

    /**
     * 第一次内部认证，若失败则先选择applet，再依次调用SELECT MF、内部认证方法。
     * APDU: CLA=00 INS=88 P1=00 P2=00 Lc=08 Data=8字节随机数 Le=00
     */
    private void internalAuthenticationFirst(String random, int mode, Callback callback) {
        // Builds a 14-byte INTERNAL AUTHENTICATE APDU: 5 header bytes, 8 random bytes at indices 5
        // to 12, and Le at index 13.
        byte[] internalAuth = new byte[14];
        //header + body
        //header
        internalAuth[0] = (byte) 0x00;
        internalAuth[1] = (byte) 0x88;
        internalAuth[2] = (byte) 0x00;
        internalAuth[3] = (byte) 0x00;
        internalAuth[4] = (byte) 0x08;
        //body
        try {
            // random must decode to at least 8 bytes. Bad Base64, or a shorter decode that makes
            // the copy throw, is caught and reported as errCode 10. Bytes after the eighth are
            // ignored.
            byte[] Data = Base64.decode(random, Base64.DEFAULT);
            System.arraycopy(Data, 0, internalAuth, 5, 8);
        } catch (Exception e) {
            WritableMap dataMap = Arguments.createMap();
            dataMap.putInt("errCode", 10);
            dataMap.putString("errMsg", "随机数不对,无法处理");
            e.printStackTrace();
            try {
                callback.invoke(dataMap, null);
            } catch (Exception e2) {
                Log.e("SendAPDU", "回调异常");
            }
            return;
        }

        // Le 0x00 in a short APDU asks the card for up to 256 response bytes.
        internalAuth[13] = (byte) 0x00;

        //call
        if (mode == 1) {
            // On NFC, a status word other than 9000 starts the fallback chain: seleceApplet, then
            // seleceMF, then internalAuthentication. That chain answers the callback, hence the
            // return. A null response ends with errCode 1 and no fallback.
            byte[] response = icNfcOs.sendCommand(internalAuth);

            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                WritableMap statusMap = null;
                if (response == null) {
                    dataMap.putInt("errCode", 1);
                    dataMap.putString("errMsg", "连接不存在或者异常");
                } else {
                    //return resp
                    int allLength = response.length;
                    byte[] statusBytes = new byte[2];
                    System.arraycopy(response, allLength - 2, statusBytes, 0, statusBytes.length);

                    int mStatus = (statusBytes[1] & 0xFF) | ((statusBytes[0] & 0xFF) << 8);
                    if (mStatus != 0x9000) {
                        Log.i("ICCardOs", "nfc首次内部认证失败，继续选择applet，mStatus=" + mStatus);
                        seleceApplet(random, mode, callback);
                        return;
                    }

                    // The success reply carries only "data", the response without its status word.
                    // Unlike sendAPDU, there is no "code" entry.
                    byte[] current_status = new byte[allLength - 2];
                    System.arraycopy(response, 0, current_status, 0, current_status.length);

                    dataMap.putInt("errCode", 0);
                    dataMap.putString("errMsg", "成功");

                    statusMap = Arguments.createMap();
                    statusMap.putString("data", HexAscByteUtil.byteArr2HexStr(current_status));
                }
                callback.invoke(dataMap, statusMap);
            }
        } else {
            // The reader path mirrors the NFC logic, but its data comes already split in
            // dataBytes.
            icCardOs.TTICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(internalAuth), new ICCardOs.SendAPDUListener() {
                @Override
                public void onReceiveData(int errCode, String errMsg, byte[] statusBytes, byte[] dataBytes) {
                    // A non-zero errCode is a transport failure. It is passed on unchanged and
                    // does not start the applet fallback.
                    if (errCode == 0) {
                        int mStatus = (statusBytes[1] & 0xFF) | ((statusBytes[0] & 0xFF) << 8);
                        WritableMap dataMap = Arguments.createMap();
                        if (mStatus != 0x9000) {

                            // The fallback takes over the callback, so nothing is sent from here.
                            Log.i("ICCardOs", "首次内部认证失败，继续选择applet，mStatus=" + mStatus);
                            seleceApplet(random, mode, callback);
                            return;

                        } else {
                            dataMap.putInt("errCode", 0);
                            dataMap.putString("errMsg", "成功");
                            WritableMap statusMap = Arguments.createMap();
                            statusMap.putString("data", HexAscByteUtil.byteArr2HexStr(dataBytes));
                            try {
                                callback.invoke(dataMap, statusMap);
                            } catch (Exception e) {
                                Log.e("SendAPDU", "回调异常");
                            }
                        }

                    } else {
                        WritableMap dataMap = Arguments.createMap();
                        dataMap.putInt("errCode", errCode);
                        dataMap.putString("errMsg", errMsg);
                        try {
                            callback.invoke(dataMap, null);
                        } catch (Exception e) {
                            Log.e("SendAPDU", "回调异常");
                        }
                    }
                }
            });

        }

    }

    /**
     * 内部认证
     * APDU: CLA=00 INS=88 P1=00 P2=00 Lc=08 Data=8字节随机数 Le=00
     */
    private void internalAuthentication(String random, int mode, Callback callback) {
        // Sends the same authentication APDU as internalAuthenticationFirst but has no fallback.
        // This is the last step of the chain, so at most one retry happens.
        byte[] internalAuth = new byte[14];
        //header + body
        //header
        internalAuth[0] = (byte) 0x00;
        internalAuth[1] = (byte) 0x88;
        internalAuth[2] = (byte) 0x00;
        internalAuth[3] = (byte) 0x00;
        internalAuth[4] = (byte) 0x08;
        //body
        try {
            // Decoded again from the same random, so the retry sends the same 8 bytes as the first
            // attempt.
            byte[] Data = Base64.decode(random, Base64.DEFAULT);
            System.arraycopy(Data, 0, internalAuth, 5, 8);
        } catch (Exception e) {
            WritableMap dataMap = Arguments.createMap();
            dataMap.putInt("errCode", 10);
            dataMap.putString("errMsg", "随机数不对,无法处理");
            e.printStackTrace();
            try {
                callback.invoke(dataMap, null);
            } catch (Exception e2) {
                Log.e("SendAPDU", "回调异常");
            }
            return;
        }
        internalAuth[13] = (byte) 0x00;

        //call
        if (mode == 1) {
            byte[] response = icNfcOs.sendCommand(internalAuth);

            if (callback != null) {
                WritableMap dataMap = Arguments.createMap();
                WritableMap statusMap = null;
                if (response == null) {
                    dataMap.putInt("errCode", 1);
                    dataMap.putString("errMsg", "连接不存在或者异常");
                } else {
                    //return resp
                    int allLength = response.length;
                    byte[] statusBytes = new byte[2];
                    System.arraycopy(response, allLength - 2, statusBytes, 0, statusBytes.length);

                    int mStatus = (statusBytes[1] & 0xFF) | ((statusBytes[0] & 0xFF) << 8);
                    // Any status word other than 9000 ends the chain. It becomes errCode with the
                    // internal-authentication-failed message and a null second map.
                    if (mStatus == 0x9000) {
                        byte[] current_status = new byte[allLength - 2];
                        System.arraycopy(response, 0, current_status, 0, current_status.length);

                        dataMap.putInt("errCode", 0);
                        dataMap.putString("errMsg", "成功");

                        statusMap = Arguments.createMap();
                        statusMap.putString("data", HexAscByteUtil.byteArr2HexStr(current_status));
                    } else {
                        dataMap.putInt("errCode", mStatus);
                        dataMap.putString("errMsg", "内部认证失败");
                    }
                }
                callback.invoke(dataMap, statusMap);

            }
        } else {
            // On the reader, errCode 0 with a status word other than 9000 ends the same way.
            // Transport errors pass on the reader's errCode and message.
            icCardOs.TTICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(internalAuth), new ICCardOs.SendAPDUListener() {
                @Override
                public void onReceiveData(int errCode, String errMsg, byte[] statusBytes, byte[] dataBytes) {
                    if (errCode == 0) {
                        int mStatus = (statusBytes[1] & 0xFF) | ((statusBytes[0] & 0xFF) << 8);
                        WritableMap dataMap = Arguments.createMap();
                        if (mStatus == 0x9000) {

                            dataMap.putInt("errCode", 0);
                            dataMap.putString("errMsg", "成功");

                            WritableMap statusMap = Arguments.createMap();
                            statusMap.putString("data", HexAscByteUtil.byteArr2HexStr(dataBytes));
                            try {
                                callback.invoke(dataMap, statusMap);
                            } catch (Exception e) {
                                Log.e("SendAPDU", "回调异常");
                            }
                        } else {
                            dataMap.putInt("errCode", mStatus);
                            dataMap.putString("errMsg", "内部认证失败");
                            try {
                                callback.invoke(dataMap, null);
                            } catch (Exception e) {
                                Log.e("SendAPDU", "回调异常");
                            }
                        }

                    } else {
                        WritableMap dataMap = Arguments.createMap();
                        dataMap.putInt("errCode", errCode);
                        dataMap.putString("errMsg", errMsg);

                        try {
                            callback.invoke(dataMap, null);
                        } catch (Exception e) {
                            Log.e("SendAPDU", "回调异常");
                        }
                    }

                }
            });

        }

    }

    @ReactMethod
    public void getPlainTextPassword(ReadableMap options, Callback callback) {
        // The whole reply is delegated to ICCardOs, which receives the callback as given, even
        // when it is null.
        icCardOs.getPlainTextPassword(callback);
    }
}
