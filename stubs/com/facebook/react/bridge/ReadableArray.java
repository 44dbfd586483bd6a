// Stand-in for React Native's ReadableArray: an array passed between JS and Java.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
