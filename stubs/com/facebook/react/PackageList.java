// Stand-in for the PackageList that React Native autolinking generates at build time (host runtime).
// No autolinked library packages exist here, so the list starts empty; it is mutable for the app's own.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<ReactPackage>();
    }
}
