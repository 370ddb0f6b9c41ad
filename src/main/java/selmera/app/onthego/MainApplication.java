/*
 * Application entry point that hosts React Native. Its host builds the autolinked package list
 * plus LeafPackage, turns off developer support and loads the "index" module. onCreate registers
 * orientation lifecycle callbacks and then initializes SoLoader.
 */
package selmera.app.onthego;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        // Developer support off disables the dev menu and dev-server loading.
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<ReactPackage> packages = new PackageList(this).getPackages();

      // LeafPackage is an in-app package that PackageList does not include, so it is added by
      // hand.
      packages.add(new LeafPackage());
      return packages;
    }

      @Override
      protected String getJSMainModuleName() {
        // Name of the JavaScript entry module in the bundle.
        return "index";
      }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.registerActivityLifecycleCallbacks(org.wonday.orientation.a_2.a());

        // SoLoader must be initialized before React Native loads its native libraries.
        SoLoader.init(this, /* native exopackage */ false);
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }

    private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
    }
}
