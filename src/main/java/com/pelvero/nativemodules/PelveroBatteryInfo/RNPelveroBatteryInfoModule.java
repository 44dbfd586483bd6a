/*
 * Reports battery charge to React Native JavaScript as a fraction of full. setup registers a
 * receiver for battery-change broadcasts, and the intent it returns backs getBatteryLevel. So
 * getBatteryLevel needs setup to have run first. Each broadcast whose raw level differs from the
 * last one seen is emitted as an onBatteryStateChanged event. reset unregisters the receiver and
 * clears the stored intent.
 */
package com.pelvero.nativemodules.PelveroBatteryInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNPelveroBatteryInfoModule extends ReactContextBaseJavaModule {

    private static final String TAG = "RNPelveroBatteryInfoModule"; 
    Intent batteryStatus;

    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Starts at -1 so the first broadcast that carries a real level counts as a change.
     */
    int currentBatteryLevel = -1;

    /**
   * The broadcast receiver.
   */
  private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {

        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(rawlevel != currentBatteryLevel){
            // Cast before dividing so the division is not integer division; level 45 with scale
            // 100 gives 0.45 rather than 0.
            float batteryLevel = (float) rawlevel / scale;
            onBatteryStateChanged(batteryLevel);
        }
        // Updated after every broadcast, so repeated equal levels send no further events.
        currentBatteryLevel = rawlevel;
    }
  };

  public RNPelveroBatteryInfoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }


  @ReactMethod
  public void setup() {
      // For this sticky broadcast, registerReceiver returns the latest battery intent, which
      // getBatteryLevel reads later.
      batteryStatus = getReactApplicationContext().registerReceiver(mBatInfoReceiver, ifilter);
  }

  @ReactMethod
  public void reset() {
    getReactApplicationContext().unregisterReceiver(mBatInfoReceiver);
    batteryStatus = null;
  }

  private void onBatteryStateChanged(float batteryLevel) {
	WritableMap event = Arguments.createMap();
      event.putDouble("batteryLevel", batteryLevel);
      sendEvent(getReactApplicationContext(), "onBatteryStateChanged", event);
  }

  @ReactMethod
  public void getBatteryLevel(Callback successCallback) {

    // Reads the intent saved at setup, so the value can be older than the latest broadcast.
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    float batteryLevel = (float) level / scale;
    WritableMap event = Arguments.createMap();
    event.putDouble("batteryLevel", batteryLevel);
    successCallback.invoke(event);
  }

  private void sendEvent(ReactContext reactContext,
                       String eventName,
                       WritableMap params) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  @Override
  public String getName() {
    return "RNPelveroBatteryInfo";
  }
}
