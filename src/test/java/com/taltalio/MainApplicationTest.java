/*
 * Starts the app under Robolectric, launches MainActivity, then checks that the React host sees
 * that activity as current and that the registered native modules and view managers match by name
 * and in order. The application instance comes from the test manifest, so the first assertion
 * guards the cast that follows.
 */
package com.taltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsTheAppWithEveryPackageRegistered() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // setupActivity runs create, start and resume, and resume is what hands this activity to
        // the instance manager.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ReactInstanceManager manager = application.getReactNativeHost().getReactInstanceManager();

        assertSame(activity, manager.getCurrentReactContext().getCurrentActivity());
        List<String> modules = new ArrayList<>();
        for (NativeModule module : manager.getCurrentReactContext().getNativeModules()) {
            modules.add(module.getName());
        }
        List<String> views = new ArrayList<>();
        for (ViewManager viewManager : manager.getViewManagers()) {
            views.add(viewManager.getName());
        }
        // Modules are listed in package registration order, and a later module with a repeated
        // name replaces the earlier one in its original position.
        assertEquals(List.of("RNPelveroBatteryInfo", "RNPelveroFileUploader", "RNPelveroImagePicker",
                "SoldaTecViewManager"), modules);
        assertEquals(List.of("SoldaTecViewManager", "Tabeeb3dObjectView"), views);
    }
}
