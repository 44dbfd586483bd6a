/*
 * Drives the live session of the WebRTC Camera2Capturer directly: it reads the capture session,
 * surface, width, height and framerate out of the capturer's private currentSession by reflection,
 * and sends its own repeating preview requests that carry torch flash and digital zoom as a sensor
 * crop. A snapshot replaces the capturer's session with a new one whose only output is a one-image
 * JPEG ImageReader, and fires a single still capture. The image's bytes arrive on the reader's
 * handler thread, where they are passed to a runnable that decodes, rotates and saves them through
 * RNPelveroCameraModule.currentControl. The capturer is then told to change back to its own
 * format. Zoom and flash changes are written into the shared configuration and reported to
 * JavaScript as events.
 */
package com.pelvero.nativemodules.PelveroCamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.gardalor.WebRTCModule.VideoSourceContainer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.webrtc.Camera2Capturer;

class Camera2VideoControl extends CameraVideoControl {
    private static final String TAG = Camera2VideoControl.class.getSimpleName();

    // Camera2Capturer whose private currentSession field is read via reflection
    private static WeakReference<Camera2Capturer> cameraCapturer;

    /**
     * Callback from the latest makeSnapShot call. The failure paths of a snapshot and of
     * setupCameraParameters invoke it too.
     */
    private Callback snapshotCallback;
    /**
     * Holds the current snapshot's reader, which keeps at most one image; it is closed before the
     * next snapshot builds a new one.
     */
    private ImageReader mImageReader;
    /**
     * The handler and thread run the image listener and the save runnable off the caller's thread;
     * stopImageReaderThread joins the thread and sets both to null.
     */
    private Handler mImageReaderHandler;
    private HandlerThread mImageReaderThread;
    /**
     * Set to the snapshot session once it is configured; the preview paths do not use this field
     * and read the capturer's session by reflection instead.
     */
    private CameraCaptureSession cameraCaptureSession;

    /**
     * Runs on mImageReaderHandler's thread. It copies the bytes and closes the Image first, since
     * the reader holds only one image. It then passes the capturer session's width, height and
     * framerate to changeCaptureFormat and reapplies the stored zoom. Any exception here,
     * including a failed unboxing when no session is found, is printed and ends the snapshot
     * through finishFailedSnapshot.
     */
    private ImageReader.OnImageAvailableListener mImageReaderListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // If no image is ready the listener returns without invoking the snapshot
                // callback.
                Image img = reader.acquireLatestImage();
                if (img != null) {
                    ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.capacity()];
                    buffer.get(bytes);
                    img.close();
                    int width = getCameraWidth();
                    int height = getCameraHeight();
                    int framerate = getCameraFramerate();
                    cameraCapturer.get().changeCaptureFormat(width, height, framerate);
                    // Resends the repeating request, built from the stored zoom and flash, on the
                    // session the capturer now holds, and re-emits the zoom value.
                    setupZoom(getZoom());

                    // Decoding and saving run as a separate message on the same thread, so the
                    // listener returns as soon as the bytes are copied.
                    mImageReaderHandler.post(new SaveSnapshotRunnable(snapshotCallback, context.getContentResolver(), bytes));
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishFailedSnapshot();
            }
        }
    };

    /**
     * The class is static, so it keeps no reference to this control; it holds one snapshot's
     * callback and JPEG bytes, and it rotates and saves them through
     * RNPelveroCameraModule.currentControl.
     */
    private static class SaveSnapshotRunnable implements Runnable {

        private final Callback callback;
        private byte[] imgBytes;
        private ContentResolver resolver;

        private SaveSnapshotRunnable(Callback callback, ContentResolver resolver, byte[] imgBytes) {
            this.callback = callback;
            this.resolver = resolver;
            this.imgBytes = imgBytes;
        }

        @Override
        public void run() {
            try {
                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                bmp = RNPelveroCameraModule.currentControl.rotate(bmp);

                String snapshotFilePath = RNPelveroCameraModule.currentControl.getSnapshotFilePath();
                File file = RNPelveroCameraModule.currentControl.saveBitmap(bmp, snapshotFilePath);
                try {
                    callback.invoke(file == null ? null : "file://" + snapshotFilePath);

                } catch (Exception e) {
                    Log.i("Snapshot Error", "Error during snapshot android camera 2");
                    Log.i("Snapshot Error", "Trying to invoke callback multiple times");
                }
            } catch (Exception e) {
                Log.i("Snapshot Error", "Error during snapshot android camera 2");
                // If decoding, rotating or saving fails, the callback gets no arguments, as on the
                // other failure paths.
                callback.invoke();
            }
        }
    }

    /**
     * Keeps the capturer that VideoSourceContainer holds in the static reference, derives maxZoom
     * from the sensor, and pushes the stored flash setting into the running session.
     */
    Camera2VideoControl(String id, ReactApplicationContext context, RNPelveroCameraModule.Configuration currentConfiguration, Activity activity) {
        super(id, context, currentConfiguration, activity);

        // The cast fails with a ClassCastException if the container holds a capturer of another
        // type.
        cameraCapturer = new WeakReference<>((Camera2Capturer) VideoSourceContainer.getInstance().videoCapturer);

        if (manager != null) {
            try {
                Float maxZoomAvailable = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                Log.d(TAG, "MAX ZOOM: " + maxZoomAvailable);
                if (maxZoomAvailable != null) {
                    // Zoom is kept in percent: a max digital zoom of 4.0 becomes 400, and 2.5
                    // becomes 250. Without the characteristic, the base default of 800 stays.
                    maxZoom = Math.round(maxZoomAvailable * 100);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // The flag is set before the request is built because setupBuilder reads
        // configuration.flashIsOn.
        setFlashIsOnAndNotify(currentConfiguration.flashIsOn);
        try {
            CameraCaptureSession session = getCameraCaptureSession();
            if (session != null) {
                CaptureRequest captureBuilder = setupBuilder(session);
                if (captureBuilder != null) {
                    session.setRepeatingRequest(captureBuilder, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh preview request rather than reusing the capturer's own: torch or off from the
     * configuration, a crop from the current zoom, and the capturer's surface as its only target.
     * It returns null when the crop or the surface can't be obtained, and every caller then skips
     * setRepeatingRequest.
     */
    private CaptureRequest setupBuilder(CameraCaptureSession session) {
        Rect rect = getRectForCurrentZoom();
        Surface surface = getCameraSurface();
        if (rect == null || surface == null)
            return null;
        try {
            final CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            //Flash
            if (this.configuration.flashIsOn)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            else
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

            //Zoom
            builder.set(CaptureRequest.SCALER_CROP_REGION, rect);
            builder.addTarget(surface);
            return builder.build();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Stops the WebRTC capturer while the weak reference still holds it, then joins the snapshot
     * thread.
     */
    @Override
    public void stopCapturing() {
        super.stopCapturing();
        if (cameraCapturer != null && cameraCapturer.get() != null) {
            cameraCapturer.get().stopCapture();
        }
        stopImageReaderThread();
    }

    @Override
    public boolean canApplyCameraParameters() {
        return getCameraCaptureSession() != null;
    }

    /**
     * The base class stores both values, and the rebuilt request applies them; with no session the
     * values are only stored.
     */
    @Override
    protected void setupCameraParameters(boolean newFlashIsOnValue, int newZoomValue) {
        super.setupCameraParameters(newFlashIsOnValue, newZoomValue);

        CameraCaptureSession session = getCameraCaptureSession();
        if (session != null) {
            try {
                CaptureRequest captureBuilder = setupBuilder(session);
                if (captureBuilder != null) {
                    session.setRepeatingRequest(captureBuilder, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            	try {
              	// If no snapshot has been requested, snapshotCallback is null; the resulting
              	// exception is caught and logged.
              	snapshotCallback.invoke();
              } catch (Exception ex) {
              	Log.i("Snapshot Error", "Error during snapshot android camera 2");
                	Log.i("Snapshot Error", "Trying to invoke callback multiple times");
              }
            }
        }
    }

    /**
     * Front cameras are left unchanged. Otherwise flashIsOn is set to whether the camera reports a
     * flash unit, so a camera without one ends with flash off and emits false, and the request is
     * resent only when a flash exists.
     */
    @Override
    public void turnOnFlashLight() {
        if (detectIfCameraIsFront()) {
            return;
        }

        Boolean hasFlashAvailable = false;
        CameraCaptureSession session = getCameraCaptureSession();

        if (manager != null) {
            try {
                hasFlashAvailable = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hasFlashAvailable == null) {
            hasFlashAvailable = false;
        }
        setFlashIsOnAndNotify(hasFlashAvailable);

        if (session != null && hasFlashAvailable) {
            try {
                CaptureRequest captureBuilder = setupBuilder(session);
                if (captureBuilder != null) {
                    session.setRepeatingRequest(captureBuilder, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike turnOnFlashLight, this clears the flag only when a session exists and the camera has
     * a flash; otherwise configuration.flashIsOn and the JavaScript state stay as they were.
     */
    @Override
    public void turnOffFlashLight() {
        Boolean hasFlashAvailable = false;
        CameraCaptureSession session = getCameraCaptureSession();
        if (manager != null) {
            try {
                hasFlashAvailable = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null characteristic counts as no flash, so the value is never unboxed while null.
        if (session != null && (hasFlashAvailable != null ? hasFlashAvailable : false)) {
            try {
                setFlashIsOnAndNotify(false);

                CaptureRequest captureBuilder = setupBuilder(session);
                if (captureBuilder != null) {
                    session.setRepeatingRequest(captureBuilder, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * With no capturer session the callback is invoked at once with no arguments. Each snapshot
     * gets a fresh handler thread and image reader; the previous ones are quit, joined and closed
     * first.
     */
    @Override
    public void makeSnapShot(Callback callback, ResolutionType type) {
        this.snapshotCallback = callback;
        final CameraCaptureSession session = getCameraCaptureSession();
        if (session == null) {
            callback.invoke();
            return;
        }
        // quitSafely lets already-queued messages run before the join, so a previous listener or
        // save runnable finishes before its handler is replaced.
        stopImageReaderThread();
        mImageReaderThread = new HandlerThread("SnapshotBackground");
        mImageReaderThread.start();
        mImageReaderHandler = new Handler(mImageReaderThread.getLooper());
        if (mImageReader != null) {
            mImageReader.close();
        }

        final CameraDevice cameraDevice = session.getDevice();

        // Pick the best available size
        int bestWidth = 0;
        int bestHeight = 0;
        // The requested size comes from the resolution type, for example HD gives 1280x720.
        int snapshotWidth = type.getSize()[0];
        int snapshotHeight = type.getSize()[1];
        if (manager != null) {
            try {
                StreamConfigurationMap map = manager.getCameraCharacteristics(cameraID).get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                    if (sizes != null) {
                        //let's look for the smallest size that still covers the requested resolution
                        for (Size size : sizes) {
                            int width = size.getWidth();
                            int height = size.getHeight();
                            // height is at least the requested one and not larger than the best so far
                            if (height >= snapshotHeight && (bestHeight == 0 || height <= bestHeight)
                                    // width is at least the requested one and not larger than the best so far
                                    && width >= snapshotWidth && (bestWidth == 0 || width <= bestWidth)) {
                                bestWidth = width;
                                bestHeight = height;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If no size covers the request, or the sizes can't be read, the reader uses the requested
        // size as given; for example, UHD on a camera whose widest JPEG is 3264 pixels asks for
        // 3840x2160.
        if (bestHeight == 0 || bestWidth == 0) {
            bestWidth = snapshotWidth;
            bestHeight = snapshotHeight;
        }
        // A capacity of one suits acquireLatestImage and the single capture sent below.
        mImageReader = ImageReader.newInstance(bestWidth, bestHeight, ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(mImageReaderListener, mImageReaderHandler);

        try {
            // Creating a session on the device closes the capturer's current session, so the
            // preview stays stopped until the listener or finishFailedSnapshot calls
            // changeCaptureFormat.
            cameraDevice.createCaptureSession(Collections.singletonList(mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            cameraCaptureSession = session;
                            try {
                                final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                // Asks for the lens shading map in the capture result.
                                captureBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
                                // Torch is set only when flash is on; otherwise the flash mode
                                // keeps the still-capture template's default.
                                if (configuration.flashIsOn) {
                                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                }

                                // Set zoom level
                                Rect rect = getRectForCurrentZoom();
                                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);

                                // focus
                                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                captureBuilder.addTarget(mImageReader.getSurface());
                                // The callback only forwards to the base class; the image itself
                                // arrives through the reader's listener.
                                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                                    @Override
                                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                        super.onCaptureCompleted(session, request, result);
                                    }
                                };
                                // Clears anything already submitted to the new session, so the
                                // single still capture is the only request it runs.
                                cameraCaptureSession.stopRepeating();
                                cameraCaptureSession.abortCaptures();
                                cameraCaptureSession.capture(captureBuilder.build(), captureCallback, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                finishFailedSnapshot();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.d(TAG, "Camera not configured");
                            finishFailedSnapshot();
                        }
                    }, null);
        } catch (Exception e) {
            e.printStackTrace();
            // If session creation can't start, the callback is invoked directly, without the
            // format change that finishFailedSnapshot makes.
            callback.invoke();
        }

    }

    /**
     * Ends a snapshot that failed before its image was saved: restarts the capturer in its own
     * format, as the image listener does, and invokes the callback with no arguments. Errors from
     * either step are only logged.
     */
    private void finishFailedSnapshot() {
        try {
            cameraCapturer.get().changeCaptureFormat(getCameraWidth(), getCameraHeight(), getCameraFramerate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            snapshotCallback.invoke();
        } catch (Exception e) {
            Log.i("Snapshot Error", "Trying to invoke callback multiple times");
        }
    }

    /**
     * Waits for the thread to end, then drops both references. If the join is interrupted, the
     * references stay set, and makeSnapShot replaces them anyway.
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


    /**
     * Steps zoom by 20 percentage points within 100 to maxZoom. A step that would cross a bound is
     * undone rather than clamped, so at 390 with a maxZoom of 400, zooming in stays at 390.
     */
    @Override
    public void zoomCameraEnlarge(Boolean zoomIn) {
        int currentZoomValue = getZoom();
        int newZoomValue = currentZoomValue;
        if (zoomIn) {
            newZoomValue = currentZoomValue + 20;
            if (newZoomValue > maxZoom) {
                newZoomValue = newZoomValue - 20;
            }
        } else {
            newZoomValue = currentZoomValue - 20;
            if (newZoomValue < 100) {
                newZoomValue = newZoomValue + 20;
            }
        }
        setupZoom(newZoomValue);
    }

    /**
     * The value is stored first because getRectForCurrentZoom reads it through getZoom. When no
     * crop can be computed, the zoom falls back to 100. In both cases the final value is emitted
     * as UpdateZoomingValue.
     */
    private void setupZoom(int zoomValue) {
        this.configuration.zoom = zoomValue;

        Rect rect = getRectForCurrentZoom();
        if (rect != null) {
            try {
                CameraCaptureSession session = getCameraCaptureSession();
                if (session != null) {
                    CaptureRequest captureBuilder = setupBuilder(session);
                    if (captureBuilder != null) {
                        session.setRepeatingRequest(captureBuilder, null, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            zoomValue = 100;
            this.configuration.zoom = zoomValue;
        }
        setZoomAndNotify(zoomValue);
    }

    private Rect getRectForCurrentZoom() {
        Rect rect = null;
        if (manager != null) {
            try {
                Rect rectSensorSize = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (rectSensorSize != null) {
                    // Visible fraction of the sensor for the current zoom percentage
                    float value = 1.0f / (getZoom() / 100f);
                    // Gives a crop centred on the active array. With a 4000x3000 array at zoom
                    // 200, value is 0.5, deltaX is 2000 and deltaY is 1500, so the rect is (1000,
                    // 750, 3000, 2250); at zoom 100 it covers the whole array.
                    int deltaX = rectSensorSize.width() - Math.round(rectSensorSize.width() * value);
                    int deltaY = rectSensorSize.height() - Math.round(rectSensorSize.height() * value);

                    // Finally, zoom represents the zoomed visible area
                    rect = new Rect(deltaX / 2, deltaY / 2,
                            rectSensorSize.width() - deltaX / 2, rectSensorSize.height() - deltaY / 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rect;
    }

    // Reflection access to the fields of the capturer's private currentSession
    private CameraCaptureSession getCameraCaptureSession() {
        return (CameraCaptureSession) privateFieldCameraGetter("captureSession");
    }

    private Surface getCameraSurface() {
        return (Surface) privateFieldCameraGetter("surface");
    }

    private int getCameraWidth() {
        return (int) privateFieldCameraGetter("width");
    }

    private int getCameraHeight() {
        return (int) privateFieldCameraGetter("height");
    }

    private int getCameraFramerate() {
        return (int) privateFieldCameraGetter("framerate");
    }

    /**
     * Returns null when the capturer is gone, when its session is null, or when a field lookup
     * fails. The int getters then throw a NullPointerException on unboxing, which the listener and
     * finishFailedSnapshot catch.
     */
    private Object privateFieldCameraGetter(String fieldName) {
        Object result = null;
        if (cameraCapturer != null && cameraCapturer.get() != null) {
            Camera2Capturer instance = cameraCapturer.get();
            try {
                // The field is looked up only on the direct superclass of the capturer's runtime
                // class, and the named field only on the session object's own class.
                Field cameraSessionField = instance.getClass().getSuperclass().getDeclaredField("currentSession");
                cameraSessionField.setAccessible(true);
                try {
                    Object cameraSessionInstance = cameraSessionField.get(instance);
                    if (cameraSessionInstance != null) {
                        Field privateField = cameraSessionInstance.getClass().getDeclaredField(fieldName);
                        privateField.setAccessible(true);
                        result = privateField.get(cameraSessionInstance);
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

    /**
     * Returns false when the characteristics can't be read, so a camera whose facing is unknown is
     * treated as not front-facing.
     */
    private Boolean detectIfCameraIsFront() {
        Boolean isFront = false;

        if (manager != null) {
            try {
                Integer lensDirection = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.LENS_FACING);
                if (lensDirection != null && lensDirection == CameraCharacteristics.LENS_FACING_FRONT) {
                    isFront = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isFront;
    }

}
