// Stand-in for React Native's ReactApplication (host runtime; not served by any registry in a usable version).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
