/*
 * Application entry point for React Native: it holds a single ReactNativeHost whose package list
 * decides which native modules and view managers the app exposes, and on creation it passes that
 * host's instance manager to ReactNativeFlipper's initializer.
 */
package com.taltalio;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.pelvero.nativemodules.PelveroBatteryInfo.RNPelveroBatteryInfoPackage;
import com.pelvero.nativemodules.PelveroFileUploader.RNPelveroFileUploaderPackage;
import com.pelvero.nativemodules.PelveroImagePicker.RNPelveroImagePickerPackage;
import com.soldatec.SoldaTecPackage;
import com.zennorix.ZennoRixPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // React Native asks each of these packages for its modules and view managers; a package left
      // out of this list is invisible to JS.
      return Arrays.asList(
          new RNPelveroBatteryInfoPackage(),
          new RNPelveroFileUploaderPackage(),
          new RNPelveroImagePickerPackage(),
          new SoldaTecPackage(),
          new ZennoRixPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
