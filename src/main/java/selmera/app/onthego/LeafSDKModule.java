/*
 * Bridges JavaScript to an external account SDK. loginToLeaf initializes the SDK against the
 * current activity, checks the credentials asynchronously and resolves the promise with a status
 * string. welcomeToLeaf opens the SDK's WelcomeActivity.
 */
package selmera.app.onthego;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.LeafAppSDKManager;

public class LeafSDKModule extends ReactContextBaseJavaModule {

  LeafSDKModule(ReactApplicationContext reactContext){
    super(reactContext);
  }

  @Override
  public String getName() {
    // The key JavaScript uses to find this module in NativeModules.
    return "LeafSDKModule";
  }

  private void initSDK(){
    // Points the SDK at a "leafdirectory" folder inside the app's external files directory.
    LeafAppSDKManager.init(this.getCurrentActivity(),null,this.getCurrentActivity().getExternalFilesDir(null).getAbsolutePath()+"/leafdirectory/");
  }

  @ReactMethod
  public void loginToLeaf(String username, String password, String terminalId, final Promise promise){
    // Initialization runs again on every login call.
    initSDK();
    LeafAppSDKManager.checkAccountAsync(this.getCurrentActivity(), username, password, terminalId, new LeafAppSDKManager.CheckAccountResult() {
      @Override
      public void OnCheckAccountResult(LeafAppSDKManager.CheckAccountResultEnum resultEnum, int userId, String sessionId) {
        switch (resultEnum){
          case Success:
            // The session is stored before the promise resolves, so it is in place when JavaScript
            // sees "Success".
            LeafAppSDKManager.setUserIdSessionId(LeafSDKModule.this.getCurrentActivity(), userId, sessionId);
            promise.resolve("Success");
            break;
          case NoInternet:
            promise.resolve("NoInternet");
            break;
          case NotFound:
            promise.resolve("NotFound");
            break;
          default:
            promise.resolve("Error");
        }
      }
    });
  }

  @ReactMethod
  public void welcomeToLeaf(){
    Intent intent = new Intent(this.getCurrentActivity(), WelcomeActivity.class);
    // Brings an existing WelcomeActivity to the front instead of stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    getCurrentActivity().startActivity(intent);
  }
}
