/*
 * Prepares and starts a Baidu speech synthesizer that mixes offline and online synthesis.
 * initialTts is the entry point. It first calls initialBaiduTTS, which resolves a folder for the
 * app on external storage and copies six model files from the APK assets into it through
 * copyFromAssetsToSdcard. It then points the shared SpeechSynthesizer instance at those copies,
 * authenticates it, initialises it and loads the English models. The static directory path is
 * state shared with printEngineInfo, so initialTts has to run before printEngineInfo.
 */
package com.renrovex.TTS;

import android.content.Context;
import android.util.Log;

import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.SynthesizerTool;
import com.baidu.tts.client.TtsMode;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.AppDataUtils;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaiduTTS {

    private static final String LOGTAG = LogUtil.makeLogTag(BaiduTTS.class);


    /**
     * Directory holding the copied model files. It is null until the first initialBaiduTTS call
     * and is then kept for the rest of the process.
     */
    private static String mSampleDirPath;

    public static void initialBaiduTTS(Context context) {
        // The path is resolved only once. Later calls reuse it but still run the directory and
        // copy steps, and those steps skip files that are already present.
        if (mSampleDirPath == null) {
            String sdcardPath = InnerTools.GetSDCardPath(context);
            File f = new File(sdcardPath + "/" + context.getPackageName());
            if (!f.exists() || !f.isDirectory()) {
                f.mkdirs();
            }
            mSampleDirPath = f.getAbsolutePath() + "/baiduTTS";
        }
        makeDir(mSampleDirPath);
        // Because isCover is false, each model file is copied only when it is missing, so later
        // starts do not rewrite it. Assets from the english/ folder land in the same flat
        // directory.
        copyFromAssetsToSdcard(context, false, "bd_etts_speech_female.dat", mSampleDirPath + "/"
                + "bd_etts_speech_female.dat");
        copyFromAssetsToSdcard(context, false, "bd_etts_speech_male.dat", mSampleDirPath + "/"
                + "bd_etts_speech_male.dat");
        copyFromAssetsToSdcard(context, false, "bd_etts_text.dat", mSampleDirPath + "/"
                + "bd_etts_text.dat");

        copyFromAssetsToSdcard(context, false, "english/bd_etts_speech_female_en.dat", mSampleDirPath + "/"
                + "bd_etts_speech_female_en.dat");
        copyFromAssetsToSdcard(context, false, "english/bd_etts_speech_male_en.dat", mSampleDirPath + "/"
                + "bd_etts_speech_male_en.dat");
        copyFromAssetsToSdcard(context, false, "english/bd_etts_text_en.dat", mSampleDirPath + "/"
                + "bd_etts_text_en.dat");
    }


    public static void makeDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static void copyFromAssetsToSdcard(Context context, boolean isCover, String source, String dest) {
        File file = new File(dest);
        // This condition reduces to isCover || !file.exists(): overwrite on request, otherwise
        // copy only when the file is absent.
        if (isCover || (!isCover && !file.exists())) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getResources().getAssets().open(source);
                fos = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 only at the end of the stream, which ends the loop. A
                // zero-length read writes nothing and the loop continues.
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A copy that broke off partway is removed, so the next call copies it again.
                file.delete();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns {code, message}. The code is "0" with a success text when both authentication and
     * English model loading pass. Otherwise it is "-1" with the auth error detail or
     * "loadEnglishModel fail". A failed English load overwrites the auth result, and initTts runs
     * whether or not auth succeeded.
     */
    public static String[] initialTts(Context context, SpeechSynthesizerListener listener) {
        // 获取语音合成对象实例
        SpeechSynthesizer mSpeechSynthesizer;

        // 合成的参数，本合成引擎类型为离线与在线融合合成引擎
        TtsMode ttsMode = TtsMode.MIX;
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();

        mSpeechSynthesizer.setContext(context);

        mSpeechSynthesizer.setSpeechSynthesizerListener(listener);

        // This call must come before the setParam calls below, because it sets mSampleDirPath,
        // which the model file paths are built from.
        initialBaiduTTS(context);
        // 文本模型文件路径 (离线引擎使用)
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, mSampleDirPath + "/"
                + "bd_etts_text.dat");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, mSampleDirPath + "/"
                + "bd_etts_speech_female.dat");


        mSpeechSynthesizer.setAppId(AppDataUtils.getInstance().getBaiduSSAppId());
        mSpeechSynthesizer.setApiKey(AppDataUtils.getInstance().getBaiduSSApiKey(),
                AppDataUtils.getInstance().getBaiduSSSecretKey());
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");


        // 混合模式使用默认策略
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        // 获取授权状态
        AuthInfo authInfo = mSpeechSynthesizer.auth(ttsMode);

        String[] resVals = new String[2];
        if (authInfo.isSuccess()) {
            Log.d(LOGTAG, "auth success");
            resVals[0] = "0";
            resVals[1] = "成功";
        } else {
            String errorMsg = authInfo.getTtsError().getDetailMessage();
            Log.e(LOGTAG, "auth failed errorMsg=" + errorMsg);

            resVals[0] = "-1";
            resVals[1] = errorMsg;
        }

        // 初始化tts
        mSpeechSynthesizer.initTts(ttsMode);

        // Loads the English models after initTts, using the copies flattened out of english/. A
        // return of 0 counts as success, and any other value is reported through resVals.
        int engLoadResult = mSpeechSynthesizer.loadEnglishModel(mSampleDirPath + "/bd_etts_text_en.dat", mSampleDirPath + "/"
                + "bd_etts_speech_female_en.dat");
        Log.d(LOGTAG, "loadEnglishModel result=" + engLoadResult);

        if(engLoadResult != 0){
            resVals[0] = "-1";
            resVals[1] = "loadEnglishModel fail";
        }

        // Logs the engine details and the same text and female speech model files configured
        // above.
        printEngineInfo();
        Log.d("LOGTAG", "init mSpeechSynthesizer="+mSpeechSynthesizer);
        Log.d("LOGTAG", "init2 mSpeechSynthesizer="+SpeechSynthesizer.getInstance());
        return resVals;
    }


    /**
     * 输出引擎版本、引擎信息以及文本模型和音库模型信息。
     */
    public static void printEngineInfo() {
        Log.d(LOGTAG, "EngineVersioin=" + SynthesizerTool.getEngineVersion());
        Log.d(LOGTAG, "EngineInfo=" + SynthesizerTool.getEngineInfo());
        // Builds the model paths from mSampleDirPath, so the output only refers to the copied
        // files once initialBaiduTTS has set that path.
        String textModelInfo = SynthesizerTool.getModelInfo(mSampleDirPath + "/"
                + "bd_etts_text.dat");
        Log.d(LOGTAG, "textModelInfo=" + textModelInfo);
        String speechModelInfo = SynthesizerTool.getModelInfo(mSampleDirPath
                + "/bd_etts_speech_female.dat");
        Log.d(LOGTAG, "speechModelInfo=" + speechModelInfo);

    }
}
