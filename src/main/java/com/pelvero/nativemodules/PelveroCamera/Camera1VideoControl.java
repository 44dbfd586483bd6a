/*
 * Controls the android.hardware.Camera behind a WebRTC Camera1Capturer: it reads the camera out of
 * the capturer's current session by reflection, then sets zoom, torch flash and picture size
 * through Camera.Parameters and takes still snapshots. Each operation fetches the camera through
 * getCamera first, and returns early or reports the flash as off when no session is active. A
 * snapshot is taken on the camera's callback, the preview is restarted with the configured flash,
 * and the JPEG bytes go to a background HandlerThread that decodes, rotates and saves them before
 * answering the React callback.
 */
package com.pelvero.nativemodules.PelveroCamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.gardalor.WebRTCModule.VideoSourceContainer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import org.webrtc.Camera1Capturer;

class Camera1VideoControl extends CameraVideoControl {
	private static final String TAG = "Camera1VideoControl";
	private Handler mImageReaderHandler;
	private HandlerThread mImageReaderThread;
	private ResolutionType resolutionType;
	private Boolean cameraHasBeenSetup;

	/**
	 * Static, so every instance shares it and each constructor overwrites it with the capturer
	 * current at that time; being weak, it can be cleared, which callers check.
	 */
	private static WeakReference<Camera1Capturer> cameraCapturer;

	Camera1VideoControl(String trackId, ReactApplicationContext context, RNPelveroCameraModule.Configuration configuration, Activity activity) {
		super(trackId, context, configuration, activity);
		// The cast throws ClassCastException if the shared capturer is not a Camera1Capturer.
		cameraCapturer = new WeakReference<>((Camera1Capturer) VideoSourceContainer.getInstance().videoCapturer);
		cameraHasBeenSetup = false;
		Camera  camera = getCamera();
		// Without an active camera session maxZoom keeps its default.
		if (camera != null) {
			final Camera.Parameters parameters = camera.getParameters();
			List<Integer> range = parameters.getZoomRatios();
			if (parameters.isZoomSupported() && range.size() > 1) {
				// Zoom ratios are in hundredths (100 is 1x); the largest is rounded down to a
				// multiple of 20 and capped at 800, e.g. 587 becomes 580 and 1000 becomes 800.
				int zoomRatio = range.get(range.size()-1);
				zoomRatio = zoomRatio % 20 == 0 ? zoomRatio : zoomRatio - (zoomRatio % 20);
				maxZoom = zoomRatio > 800 ? 800 : zoomRatio;
			}
			if (parameters.isZoomSupported()) {
				// Applies the stored zoom by mapping it to the nearest ratio index at or below it.
				parameters.setZoom(getZoomIndex(camera, getZoom()));
			}
			camera.setParameters(parameters);
		}

		if (configuration.flashIsOn) {
			turnOnFlashLight();
		} else {
			turnOffFlashLight();
		}
	}

	/**
	 * After the base update the hardware zoom is put back to index 0, the first supported ratio,
	 * whatever zoom the configuration holds.
	 */
	@Override public void setConfiguration(RNPelveroCameraModule.Configuration configuration) {
		super.setConfiguration(configuration);
		final Camera camera = getCamera();
		if(camera == null) {
			return;
		}
		final Camera.Parameters parameters = camera.getParameters();
		parameters.setZoom(0);
		camera.setParameters(parameters);
	}

	@Override public void stopCapturing() {
		super.stopCapturing();
		if(cameraCapturer != null && cameraCapturer.get() != null) {
			cameraCapturer.get().stopCapture();
		}
		// Joins the snapshot thread, so a save already queued finishes before this returns.
		stopImageReaderThread();
	}

	@Override public boolean canApplyCameraParameters() {
		return getCamera() != null;
	}

	@Override public void makeSnapShot(Callback callback, ResolutionType resolutionType) {
		final Camera camera = getCamera();
		if (camera == null) {
			// Called with no arguments when no camera session exists.
			callback.invoke();
			return;
		}
		// Any earlier snapshot thread is drained and joined before a new one is started for this
		// picture.
		stopImageReaderThread();
		mImageReaderThread = new HandlerThread("SnapshotBackground");
		mImageReaderThread.start();
		mImageReaderHandler = new Handler(mImageReaderThread.getLooper());
		this.resolutionType = resolutionType;
		// The picture size is worked out once per instance, so a resolutionType passed to later
		// calls is stored but not applied.
		if(!cameraHasBeenSetup) {
			setupCameraPictureSize();
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override public void onPictureTaken(byte[] data, Camera pictureCamera) {
				final Camera.Parameters parameters = camera.getParameters();
				if (configuration.flashIsOn && hasFlash()) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				// takePicture stops the preview, so the flash mode is set again and the preview
				// restarted before saving.
				camera.setParameters(parameters);
				camera.startPreview();
				mImageReaderHandler.post(new SaveSnapshotRunnable(callback, context.getContentResolver(), data));
			}
		});
	}

	/**
	 * quitSafely lets messages already posted run before the looper ends; if join is interrupted
	 * the fields are left set.
	 */
	private void stopImageReaderThread() {
		if (mImageReaderThread == null) {
			return;
		}
		mImageReaderThread.quitSafely();
		try {
			mImageReaderThread.join();
			mImageReaderThread = null;
			mImageReaderHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override public void turnOnFlashLight() {
		final Camera camera = getCamera();
		if (camera == null) {
			setFlashIsOnAndNotify(false);
			return;
		}
		Camera.Parameters p = camera.getParameters();
		// Reports the flash as on only if the camera supports a mode other than off. Only then is
		// torch mode set, since setParameters throws on an unsupported mode.
		boolean hasFlash = hasFlash();
		if (hasFlash) {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
		}
		camera.startPreview();
		setFlashIsOnAndNotify(hasFlash);
	}

	@Override public void turnOffFlashLight() {
		final Camera camera = getCamera();
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(p);
		setFlashIsOnAndNotify(false);
	}

	@Override protected void setupCameraParameters(boolean flashIsOn, int zoom) {
		super.setupCameraParameters(flashIsOn, zoom);
		final Camera camera = getCamera();
		if (camera == null) {
			return;
		}
		final Camera.Parameters parameters = camera.getParameters();
		// Torch is only requested when the camera reports a usable flash mode.
		if (flashIsOn && hasFlash()) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		if (parameters.isZoomSupported()) {
			parameters.setZoom(getZoomIndex(camera, zoom));
		}
		camera.setParameters(parameters);
	}

	/**
	 * False when there is no camera, no current flash mode, or the only supported mode is off.
	 */
	private boolean hasFlash() {
		final Camera camera = getCamera();
		if (camera == null) {
			return false;
		}
		final Camera.Parameters params = camera.getParameters();
		if (params.getFlashMode() == null) {
			// Flash unsupported
			return false;
		}
		List<String> supportedFlashModes = params.getSupportedFlashModes();
		return supportedFlashModes != null && !supportedFlashModes.isEmpty()
				&& !(supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
	}

	@Override public void zoomCameraEnlarge(Boolean enlarge) {
		int newZoom = getZoom();
		final Camera camera = getCamera();
		if (camera == null) {
			return;
		}
		final Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			return;
		}
		if (parameters.isZoomSupported()) {
			// Steps of 20 (0.2x), kept within 100..maxZoom, e.g. with maxZoom 800 a step up from
			// 800 gives 820, which is undone back to 800.
			if (enlarge) {
				newZoom += 20;
				newZoom = newZoom > maxZoom ? newZoom - 20 : newZoom;
			} else {
				newZoom -= 20;
				newZoom = newZoom < 100 ? newZoom + 20 : newZoom;
			}
			parameters.setZoom(getZoomIndex(camera, newZoom));
		}
		// Parameters are written back and the zoom is reported even when zoom is unsupported, in
		// which case newZoom is unchanged.
		camera.setParameters(parameters);
		setZoomAndNotify(newZoom);
	}

	/**
	 * Returns the last index whose ratio is not above zoom, e.g. ratios [100,120,150,200] and zoom
	 * 160 give 2, and a zoom below every ratio gives 0.
	 */
	private int getZoomIndex(Camera camera, int zoom) {
		int zoomIndex = 0;
		final Camera.Parameters parameters = camera.getParameters();
		if (parameters.isZoomSupported()) {
			List<Integer> range = parameters.getZoomRatios();
			for (int i = 0; i < range.size(); i++) {
				if (zoom >= range.get(i)) {
					zoomIndex = i;
				}
			}
		}
		return zoomIndex;
	}

	/**
	 * Runs on the snapshot thread, using the module's current control to rotate, name and write
	 * the image.
	 */
	private static class SaveSnapshotRunnable implements Runnable {
		private final Callback callback;
		private ContentResolver resolver;
		private byte[] imgBytes;

		private SaveSnapshotRunnable(Callback callback, ContentResolver resolver, byte[] imgBytes) {
			this.callback = callback;
			this.resolver = resolver;
			this.imgBytes = imgBytes;
		}

		@Override public void run() {
			Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
			bitmap = RNPelveroCameraModule.currentControl.rotate(bitmap);
			String path = RNPelveroCameraModule.currentControl.getSnapshotFilePath();
			File imageFile = RNPelveroCameraModule.currentControl.saveBitmap(bitmap, path);
			// Answers with a file URI, or null when saving returned no file.
			callback.invoke(imageFile == null ? null : "file://" + path);
		}

	}

	private Camera getCamera() {
		return (Camera) privateFieldCameraGetter("camera");
	}

	// Reads a private field of the capturer's current camera session via reflection
	private Object privateFieldCameraGetter(String fieldName) {
		Object result = null;
		if(cameraCapturer != null && cameraCapturer.get() != null) {
			final Camera1Capturer currentCapturer = cameraCapturer.get();
			try {
				// currentSession is looked up on the superclass of the capturer's runtime class;
				// if it is missing the trace is printed and null is returned, which callers treat
				// as having no camera.
				Field sessionField = currentCapturer.getClass().getSuperclass().getDeclaredField("currentSession");
				sessionField.setAccessible(true);
				try {
					Object session = sessionField.get(currentCapturer);
					if(session != null) {
						// Looked up on the session's runtime class, e.g. "camera" for getCamera.
						Field f = session.getClass().getDeclaredField(fieldName);
						f.setAccessible(true);
						result = f.get(session);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void setupCameraPictureSize() {
		Camera camera = getCamera();
		if(camera != null) {
			final Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			Camera.Size finalSize = sizes.get(0);
			// A size wider than 1280 always replaces the current pick, so the last such size
			// listed wins; otherwise the widest size up to 1280 is kept, e.g. [1920x1080,
			// 1280x720, 640x480] gives 1920x1080.
			for (Camera.Size size : sizes) {
				if ((size.width > finalSize.width && size.width <= 1280) ||
						size.width > 1280) {
					finalSize = size;
				}
			}
			if (resolutionType != null) {
				int w = resolutionType.getSize()[0];
				int h = resolutionType.getSize()[1];
				// The requested resolution is used only if the camera supports it and it fits inside
				// the chosen size in both dimensions, e.g. 640x480 inside 1920x1080 is used, while
				// 1920x1440 is not.
				if (!(w > finalSize.width || h > finalSize.height) && sizes.contains(camera.new Size(w, h))) {
					// The chosen Size object from the list is changed in place.
					finalSize.width = w;
					finalSize.height = h;
				}
			}
			parameters.setPictureSize(finalSize.width, finalSize.height);
			camera.setParameters(parameters);
			// Set only when a camera was present, so a call without a session is retried on the
			// next snapshot.
			cameraHasBeenSetup = true;
		}
	}
}
