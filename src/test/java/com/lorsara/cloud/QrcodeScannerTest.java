/*
 * Runs the login screen's QR scan end to end under Robolectric. The login screen starts the
 * scanner for a result, and the test feeds camera preview frames straight to the scanner's camera.
 * The scanned text comes back as the scanner's result and is then handed to the login screen. A
 * blank frame first shows the scanner stays open when nothing decodes. The same frame with a QR
 * code painted into it must then end the scanner within ten frames.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's QR scan: camera frames are decoded and a device UID comes back to the field. */
@RunWith(RobolectricTestRunner.class)
public class QrcodeScannerTest {
    private static final int W = 640, H = 480; // Robolectric's preview size

    @Before
    public void setUp() {
        // These are static fields, so the values outlive this test and reach any later test in the
        // same process.
        Config.discovery_ip = "127.0.0.1";
        Config.discovery_port = 10009;
    }

    /** Feeds one frame and lets the decode thread and the UI thread answer it. */
    private void feed(Camera camera, byte[] frame) throws InterruptedException {
        // The shadow hands the frame to the scanner's preview callback on this thread.
        shadowOf(camera).invokePreviewCallback(frame);
        // The sleep comes first so the decode thread can post its answer before the main looper is
        // drained; if the order were reversed, the answer could arrive after idling and be missed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void frameWithUidComesBackToLoginField() throws Exception {
        LoginActivityOld login = Robolectric.buildActivity(LoginActivityOld.class).setup().get();
        // The uid view is clicked before the QR button, and the last assertion expects only the
        // UID in login_et_ipo.
        login.findViewById(R.id.uid).performClick();
        login.findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(QrcodeScanner.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<QrcodeScanner> controller = Robolectric.buildActivity(QrcodeScanner.class, started.intent).setup();
        QrcodeScanner scanner = controller.get();
        // The surface callback is called by hand so the scanner opens its camera; the camera is
        // then read by reflection from the camera manager's private field.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.svPreview)).getHolder());
        Camera camera = ReflectionHelpers.getField(scanner.getCameraManager(), "camera");

        // 640 × 480 × 3 / 2 = 460800 bytes, which is an NV21 frame (Android's default preview
        // format): a full luminance plane of W*H bytes followed by half as many chroma bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        // All bytes at 0xFF give a uniformly bright frame with nothing to decode.
        Arrays.fill(frame, (byte) 0xFF);
        feed(camera, frame);
        assertFalse(scanner.isFinishing());

        BitMatrix qr = new QRCodeWriter().encode("http://ABC1234.ddns.example/", BarcodeFormat.QR_CODE, 300, 300);
        // Dark modules are written only into the luminance plane, centred in the preview: (640 −
        // 300) / 2 = 170 across and (480 − 300) / 2 = 90 down.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (qr.get(x, y)) frame[(y + 90) * W + x + 170] = 0;
        // The loop stops early once the scanner is finishing, with at most ten attempts.
        for (int i = 0; i < 10 && !scanner.isFinishing(); i++) feed(camera, frame);
        assertTrue(scanner.isFinishing());
        ShadowActivity result = shadowOf(scanner);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("http://ABC1234.ddns.example/", result.getResultIntent().getStringExtra("SCAN_RESULT"));
        controller.pause().stop().destroy();

        // The result goes back with the intent the login screen started. The field then keeps only
        // the first label of the scanned host, so ABC1234.
        shadowOf(login).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        assertEquals("ABC1234", ((EditText) login.findViewById(R.id.login_et_ipo)).getText().toString());
    }
}
