/*
 * Checks TTChinaums, which starts transactions in a separate payment app for a result and hands
 * that app's result back to JavaScript; it also reads terminal info from AppHelper and encrypts a
 * signed payload. installPaymentApp registers an activity for AppHelper.ACTION_TRANS so the
 * transaction intent resolves; without it, calls answer -2. transaction() runs one call, checks
 * the extras of the started intent, plays back a successful reply and checks the callback.
 * AppHelper's base system info is set through a static method, so it is cleared before and after
 * each test.
 */
package com.renrovex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.dorsaza.AppHelper;
import com.renrovex.fatboy.AppRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

@RunWith(RobolectricTestRunner.class)
public class TTChinaumsTest {
    private AppRunner runner;
    private TTChinaums pos;

    @Before
    public void setUp() throws Exception {
        AppHelper.setBaseSysInfo(null);
        runner = new AppRunner();
        runner.start();
        pos = runner.react.getNativeModule(TTChinaums.class);
    }

    @After
    public void tearDown() {
        runner.stop();
        AppHelper.setBaseSysInfo(null);
    }

    private void installPaymentApp() {
        // Any package and class name works here, as long as the filter below matches the intent
        // the module builds.
        ComponentName trans = new ComponentName("com.dorsaza.pay", "com.dorsaza.pay.TransActivity");
        IntentFilter filter = new IntentFilter(AppHelper.ACTION_TRANS);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so without it
        // the payment app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(runner.app.getPackageManager()).addActivityIfNotPresent(trans);
        shadowOf(runner.app.getPackageManager()).addIntentFilterForActivity(trans, filter);
    }

    /** The next transaction the app started in the payment app (the app's own screens aside), or null. */
    private ShadowActivity.IntentForResult nextTransaction() {
        ShadowActivity.IntentForResult next;
        // Pops started activities until it finds one with ACTION_TRANS, so activities the app
        // opened for itself are skipped and used up; it returns null once none are left.
        do {
            next = shadowOf(runner.main.get()).getNextStartedActivityForResult();
        } while (next != null && !AppHelper.ACTION_TRANS.equals(next.intent.getAction()));
        return next;
    }

    /** The transaction started for result, with its appName, transName and transData. */
    private Intent started() {
        ShadowActivity.IntentForResult next = nextTransaction();
        // 1000 is the request code each transaction is expected to use.
        assertEquals(1000, next.requestCode);
        return next.intent;
    }

    /** Runs one transaction and plays the payment app answering it with a full result. */
    private void transaction(Consumer<Callback> call, String appName, String transName, String transData) throws Exception {
        AppRunner.Answer answer = new AppRunner.Answer();
        call.accept(answer);
        Intent intent = started();
        assertEquals(appName, intent.getStringExtra("appName"));
        assertEquals(transName, intent.getStringExtra("transName"));
        assertEquals(transData, intent.getStringExtra("transData"));
        // No answer may come before the payment app replies.
        assertTrue(answer.calls.isEmpty());
        // The reply has resultCode 0 and echoes appName, transName as transId, and transData.
        String result = new JSONObject().put("appName", appName).put("transId", transName).put("resultCode", "0")
                .put("resultMsg", "ok").put("transData", transData).toString();
        shadowOf(runner.main.get()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("result", result));
        assertEquals(0, answer.map().get("errCode"));
        // The reply's JSON reaches JavaScript unchanged, in the result field.
        assertEquals(result, answer.map().get("result"));
    }

    @Test
    public void transactionsGoToThePaymentAppAndItsResultReachesJs() throws Exception {
        installPaymentApp();
        transaction(cb -> pos.signIn(null, cb), "公共资源", "签到", "{}");
        // With true and every id given, the transaction name differs and transData carries amt,
        // appId, extOrderNo and extBillNo. With false, an empty appId and null order and bill
        // numbers, only amt is sent.
        transaction(cb -> pos.bankCardPayment(1000, true, "app1", "order1", "bill1", null, cb), "银行卡收款", "凭密消费",
                "{\"amt\":\"1000\",\"appId\":\"app1\",\"extOrderNo\":\"order1\",\"extBillNo\":\"bill1\"}");
        transaction(cb -> pos.bankCardPayment(5, false, "", null, null, null, cb), "银行卡收款", "消费", "{\"amt\":\"5\"}");
        transaction(cb -> pos.cancelTrans("000123", "app1", null, cb), "公共资源", "撤销",
                "{\"orgTraceNo\":\"000123\",\"appId\":\"app1\"}");
        transaction(cb -> pos.refundAndReturnPurchase(300, "app1", "0512", "ref9", null, cb), "公共资源", "退货",
                "{\"refNo\":\"ref9\",\"amt\":\"300\",\"date\":\"0512\",\"appId\":\"app1\"}");
        transaction(cb -> pos.rePrint("000123", true, null, cb), "公共资源", "交易明细",
                "{\"traceNo\":\"000123\",\"isNeedPrintReceipt\":true}");

        // An order number without an appId is refused before anything starts.
        AppRunner.Answer refused = new AppRunner.Answer();
        pos.bankCardPayment(1, false, "", "order1", null, null, refused);
        assertEquals(-1, refused.map().get("errCode"));
        // A null here shows that the refused call started no activity at all.
        assertNull(nextTransaction());
        // A result that lacks its fields is not taken for a success.
        AppRunner.Answer partial = new AppRunner.Answer();
        pos.signIn(null, partial);
        // The reply parses as JSON but lacks transId, transData and the rest, and must answer -12
        // rather than 0.
        shadowOf(runner.main.get()).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("result", "{\"resultCode\":\"0\"}"));
        assertEquals(-12, partial.map().get("errCode"));
    }

    @Test
    public void cancelledTransactionAnswersCancelledOnce() {
        installPaymentApp();
        AppRunner.Answer answer = new AppRunner.Answer();
        pos.bankCardPayment(1000, false, "app1", null, null, null, answer);
        Intent intent = started();
        // A cancel answers -9. A second identical result must not call back again, so the call
        // count stays at 1.
        shadowOf(runner.main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(-9, answer.map().get("errCode"));
        shadowOf(runner.main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answer.calls.size());
    }

    @Test
    public void withoutPaymentAppEveryTransactionAnswersNotFound() {
        // No payment app is installed in this test, so each of the five calls fails to resolve its
        // intent and answers -2 without starting anything.
        for (Consumer<Callback> transaction : Arrays.<Consumer<Callback>>asList(
                cb -> pos.signIn(null, cb),
                cb -> pos.bankCardPayment(1000, false, "app1", "order1", null, null, cb),
                cb -> pos.cancelTrans("000123", "app1", null, cb),
                cb -> pos.refundAndReturnPurchase(300, "app1", "0512", "ref9", null, cb),
                cb -> pos.rePrint("000123", false, null, cb))) {
            AppRunner.Answer answer = new AppRunner.Answer();
            transaction.accept(answer);
            assertEquals(-2, answer.map().get("errCode"));
        }
        assertNull(nextTransaction());
    }

    @Test
    public void deviceInfoComesFromTheTerminal() {
        AppRunner.Answer phone = new AppRunner.Answer();
        // setUp cleared the base system info, so with nothing set the call answers -1.
        pos.getPosSysInfo(null, phone);
        assertEquals(-1, phone.map().get("errCode"));

        // The terminal's info is passed through with Location added as an empty string and the
        // null Sim turned into an empty string, in the key order of the expected JSON.
        AppHelper.setBaseSysInfo("{\"Vendor\":\"V\",\"SN\":\"SN1\",\"TermType\":\"A8\",\"SoftwareVer\":\"3.1\",\"Sim\":null}");
        AppRunner.Answer terminal = new AppRunner.Answer();
        pos.getPosSysInfo(null, terminal);
        assertEquals(0, terminal.map().get("errCode"));
        assertEquals("{\"Vendor\":\"V\",\"SN\":\"SN1\",\"TermType\":\"A8\",\"SoftwareVer\":\"3.1\",\"Location\":\"\",\"Sim\":\"\"}",
                terminal.map().get("posSysInfo"));

        // Text that is not JSON answers -2, apart from the -1 for no info at all.
        AppHelper.setBaseSysInfo("not json");
        AppRunner.Answer broken = new AppRunner.Answer();
        pos.getPosSysInfo(null, broken);
        assertEquals(-2, broken.map().get("errCode"));
    }

    /** Sees what the app hands to RSA encryption and hands it on to the platform's own cipher. */
    public static class SeenCipher extends CipherSpi {
        /**
         * Static so the test can read what the provider-created instance saw. It gathers the input
         * of every doFinal call and is reset before use.
         */
        static final ByteArrayOutputStream SEEN = new ByteArrayOutputStream();
        private final Cipher real;

        public SeenCipher() throws Exception {
            // Names the SunJCE provider explicitly, so this lookup skips the SeenRSA provider and
            // does not come back to this class.
            real = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int length) {
            // Output sizes come from the real cipher, so callers allocate enough room.
            return real.getOutputSize(length);
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            real.init(mode, key, random);
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException {
            real.init(mode, key, random);
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            real.init(mode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            // The update paths throw, so the test passes only if the app encrypts each block with
            // a single doFinal call.
            throw new UnsupportedOperationException();
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length) throws javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            // Records the plain input before encrypting it, so once all blocks are done SEEN holds
            // the whole text in order.
            SEEN.write(input, offset, length);
            return real.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void encryptSignsThePayloadAndEncryptsItForTheServer() throws Exception {
        // A provider inserted at position 1 wins the lookup for RSA/ECB/PKCS1Padding, so inside
        // the try the app's cipher is a SeenCipher.
        Provider seen = new Provider("SeenRSA", "1", "records RSA input") {
        };
        seen.put("Cipher.RSA/ECB/PKCS1Padding", SeenCipher.class.getName());
        Security.insertProviderAt(seen, 1);
        try {
            SeenCipher.SEEN.reset();
            // Without a key of its own the payload is signed with its payTime.
            String json = "{\"payTime\":\"20240512093000\",\"amt\":\"100\",\"orderNo\":\"" + "9".repeat(120) + "\"}";
            AppRunner.Answer answer = new AppRunner.Answer();
            pos.encrypt(json, null, "app1", null, answer);
            Map<String, Object> result = answer.map();
            assertEquals(0, result.get("errCode"));

            // The expected signing text is the fields in name order as key=value joined by &, then
            // key= the payTime value. Its MD5, taken over UTF-8 bytes, is written as 32 uppercase
            // hex digits with leading zeros kept.
            String signed = "amt=100&orderNo=" + "9".repeat(120) + "&payTime=20240512093000&key=20240512093000";
            String sign = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"))));
            // The sign is added to the original JSON, and that whole text is what the cipher must
            // have seen.
            String plain = new JSONObject(json).put("sign", sign).toString();
            assertEquals(plain, SeenCipher.SEEN.toString("UTF-8"));
            // 1024-bit key: 117 bytes of the text in each 128-byte block.
            byte[] encrypted = Base64.decode((String) result.get("encryptedString"), Base64.DEFAULT);
            // Rounds the text length up to whole 117-byte chunks: 200 characters give
            // (200+116)/117 = 2 blocks, so 256 bytes of output.
            assertEquals((plain.length() + 116) / 117 * 128, encrypted.length);
        } finally {
            // Removed in finally, so later code gets the platform's RSA even if an assertion above
            // fails.
            Security.removeProvider("SeenRSA");
        }

        AppRunner.Answer empty = new AppRunner.Answer();
        // An empty payload answers -1 even with a key. A non-empty payload with an empty key
        // string answers -2, unlike the null key above, which falls back to payTime.
        pos.encrypt("", "key", "app1", null, empty);
        assertEquals(-1, empty.map().get("errCode"));
        AppRunner.Answer noKey = new AppRunner.Answer();
        pos.encrypt("{\"amt\":\"100\"}", "", "app1", null, noKey);
        assertEquals(-2, noKey.map().get("errCode"));
    }
}
