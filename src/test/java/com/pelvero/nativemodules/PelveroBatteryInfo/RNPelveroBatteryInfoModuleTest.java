/*
 * Drives the battery module through the running app's React context: battery changes are faked
 * with sticky broadcasts, the main looper is idled so receivers run, and each emitted event's
 * level is recorded to check which changes reach JS.
 */
package com.pelvero.nativemodules.PelveroBatteryInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.taltalio.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNPelveroBatteryInfoModuleTest {
    private final ReactContext reactContext = ((MainApplication) RuntimeEnvironment.getApplication())
            .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    private final List<Double> levels = new ArrayList<>();

    /**
     * The level is out of a scale of 100, so 45 should reach JS as 0.45; the broadcast is sticky,
     * so a receiver registered later still gets the latest value.
     */
    private void broadcastLevel(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        reactContext.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emitsLevelChangesUntilReset() {
        // Records the batteryLevel of each emitted event instead of sending it to JS.
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> levels.add(((ReadableMap) data).getDouble("batteryLevel")));
        RNPelveroBatteryInfoModule module =
                (RNPelveroBatteryInfoModule) reactContext.getNativeModule("RNPelveroBatteryInfo");
        // Sent before setup, so the first event can only come from the sticky value.
        broadcastLevel(45);

        module.setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, levels.size());
        assertEquals(0.45, levels.get(0), 1e-6);

        List<Object> answers = new ArrayList<>();
        module.getBatteryLevel(args -> answers.add(args[0]));
        assertEquals(0.45, ((ReadableMap) answers.get(0)).getDouble("batteryLevel"), 1e-6);

        // The same level twice yields one event, so unchanged readings are not emitted again.
        broadcastLevel(60);
        broadcastLevel(60);
        assertEquals(2, levels.size());
        assertEquals(0.60, levels.get(1), 1e-6);

        // After reset no further change is emitted.
        module.reset();
        broadcastLevel(70);
        assertEquals(2, levels.size());
    }
}
