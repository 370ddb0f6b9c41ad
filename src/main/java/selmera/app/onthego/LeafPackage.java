/*
 * Registers LeafSDKModule as the only native module, with no view managers, so React Native
 * exposes it to JavaScript once MainApplication adds this package.
 */
package selmera.app.onthego;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeafPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext){
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new LeafSDKModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext){
        // The module adds no native UI components.
        return Collections.emptyList();
    }
}
