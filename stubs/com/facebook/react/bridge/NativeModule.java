// Stand-in for React Native's bridge NativeModule (host runtime).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
