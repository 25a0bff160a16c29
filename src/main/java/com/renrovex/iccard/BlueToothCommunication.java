/*
 * Talks to a card reader over a pair of byte streams using framed packets. Each frame starts with
 * FA FB FC FD and carries a two-byte length (low byte first), a command or status byte, data, an
 * XOR checksum and a trailing BB. formatsend builds a frame and putdata writes it, then calls
 * HD100D_Read, which arms the background ReadThread and polls until that thread has assembled a
 * whole reply in the shared Response field or about 10 s pass. formatrecv then checks the reply
 * and extracts its payload, and SCardTransmit and the methods built on it wrap commands in a 0x72
 * frame this way. The parser fields are shared by the calling thread and the reader thread, so
 * only one exchange may run at a time.
 */
package com.renrovex.iccard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BlueToothCommunication {
    // Collection starts with the first HD100D_Read, which clears the parser state after its command is sent:
    // a reply read before that would be lost.
    private volatile boolean isRecording = false;
    private InputStream btInput = null;
    private OutputStream btOutput = null;

    /**
     * Set to 1 once the current reply's first chunk has matched the frame head, after which later
     * chunks are appended to Response.
     */
    int packageHead = 0;
    int rLength = 0;
    /**
     * Count of reply bytes collected in Response so far; the reply is complete when it equals the
     * frame length field plus 5.
     */
    int realLength = 0;
    /**
     * Gathers the first chunks of a reply until more than 4 bytes are present, so the 4-byte head
     * can be checked even if it arrives split across reads.
     */
    byte[] frameBuffer = new byte[1024];
    int frameHeader = 0;
    int frameHeaderlen = 0;
    /**
     * Reply assembly buffer filled by the reader thread; several methods have a parameter with the
     * same name that hides this field.
     */
    byte[] Response = new byte[2056];
    volatile boolean stopThread = false;

    /**
     * Started in the constructor and runs until stopThread is set, a read fails or the stream
     * ends.
     */
    ReadThread mReadThread = new ReadThread();

    public BlueToothCommunication(InputStream is, OutputStream os) {
        btInput = is;
        btOutput = os;

        mReadThread.start();
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            byte[] buffer = new byte[1024];
            int length = 0;

            while (!BlueToothCommunication.this.stopThread) {
                // While no exchange is armed, the loop spins without reading, so bytes arriving
                // then stay in the stream.
                if (!isRecording) {
                    continue;
                }

                try {
                    Arrays.fill(buffer, (byte) 0);

                    if (btInput != null)
                        length = btInput.read(buffer);
                    // The stream has ended: the connection is gone.
                    if (length < 0)
                        break;

                    // Phase one: accumulate chunks; if they would overflow frameBuffer, the count
                    // is reset and the gathered bytes are dropped.
                    if (frameHeader == 0 && length > 0) {
                        if (frameHeaderlen + length > frameBuffer.length) {
                            frameHeaderlen = 0;
                        } else {
                            System.arraycopy(buffer, 0, frameBuffer,
                                    frameHeaderlen, length);
                            frameHeaderlen += length;
                            // With more than 4 bytes gathered, the accumulated bytes are moved
                            // back into buffer and treated as this read's data, so the head test
                            // below sees the start of the reply.
                            if (frameHeaderlen > 4) {
                                System.arraycopy(frameBuffer, 0, buffer, 0,
                                        frameHeaderlen);
                                frameHeader = 1;
                                length = frameHeaderlen;
                            }
                        }
                    }

                    // Phase two: if the gathered data does not begin with the head, packageHead
                    // stays 0 and only a later chunk that itself begins with the head can start a
                    // reply.
                    if (packageHead == 0 && frameHeader == 1
                            && (buffer[0] == (byte) 0xfa)
                            && (buffer[1] == (byte) 0xfb)
                            && (buffer[2] == (byte) 0xfc)
                            && (buffer[3] == (byte) 0xfd)) {
                        System.arraycopy(buffer, 0, Response, 0, length);
                        realLength += length;
                        packageHead = 1;
                    } else if (packageHead == 1 && length > 0) {
                        // A reply that would overflow Response is abandoned, and collection waits
                        // for a new head.
                        if (realLength + length > Response.length) {
                            packageHead = 0;
                            realLength = 0;
                        } else {
                            System.arraycopy(buffer, 0, Response, realLength,
                                    length);
                            realLength += length;
                        }
                    }

                    // Bytes 4 and 5 form the unsigned length; for 0x06 0x00 the reply is complete
                    // at 11 bytes.
                    int bLen = (Response[4] < 0 ? Response[4] + 256 : Response[4]);
                    int bLen2 = (Response[5] < 0 ? Response[5] + 256 : Response[5]) * 256;

                    if ((bLen + bLen2 + 5) == realLength) {
                        // Clearing the flag both stops further reads and ends the polling loop in
                        // HD100D_Read.
                        isRecording = false;
                    }

                } catch (IOException e) {
                    // The connection has dropped; reading again would fail the same way.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * 等待HD100返回结果
     * @param Dadaige 返回结果存放的地方
     * @param Ret 未使用（超时固定约10s）
     * @return 0以上为成功
     */
    public int HD100D_Read(byte[] Dadaige, int Ret) {
        // The Ret argument only receives a local copy; callers see the result through the return
        // value.
        int dlen = -1;
        int stout = 0;

        // The parser state must be reset before isRecording is set, because the reader thread
        // starts using these fields as soon as the flag is true.
        packageHead = 0;
        frameHeader = 0;
        frameHeaderlen = 0;
        rLength = 0;
        realLength = 0;

        // 清空数据
        isRecording = true;

        // Polls every 20 ms for up to 500 rounds, about 10 s.
        while (isRecording) {
            stout++;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (stout > 500) {
                isRecording = false;
                dlen = -1;
                break;
            }
        }

        // Data is copied out only when a reply was collected within the limit and fits in the
        // caller's array; otherwise -1 is returned.
        if ((realLength > 0) && (stout < 500) && (realLength <= Dadaige.length)) {
            // 将数据复制到buffer的结构体中
            System.arraycopy(Response, 0, Dadaige, 0, realLength);
            // 获取有效数据
            Ret = realLength;
            dlen = Ret;
        }

        return dlen;
    }

    /**
     * 格式化待传的数据
     *
     * @param dada
     *            待传数据
     * @param cmd
     *            命令
     * @param dt
     *            数据
     * @param datelen
     *            数据数组的长度
     * @return 返回组合后数据的长度
     */
    public int formatsend(byte[] dada, byte cmd, byte[] dt, int datelen) {
        // Data is written from index 7, after the head, the two length bytes and the command.
        int m, mlen = 7;
        int dlen, len, localcrc = 0;
        dlen = 3;
        // The length field counts 4 bytes plus the data.
        len = 1 + dlen + datelen;
        dada[0] = (byte) 0XFA;
        dada[1] = (byte) 0XFB;
        dada[2] = (byte) 0XFC;
        dada[3] = (byte) 0XFD;
        dada[4] = (byte) (len % 256);
        dada[5] = (byte) (len / 256);
        dada[6] = cmd;

        for (m = 0; m < datelen; m++) {
            dada[mlen++] = dt[m];
        }
        // Example: with 2 data bytes, len is 6 and the XOR covers indices 4 to 8 (length, command,
        // data); the checksum goes to index 9, BB to index 10, and 11 is returned. The target
        // array must hold at least datelen + 9 bytes.
        for (m = 4; m < (len + 3); m++) {
            localcrc = dada[m]^localcrc;
        }

        dada[mlen++]=(byte)localcrc;
        dada[mlen++]=(byte)0XBB;
        return mlen;
    }

    /**
     * @param recvdada
     *            读写器返回的数据
     * @param recvlen
     *            数据的长度
     * @param dada
     *            返回的数据
     * @return 成功标志 小于0为失败
     */
    int formatrecv(byte[] recvdada, int recvlen, byte[] dada) {
        long len;
        int m, mmlen = 0, mlen = 0, mmmlen = 0;
        mlen = 7;
        int localcrc = 0;
        int receivebuf = 0;

        receivebuf = 4;
        if ((recvdada[0] == (byte) 0XFA) && (recvdada[1] == (byte) 0XFB)
                && (recvdada[2] == (byte) 0XFC) && (recvdada[3] == (byte) 0XFD)) {
            // The reply layout is head, length, status at index 6, len - 4 payload bytes, checksum
            // at index len + 3 and BB at index len + 4, which is len + 5 bytes in all.
            len = (recvdada[4] < 0 ? recvdada[4] + 256 : recvdada[4])
                    + (recvdada[5] < 0 ? recvdada[5] + 256 : recvdada[5]) * 256;
            receivebuf += len;
            if (len < 4)
                return StatusCode.ERROR_LEN;
            // Bounds check so that the payload copy and the checksum and tail reads stay inside
            // both arrays.
            if (len + 5 > recvdada.length || len - 4 > dada.length)
                return StatusCode.ERROR_LEN;

            switch (recvdada[6]) {
                // A status byte of 0 means success; any other value maps to the error code
                // returned below.
                case (byte) 0: {
                    for (m = 0; m < (len-4); m++)
                        dada[mmlen++] = recvdada[mlen++];
                    mlen++;
                    mmmlen = mlen;
                    for (m = 4; m < (len + 3); m++) {
                        localcrc ^= recvdada[m];
                    }

                    if (recvdada[receivebuf-1] != (byte)localcrc)
                        return StatusCode.ERROR_XOR;
                    if (recvdada[mmmlen] != (byte) 0XBB)
                        return StatusCode.ERROR_TAIL;

                    // On success, the number of payload bytes copied into dada is returned (len -
                    // 4).
                    return mmlen;
                }
                case  (byte) 0xFE:
                    return -13;
                case (byte) 0xF6:
                    return StatusCode.IFD_TypeB_attrib_Error;
                case (byte) 0xF7:
                    return StatusCode.IFD_TypeB_Find_Error;
                case (byte) 0xF8:
                    return StatusCode.IFD_M1_Auth_Error;
                case (byte) 0xF9:
                    return StatusCode.IFD_TypeA_RATS_Error;
                case (byte) 0xFA:
                    return StatusCode.IFD_TypeA_Select_Error;
                case (byte) 0xFB:
                    return StatusCode.IFD_TypeA_Anticoll_Error;
                case (byte) 0xFC:
                    return StatusCode.IFD_TypeA_MoreCard_Error;
                case (byte) 0xFD:
                    return StatusCode.IFD_TypeA_Find_Error;
                case (byte) 0xA7:
                    return StatusCode.IFD_SendAgain;
                default:
                    return -12;
            }
        } else {
            return StatusCode.ERROR_HEAD;
        }
    }

    /**
     * @param msbuffer
     *            需要传输的数据
     * @param msbuffersize
     *            数据长度
     * @param Response
     *            HD100D返回的数据
     * @return 成功标志 小于0为失败
     */
    int putdata(byte[] msbuffer, int msbuffersize, byte[] Response) {
        byte[] Senddada = new byte[msbuffersize];
        System.arraycopy(msbuffer, 0, Senddada, 0, msbuffersize);

        // A write failure is only printed; the read that follows then waits out its timeout and
        // returns -105.
        try {

            btOutput.write(Senddada);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        byte[] dada = new byte[1500];
        int ret=0;
        ret = HD100D_Read(dada, ret);

        if (ret < 0) {
            return -105; // 数据读取失败
        }

        int i = formatrecv(dada, ret, Response);
        int j = 0;

        // While the reader answers with the resend status, the same frame is sent again up to 4
        // more times; whatever the last formatrecv returns is passed back.
        for (; (j < 4) && (i == StatusCode.IFD_SendAgain); j++) {
            try {
                btOutput.write(Senddada);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            Arrays.fill(dada, (byte) 0);
            ret = HD100D_Read(dada, ret);

            if (ret < 0) {
                return -110;
            }

            i = formatrecv(dada, ret, Response);
        }

        return i;
    }


    /**
     * Only the flag is set; the reader thread leaves its loop at its next check, which may be
     * after a blocking read returns. The streams stay open.
     */
    public void closeDevice() {
        // 设置标志位
        stopThread = true;
    }

    /**
     * 2.读取模块版本
     *
     * 成功&FAIL
     */
    public int readVersionInformation(byte[] Response)
    {
        byte[] cmd = new byte[5];

        int ret = 0;

        cmd[0] = (byte) 0xFF;
        cmd[1] = (byte) 0x52;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) 0x01;
        cmd[4] = (byte) 0x00;

        // The reply may arrive in several parts; SendDataRe joins them.
        ret = SendDataRe(cmd, cmd.length, Response);

        return ret;
    }

    /**
     * Repeats the transmission, appending each reply's data to Response at offset resplen, until
     * the reply's first two bytes are equal. Each round increments apdu[3] in the caller's array.
     * For a 9-byte payload, copyLen is 4 and rsp[4] to rsp[7] are appended.
     */
    private int SendDataRe(byte[] apdu, int len, byte[] Response) {
        byte[] cmd = new byte[2048];
        byte[] rsp = new byte[cmd.length];
        int[] retCount = new int[1];
        retCount[0] = rsp.length;
        int ret = 0;
        int resplen = 0;
        int i = 0;
        byte tctl = 0;
        byte pcb = 0;

        do {
            Arrays.fill(rsp, (byte) 0);

            //第一步推送卡片指令，返回结果
            ret = SCardTransmit(apdu, len, rsp, retCount);

            //不成功直接返回
            if (ret < 0) {
                return -1;
            }

            tctl = rsp[0];
            pcb = rsp[1];

            //过滤TCTL、PCB以及CRC,只保留中间的数据
            int copyLen = retCount[0] - 5;
            int j = 0;
            for (; i < (resplen + copyLen); i++, j++) {
                Response[i] = rsp[4 + j];
            }

            resplen += copyLen;

            apdu[3]++;

        } while (tctl != pcb);

        //检测卡片返回的最后两个字节是不是9000
        byte[] res = new byte[2];
        res[0] = Response[resplen - 2];
        res[1] = Response[resplen - 1];
        String str = "";
        for (i = 0; i < 2; i++) {
            str = str + String.format("%02X", res[i]);
        }

        //如果不是且只返回了状态字，返回-1
        if (str.equals("9000") != true && resplen == 2) {
            return -1;
        }

        return resplen;
    }

    /**
     * 发送指令
     * @param apu
     * @param n_Count
     * @return 返回标示
     */
    private int SendData(byte[] apu, int n_Count)
    {
        byte[] cmd = new byte[2048];
        byte[] rsp = new byte[cmd.length];
        int[] Rsplen = new int[1];   //新建一个长度的数组
        int n_Cmdlen = 0;
        int ret = 0;
        int i;

        Rsplen[0] = rsp.length;
        n_Cmdlen = n_Count;
        // Lengths that came from a signed byte are mapped back to 0 to 255; for example,
        // screenControl with bufLen 200 passes -56 + 5 = -51, which becomes 205.
        ret = SCardTransmit(apu, (n_Cmdlen < 0) ? n_Cmdlen + 256 : n_Cmdlen, rsp, Rsplen);

        if (ret < 0)
        {
            return -1;
        }

        String val = "";
        // The whole payload is turned into hex text, so success (0) needs a payload of exactly 90
        // 00; a transmit failure gives -1 and any other payload gives -2.
        for (i = 0; i < Rsplen[0]; i++) {
            val = val + String.format("%02X", rsp[i]);
        }

        if (val.equals("9000") != true) {
            return -2;
        }

        return 0;
    }


    /**
     * 通过0x72命令向读卡器发送指令
     * @param Dadaige 发送指令
     * @param DadaigeLens 发送指令的长度
     * @param Response 返回
     * @param Lengths 返回数据的长度
     * @return 返回标示
     */
    public int SCardTransmit(byte[] Dadaige, int DadaigeLens,
                             byte[] Response, int[] Lengths)
    {
        byte[] dada = new byte[1060];
        byte[] msbuffer = new byte[1024];

        int DLengths, m, len;
        int ret = 0;

        byte n_Cmd = (byte) 0x72; // 用于传送发送指令至IC卡的标识

        Arrays.fill(dada, (byte) 0);

        // Each command is prefixed with 0x0C, so at most 1023 command bytes fit in msbuffer.
        msbuffer[0] = (byte) 0x0C;

        for (m = 0; m < DadaigeLens; m++) {
            msbuffer[1 + m] = Dadaige[m];
        }

        DLengths = DadaigeLens + 1;

        // 格式化发数的数据
        len = formatsend(dada, n_Cmd, msbuffer, DLengths);
        ret = putdata(dada, len, Response);
        // Lengths receives putdata's result, so it holds a negative code when the exchange fails.
        Lengths[0] = ret;

        return Lengths[0];
    }

    /**
     * PICC卡预上电
     * @param Response 返回
     * @return 成功标志 小于0为失败
     */
    public int PICC_Reader_pre_PowerOn(byte[] Response) {
        byte[] dada = new byte[132];

        // Sends command 0x20 with no data, a 9-byte frame; the 32-byte array is never read because
        // datelen is 0.
        return putdata(dada, formatsend(dada, (byte) 0x20, new byte[32], 0), Response);
    }

    /**
     * ICC卡通讯
     * @param cmdType 命令类型
     * @param Apdu 十六进制字符串形式的指令
     * @param Response 返回
     * @return 成功标志 小于0为失败
     */
    public int ICC_Reader_Application_HID(byte cmdType, String Apdu, byte[] Response) {
        byte[] dada = new byte[1060];
        byte[] msbuffer = new byte[1024];

        // 清空数据
        Arrays.fill(dada, (byte) 0);

        // Apdu must be an even number of hex digits; each pair becomes one byte.
        byte[] Dada = HexString2Bytes(Apdu);

        int len = Apdu.length() / 2;
        int DLengths = len + 1;

        // The prefix byte depends on cmdType; any other value leaves the prefix at 0.
        if (cmdType == 0x01) {
            msbuffer[0] = (byte) 0x0C;
        } else if (cmdType == 0x11) {
            msbuffer[0] = (byte) 0x0D;
        } else if (cmdType == 0x12) {
            msbuffer[0] = (byte) 0x0E;
        } else if (cmdType == 0x13) {
            msbuffer[0] = (byte) 0x0F;
        } else if (cmdType == 0x14) {
            msbuffer[0] = (byte) 0x10;
        }

        for (int i = 0; i < len; i++) {
            msbuffer[1 + i] = Dada[i];
        }

        return putdata(dada, formatsend(dada, (byte) 0x72, msbuffer, DLengths), Response);
    }

    /**
     * 发送指令并原样返回结果
     * @param apdu 发送指令
     * @param len 发送指令的长度
     * @param Response 返回
     * @return 返回数据的长度 小于0为失败
     */
    private int SendDataReApdu(byte[] apdu, int len, byte[] Response) {
        byte[] rsp = new byte[2048];
        int[] retCount = {rsp.length};

        if (SCardTransmit(apdu, len, rsp, retCount) < 0) {
            return -1;
        }

        // The payload is copied unchanged, with no status-word check.
        for (int i = 0; i < retCount[0]; i++) {
            Response[i] = rsp[i];
        }

        return retCount[0];
    }

    /**
     * 获取密码输入
     * @param mode 模式
     * @param keyIndex 与模式组合的参数
     * @param timeout 超时时间（秒）
     * @param Response 返回
     * @return 返回数据的长度 小于0为失败
     */
    public int ICC_Reader_GetPass_HID(int mode, int keyIndex, int timeout, byte[] Response) {
        byte[] cmd = new byte[256];

        // 清空数据
        Arrays.fill(cmd, (byte) 0);

        cmd[0] = (byte) 0xFF;
        cmd[1] = (byte) 0x51;
        // Example: mode 2 with keyIndex 3 gives 0x23; modes other than 0 to 3 leave the byte at 0.
        if (mode == 0) {
            cmd[2] = (byte) 0x00;
        } else if (mode == 1 || mode == 2 || mode == 3) {
            cmd[2] = (byte) ((mode << 4) + keyIndex);
        }
        cmd[3] = (byte) 0x00;
        cmd[4] = (byte) 0x00;

        byte[] rsp = new byte[256];
        Arrays.fill(rsp, (byte) 0);

        // Polls every 200 ms, so a 30 s timeout allows 150 polls; with a timeout of 0 or less the
        // loop is skipped and the cancel command is sent at once.
        int remain = timeout * 1000;
        while (remain > 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            remain -= 200;

            int rlen = SendDataReApdu(cmd, 5, rsp);
            // The state byte at index 2 decides the result: 0 means input is ready and the data
            // after index 3 is returned, 1 means failure, and any other value keeps polling.
            byte state = rsp[2];
            if (state == 0) {
                for (int i = 0; i < rlen; i++) {
                    Response[i] = rsp[i + 3];
                }
                return rlen - 3;
            }
            if (state == 1) {
                return -1;
            }
        }

        // 超时后取消输入
        cmd[3] = (byte) 0xB3;
        SendDataReApdu(cmd, 5, rsp);
        return -1;
    }


    /**
     * 屏幕显示控制
     * @param prop
     * @param state
     * @param buf
     * @param bufLen
     * @param response
     * @return 成功&FAIL
     */
    public int screenControl(int prop, int state, byte[] buf,int bufLen, byte[] response) {

        byte[] cmd = new byte[256];

        cmd[0] = (byte) 0xFF;
        cmd[1] = (byte) 0x33;
        cmd[2] = (byte) state;
        cmd[3] = (byte) prop;
        cmd[4] = (byte) bufLen;

        for (int i=0; i<bufLen; i++) {
            cmd[5+i] = buf[i];
        }

        // The length is cmd[4] + 5, the 5 header bytes plus the data; see SendData for lengths
        // over 127.
        return SendData(cmd, cmd[4] + 5);
    }


    /**
     * 清理迷你收银机屏幕
     * @param state
     * @param response
     * @return 成功&FAIL
     */
    public int clearMiniPayScreen(final int state, byte[] response) {

        byte[] cmd = new byte[256];

        cmd[0] = (byte) 0xFF;
        cmd[1] = (byte) 0x34;
        cmd[2] = (byte) state;
        cmd[3] = (byte) 0x00;
        cmd[4] = (byte) 0x00;

        // Only the 5 header bytes are sent, with no data.
        return SendData(cmd, 5);
    }



    /**
     * 字符串转byte
     *
     * @param buf 字符串
     * @return 返回字符串的数组类型
     */
    public byte[] HexString2Bytes(String buf)
    {
        byte[] bytes = new byte[buf.length() / 2];
        byte[] tmp = buf.getBytes();

        // If the string has an odd length, its last character is ignored.
        for (int i = 0; i < buf.length() / 2; i++)
        {
            bytes[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }

        return bytes;
    }

    /**
     * 字节转byte
     *
     * @param src1 字节一
     * @param src2 字节二
     * @return 组合
     */
    public static byte uniteBytes(byte src1, byte src2)
    {
        // Each character is read as one hex digit; for "3F", 3 shifted left 4 gives 0x30, and XOR
        // with 0x0F gives 0x3F. A character that is not a hex digit makes Byte.decode throw
        // NumberFormatException.
        byte ret =(byte)((Byte.decode("0x" + new String(new byte[] { src1 }))
                .byteValue()) << 4);

        ret ^= (Byte.decode("0x" + new String(new byte[] { src2 })) .byteValue());

        return ret;
    }

}
