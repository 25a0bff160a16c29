/*
 * Drives TTImage and TTImagePicker through their JavaScript-facing methods while the test plays
 * the camera, gallery, crop and picker apps. Each test starts the app, and each request the module
 * makes is taken from the activity's started-for-result queue. The test answers the request by
 * writing a picture where the module asked and delivering a result to MainActivity. Images are
 * real JPEG or PNG files on Robolectric's external storage, and sizes are checked by decoding only
 * their bounds. The remote-image cache is tested against a local HTTP server that serves a picture
 * once, a cut-off body and a missing path.
 */
package com.renrovex.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.renrovex.fatboy.AppRunner;
import com.renrovex.fatboy.MainActivity;
import com.renrovex.react.TTImage;
import com.renrovex.react.TTImagePicker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The JavaScript side of TTImage (compress, crop from the camera, the album or a given file, save to the gallery, the
 * image cache) and of TTImagePicker. The camera, gallery, crop and picker apps are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private AppRunner runner;
    private MainActivity main;
    private TTImage image;
    private File storage;

    @Before
    public void setUp() throws Exception {
        // The support library's FileProvider keeps the roots of the first test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is cleared by reflection before each new runner is
        // made.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        runner = new AppRunner();
        main = runner.start();
        image = runner.react.getNativeModule(TTImage.class);
        storage = Environment.getExternalStorageDirectory();
        // Both permissions are granted up front. cropErrorsAnswerTheirCodes withdraws them to
        // reach the denial paths.
        shadowOf(runner.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Writes a single-colour bitmap at quality 90. The try-with-resources closes the given stream,
     * so callers hand over a stream they no longer use.
     */
    static void writeImage(OutputStream out, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        try (OutputStream o = out) {
            assertTrue(bitmap.compress(format, 90, o));
        }
    }

    /**
     * The parent folders are created first, because the stream below cannot be opened into a
     * folder that does not exist.
     */
    static File imageFile(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        writeImage(new FileOutputStream(file), width, height, Bitmap.CompressFormat.JPEG);
        return file;
    }

    /**
     * inJustDecodeBounds reads only the header, so a file that does not decode yields the default
     * width and height rather than a bitmap.
     */
    static int[] size(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return new int[]{opts.outWidth, opts.outHeight};
    }

    /**
     * Each call removes the next request from the queue, so calls must follow the order in which
     * the module starts activities.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The crop app: reads the picture it was given and writes it, outputX x outputY, to its "output" Uri. */
    private void crop(ShadowActivity.IntentForResult request) throws Exception {
        Intent intent = request.intent;
        assertEquals("com.android.camera.action.CROP", intent.getAction());
        Bitmap source;
        try (InputStream in = main.getContentResolver().openInputStream(intent.getData())) {
            source = BitmapFactory.decodeStream(in);
        }
        // outputX and outputY default to 0 when missing. A crop request therefore has to carry
        // both, or scaling fails.
        Bitmap cropped = Bitmap.createScaledBitmap(source, intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0), true);
        // The result is written to the module's EXTRA_OUTPUT Uri, and RESULT_OK is delivered with
        // no data intent, so the module must read the picture from there.
        try (OutputStream out = main.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
    }

    private static void assertCropped(String savepath, Map<String, Object> result) {
        assertEquals(0, result.get("errCode"));
        assertEquals(savepath, result.get("filePath"));
        // 60 by 40 is the size every crop test asks for, so the saved file shows the crop app's
        // output was kept.
        assertArrayEquals(new int[]{60, 40}, size(savepath));
    }

    @Test
    public void compressesToTheMaximumSize() throws Exception {
        File source = imageFile(new File(storage, "DCIM/big.jpg"), 800, 600);
        String savepath = storage + "/fatboy/small/big.jpg";
        AppRunner.Answer answer = new AppRunner.Answer();
        image.compressImage(source.getPath(), 200, 200, 70, savepath, null, answer);
        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        assertEquals(savepath, result.get("savedPath"));
        // 800x600 must fit into 200x200 with its aspect ratio kept: the scale 800/200 = 4 gives
        // 200 by 600/4 = 150.
        assertArrayEquals(new int[]{200, 150}, size(savepath));
    }

    @Test
    public void cropsAPhotoFromTheCamera() throws Exception {
        String savepath = storage + "/fatboy/camera.jpg";
        AppRunner.Answer answer = new AppRunner.Answer();
        // Source 1 is the camera. 60 and 40 are the crop size, and savepath is where the cropped
        // picture must end up.
        image.cropImagePicker(1, 60, 40, false, savepath, null, answer);

        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera by writing a 640x480 photo to the Uri the module passed.
        writeImage(main.getContentResolver().openOutputStream(photo), 640, 480, Bitmap.CompressFormat.JPEG);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = started();
        // The crop request must open the same Uri the camera wrote.
        assertEquals(photo, crop.intent.getData());
        crop(crop);
        assertCropped(savepath, answer.map());
    }

    @Test
    public void cropsAPictureFromTheAlbum() throws Exception {
        File picture = imageFile(new File(storage, "DCIM/album.jpg"), 300, 200);
        String savepath = storage + "/fatboy/album.jpg";
        AppRunner.Answer answer = new AppRunner.Answer();
        // Source 2 is the album, which answers with an ACTION_PICK request.
        image.cropImagePicker(2, 60, 40, false, savepath, null, answer);

        ShadowActivity.IntentForResult gallery = started();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picked picture comes back as a content Uri from the app's file provider, and the
        // crop must open that Uri.
        Uri picked = FileProvider.getUriForFile(main, "com.renrovex.fatboy.fileProvider", picture);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = started();
        assertEquals(picked, crop.intent.getData());
        crop(crop);
        assertCropped(savepath, answer.map());
    }

    @Test
    public void cropsAGivenFile() throws Exception {
        File picture = imageFile(new File(storage, "DCIM/given.jpg"), 300, 200);
        String savepath = storage + "/fatboy/given.jpg";
        AppRunner.Answer answer = new AppRunner.Answer();
        // Cropping a given file skips the camera and album and starts the crop request at once.
        image.imageCropper(picture.getPath(), 60, 40, savepath, null, answer);
        crop(started());
        assertCropped(savepath, answer.map());
    }

    @Test
    public void cropErrorsAnswerTheirCodes() throws Exception {
        AppRunner.Answer missing = new AppRunner.Answer();
        image.imageCropper(storage + "/none.jpg", 60, 40, storage + "/fatboy/x.jpg", null, missing);
        // A file that does not exist answers -3 without starting anything.
        assertEquals(-3, missing.map().get("errCode"));

        AppRunner.Answer noSize = new AppRunner.Answer();
        // A crop size of 0 by 0 is refused with -1.
        image.cropImagePicker(1, 0, 0, false, storage + "/fatboy/x.jpg", null, noSize);
        assertEquals(-1, noSize.map().get("errCode"));

        // A result of another request is not the album's; leaving the crop answers "cancelled".
        AppRunner.Answer cancelled = new AppRunner.Answer();
        image.cropImagePicker(2, 60, 40, false, storage + "/fatboy/x.jpg", null, cancelled);
        // Request code 10008 is not the album's, so the module must leave the answer untouched.
        runner.react.onActivityResult(main, 10008, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.calls.isEmpty());
        shadowOf(main).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertEquals(-2, cancelled.map().get("errCode"));

        // With the camera denied, the camera source answers -5.
        shadowOf(runner.app).denyPermissions(Manifest.permission.CAMERA);
        AppRunner.Answer denied = new AppRunner.Answer();
        image.cropImagePicker(1, 60, 40, false, storage + "/fatboy/x.jpg", null, denied);
        assertEquals(-5, denied.map().get("errCode"));

        // The album without storage permission asks for it alone.
        shadowOf(runner.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.Answer noStorage = new AppRunner.Answer();
        image.cropImagePicker(2, 60, 40, false, storage + "/fatboy/x.jpg", null, noStorage);
        assertEquals(-5, noStorage.map().get("errCode"));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    /** Android's media scanner: lists each file and reports it done. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    @Test
    @Config(shadows = MediaScanner.class)
    public void savesAnImageToTheGallery() throws Exception {
        File picture = imageFile(new File(storage, "fatboy/receipt.jpg"), 120, 90);
        AppRunner.Answer answer = new AppRunner.Answer();
        image.saveImageToAlbum(picture.getPath(), null, answer);
        assertEquals(0, answer.map().get("errCode"));
        // Exactly one file must land in the public Pictures folder, with the source's 120x90 size.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(new int[]{120, 90}, size(saved[0].getPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void picksImages() throws Exception {
        File first = imageFile(new File(storage, "DCIM/one.jpg"), 30, 20);
        File second = imageFile(new File(storage, "DCIM/two.jpg"), 40, 30);
        AppRunner.Answer answer = new AppRunner.Answer();
        // The picker's request allows several pictures. The answer lists one path per picked item,
        // in order.
        runner.react.getNativeModule(TTImagePicker.class).pickImages(null, answer);

        Intent pick = started().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first item is a plain file Uri, whose path comes back unchanged.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(first));
        clip.addItem(new ClipData.Item(FileProvider.getUriForFile(main, "com.renrovex.fatboy.fileProvider", second)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);

        Map<String, Object> result = answer.map();
        assertEquals(0, result.get("errCode"));
        List<String> paths = (List<String>) result.get("filePaths");
        assertEquals(first.getPath(), paths.get(0));
        // a picture the picker hands over as content is copied to a file
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(paths.get(1)).toPath()));
    }

    @Test
    public void aCancelledPickAnswersMinusOne() {
        AppRunner.Answer answer = new AppRunner.Answer();
        runner.react.getNativeModule(TTImagePicker.class).pickImages(null, answer);
        shadowOf(main).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        Map<String, Object> result = answer.map();
        assertEquals(-1, result.get("errCode"));
        // A cancelled pick still answers a filePaths list, an empty one.
        assertTrue(((List<?>) result.get("filePaths")).isEmpty());
    }

    /**
     * Any method name other than "get" or "exists" removes the cached image.
     */
    private Map<String, Object> call(String method, String url) {
        AppRunner.Answer answer = new AppRunner.Answer();
        if (method.equals("get")) {
            image.getImage(url, null, answer);
        } else if (method.equals("exists")) {
            image.isImageExist(url, null, answer);
        } else {
            image.removeImage(url, null, answer);
        }
        return answer.map();
    }

    @Test
    public void cachesRemoteImages() throws Exception {
        File png = new File(storage, "logo.png");
        writeImage(new FileOutputStream(png), 32, 32, Bitmap.CompressFormat.PNG);
        byte[] body = Files.readAllBytes(png.toPath());
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system choose a free port on the loopback address, and the URLs below
        // read it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/logo.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/img/cut.png", exchange -> {
            // the connection drops in the middle of the image
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, 10);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("dropped");
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
            String url = base + "logo.png";
            // Before any download the URL is not cached, and the answer's errMsg says so.
            assertEquals("文件不存在", call("exists", url).get("errMsg"));

            Map<String, Object> got = call("get", url);
            assertEquals(0, got.get("errCode"));
            String path = (String) got.get("filePath");
            assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
            assertEquals(path, call("get", url).get("filePath"));
            // The second get answers the same path without another request; the server was hit
            // only once.
            assertEquals(1, hits.get());

            Map<String, Object> exists = call("exists", url);
            assertEquals("", exists.get("errMsg"));
            // The key is spelled "fielPath" in the answer, so the test reads it under that key.
            assertEquals(path, exists.get("fielPath"));

            assertEquals("", call("remove", url).get("errMsg"));
            // Removing deletes the cached file itself, not only the module's record of it.
            assertFalse(new File(path).exists());
            assertEquals("文件不存在", call("exists", url).get("errMsg"));

            // A broken download is reported and leaves nothing that would pass for the cached image.
            String cut = base + "cut.png";
            assertEquals(-5, call("get", cut).get("errCode"));
            assertEquals("文件不存在", call("exists", cut).get("errMsg"));
            // A path with no context gets the JDK server's 404, which also answers -5.
            assertEquals(-5, call("get", base + "missing.png").get("errCode"));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave its port
            // open.
            server.stop(0);
        }
    }
}
