// Stand-in for React Native's WritableNativeArray: keeps its items in a Java list instead of native memory.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> items = new ArrayList<>();

    @Override
    public void pushString(String value) {
        items.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        items.add(value);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public String getString(int index) {
        return (String) items.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) items.get(index);
    }
}
