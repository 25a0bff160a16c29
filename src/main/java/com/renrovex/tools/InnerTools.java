package com.renrovex.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.garvivan.bleSdk.HexAscByteUtil;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers, plus the camera, album and crop flow. Its state is static, so one flow per key
 * is pending at a time.
 */
public class InnerTools {

    private static final String LOGTAG = LogUtil.makeLogTag(InnerTools.class);

    /** Request codes of the image flows: TTImage starts the camera, the album and the crop. */
    private static final int REQUEST_CAMERA = 10003;
    /** The crop that follows the camera. */
    private static final int REQUEST_CAMERA_CROP = 10004;
    private static final int REQUEST_ALBUM = 10005;
    /** The crop that follows the album, and TTImage.imageCropper. */
    private static final int REQUEST_CROP = 10006;
    /** Keys of mCallbackInfos, as TTImage stores them. */
    private static final int KEY_CAMERA = 18;
    private static final int KEY_ALBUM = 19;

    /** Pending crop callbacks: key 18 for the camera, 19 for the album and imageCropper. */
    public static Map<Integer, CallbackInfo> mCallbackInfos = new HashMap<>();
    /** The Activity that started the flow, which also starts the crop that follows. */
    private static Activity sActivity;

    /** External-storage root, without a trailing "/". */
    public static String GetSDCardPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Creates the parent directory of a file path. */
    public static boolean createPathDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path).getParentFile();
        // A path without a parent directory counts as success. The result is false only when
        // mkdirs fails.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }

    /** Lower-case hex MD5 of a string's UTF-8 bytes. */
    public static String getMD5(String str) {
        try {
            // Any failure, a null str included, is rethrown as RuntimeException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking avoids sign extension, so byte -1 prints as "ff" and byte 10 as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 10dp at density 2.75 gives 27.5
        // + 0.5, which is 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static byte[] HexStringToByteArray(String hex) {
        return HexAscByteUtil.hexStr2ByteArr(hex);
    }

    /**
     * Scales the image down to fit maxWidth x maxHeight (the screen size stands in for a limit
     * that is 0) and saves it as JPEG at the given quality.
     */
    public static boolean compressPic(String srcPath, int quality, int maxWidth, int maxHeight,
                                      int screenWidth, int screenHeight, String savePath) {
        int limitW = maxWidth > 0 ? maxWidth : screenWidth;
        int limitH = maxHeight > 0 ? maxHeight : screenHeight;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        // The bounds pass reads only the size. The size stays non-positive when the file cannot be
        // decoded.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        }
        // The scale is capped at 1, so images are never enlarged. For example, 4000x3000 into
        // 1080x1920 gives min(0.27, 0.64), so the target is 1080x810.
        float scale = Math.min(1f, Math.min((float) limitW / opts.outWidth, (float) limitH / opts.outHeight));
        int targetW = Math.max(1, Math.round(opts.outWidth * scale));
        int targetH = Math.max(1, Math.round(opts.outHeight * scale));
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample size while the reduced image still covers the target, which saves
        // memory without going below it. For 4000x3000 to 1080x810: 2 gives 2000x1500, while 4
        // would give 1000x750, so it stops at 2.
        while (opts.outWidth / (opts.inSampleSize * 2) >= targetW
                && opts.outHeight / (opts.inSampleSize * 2) >= targetH) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
        if (bitmap == null) {
            return false;
        }
        // Sampling leaves 2000x1500 in the example, so a final scale gives the exact target size.
        if (bitmap.getWidth() != targetW || bitmap.getHeight() != targetH) {
            bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
        }
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            // quality runs 0 to 100, as Bitmap.compress expects.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Log.e(LOGTAG, "compressPic: " + e);
            return false;
        }
    }

    /** Starts the camera app, which writes the photo to tempPath; the crop follows in onActivityResult. */
    public static Uri openCamToCut(String tempPath, boolean addGps, int requestCode, Activity activity,
                                   ReadableMap options) {
        // onActivityResult receives no Activity, and the crop that follows must be started from
        // this one.
        sActivity = activity;
        createPathDir(tempPath);
        // The camera app writes to this Uri. A content Uri with grant flags lets another app write
        // into the app's files.
        Uri uri = fileUri(activity, new File(tempPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(activity, intent, requestCode);
        return uri;
    }

    /** Opens the gallery to pick one image; the crop into savePath follows in onActivityResult. */
    public static void sysImgCut(String savePath, int requestCode, Activity activity, ReadableMap options) {
        sActivity = activity;
        Intent intent = new Intent(Intent.ACTION_PICK);
        // ACTION_PICK returns one image through data.getData().
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startForResult(activity, intent, requestCode);
    }

    /** Starts the crop app on src, which writes a width x height JPEG to savePath. */
    public static void cropFromResPic(Uri src, int width, int height, Activity activity, int requestCode,
                                      String savePath) {
        sActivity = activity;
        // A file Uri is turned into a content Uri where the provider covers the path, so the crop
        // app can read it through the grant.
        if ("file".equals(src.getScheme())) {
            src = fileUri(activity, new File(src.getPath()));
        }
        createPathDir(savePath);
        Uri output = fileUri(activity, new File(savePath));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        // Without a positive width and height, the crop has free aspect and size.
        if (width > 0 && height > 0) {
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
        }
        intent.putExtra("scale", true);
        // The image goes to savePath and not through the result Intent, whose size is limited.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // the grant flags reach the output Uri only through the ClipData
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(activity, intent, requestCode);
    }

    /**
     * Every activity result of the app comes here (through TTImage). The camera and album results
     * go on to the crop; the crop's result answers the pending callback with
     * {errCode, errMsg, filePath}: 0 done, -2 cancelled, -5 no image.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        int key = keyOf(requestCode);
        CallbackInfo info = mCallbackInfos.get(key);
        // Key 0 means a request from another flow. A missing entry means nothing is pending or it
        // has already been answered.
        if (key == 0 || info == null) {
            return;
        }
        // A cancel at any step, whether camera, album or crop, answers -2.
        if (resultCode != Activity.RESULT_OK) {
            answer(key, -2, "用户取消", "");
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera wrote the photo to the temp Uri, which becomes the crop's source; the
            // crop writes to savepath.
            cropFromResPic(info.savepathtempuri, info.width, info.height, sActivity, REQUEST_CAMERA_CROP,
                    info.savepath);
        } else if (requestCode == REQUEST_ALBUM) {
            if (data == null || data.getData() == null) {
                answer(key, -5, "未选择图片", "");
                return;
            }
            cropFromResPic(data.getData(), info.width, info.height, sActivity, REQUEST_CROP, info.savepath);
        } else if (new File(info.savepath).length() == 0) {
            answer(key, -5, "裁剪失败", "");
        } else {
            if (info.bAddGps) {
                // The tag is written before answering, so JavaScript gets the file with its GPS
                // data.
                addGpsTag(sActivity, info.savepath);
            }
            answer(key, 0, "", info.savepath);
        }
    }

    private static int keyOf(int requestCode) {
        switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_CAMERA_CROP:
                return KEY_CAMERA;
            case REQUEST_ALBUM:
            case REQUEST_CROP:
                return KEY_ALBUM;
            default:
                return 0;
        }
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // For a crop started from onActivityResult, this answers the pending callback. An
            // unknown request code maps to key 0, and nothing is answered.
            answer(keyOf(requestCode), -5, "没有可处理的应用: " + intent.getAction(), "");
        }
    }

    private static void answer(int key, int errCode, String errMsg, String filePath) {
        CallbackInfo info = mCallbackInfos.remove(key);
        if (info == null || info.pCallback == null) {
            return;
        }
        WritableMap resp = Arguments.createMap();
        resp.putInt("errCode", errCode);
        resp.putString("errMsg", errMsg);
        resp.putString("filePath", filePath);
        info.pCallback.invoke(resp);
    }

    /** A content Uri of the app's FileProvider, or a file Uri for a file outside its paths. */
    private static Uri fileUri(Context context, File file) {
        try {
            // The authority must match the provider in the manifest. getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    /** Writes the last known location into the JPEG's EXIF; without one the image stays as it is. */
    private static void addGpsTag(Context context, String path) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Picks the newest fix among the enabled providers. Without the location permission,
            // getLastKnownLocation throws SecurityException, which is logged below, and the image
            // is kept as is.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(best.getLatitude()));
                // EXIF stores the magnitude in toDms; the sign goes into the REF tag.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, best.getLatitude() < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(best.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, best.getLongitude() < 0 ? "W" : "E");
                exif.saveAttributes();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "addGpsTag: " + e);
        }
    }

    /** Degrees as EXIF rationals "d/1,m/1,s/10000". */
    private static String toDms(double degrees) {
        double value = Math.abs(degrees);
        int d = (int) value;
        value = (value - d) * 60;
        int m = (int) value;
        // Seconds are kept to four decimals. For 31.2304: d = 31, then 0.2304 × 60 = 13.824 gives
        // m = 13, then 0.824 × 60 = 49.44 gives s = 494400, so "31/1,13/1,494400/10000".
        long s = Math.round((value - m) * 60 * 10000);
        return d + "/1," + m + "/1," + s + "/10000";
    }
}
