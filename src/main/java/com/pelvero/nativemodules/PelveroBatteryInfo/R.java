package com.pelvero.nativemodules.PelveroBatteryInfo;

public final class R {
    private R() {}
}
