// Stand-in for the Bluetooth IC card reader device (a serial-port reader with a PIN pad and a small screen) that
// com.renrovex.iccard.BlueToothCommunication talks to. It answers that class's frames over a stream pair (under
// Robolectric: a ShadowBluetoothSocket's getOutputStreamSink() and getInputStreamFeeder()) from its own state:
// the card placed on it (a small CPU card model), the PIN typed on its pad and the text its screen shows.
package com.renrovex.iccard.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BluetoothCardReader {
    /** Frame marker, length (low byte first), command or status, data, XOR of length to data, trailer. */
    private static final int FRAME_MARKER = 0xFAFBFCFD;
    private static final byte TRAILER = (byte) 0xBB;
    private static final int CMD_POWER_ON = 0x20;
    private static final int CMD_TRANSMIT = 0x72;
    /** Status bytes: success, bad frame or command, no card (BlueToothCommunication.formatrecv: 0, -13, -28). */
    private static final int STATUS_OK = 0x00;
    private static final int STATUS_BAD_COMMAND = 0xFE;
    private static final int STATUS_NO_CARD = 0xFD;
    /** PIN pad states in the answer to FF 51. */
    private static final byte PIN_READY = 0, PIN_FAILED = 1, PIN_WAITING = 2;
    private static final Charset SCREEN_CHARSET = Charset.forName("GBK");

    private final String mVersion;
    private volatile Card mCard;
    private volatile String mTypedPin;
    private volatile String mScreenText = "";
    private Card mPoweredCard;

    public BluetoothCardReader(String version) {
        mVersion = version;
    }

    /** Places a card on the reader; null takes it away. */
    public void putCard(Card card) {
        mCard = card;
    }

    /** The holder types this PIN on the pad; the reader hands it over at the next PIN request. */
    public void typePin(String pin) {
        mTypedPin = pin;
    }

    public String getScreenText() {
        return mScreenText;
    }

    /** Starts answering the frames read from fromApp on toApp, until fromApp ends. */
    public void attach(final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serve(new DataInputStream(fromApp), toApp);
                } catch (IOException e) {
                    // The app has gone: the link is down.
                } finally {
                    try {
                        toApp.close();
                    } catch (IOException ignored) {
                        // Already closed.
                    }
                }
            }
        }, "BluetoothCardReader");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        int window = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            window = (window << 8) | b;
            if (window != FRAME_MARKER) {
                continue;
            }
            window = 0;
            int lengthLow = in.readUnsignedByte();
            int lengthHigh = in.readUnsignedByte();
            int length = lengthLow + lengthHigh * 256;
            if (length < 4) {
                out.write(frame(STATUS_BAD_COMMAND, new byte[0]));
                continue;
            }
            // Command, data (length - 4 bytes), check byte, trailer.
            byte[] rest = new byte[length - 1];
            in.readFully(rest);
            int check = lengthLow ^ lengthHigh;
            for (int i = 0; i < length - 3; i++) {
                check ^= rest[i];
            }
            byte[] answer;
            if ((byte) check != rest[length - 3] || rest[length - 2] != TRAILER) {
                answer = frame(STATUS_BAD_COMMAND, new byte[0]);
            } else {
                answer = answer(rest[0] & 0xFF, Arrays.copyOfRange(rest, 1, length - 3));
            }
            out.write(answer);
            out.flush();
        }
    }

    private byte[] answer(int command, byte[] data) {
        if (command == CMD_POWER_ON) {
            Card card = mCard;
            mPoweredCard = card;
            if (card == null) {
                return frame(STATUS_NO_CARD, new byte[0]);
            }
            return frame(STATUS_OK, card.powerOn());
        }
        // 0x72: a slot byte (0x0C for the card slot), then an APDU for the card or, with CLA FF, for the reader.
        if (command != CMD_TRANSMIT || data.length < 5) {
            return frame(STATUS_BAD_COMMAND, new byte[0]);
        }
        byte[] apdu = Arrays.copyOfRange(data, 1, data.length);
        if (apdu[0] == (byte) 0xFF) {
            return frame(STATUS_OK, readerCommand(apdu));
        }
        if (mPoweredCard == null || mPoweredCard != mCard) {
            mPoweredCard = null;
            return frame(STATUS_NO_CARD, new byte[0]);
        }
        return frame(STATUS_OK, mPoweredCard.process(apdu));
    }

    /** FF 52 version, FF 51 PIN pad, FF 33 screen text, FF 34 clear screen. */
    private byte[] readerCommand(byte[] apdu) {
        switch (apdu[1]) {
            case 0x52:
                // Pages: two equal control bytes end the answer; two more bytes, then the data, 9000 and a check byte
                // (XOR of the page before it).
                byte[] page = concat(new byte[4], mVersion.getBytes(StandardCharsets.US_ASCII), sw(0x9000));
                byte check = 0;
                for (byte b : page) {
                    check ^= b;
                }
                return concat(page, new byte[]{check});
            case 0x51:
                if (apdu[3] == (byte) 0xB3) {
                    return new byte[]{0, 0, PIN_FAILED};
                }
                String pin = mTypedPin;
                if (pin == null) {
                    return new byte[]{0, 0, PIN_WAITING};
                }
                mTypedPin = null;
                return concat(new byte[]{0, 0, PIN_READY}, pin.getBytes(StandardCharsets.US_ASCII));
            case 0x33:
                int length = apdu[4] & 0xFF;
                if (apdu.length < 5 + length) {
                    return sw(0x6700);
                }
                mScreenText = new String(apdu, 5, length, SCREEN_CHARSET);
                return sw(0x9000);
            case 0x34:
                mScreenText = "";
                return sw(0x9000);
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] frame(int status, byte[] payload) {
        int length = 4 + payload.length;
        byte[] frame = new byte[length + 5];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0xFC;
        frame[3] = (byte) 0xFD;
        frame[4] = (byte) (length % 256);
        frame[5] = (byte) (length / 256);
        frame[6] = (byte) status;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        byte check = 0;
        for (int i = 4; i < length + 3; i++) {
            check ^= frame[i];
        }
        frame[length + 3] = check;
        frame[length + 4] = TRAILER;
        return frame;
    }

    private static byte[] sw(int statusWord) {
        return new byte[]{(byte) (statusWord >> 8), (byte) statusWord};
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    /**
     * A CPU card: its answer to power-on, one application (by AID) beside the MF, and an internal authentication
     * key (16-byte two-key triple DES). INTERNAL AUTHENTICATE encrypts the 8-byte challenge with the key, and only
     * once a file has been selected since power-on.
     */
    public static class Card {
        private final byte[] mAtr;
        private final byte[] mAid;
        private final byte[] mKey;
        private boolean mSelected;

        public Card(byte[] atr, byte[] aid, byte[] key) {
            mAtr = atr.clone();
            mAid = aid.clone();
            mKey = key.clone();
        }

        synchronized byte[] powerOn() {
            mSelected = false;
            return mAtr.clone();
        }

        /** The card's reply to an APDU: data and status word. */
        synchronized byte[] process(byte[] apdu) {
            if (apdu.length < 4) {
                return sw(0x6700);
            }
            if (apdu[0] != 0x00) {
                return sw(0x6E00);
            }
            int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            switch (apdu[1]) {
                case (byte) 0xA4:
                    boolean found = apdu[2] == 0x04 ? Arrays.equals(data, mAid)
                            : apdu[2] == 0x00 && Arrays.equals(data, new byte[]{0x3F, 0x00});
                    if (!found) {
                        return sw(0x6A82);
                    }
                    mSelected = true;
                    return sw(0x9000);
                case (byte) 0x88:
                    if (lc != 8) {
                        return sw(0x6700);
                    }
                    if (!mSelected) {
                        return sw(0x6985);
                    }
                    return concat(encrypt(data), sw(0x9000));
                default:
                    return sw(0x6D00);
            }
        }

        private byte[] encrypt(byte[] block) {
            byte[] key = Arrays.copyOf(mKey, 24);
            System.arraycopy(mKey, 0, key, 16, 8);
            try {
                Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
                return cipher.doFinal(block);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
