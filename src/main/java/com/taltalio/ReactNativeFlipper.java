package com.taltalio;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Holds only a no-op initializeFlipper, so calling it changes nothing.
 */
public class ReactNativeFlipper {

  /**
   * Does nothing; Flipper is not initialized in this build.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {

  }
}
