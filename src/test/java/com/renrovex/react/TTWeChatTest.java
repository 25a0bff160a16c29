/*
 * Drives the TTWeChat native module of a running app under Robolectric while the test plays
 * WeChat's side. installWeChat registers WeChat's package and a content provider that records
 * queries, sent() reads the extras of the activity the app started in WeChat's package, and
 * answer() starts the app's WXEntryActivity with an SDK response. Each test calls a share, launch
 * or open method with an AppRunner.Answer callback. It then checks what went out and what the
 * callback received, including that a later WeChat answer does not call the callback again. setUp
 * starts a fresh app before each test and tearDown stops it.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.bridge.Callback;
import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TTWeChatTest {
    private AppRunner runner;
    private TTWeChat weChat;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.start();
        // Taken from the React instance the runner started, so the test calls the module the app
        // itself registered rather than a separate copy.
        weChat = runner.react.getNativeModule(TTWeChat.class);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** WeChat's request provider, played by the test: keeps each request's path and arguments. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Each entry is the URI path, a space, then Arrays.toString of the selection args, e.g.
         * "/launchWXMiniprogram [wx-app-id, gh_1, pages/b, 1, ]".
         */
        final List<String> requests = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            requests.add(uri.getPath() + " " + Arrays.toString(args));
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Makes WeChat look installed: the package record satisfies the module's installed check, and
     * the provider is registered under the authority the SDK queries for launch and webview
     * requests.
     */
    private WeChatProvider installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(runner.app.getPackageManager()).installPackage(info);
        // Drains activities started so far, such as the app's own start-up screens, so the next
        // sent() reads only a start caused by the test.
        while (shadowOf(runner.app).getNextStartedActivity() != null) {
            // only what the app sends from now on counts
        }
        return Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** The message the app handed to WeChat's entry screen. */
    private Bundle sent() {
        // Throws if nothing was started, because getNextStartedActivity then returns null.
        Intent intent = shadowOf(runner.app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat answering: it starts the app's WXEntryActivity with the response, as the SDK reads it. */
    private WXEntryActivity answer(BaseResp resp) {
        Bundle extras = new Bundle();
        // Writes the response's fields into the bundle in the SDK's own key format, so
        // WXEntryActivity reads back exactly this response.
        resp.toBundle(extras);
        // The token, package, SDK version and checksum extras are what make the start count as
        // coming from WeChat; the test at 169 shows that a bare intent gets no answer.
        Intent intent = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 1, "com.tencent.mm"));
        // setup() runs create, start and resume, so the activity handles the intent before it is
        // returned; callers check isFinishing on it.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    private static BaseResp shareResp(int errCode, String errStr) {
        // A SendMessageToWX.Resp reports type 2, which is why the share answers below end with
        // "type=2".
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        return resp;
    }

    /** Shares through the app, plays WeChat answering "cancelled", and hands back what was sent. */
    private Bundle shareAndAnswer(Consumer<Callback> share) {
        // Asserts the share does not answer on its own: the callback must stay empty until the
        // simulated WeChat reply with ERR_USER_CANCEL (-2) is delivered.
        AppRunner.Answer answer = new AppRunner.Answer();
        share.accept(answer);
        Bundle sent = sent();
        assertTrue(answer.calls.isEmpty());
        answer(shareResp(BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled"));
        assertEquals("{errCode=-2, errMsg=cancelled, type=2}", answer.map().toString());
        return sent;
    }

    @Test
    public void withoutWeChatEveryRequestAnswersNotInstalled() {
        // One request of each kind. The image path here does not exist, yet the answer is still
        // -99, so the installed check comes before the missing-file check (-98) seen in the image
        // test.
        List<Consumer<Callback>> requests = Arrays.asList(
                cb -> weChat.shareText("hello", 0, null, cb),
                cb -> weChat.shareImage("/no/such.png", null, "t", "d", "ext", 0, null, cb),
                cb -> weChat.shareMusicUrl("http://m", "http://m.mp3", null, "t", "d", "ext", 0, null, cb),
                cb -> weChat.shareVideoUrl("http://v", null, "t", "d", "ext", 0, null, cb),
                cb -> weChat.shareWebUrl("http://w", null, "t", "d", "ext", 0, null, cb),
                cb -> weChat.shareMiniProgram("http://w", "gh_1", "p", "t", "d", null, false, 0, null, cb),
                cb -> weChat.launchMiniProgram("gh_1", "p", 0, null, cb),
                cb -> weChat.openUrl("http://o", null, cb));
        for (Consumer<Callback> request : requests) {
            AppRunner.Answer answer = new AppRunner.Answer();
            request.accept(answer);
            // Answered at once with type -1, not a WeChat response type.
            assertEquals("{errCode=-99, errMsg=未安装微信！, type=-1}", answer.map().toString());
        }
        // No request reached WeChat, since no activity was started.
        assertNull(shadowOf(runner.app).getNextStartedActivity());
    }

    @Test
    public void weChatsAnswerReachesTheShareOnce() {
        installWeChat();
        AppRunner.Answer answer = new AppRunner.Answer();
        // Scene 1 becomes WXSceneTimeline in the request.
        weChat.shareText("hello", 1, null, answer);
        Bundle text = sent();
        assertEquals("hello", text.getString("_wxtextobject_text"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.getInt("_wxapi_sendmessagetowx_req_scene"));
        // A start that does not come from WeChat answers nothing and closes the screen.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().isFinishing());
        assertTrue(answer.calls.isEmpty());

        // A genuine answer closes the screen and reaches the callback with WeChat's code, message
        // and type.
        assertTrue(answer(shareResp(BaseResp.ErrCode.ERR_OK, "sent")).isFinishing());
        assertEquals("{errCode=0, errMsg=sent, type=2}", answer.map().toString());
        // A second answer for the same share must not call the callback again; it stays at one
        // call.
        answer(shareResp(BaseResp.ErrCode.ERR_OK, "again"));
        assertEquals(1, answer.calls.size());

        // An empty text is refused by the SDK: answered at once, and WeChat's later answer does not reach it.
        AppRunner.Answer refused = new AppRunner.Answer();
        weChat.shareText("", 0, null, refused);
        // The refusal carries no type key, unlike WeChat's answers.
        assertEquals("{errCode=-2, errMsg=分享失败}", refused.map().toString());
        answer(shareResp(BaseResp.ErrCode.ERR_OK, "late"));
        assertEquals(1, refused.calls.size());
    }

    @Test
    public void imageMusicVideoAndWebPageAreSharedAndAnswered() throws Exception {
        installWeChat();
        // A real 400x400 PNG on disk, used both as the shared image and as the thumbnail source.
        File photo = new File(runner.app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2080c0);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppRunner.Answer missing = new AppRunner.Answer();
        // A path in the same folder that was never written, which gives errCode -98 with type -1.
        weChat.shareImage(new File(photo.getParent(), "none.png").getPath(), null, "t", "d", "ext", 0, null, missing);
        assertEquals("{errCode=-98, errMsg=图片文件不存在！, type=-1}", missing.map().toString());

        // Scene 2 becomes WXSceneFavorite.
        Bundle image = shareAndAnswer(a -> weChat.shareImage(photo.getPath(), null, "t", "d", "ext", 2, null, a));
        assertEquals(photo.getPath(), image.getString("_wximageobject_imagePath"));
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, image.getInt("_wxapi_sendmessagetowx_req_scene"));
        Bundle music = shareAndAnswer(a -> weChat.shareMusicUrl("http://m", "http://m.mp3", photo.getPath(), "t", "d", "ext", 0, null, a));
        assertEquals("http://m.mp3", music.getString("_wxmusicobject_musicDataUrl"));
        // Scene 5 also comes out as WXSceneTimeline, as scene 1 does.
        Bundle video = shareAndAnswer(a -> weChat.shareVideoUrl("http://v", photo.getPath(), "t", "d", "ext", 5, null, a));
        assertEquals("http://v", video.getString("_wxvideoobject_videoUrl"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, video.getInt("_wxapi_sendmessagetowx_req_scene"));
        Bundle web = shareAndAnswer(a -> weChat.shareWebUrl("http://w", photo.getPath(), "page", "d", "ext", 0, null, a));
        assertEquals("http://w", web.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("page", web.getString("_wxobject_title"));
        // The image share passed a null thumbnail yet still carries thumb data, while the other
        // three passed the photo path; all four must have it.
        for (Bundle share : Arrays.asList(image, music, video, web)) {
            assertNotNull(share.getByteArray("_wxobject_thumbdata"));
        }
    }

    @Test
    public void miniProgramIsSharedAndLaunched() {
        WeChatProvider provider = installWeChat();
        // The 2 after the boolean comes back as the mini program type, and the request goes to
        // WXSceneSession.
        Bundle card = shareAndAnswer(a -> weChat.shareMiniProgram("http://w", "gh_1", "pages/a", "t", "d", null, true, 2, null, a));
        assertEquals("gh_1", card.getString("_wxminiprogram_username"));
        assertEquals("pages/a", card.getString("_wxminiprogram_path"));
        assertEquals(2, card.getInt("_wxminiprogram_type"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, card.getInt("_wxapi_sendmessagetowx_req_scene"));

        AppRunner.Answer launched = new AppRunner.Answer();
        weChat.launchMiniProgram("gh_1", "pages/b", 1, null, launched);
        assertEquals("{errCode=0, errMsg=拉起小程序成功}", launched.map().toString());
        // The app id from the settings goes with the request.
        assertTrue(provider.requests.contains("/launchWXMiniprogram [wx-app-id, gh_1, pages/b, 1, ]"));
        // The launch answered at once, so WeChat's later answer does not reach it again.
        answer(new WXLaunchMiniProgram.Resp());
        assertEquals(1, launched.calls.size());
        AppRunner.Answer wrongType = new AppRunner.Answer();
        // Type 3 is refused with errCode -1, while type 1 above was accepted.
        weChat.launchMiniProgram("gh_1", "pages/b", 3, null, wrongType);
        assertEquals(-1, wrongType.map().get("errCode"));
    }

    @Test
    public void openUrlAsksWeChatAndGetsItsAnswer() {
        WeChatProvider provider = installWeChat();
        AppRunner.Answer answer = new AppRunner.Answer();
        weChat.openUrl("https://example.com/a", null, answer);
        // The URL is percent-encoded inside the provider query args, after the app id.
        assertTrue(provider.requests.get(0).startsWith("/openWebview [wx-app-id, https%3A%2F%2Fexample.com%2Fa,"));
        // Unlike launchMiniProgram, openUrl waits for WeChat's response before answering.
        assertTrue(answer.calls.isEmpty());
        OpenWebview.Resp resp = new OpenWebview.Resp();
        resp.errStr = "opened";
        answer(resp);
        // An OpenWebview response reports type 12, and its errStr becomes errMsg.
        assertEquals("{errCode=0, errMsg=opened, type=12}", answer.map().toString());
    }
}
