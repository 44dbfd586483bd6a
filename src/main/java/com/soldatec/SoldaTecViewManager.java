package com.soldatec;

import android.graphics.Color;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class SoldaTecViewManager extends SimpleViewManager<View> {
  /**
   * JS looks up the native view by this name.
   */
  public static final String REACT_CLASS = "SoldaTecViewManager";

  @Override
  public View createViewInstance(ThemedReactContext reactContext) {
    return new View(reactContext);
  }

  @ReactProp(name = "color")
  public void setColor(View view, String color) {
      // Color.parseColor takes forms like "#RRGGBB" or "red" and throws IllegalArgumentException
      // on any string it cannot parse. A removed or reset prop arrives as null and clears the color.
      view.setBackgroundColor(color == null ? Color.TRANSPARENT : Color.parseColor(color));
  }

  // This is used to receive the requests from React Native - checks if lidar is available
  @ReactMethod
  public void checkLidarAvailable(Promise promise) {
    // Always resolves false, so JS sees lidar as unavailable.
    promise.resolve(false);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
