// Stand-in for Quickplug of the QR plug-in (com.google.zxing.client.android, served by no registry):
// decodes a QR code from an image file and encodes one into a PNG through the served zxing core,
// with Android Bitmap for the pixels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class Quickplug {

    /** Larger images are sampled down before decoding. */
    private static final int MAX_DECODE_SIDE = 2048;
    /** Side in pixels of a created QR image when no size is given. */
    private static final int DEFAULT_SIZE = 400;

    public interface QRCallbackListener {
        /** errCode 0 = success; src is the saved image path. */
        void onResult(int errCode, String src);
    }

    /** Decoding and encoding need neither the Activity nor its content view. */
    public Quickplug(Activity activity, FrameLayout contentRoot) {
    }

    /** The QR code in the image, or null when it holds none; throws when the file is no image. */
    public Result parseQRcodeBitmap(String imagePath) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_DECODE_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
        if (bitmap == null) {
            throw new IOException("not an image: " + imagePath);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new QRCodeReader().decode(binaryBitmap, hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    /** codeType 0 is a QR code, the only type here. */
    public void encodeQuickMark(String content, String savePath, QRCallbackListener listener, int codeType) {
        encodeQuickMark(content, savePath, listener, codeType, -1, 0, true);
    }

    /**
     * Saves the QR code of content as a PNG of size x size pixels (0: the default size) with a quiet
     * zone of margin modules (-1: zxing's default). Content that is not case-sensitive is upper-cased,
     * which lets letters use the denser alphanumeric mode. Answers 0 when saved, -1 when the content
     * can't be encoded, -2 when the file can't be written.
     */
    public void encodeQuickMark(String content, String savePath, QRCallbackListener listener, int codeType,
                                int margin, int size, boolean isCaseSensitive) {
        if (!isCaseSensitive) {
            content = content.toUpperCase(Locale.ROOT);
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (margin >= 0) {
            hints.put(EncodeHintType.MARGIN, margin);
        }
        int side = size > 0 ? size : DEFAULT_SIZE;
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side, hints);
        } catch (WriterException | IllegalArgumentException e) {
            listener.onResult(-1, savePath);
            return;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(savePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed");
            }
        } catch (IOException e) {
            listener.onResult(-2, savePath);
            return;
        }
        listener.onResult(0, savePath);
    }
}
