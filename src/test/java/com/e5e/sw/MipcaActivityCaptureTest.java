/*
 * Runs the QR scanner under Robolectric with frames the test makes itself. scanner builds the
 * activity and fires surfaceCreated so the preview starts on the shadow camera. feed draws a QR
 * code into a frame's luminance plane and delivers it to the preview callback. Tests check that a
 * blank frame leaves the scanner open, and that a scan started from MainActivity's page bridge
 * comes back as a result that the main activity acts on.
 */
package com.e5e.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

	// starts the scanner and its preview as the device would once its surface exists
	private static MipcaActivityCapture scanner(Intent intent) {
		ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Each registered callback gets the event, and the activity is one of them.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// The fake holder never creates a surface itself, so without this call startPreview
			// would find no holder and the preview would not start.
			callback.surfaceCreated(holder);
		}
		return controller.get();
	}

	// a preview frame at the camera's preview size: the code's modules as its luminance, or blank
	private static void feed(MipcaActivityCapture scanner, String text) throws Exception {
		// The camera field is private, so it is read by reflection to learn the preview size and
		// reach the shadow camera.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// width×height×3/2 is the size of an NV21 frame: a full luminance plane, then half as many
		// chroma bytes; for example, 640×480 gives 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// All 255 is white, so a frame with no code drawn holds nothing to decode.
		java.util.Arrays.fill(frame, (byte) 255);
		if (text != null) {
			// Encoded at the full frame size; the writer scales the modules up and adds a white
			// margin around them.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
			for (int y = 0; y < size.height; y++) {
				for (int x = 0; x < size.width; x++) {
					// Dark modules become luminance 0; only the first width×height bytes are
					// written, and the chroma bytes stay 255, which the scanner's luminance source
					// never reads.
					frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
				}
			}
		}
		// Delivers the frame to the callback set by startPreview, so onPreviewFrame runs at once.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void blankFrameIsPassedOver() throws Exception {
		MipcaActivityCapture scanner = scanner(new Intent());
		feed(scanner, null);
		assertFalse(scanner.isFinishing());
		assertNull(shadowOf(scanner).getResultIntent());
	}

	// MainActivity's e5eapi.onQRCode, the scanner reading a frame with the code, and back with its result
	private static void scanFromPage(MainActivity main, String cid, String text) throws Exception {
		MainActivityTest.js(main, "onQRCode", cid);
		// The intent MainActivity started for a result; the scanner is built with it and the
		// result is sent back against it.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		MipcaActivityCapture scanner = scanner(request);
		feed(scanner, text);
		assertTrue(scanner.isFinishing());
		// Hands the scanner's result code and intent to MainActivity as its activity result.
		shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void scanForCid0OpensTheUrl() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With cid 0, the scanned URL opens in NotifiUrlActivity.
		scanFromPage(main, "0", "http://m.portal.example/shop?id=3");
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NotifiUrlActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://m.portal.example/shop?id=3", open.getStringExtra("url"));
	}

	@Test
	public void scanForCid1HandsTheEscapedTextToThePage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		scanFromPage(main, "1", "it's 100%");
		// With cid 1, the text goes into a single-quoted script call. The apostrophe becomes \'
		// and the % becomes \x25, so neither ends the string early nor is read as a percent escape
		// of the javascript: URL.
		assertEquals("javascript:onUrl('it\\'s 100\\x25')",
				shadowOf((WebView) main.findViewById(R.id.wView)).getLastLoadedUrl());
	}
}
