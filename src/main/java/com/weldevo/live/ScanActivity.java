/*
 * Scans codes with the rear camera and returns the first text found as the result. The camera
 * lives from onResume to onPause, and the preview surface from surfaceCreated to surfaceDestroyed.
 * startPreview is called from both onResume and surfaceCreated because either may come first, and
 * it attaches the surface whenever one exists. Each preview frame goes through a single
 * MultiFormatReader; a successful decode sets RESULT_OK and finishes, and a frame with no code is
 * dropped.
 */
package com.weldevo.live;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prirotro.util.Util;

import java.io.IOException;

/**
 * Scans a QR code with the camera: each preview frame is decoded, and the first text found is
 * returned as extra "qrcode".
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	/**
	 * Null while paused or when the camera could not be opened; every use checks for this.
	 */
	private Camera mCamera = null;
	private SurfaceHolder mHolder = null;
	/**
	 * One reader shared by all frames, reset after each decode attempt.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Locks the screen to portrait, so rotation never recreates the activity while the camera
		// is held.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Camera.open throws RuntimeException when the camera is busy or unavailable; mCamera then
		// stays null and no preview or decoding happens.
		try
		{
			mCamera = Camera.open();
		}
		catch (RuntimeException e)
		{
			Util.trace("camera unavailable: " + e);
		}
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(this);
			startPreview();
		}
	}
	
	@Override
	protected void onPause()
	{
		if (mCamera != null)
		{
			// The callback is cleared before stop and release, so no frame is delivered for a
			// camera that has been released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}
	
	void startPreview()
	{
		if (mCamera != null)
		{
			try
			{
				// Before the surface exists the display is not attached; surfaceCreated calls this
				// again once it is.
				if (mHolder != null)
					mCamera.setPreviewDisplay(mHolder);
			}
			catch (IOException e)
			{
				Util.trace("preview display: " + e);
			}
			mCamera.startPreview();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mHolder = holder;
		startPreview();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Only the holder is dropped; the camera is released in onPause.
		mHolder = null;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Frames can still arrive after finish(); isFinishing stops a second result from being
		// set.
		if (data == null || isFinishing())
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The full frame is used as the crop, unmirrored; PlanarYUVLuminanceSource reads only the
		// first width×height bytes, the luminance plane of the default NV21 preview format.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try
		{
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("qrcode", result.getText());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		catch (NotFoundException e)
		{
			// no code in this frame: wait for the next one
		}
		finally
		{
			// Runs after a success as well as after a miss, so each frame is decoded from a
			// cleared reader.
			mReader.reset();
		}
	}
}
