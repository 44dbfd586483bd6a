// Stand-in for React Native's Promise (the JS side is not here): settled once by a native method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
