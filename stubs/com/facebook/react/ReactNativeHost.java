// Stand-in for React Native's ReactNativeHost (host runtime). It holds the app's packages; no JS engine runs.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }
}
