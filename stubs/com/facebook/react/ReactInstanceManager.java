// Stand-in for React Native's ReactInstanceManager (host runtime): keeps the packages the host was built with.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }
}
