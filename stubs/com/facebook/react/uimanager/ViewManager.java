// Stand-in for React Native's ViewManager: makes the native views of one JS component. Like React
// Native's, it is a native module as well, so JS can call its methods.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.NativeModule;

public abstract class ViewManager<T extends View> implements NativeModule {
    protected abstract T createViewInstance(ThemedReactContext reactContext);
}
