/*
 * Plays a list of audio files one after another for JavaScript and reports the result through one
 * callback per list. playAudioList resets the single MediaPlayer and starts the first file.
 * playAudio loads a file from assets or from disk and prepares it asynchronously. The completion
 * listener then advances mIndex and calls playAudio again until the list runs out. The list
 * callback fires at most once, because playAudioListCallBack clears it after use; it reports
 * success (0), a load or playback error, or an interruption by a new list (-8) or by stopAudio
 * (-9).
 */
package com.renrovex.react;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TTAudio extends ReactContextBaseJavaModule {

    private static final String TAG = LogUtil.makeLogTag(TTAudio.class);

    /**
     * Single player for the current list; it is null before the first playAudioList and after
     * stopAudio.
     */
    public MediaPlayer mediaPlayer = null;
    private ReactApplicationContext mReactContext;


    /**
     * Index in mFiles of the file now loading or playing; the three fields below are kept so the
     * completion listener can load the next file from the same source.
     */
    private int mIndex = 0;
    private ReadableArray mFiles;
    private String mDirPath;
    private boolean mIsRelativePath;
    /**
     * Callback for the list in progress; once invoked it is cleared, so later results for that
     * list are dropped.
     */
    private Callback playCallback = null;

    public TTAudio(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "TTAudio";
    }

    @ReactMethod
    public void playAudioList(String path, boolean isRelativePath, ReadableArray fileArray,
                              ReadableMap opts, Callback callback) {
        // An existing player is stopped and its pending list is reported as interrupted (-8)
        // before the new callback replaces the old one; the player is then released and replaced
        // by a new instance rather than reused.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            playAudioListCallBack(-8, "新的播放需求而中断");

            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer = new MediaPlayer();
        }

        mDirPath = path;
        mFiles = fileArray;
        mIsRelativePath = isRelativePath;
        mIndex = 0;

        playCallback = callback;
        // Only the first file starts here; each later file is chained from the completion listener
        // set in playAudio.
        playAudio(mDirPath, mIsRelativePath, mFiles.getString(mIndex));
    }

    @ReactMethod
    public void stopAudio(ReadableMap opts, Callback callback) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // A list still pending (playing, preparing or between two files) reports -9; the
            // stop callback below always reports success.
            playAudioListCallBack(-9, "被停止");
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (callback != null) {
            WritableMap errMap = Arguments.createMap();
            errMap.putInt("errCode", 0);
            errMap.putString("errMsg", "成功");
            callback.invoke(errMap);
        }
    }

    /**
     * Sends errCode and errMsg to the pending list callback and then nulls it, since a React
     * Native callback may be invoked only once; if no callback is pending it does nothing.
     */
    private void playAudioListCallBack(int errCode, String errMsg) {
        if (playCallback != null) {
            WritableMap errMap = Arguments.createMap();
            errMap.putInt("errCode", errCode);
            errMap.putString("errMsg", errMsg);
            playCallback.invoke(errMap);
            playCallback = null;
        }
    }

    /**
     * The source depends on path and isRelativePath: a null path reads fileName as an asset, a
     * relative path joins path and fileName into an asset name, and any other path is treated as a
     * directory on disk holding fileName.
     */
    private void playAudio(String path, boolean isRelativePath, final String fileName) {
        try {
            if (path == null) {
                AssetFileDescriptor descriptor =
                        mReactContext.getAssets().openFd(fileName);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (isRelativePath) {
                // get assets file
                String assetsNewFile = path + "/" + fileName;
                // Normalises the joined name so AssetManager gets no double or leading slash: path
                // "sounds/" with "a.mp3" gives "sounds//a.mp3", which becomes "sounds/a.mp3"; path
                // "/sounds" gives "/sounds/a.mp3", which also becomes "sounds/a.mp3".
                assetsNewFile = assetsNewFile.replace("//", "/");
                if (assetsNewFile.startsWith("/")) {
                    assetsNewFile = assetsNewFile.substring(1);
                }
                AssetFileDescriptor descriptor =
                        mReactContext.getAssets().openFd(assetsNewFile);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else { //get dir file
                File file = new File(path, fileName);
                if (!file.exists()) {
                    Log.e(TAG, "file == null");
                    playAudioListCallBack(-3, fileName + "查找或打开文件失败");
                    return;
                }
                FileInputStream inputStream = new FileInputStream(file);

                mediaPlayer.setDataSource(inputStream.getFD());
                inputStream.close();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // Preparation completes asynchronously, and playback begins in the prepared listener
            // below, not here.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException");

            playAudioListCallBack(-4, "播放" + fileName + "异常，" + e.getMessage());

            e.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException" + e.getMessage());
            playAudioListCallBack(-5, "播放" + fileName + "异常，" + e.getMessage());

            e.printStackTrace();
            return;
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            playAudioListCallBack(-6, "播放" + fileName + "异常，" + e.getMessage());

            e.printStackTrace();
            return;
        } catch (Exception e) {
            playAudioListCallBack(-7, "播放" + fileName + "异常，" + e.getMessage());

            e.printStackTrace();
            return;
        }

        // New listeners are attached for every file, so each one captures the current fileName for
        // its error message.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "setOnCompletionListener playStop()");
                // stop and reset return the player to idle so the same instance can take the next
                // data source; after the last file the list reports 0.
                mediaPlayer.stop();
                mediaPlayer.reset();

                mIndex++;
                if (mIndex < mFiles.size()) {
                    playAudio(mDirPath, mIsRelativePath, mFiles.getString(mIndex));
                } else {
                    playAudioListCallBack(0, "成功");
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, and the list ends here with -1.
                mediaPlayer.reset();
                Log.e(TAG, "setOnErrorListener Error what = extra= " + what + extra);
                playAudioListCallBack(-1, "播放" + fileName + "失败");
                return true;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                Log.i(TAG, "setOnPreparedListener prepare");
            }
        });

        // Info events are only logged; returning false leaves them unhandled.
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, String.format("MediaPlayer Info:[%d]", what));
                return false;
            }
        });
    }
}
