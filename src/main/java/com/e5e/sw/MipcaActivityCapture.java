/*
 * Scans a QR code from the camera's preview frames. onResume opens the camera and onCreate
 * registers for the preview surface; the preview starts only once both exist, whichever comes
 * last. Each frame's luminance goes to a zxing QR reader, and the first decoded text becomes the
 * OK result before the activity finishes. onPause clears the callback, stops the preview and
 * releases the camera, so the next onResume can open it again.
 */
package com.e5e.sw;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

// Reads a QR code from the camera's preview frames and returns it as the extra "result".
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera = null;
	private SurfaceHolder holder = null;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() gives the first back-facing camera, or null when there is none;
		// startPreview then returns early.
		camera = Camera.open();
		startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches a camera that is being
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	// the preview starts once both the camera and the surface are there
	private void startPreview() {
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared so that a later onResume does not attach the preview to a surface that is gone.
		holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (isFinishing()) {
			return; // the first code read is the result
		}
		// The default preview format, NV21, starts with the width×height luminance bytes, and
		// those are all the source reads.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// When a frame holds no readable code, decode throws a ReaderException subtype, which
			// is caught below.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}
}
