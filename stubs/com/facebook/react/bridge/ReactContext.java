// Stand-in for React Native's ReactContext: the app's context as the bridge sees it. It holds the
// native modules, the current activity and its listeners, and the JS modules that the JS side's
// stand-in hands in (no JS engine runs here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private final Set<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModules(Collection<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules.values();
    }

    /**
     * The JS side hands in its implementation of a JS module, such as the device event emitter.
     */
    public synchronized <T> void setJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public synchronized <T> T getJSModule(Class<T> jsInterface) {
        T module = jsInterface.cast(jsModules.get(jsInterface));
        if (module == null) {
            throw new IllegalStateException("No JS module " + jsInterface.getName());
        }
        return module;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
