/*
 * Provides the shared base for the camera controls: it keeps the camera id, the React context, the
 * shared Configuration and the activity, and gets the CameraManager from the context. Subclasses
 * change zoom and flash through setZoomAndNotify and setFlashIsOnAndNotify, each of which writes
 * the configuration and emits an event to JavaScript, while setupCameraParameters only stores
 * values. ResolutionType maps integer codes to snapshot sizes.
 */
package com.pelvero.nativemodules.PelveroCamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public abstract class CameraVideoControl {

  /**
   * Uses the percent units of configuration.zoom; subclasses may replace this default with a value
   * read from the camera.
   */
  protected int maxZoom = 800;
  final CameraManager manager;
  protected String cameraID;
  protected ReactApplicationContext context;
  protected RNPelveroCameraModule.Configuration configuration;
  private Activity activity;

  CameraVideoControl(String id, ReactApplicationContext context, RNPelveroCameraModule.Configuration currentConfiguration, Activity activity) {
    this.cameraID = id;
    this.context = context;
    this.configuration = currentConfiguration;
    this.activity = activity;
    this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public abstract void makeSnapShot(Callback callback, ResolutionType resolutionType);

  public void setConfiguration(RNPelveroCameraModule.Configuration configuration) {
    this.configuration = configuration;
  }

  public void stopCapturing() {
  }

  /**
   * By default parameters can't be applied; subclasses that can reach a live session override
   * this.
   */
  protected boolean canApplyCameraParameters() {
    return false;
  }

  public abstract void turnOffFlashLight();

  public abstract void turnOnFlashLight();

  public float getMaxZoom() {
    return maxZoom;
  }

  public String getCameraID() {
    return this.cameraID;
  }

  public int getZoom() {
    return configuration.zoom;
  }

  /**
   * JavaScript receives the value under the key zoomValue in an UpdateZoomingValue event.
   */
  protected void setZoomAndNotify(int newZoomValue) {
    this.configuration.zoom = newZoomValue;

    WritableMap reactParams = Arguments.createMap();
    reactParams.putInt("zoomValue", newZoomValue);
    sendEvent(this.context, "UpdateZoomingValue", reactParams);
  }

  protected void setFlashIsOnAndNotify(boolean newFlashIsOnValue) {
    configuration.flashIsOn = newFlashIsOnValue;
    WritableMap reactParams = Arguments.createMap();
    reactParams.putBoolean("flashValue", newFlashIsOnValue);
    sendEvent(this.context, "UpdateFlashToggleValue", reactParams);
  }

  /**
   * Only stores the values, with no event and no change to the camera; subclasses apply them after
   * calling this.
   */
  protected void setupCameraParameters(boolean newFlashIsOnValue, int newZoomValue) {
    this.configuration.zoom = newZoomValue;
    this.configuration.flashIsOn = newFlashIsOnValue;
  }

  protected void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  public abstract void zoomCameraEnlarge(Boolean isToZoomIn);

  /**
   * Returns one of the Surface.ROTATION_* constants for the activity's default display.
   */
  int getRotation() {
    return activity.getWindowManager().getDefaultDisplay().getRotation();
  }

  Activity getActivity() {
    return activity;
  }

  public enum ResolutionType {
    VGA(0),
    HD(1),
    FHD(2),
    UHD(3);

    /**
     * A raw map from each constant's integer code to the constant, filled once when the enum class
     * is loaded.
     */
    private static Map map = new HashMap<>();

    static {
      for (ResolutionType resolutionType : ResolutionType.values()) {
        map.put(resolutionType.value, resolutionType);
      }
    }

    private int value;

    ResolutionType(int resolutionValue) {
      this.value = resolutionValue;
    }

    /**
     * This overloads Enum.valueOf(String) with a lookup by code; any code outside 0 to 3, such as
     * 4, returns null.
     */
    public static ResolutionType valueOf(int resolutionType) {
      return (ResolutionType) map.get(resolutionType);
    }

    public int getValue() {
      return value;
    }

    /**
     * Returns width first, then height.
     */
    public int[] getSize() {
      switch (this) {
        case VGA:
          return new int[]{640, 480};
        case HD:
          return new int[]{1280, 720};
        case FHD:
          return new int[]{1920, 1080};
        case UHD:
          return new int[]{3840, 2160};
        default:
          return new int[]{};
      }
    }
  }

}
