/*
 * Registers SoldaTecViewManager in two roles: as a native module, so JS can call its methods, and
 * as a view manager, so JS can render its view.
 */
package com.soldatec;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class SoldaTecPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The view manager is a module too, so JS can call its checkLidarAvailable.
        return Collections.<NativeModule>singletonList(new SoldaTecViewManager());
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A separate instance from the one handed out as a native module above.
        return Collections.<ViewManager>singletonList(new SoldaTecViewManager());
    }
}
