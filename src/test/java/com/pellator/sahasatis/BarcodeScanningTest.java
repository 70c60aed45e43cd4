/*
 * Drives barcode scanning the way the page does, all under Robolectric: launch() builds
 * MainActivity and finds its WebView, and scan() calls the NativeScanner bridge and returns the
 * activity request it started. The camera screen runs against a fake back camera added by
 * addBackCamera(), and FrameImage feeds it a frame drawn from an EAN-13 bit matrix. Results go
 * back through receiveResult, and the check is the script passed to evaluateJavascript.
 * FrameImage.luma is static shared state: a test must fill it before a frame is posted, and
 * launch() must run before scan().
 */
package com.pellator.sahasatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Scanning as the page asks for it: NativeScanner.scan() on the launched MainActivity, the camera
 * screen, the capture screen it falls back to, and the answer at window.onNativeBarcode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScanningTest.FrameImage.class)
public class BarcodeScanningTest {
    /**
     * One value serves three roles: it is drawn into the camera frame, it is the expected decoded
     * text, and it is the answer from the capture screen.
     */
    private static final String EAN = "4006381333931";
    /**
     * Set by launch(); scan() needs both fields, so every test that scans calls launch() first.
     */
    private MainActivity main;
    private WebView web;

    /** Robolectric's camera images carry no pixels: this one gives its planes the test's frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test cannot pass
         * the frame in any other way. ByteBuffer.wrap(null) throws, so only a test that filled
         * this may post a frame.
         */
        static byte[] luma;

        /**
         * There is one plane, which is luma only. The row stride equals the image width and the
         * pixel stride is 1, so a 640x480 image reads 307200 bytes row by row from index y*640+x.
         */
        @Implementation protected Image.Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.wrap(luma);
            return new Image.Plane[] { new Image.Plane() {
                @Override public int getRowStride() { return getWidth(); }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            } };
        }
    }

    /**
     * The full create/start/resume lets onCreate add both bridges. The WebView is the first child
     * of the content view because MainActivity passes it to setContentView.
     */
    private void launch() {
        main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Scanner is reached by reflection on its public scan() method. runOnUiThread runs its action
     * at once on the main thread, and that is the test thread under Robolectric, so the started
     * request can be read straight away.
     */
    private IntentForResult scan() throws Exception {
        Object scanner = shadowOf(web).getJavascriptInterface("NativeScanner");
        scanner.getClass().getMethod("scan").invoke(scanner);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Registers camera id "0" as back-facing, with each size listed once for YUV_420_888 and once
     * through the builder's untyped addOutputSize. The success test passes only 640x480, so the
     * reader's size matches the 640x480 luma array.
     */
    private static void addBackCamera(Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** Starts the camera screen as MainActivity asked for it, with its preview texture ready. */
    private static Camera2BarcodeActivity startCameraScreen(Intent intent) {
        // Only create() runs here, so the preview texture can be set before start and resume.
        ActivityController<Camera2BarcodeActivity> controller = Robolectric.buildActivity(Camera2BarcodeActivity.class, intent).create();
        // The TextureView is the first child of the screen's root layout. Child 2 of that layout
        // is the close button clicked in closingDenyingAndMissingCameraEachAnswer.
        TextureView texture = (TextureView) ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        texture.setSurfaceTexture(new SurfaceTexture(false));
        return controller.start().resume().get();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s. Each round idles the main looper so
     * work posted to it runs. The final assert fails the test if the screen never finishes.
     */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Covers the whole success path: the scan request, the camera screen decoding a drawn frame,
     * and the code reaching window.onNativeBarcode.
     */
    @Test public void scansWithTheCameraAndHandsTheCodeToThePage() throws Exception {
        launch();
        IntentForResult request = scan();
        // The request's intent is reused below, both to start the camera screen and to route its
        // result back.
        assertEquals(Camera2BarcodeActivity.class.getName(), request.intent.getComponent().getClassName());

        // The camera and the permission must exist before the screen starts. Without the
        // permission the screen asks for it, and without a camera it finishes with an error, as
        // the third test shows.
        addBackCamera(new Size(640, 480));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera2BarcodeActivity camera = startCameraScreen(request.intent);
        // Polls the private previewRunning flag by reflection up to 250 times at 20 ms, about 5 s,
        // before any frame is posted.
        for (int i = 0; i < 250 && !(boolean) ReflectionHelpers.getField(camera, "previewRunning"); i++) Thread.sleep(20);
        assertTrue("the preview runs", ReflectionHelpers.getField(camera, "previewRunning"));

        // A 400x200 matrix, placed in the middle of the 640x480 frame.
        BitMatrix bars = new EAN13Writer().encode(EAN, BarcodeFormat.EAN_13, 400, 200);
        // Offsets (640-400)/2=120 and (480-200)/2=140 centre the bars. For example, frame pixel
        // (120,140) reads bars.get(0,0). Black modules become luma 0, and the rest of the frame is
        // white at 255.
        FrameImage.luma = new byte[640 * 480];
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) {
            boolean black = x >= 120 && x < 520 && y >= 140 && y < 340 && bars.get(x - 120, y - 140);
            FrameImage.luma[y * 640 + x] = (byte) (black ? 0 : 255);
        }
        // The screen takes one frame per 280 ms, counted from a clock that starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Locking and posting a canvas on the reader's surface makes Robolectric's ImageReader
        // deliver an image. Its planes then come from FrameImage.
        Surface frames = ((ImageReader) ReflectionHelpers.getField(camera, "reader")).getSurface();
        frames.unlockCanvasAndPost(frames.lockCanvas(null));
        awaitFinish(camera);
        Intent answer = shadowOf(camera).getResultIntent();
        assertEquals(EAN, answer.getStringExtra(Camera2BarcodeActivity.EXTRA_VALUE));
        // A success answer carries an empty error. MainActivity reads an empty error as none and
        // calls onBarcode.
        assertEquals("", answer.getStringExtra(Camera2BarcodeActivity.EXTRA_ERROR));

        // receiveResult pairs the answer with the original intent, so MainActivity sees
        // REQ_CAMERA_SCAN and quotes the value into the script.
        shadowOf(main).receiveResult(request.intent, shadowOf(camera).getResultCode(), answer);
        assertEquals("window.onNativeBarcode(\"" + EAN + "\",\"\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * The first round has null data, so error is null and onBarcode(null) runs.
     * JSONObject.quote(null) yields an empty quoted string, which gives the expected empty answer.
     */
    @Test public void fallsBackToTheCaptureScreenOnACameraErrorAndAnswersEmptyOnBack() throws Exception {
        launch();
        shadowOf(main).receiveResult(scan().intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.onNativeBarcode(\"\",\"\")", shadowOf(web).getLastEvaluatedJavascript());

        // A non-empty error makes MainActivity ignore the value extra and start the capture screen
        // instead.
        shadowOf(main).receiveResult(scan().intent, Activity.RESULT_OK,
                new Intent().putExtra(Camera2BarcodeActivity.EXTRA_VALUE, "").putExtra(Camera2BarcodeActivity.EXTRA_ERROR, "Kamera bağlantısı kesildi"));
        IntentForResult fallback = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), fallback.intent.getComponent().getClassName());

        // Only checks that the capture screen shows zxing's barcode scanner view. The answer below
        // is built as the capture screen would return it.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, fallback.intent).create().start().resume().get();
        assertNotNull(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        // ScanIntentResult.parseActivityResult in MainActivity reads the contents back out of this
        // intent.
        Intent answer = CaptureManager.resultIntent(new BarcodeResult(new Result(EAN, null, null, BarcodeFormat.EAN_13), null), null);
        shadowOf(main).receiveResult(fallback.intent, Activity.RESULT_OK, answer);
        assertEquals("window.onNativeBarcode(\"" + EAN + "\",\"\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Asserts finishing first, because a result intent is only checked once the screen is done.
     */
    private static String answer(Activity activity, String extra) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getStringExtra(extra);
    }

    @Test public void closingDenyingAndMissingCameraEachAnswer() {
        // Built without an intent and only created. Clicking the close button finishes it with an
        // empty value and an empty error, the same pair that makes MainActivity hand "" to the
        // page.
        Camera2BarcodeActivity closed = Robolectric.buildActivity(Camera2BarcodeActivity.class).create().get();
        ((ViewGroup) ((ViewGroup) closed.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals("", answer(closed, Camera2BarcodeActivity.EXTRA_VALUE));
        assertEquals("", answer(closed, Camera2BarcodeActivity.EXTRA_ERROR));

        // The camera permission is not granted yet, so the screen requests CAMERA. Denying it
        // finishes the screen with an error.
        Camera2BarcodeActivity denied = startCameraScreen(new Intent());
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(answer(denied, Camera2BarcodeActivity.EXTRA_ERROR).startsWith("Kamera izni reddedildi"));

        // Each Robolectric test starts with no cameras and this test adds none. With the
        // permission granted, the screen finishes with an empty value and a non-empty error, which
        // would trigger the fallback in MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera2BarcodeActivity noCamera = startCameraScreen(new Intent());
        assertEquals("", answer(noCamera, Camera2BarcodeActivity.EXTRA_VALUE));
        assertFalse(answer(noCamera, Camera2BarcodeActivity.EXTRA_ERROR).isEmpty());
    }

    /**
     * Calls the private selectSize by reflection on an activity that was never created, so no
     * camera or view is involved. The assertions fix 1280x960 as the pick from the first list and
     * 176x144 from a list of only small sizes.
     */
    @Test public void selectSizePassesOverSmallSizesAndTakesTheNearestTo1280x720() {
        Camera2BarcodeActivity activity = Robolectric.buildActivity(Camera2BarcodeActivity.class).get();
        Size chosen = ReflectionHelpers.callInstanceMethod(activity, "selectSize", ClassParameter.from(Size[].class,
                new Size[] { new Size(310, 2970), new Size(1920, 1080), new Size(1280, 960), new Size(640, 480) }));
        assertEquals(new Size(1280, 960), chosen);
        Size onlySmall = ReflectionHelpers.callInstanceMethod(activity, "selectSize", ClassParameter.from(Size[].class,
                new Size[] { new Size(176, 144), new Size(300, 200) }));
        assertEquals(new Size(176, 144), onlySmall);
    }
}
