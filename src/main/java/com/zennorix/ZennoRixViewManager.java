/*
 * Registers a native view under the JavaScript name "Tabeeb3dObjectView" that shows as a plain
 * gray View and accepts a "source" map prop.
 */
package com.zennorix;

import android.graphics.Color;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ZennoRixViewManager extends SimpleViewManager<View> {

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * React Native matches the JavaScript component to this manager by this name, which getName
     * returns.
     */
    public static final String REACT_CLASS = "Tabeeb3dObjectView";

    @Override
    public View createViewInstance(ThemedReactContext reactContext) {
        View view = new View(reactContext);
        view.setBackgroundColor(Color.GRAY);
        return view;
    }

    @ReactProp(name = "source")
    public void setSource(View view, ReadableMap source) {
    }
}
