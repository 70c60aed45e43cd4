/*
 * Shows a full-screen camera preview and returns the first barcode it decodes, or an error
 * message, as extras on a result intent. onResume creates a camera thread and a decode thread.
 * startCamera then opens the camera once the activity is resumed and the preview texture exists.
 * startSession streams each frame both to the texture and to a YUV ImageReader. onFrame copies
 * luminance from throttled frames and hands it to decode on the decode thread. Success, cancel and
 * every failure all go through finishWith, whose atomic flag lets only the first result through.
 */
package com.pellator.sahasatis;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Camera2BarcodeActivity extends Activity {
    /**
     * finishWith always sets both extras, with an empty string for the one that does not apply, so
     * the cancel button yields both empty.
     */
    public static final String EXTRA_VALUE = "pellator_barcode";
    public static final String EXTRA_ERROR = "pellator_error";

    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission answer.
     */
    private static final int REQ_CAMERA = 29019;
    /**
     * True while a frame is being decoded, so onFrame drops new frames; it is cleared in the
     * decode task's finally block, or when copying a frame throws.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Flips to true once, in finishWith; camera callbacks and onFrame check it so nothing restarts
     * after a result is chosen.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private TextureView texture;
    /**
     * True from the openCamera request until the open callback or closeCamera, so a second
     * startCamera call during the asynchronous open returns early.
     */
    private boolean opening;
    /**
     * Set once the repeating request runs; the 12-second timeout reads it on the main thread,
     * hence volatile.
     */
    private volatile boolean previewRunning;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface previewSurface;
    private HandlerThread cameraThread;
    private HandlerThread decodeThread;
    private Handler cameraHandler;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Elapsed-realtime milliseconds of the last frame accepted for decoding, used for the 280 ms
     * throttle.
     */
    private long lastFrameTime;
    /**
     * Cleared in onPause, so callbacks that arrive late close or ignore what they receive.
     */
    private boolean resumed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        texture = new TextureView(this);
        root.addView(texture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView instructions = new TextView(this);
        instructions.setText("Barkodu çerçeveye hizalayın");
        instructions.setTextColor(Color.WHITE);
        instructions.setTextSize(17f);
        instructions.setGravity(Gravity.CENTER);
        instructions.setBackgroundColor(0xA6000000);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dip(72), Gravity.TOP);
        root.addView(instructions, textParams);

        Button cancel = new Button(this);
        cancel.setText("Kapat");
        cancel.setAllCaps(false);
        // Cancel also returns RESULT_OK, with value and error both empty.
        cancel.setOnClickListener(v -> finishWith("", ""));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dip(125), dip(55), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cp.bottomMargin = dip(24);
        root.addView(cancel, cp);
        setContentView(root);

        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The texture may become ready before or after onResume; whichever happens second
            // starts the camera, and startCamera's guards make extra calls harmless.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) { if (resumed) startCamera(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
        });
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, dip(72) = (int)(198 + .5) = 198.
     */
    private int dip(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + .5f); }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Threads are created only on the first resume and live until onDestroy, so pause/resume
        // cycles reuse them.
        if (cameraThread == null) {
            cameraThread = new HandlerThread("DemoCamera2");
            decodeThread = new HandlerThread("DemoBarcodeDecode");
            cameraThread.start(); decodeThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        if (texture != null && texture.isAvailable()) startCamera();
    }

    private void startCamera() {
        // Returns early if already finished, paused, opening, open, or without threads, so
        // repeated calls from onResume, the texture listener and the permission result do nothing
        // extra.
        if (finished.get() || !resumed || opening || camera != null || cameraHandler == null) return;
        // Runtime permission checks apply only from Android M; the user's answer re-enters through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA); return;
        }
        opening = true; previewRunning = false;
        // Give up if no preview frames arrive within the timeout. A timeout left from an earlier
        // start is dropped first, so it cannot end this one.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(() -> {
            // Fires after 12 s and fails only if no session ever set previewRunning, and only
            // while still resumed and unfinished.
            if (resumed && !finished.get() && !previewRunning)
                fail("Kamera zaman aşımı. Bu cihazda önizleme başlatılamadı");
        }, 12000L);
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            if (cm == null) throw new IllegalStateException("Kamera servisi bulunamadı");
            String chosen = null;
            // Takes the first back-facing camera; if none exists, the first listed id remains
            // chosen.
            for (String id : cm.getCameraIdList()) {
                Integer face = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (chosen == null) chosen = id;
                if (face != null && face == CameraCharacteristics.LENS_FACING_BACK) { chosen = id; break; }
            }
            if (chosen == null) throw new IllegalStateException("Cihazda kamera bulunamadı");
            StreamConfigurationMap sm = cm.getCameraCharacteristics(chosen).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (sm == null) throw new IllegalStateException("Kamera görüntü boyutları okunamadı");
            // Decoder frames and preview frames get their sizes chosen separately from their own
            // lists, so the two can differ.
            Size[] sizes = sm.getOutputSizes(ImageFormat.YUV_420_888);
            Size[] previewSizes = sm.getOutputSizes(SurfaceTexture.class);
            if (sizes == null || sizes.length == 0 || previewSizes == null || previewSizes.length == 0) throw new IllegalStateException("Bu kamerada barkod görüntü akışı yok");
            Size scanSize = selectSize(sizes);
            Size prevSize = selectSize(previewSizes);
            // With room for two images, acquireLatestImage can discard an older frame; frame
            // callbacks run on the camera thread.
            reader = ImageReader.newInstance(scanSize.getWidth(), scanSize.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::onFrame, cameraHandler);
            SurfaceTexture st = texture.getSurfaceTexture();
            if (st == null) throw new IllegalStateException("Kamera önizlemesi hazırlanamadı");
            // The buffer size is set before the Surface wraps the texture so the preview stream
            // uses prevSize.
            st.setDefaultBufferSize(prevSize.getWidth(), prevSize.getHeight());
            previewSurface = new Surface(st);
            cm.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    opening = false;
                    // If the activity paused or finished while the camera was opening, the device
                    // is closed instead of kept.
                    if (!resumed || finished.get()) { device.close(); return; }
                    camera = device; startSession();
                }
                // The field is cleared so a later startCamera would not treat the closed device as
                // open.
                @Override public void onDisconnected(CameraDevice device) { device.close(); camera = null; fail("Kamera bağlantısı kesildi"); }
                @Override public void onError(CameraDevice device, int error) { device.close(); camera = null; fail("Kamera açılamadı (kod " + error + ")"); }
            }, cameraHandler);
        } catch (SecurityException securityException) {
            // Resetting opening lets a later startCamera try again; the exception comes from
            // openCamera when the permission is missing.
            opening = false; fail("Kamera izni verilmedi");
        } catch (Exception | LinkageError error) {
            // LinkageError is caught too, so errors linking the camera classes end the scan with a
            // message instead of a crash.
            opening = false; fail("Kamera uyumsuzluğu: " + error.getClass().getSimpleName());
        }
    }

    // Picks the size whose pixel count is closest to 1280x720, ignoring sizes below 320x240
    private Size selectSize(Size[] sizes) {
        // 921600 is 1280*720. Example: 1920x1080 scores |2073600 - 921600| = 1152000 and 1280x960
        // scores 307200, so 1280x960 wins; on ties the earlier size stays.
        Size best = null; long bestScore = Long.MAX_VALUE;
        for (Size size : sizes) {
            int w = size.getWidth(), h = size.getHeight(); if (w < 320 || h < 240) continue;
            long score = Math.abs((long) w * h - 921600L);
            if (score < bestScore) { bestScore = score; best = size; }
        }
        // Falls back to the first size when every size is under 320x240; callers pass only
        // non-empty arrays.
        return best != null ? best : sizes[0];
    }

    private void startSession() {
        // Locals keep the callbacks bound to the objects this session was built from, even if
        // closeCamera later nulls the fields.
        CameraDevice device = camera; ImageReader currentReader = reader; Surface surface = previewSurface;
        if (device == null || currentReader == null || surface == null || !resumed) { fail("Önizleme başlatılamadı"); return; }
        try {
            device.createCaptureSession(Arrays.asList(surface, currentReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession cs) {
                    // A session configured after pause or finish is closed rather than stored.
                    if (!resumed || finished.get()) { cs.close(); return; }
                    session = cs;
                    try {
                        CaptureRequest.Builder req = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // Every frame goes to both the preview surface and the reader, which are
                        // the two outputs the session was created with.
                        req.addTarget(surface); req.addTarget(currentReader.getSurface());
                        req.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        // Continuous autofocus keeps refocusing as the barcode moves closer or
                        // farther.
                        req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        cs.setRepeatingRequest(req.build(), null, cameraHandler);
                        // Marks the preview as running, which disarms the timeout posted in
                        // startCamera.
                        previewRunning = true;
                    } catch (Exception e) { fail("Kamera görüntü akışı açılamadı"); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession cs) { cs.close(); fail("Bu cihazın kamera önizlemesi barkod taramasını desteklemiyor"); }
            }, cameraHandler);
        } catch (Exception e) { fail("Kamera oturumu başlatılamadı"); }
    }

    // Copies the Y plane of a throttled frame and decodes it on the decode thread, one frame at a time
    private void onFrame(ImageReader imageReader) {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
            // A null image means no frame is ready; frames arriving after finish or pause are
            // closed unused by the finally block.
            if (image == null || finished.get() || !resumed || decodeHandler == null) return;
            long now = SystemClock.elapsedRealtime();
            // Example: a frame at 1000 ms after one accepted at 800 ms is skipped (200 < 280);
            // otherwise the compareAndSet skips frames while the previous one still decodes, and
            // lastFrameTime changes only for accepted frames.
            if (now - lastFrameTime < 280L || !decoding.compareAndSet(false, true)) return;
            lastFrameTime = now;
            int width = image.getWidth(), height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
            // Plane 0 holds luminance, which is all the decoder needs; it is copied into a packed
            // width*height array because the Image is closed in finally before decoding runs.
            byte[] luma = new byte[width * height];
            // Bulk copy when rows have no padding; otherwise each byte is read at y*rowStride +
            // x*pixelStride, e.g. rowStride 1344 for width 1280 skips 64 padding bytes per row.
            if (pixelStride == 1 && rowStride == width) { buf.position(0); buf.get(luma, 0, Math.min(luma.length, buf.remaining())); }
            else for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) luma[y * width + x] = buf.get(y * rowStride + x * pixelStride);
            // decoding is cleared in finally whether or not a barcode was found, so a later frame
            // can be accepted; blank or whitespace-only results are ignored and scanning
            // continues.
            decodeHandler.post(() -> { try { String barcode = decode(luma, width, height); if (barcode != null && !barcode.trim().isEmpty()) finishWith(barcode.trim(), ""); } catch (Exception ignored) { } finally { decoding.set(false); } });
        } catch (IllegalStateException | IndexOutOfBoundsException | BufferUnderflowException ignored) { decoding.set(false); } finally { if (image != null) image.close(); }
    }

    // Tries all four orientations before giving up
    private String decode(byte[] luma, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting formats narrows what the reader tries on each pass.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader engine = new MultiFormatReader();
        // The crop is the whole frame, with no horizontal reversal.
        LuminanceSource base = new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
        // Each miss resets the reader and rotates the source 90 degrees counterclockwise; after
        // four misses the method returns null, and without rotation support the same image is
        // simply retried.
        for (int i = 0; i < 4; i++) {
            try { return engine.decode(new BinaryBitmap(new HybridBinarizer(base)), hints).getText(); }
            catch (ReaderException miss) { engine.reset(); if (base.isRotateSupported()) base = base.rotateCounterClockwise(); }
        }
        return null;
    }

    /**
     * A failure is a result with an empty value and the message as the error.
     */
    private void fail(String message) { finishWith("", message); }

    private void finishWith(String value, String error) {
        // The first caller wins across the camera, decode and UI threads; every later call does
        // nothing.
        if (!finished.compareAndSet(false, true)) return;
        runOnUiThread(() -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_VALUE, value == null ? "" : value);
            data.putExtra(EXTRA_ERROR, error == null ? "" : error);
            // Always RESULT_OK; callers tell success, cancel and error apart by which extra is
            // non-empty.
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    /**
     * resumed is cleared before closing so pending callbacks see the pause; the threads survive
     * for the next resume.
     */
    @Override protected void onPause() { resumed = false; previewRunning = false; closeCamera(); super.onPause(); }

    /**
     * Closes the session, then the device, then the reader and surface, each guarded separately so
     * one exception does not leave the rest open; resetting opening lets the next resume start
     * again.
     */
    private void closeCamera() {
        try { if (session != null) { session.close(); session = null; } } catch (Exception ignored) { }
        try { if (camera != null) { camera.close(); camera = null; } } catch (Exception ignored) { }
        try { if (reader != null) { reader.close(); reader = null; } } catch (Exception ignored) { }
        try { if (previewSurface != null) { previewSurface.release(); previewSurface = null; } } catch (Exception ignored) { }
        opening = false;
    }

    /**
     * quitSafely lets already-queued messages finish before the threads exit; the handlers are
     * nulled so onFrame and startCamera stop early.
     */
    @Override protected void onDestroy() { closeCamera(); if (cameraThread != null) { cameraThread.quitSafely(); cameraThread = null; } if (decodeThread != null) { decodeThread.quitSafely(); decodeThread = null; } cameraHandler = decodeHandler = null; super.onDestroy(); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == REQ_CAMERA) {
            // An empty results array, as when the request is interrupted, is treated as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
            else fail("Kamera izni reddedildi. Ayarlar > Uygulamalar > Örnek Uygulama > İzinler bölümünden açabilirsiniz.");
        }
    }
}
