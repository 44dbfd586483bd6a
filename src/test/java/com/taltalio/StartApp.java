package com.taltalio;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app from its manifest under Robolectric, launches
 * MainActivity and prints, in the JS side's place, what the running app registered. Surefire's
 * default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Robolectric.setupActivity(MainActivity.class);
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName()
                + " with " + manager.getCurrentReactContext().getCurrentActivity().getClass().getName());
        for (NativeModule module : manager.getCurrentReactContext().getNativeModules()) {
            System.out.println("native module: " + module.getName());
        }
        for (ViewManager viewManager : manager.getViewManagers()) {
            System.out.println("view manager: " + viewManager.getName());
        }
    }
}
