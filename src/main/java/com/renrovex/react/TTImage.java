/*
 * A React Native module that gives scripts image tools: compressing a file, picking from camera or
 * gallery with cropping, cropping an existing file, saving a copy to the public Pictures folder,
 * and a disk cache of downloaded images keyed by URL. Each bridge method reports through its
 * Callback with a map holding errCode (0 on success, negative on failure), errMsg and, in most
 * cases, a path. The crop methods store a CallbackInfo in InnerTools.mCallbackInfos before
 * starting an activity, and the result comes back through onActivityResult to InnerTools.
 * getImage, removeImage and isImageExist share the cache folder made in the constructor and name
 * files through cacheFileName.
 */
package com.renrovex.react;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.tools.CallbackInfo;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.FileUtils;
import com.renrovex.util.HttpCallbackListener;
import com.renrovex.util.HttpUtil;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TTImage extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String LOGTAG = LogUtil.makeLogTag(TTImage.class);
    /**
     * Folder of the URL image cache, built once in the constructor; getImage writes into it, and
     * removeImage and isImageExist look files up in it.
     */
    private File cache;

    /**
     * mActivity must be set before the cache path is built, because that path uses the package
     * name. Registering as an activity event listener is what lets crop and camera results reach
     * onActivityResult.
     */
    public TTImage(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        reactContext.addActivityEventListener(this);

        String dataPath = InnerTools.GetSDCardPath(activity);
        this.cache = new File(dataPath + "/" + mActivity.getPackageName() + "/cache_image");
        if (!cache.exists() || !cache.isDirectory()) {
            cache.mkdirs();
        }
    }

    /**
     * Scripts reach this module under the name "TTImage".
     */
    @Override
    public String getName() {
        return "TTImage";
    }

    /**
     * 压缩图片
     * @param imgPath  源文件路径
     * @param quality  质量 0-100
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param savepath 保存路径
     * @param callback 结果回调
     */
    @ReactMethod
    public void compressImage(final String imgPath, final int maxWidth, final int maxHeight,
                              final int quality,final String savepath, ReadableMap options, final Callback callback) {
        //参数检测
        if(imgPath==null||imgPath.equals("")||quality<0||quality>100){
            // quality must lie in 0..100 inclusive: 100 passes, 101 or -1 gives errCode -1. A null
            // or empty imgPath is rejected the same way.
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -1);
            resp.putString("errMsg", "参数异常");
            resp.putString("savedPath", "");
            callback.invoke(resp);
            return;
        }

        //检测文件是否存在
        if(FileUtils.isFileExists(imgPath)==false){
            // Unlike the other error replies, a missing source (errCode -3) carries no savedPath
            // key.
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -3);
            resp.putString("errMsg", "文件不存在");
            callback.invoke(resp);
            return;
        }

        // Compression runs off the bridge thread, so the callback is invoked from this worker
        // thread once compressPic returns.
        new Thread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int WIDTH = dm.widthPixels;
                int HEIGH = dm.heightPixels;
                // On API 17 and above getRealSize replaces the metrics size; it counts the whole
                // display, system bars included. Below that the DisplayMetrics values are used.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    Point size = new Point();
                    mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
                    WIDTH = size.x;
                    HEIGH = size.y;
                }

                String errmsg = "";
                int errcode = 0;
                String savedPath = savepath;
                InnerTools.createPathDir(savepath);
                // Screen width and height go to compressPic alongside maxWidth and maxHeight. On
                // failure the reply is errCode -1 with an empty savedPath; on success it echoes
                // the caller's savepath.
                boolean suc = InnerTools.compressPic(imgPath, quality, maxWidth, maxHeight, WIDTH, HEIGH, savepath);
                if (!suc) {
                    errcode = -1;
                    errmsg = "compress failed";
                    savedPath = "";
                }

                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", errcode);
                resp.putString("errMsg", errmsg);
                resp.putString("savedPath", savedPath);
                callback.invoke(resp);
            }
        }).start();
    }

    /**
     * 相机选取图片且图片裁剪
     * @param source 1 相机 其他 相册
     * @param width 裁剪后的图片宽度
     * @param height 裁剪后的图片高度
     * @param isGpsTag 裁剪后的图片是否写入gps标签
     * @param savepath 保存路径
     * @param options 选项
     * @param callback 结果回调
     */
    @ReactMethod
    public void cropImagePicker(int source, int width,int height, boolean isGpsTag,
                                String savepath, ReadableMap options, Callback callback) {
        // Only both sizes being zero is rejected; one zero, as in width 300 with height 0, passes
        // on to the crop.
        if(width==0&&height==0){
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -1);
            resp.putString("errMsg", "参数异常");
            resp.putString("filePath", "");
            callback.invoke(resp);
            Log.e(LOGTAG, "cropImagePicker width == 0 && height == 0");
            return;
        }


        // The JS callback is not invoked here on success; it travels inside this CallbackInfo,
        // together with the crop size, GPS flag and output path, to be used when the activity
        // result arrives.
        CallbackInfo callbackInfo = new CallbackInfo(callback);
        callbackInfo.width = width;
        callbackInfo.height = height;
        callbackInfo.bAddGps = isGpsTag;
        callbackInfo.savepath = savepath;

        // Camera shots go to croptemp.jpg in the app's external cache directory, and the Uri
        // returned by openCamToCut is kept in savepathtempuri.
        String tempPath = mActivity.getExternalCacheDir() + "/croptemp.jpg";
        InnerTools.createPathDir(savepath);
        if(source==1){ //相机
            if(!permissionsCheck(mActivity,Manifest.permission.CAMERA)){
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", -5);
                resp.putString("errMsg", "camera permission deny");
                resp.putString("filePath", "");
                callback.invoke(resp);
                return;
            }

            // Key 18 marks a pending camera pick, stored before the camera opens under request
            // code 10003. A second call before the result arrives puts again under the same key.
            InnerTools.mCallbackInfos.put(18, callbackInfo);
            callbackInfo.savepathtempuri =
                    InnerTools.openCamToCut(tempPath, isGpsTag, 10003, mActivity,options);

        }else{ //相册
            // With null, only storage write permission is checked, so the gallery path needs no
            // camera permission.
            if(!permissionsCheck(mActivity,null)){
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", -5);
                resp.putString("errMsg", "camera permission deny");
                resp.putString("filePath", "");
                callback.invoke(resp);
                return;
            }

            // Key 19 marks a pending gallery pick, launched with request code 10005.
            InnerTools.mCallbackInfos.put(19, callbackInfo);
            InnerTools.sysImgCut(savepath, 10005, mActivity,options);
        }
    }



    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is granted and ps, if non-empty, is granted
     * too. A denied ps returns false at once without asking. If only storage is missing, storage
     * and ps are requested with request code 1, and false is still returned.
     */
    private boolean permissionsCheck(Activity activity, String ps) {
        int perm = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the extra permission is only checked, never requested here
        if(ps!=null&&ps.length()!=0
                &&ActivityCompat.checkSelfPermission(activity, ps) != PackageManager.PERMISSION_GRANTED){
            return false;
        }

        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: the caller has already been told false and reports errCode
        // -5, so the script must call again after the user grants.
        ActivityCompat.requestPermissions(activity, ps == null ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, ps}, 1);
        return false;
    }

    /**
     * 图片裁剪
     * @param imgPath 要剪的源图片路径
     * @param width 裁剪后的图片宽度
     * @param height 裁剪后的图片高度
     * @param savepath 保存路径
     * @param options 选项
     * @param callback 结果回调
     */
    @ReactMethod
    public void imageCropper(String imgPath,int width,int height, String savepath,
                             ReadableMap options, Callback callback) {
        //检测文件是否存在
        File imgFile = new File(imgPath);
        if(FileUtils.isFileExists(imgFile)==false){
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -3);
            resp.putString("errMsg", "文件不存在");
            callback.invoke(resp);
            return;
        }

        CallbackInfo callbackInfo = new CallbackInfo(callback);
        callbackInfo.width = width;
        callbackInfo.height = height;
        callbackInfo.bAddGps = false;
        callbackInfo.savepath = savepath;

        // Same key 19 as the gallery branch of cropImagePicker, so a pending gallery crop and this
        // call share one slot. GPS tagging is always off here.
        InnerTools.mCallbackInfos.put(19, callbackInfo);
        // Request code 10006 distinguishes this crop's result from the camera and gallery flows.
        InnerTools.cropFromResPic(Uri.fromFile(imgFile),width,height,mActivity,10006,savepath);
    }

    @ReactMethod
    public void saveImageToAlbum(final String imgPath, ReadableMap options, final Callback callback){
        if(imgPath!=null) {
            final File file = new File(imgPath);
            if(!file.exists()) {
                if(callback!=null) {
                    WritableMap resp = Arguments.createMap();
                    resp.putInt("errCode", -3);
                    resp.putString("errMsg", "文件不存在");
                    callback.invoke(resp);
                }
                return;
            }

            try {
                // The copy goes to the shared public Pictures directory, not to the app's cache
                // folder.
                File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                // The millisecond timestamp keeps names apart across calls. The copy is always
                // re-encoded as PNG whatever the source format, and for PNG the quality value of
                // 100 has no effect.
                String fileName ="toAlbum_"+ System.currentTimeMillis() + ".png";
                final File saveFile = new File(appDir,fileName);
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                if (bitmap == null) {
                    throw new IOException("图片解码失败");
                }
                FileOutputStream fos = new FileOutputStream(saveFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                // This checks the length of the source file, not the written copy. An empty source
                // has already failed to decode above.
                if (file.length() > 0) {
                    // On success the callback fires only from the media scanner's completion
                    // listener, after the saved file is indexed so gallery apps can list it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MediaScannerConnection.scanFile(mActivity, new String[]{saveFile.getAbsolutePath()}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            if(callback!=null) {
                                                WritableMap resp = Arguments.createMap();
                                                resp.putInt("errCode", 0);
                                                resp.putString("errMsg", "成功");
                                                callback.invoke(resp);
                                            }
                                        }
                                    });
                        }
                    }).start();
                }
            } catch (Exception e) {
                // Decode failures arrive here as the IOException thrown above, and file write
                // errors arrive too; both reply errCode -5 with the exception message.
                e.printStackTrace();
                if (callback != null) {
                    WritableMap resp = Arguments.createMap();
                    resp.putInt("errCode", -5);
                    resp.putString("errMsg", e.getMessage());
                    callback.invoke(resp);
                }
            }

        }else{
            // A null path gives errCode -1, while an existing but missing file gives -3 above.
            Log.i(LOGTAG,"saveImageToAlbum imgPath==null");
            if(callback!=null) {
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", -1);
                resp.putString("errMsg", "路径不能为空");
                callback.invoke(resp);
            }
        }
    }

    /**
     * 通过图片url获取图片，如果本地缓存存在返回图片路径，如果不存在则下载后返回下载路径
     * @param url 图片地址
     * @param options 选项
     * @param callback 结果回调
     */
    @ReactMethod
    public void getImage(final String url, ReadableMap options, final Callback callback) {
        try {
            // Null url is rejected here because cacheFileName would otherwise fail on it.
            if(url==null){
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", -1);
                resp.putString("errMsg", "url不能为空");
                callback.invoke(resp);
                return;
            }

            //设置缓存路径
            final File f = new File(cache, cacheFileName(url));
            // A cache hit answers at once with the local path and no network access; nothing
            // checks whether the cached file is complete.
            if(f.exists()) {
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", 0);
                resp.putString("errMsg", "");
                resp.putString("filePath", f.getPath());
                callback.invoke(resp);
            } else {
                // The download is written straight to the cache file, so a later getImage for the
                // same URL hits the cache. On success the reply uses the path HttpUtil passes
                // back.
                HttpUtil.HttpDownLoadFile(url, f, new HttpCallbackListener() {
                    @Override
                    public void onFinish(String filePath) {
                        WritableMap resp = Arguments.createMap();
                        resp.putInt("errCode", 0);
                        resp.putString("errMsg", "");
                        resp.putString("filePath", filePath);
                        callback.invoke(resp);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        WritableMap resp = Arguments.createMap();
                        resp.putInt("errCode", -5);
                        resp.putString("errMsg", e.getMessage());
                        resp.putString("filePath", "");
                        callback.invoke(resp);
                    }
                });
            }
        } catch (Exception e) {
            // Catches anything thrown while building the path or starting the download, replying
            // errCode -5 with the exception message.
            e.printStackTrace();
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -5);
            resp.putString("errMsg", e.getMessage());
            resp.putString("filePath", "");
            callback.invoke(resp);
        }
    }

    @ReactMethod
    public void removeImage(final String url, ReadableMap options, final Callback callback)  {
        try {
            // A null url throws inside cacheFileName and ends in the catch below with errCode -5.
            final File f = new File(cache, cacheFileName(url));
            if (f.exists()) {
                Boolean isDeleted = f.delete();
                WritableMap resp = Arguments.createMap();
                if(isDeleted){
                    resp.putInt("errCode", 0);
                    resp.putString("errMsg", "");
                }else{
                    resp.putInt("errCode", -1);
                    resp.putString("errMsg", "删除失败");
                }
                callback.invoke(resp);
            }else{
                // A file that is already absent counts as success: errCode 0, with the not-found
                // message in errMsg.
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", 0);
                resp.putString("errMsg", "文件不存在");
                callback.invoke(resp);
            }
        }catch (Exception e){
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -5);
            resp.putString("errMsg", "发生异常");
            callback.invoke(resp);
        }
    }

    //通过图片网络路径获取md5，判断是否存在本地文件
    @ReactMethod
    public void isImageExist(final String url, ReadableMap options, final Callback callback)  {
        try {
            // The same name rule as getImage, so this finds exactly the file that getImage would
            // write or return.
            final File f = new File(cache, cacheFileName(url));//图片md5加后缀
            if (f.exists()) {
                String fielPath = f.getPath();
                WritableMap resp = Arguments.createMap();
                resp.putString("fielPath", fielPath);
                if (!fielPath.isEmpty()) {
                    resp.putInt("errCode", 0);
                    resp.putString("errMsg", "");
                } else {
                    resp.putInt("errCode", -1);
                    resp.putString("errMsg", "未获取到");
                }
                callback.invoke(resp);
            }else{
                // errCode is 0 here as well, so callers tell a missing file from a present one by
                // errMsg. fielPath still holds the path the file would have.
                WritableMap resp = Arguments.createMap();
                resp.putInt("errCode", 0);
                resp.putString("errMsg", "文件不存在");
                resp.putString("fielPath", f.getPath());
                callback.invoke(resp);
            }
        }catch (Exception e){
            WritableMap resp = Arguments.createMap();
            resp.putInt("errCode", -5);
            resp.putString("errMsg", "发生异常");
            resp.putString("fielPath", "");
            callback.invoke(resp);
        }
    }

    /**
     * The cache file of an image URL: the MD5 of the URL plus the extension of its last path
     * segment. An extension longer than five characters, such as ".jpg?x=1", or none at all is
     * treated as no usable extension, and ".jpg" is used.
     */
    private static String cacheFileName(String url) {
        String name = url.substring(url.lastIndexOf("/") + 1);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
        if(extension.isEmpty()||extension.length()>5){
            extension = ".jpg";
        }
        return InnerTools.getMD5(url) + extension;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every request code is forwarded, including codes this module never used; InnerTools is
        // left to match them against the pending entries.
        InnerTools.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }



    private Object[] undefined = new Object[]{};
    /**
     * The activity passed to the constructor. It is used for display metrics, permission checks,
     * launching pickers and media scanning, including from the worker threads above.
     */
    private Activity mActivity;
}
