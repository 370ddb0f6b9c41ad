/*
 * Fetches the device's Firebase Cloud Messaging token and registers it with the backend.
 * startFcmRegistration returns early in SDK mode or when AppUtils.canRegisterFcm refuses,
 * otherwise requests the token asynchronously and hands a successful result to uploadPushToken.
 * uploadPushToken stores the token in AppSettings and the local settings table, then posts it with
 * device info when the user is logged in, writing "0" to "pushid_outsync" only after a successful
 * response.
 */
package app.receiver;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.leaf.appsdk.LeafAppSDKManager;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.SyncApi;

public class FcmMessagingService extends FirebaseMessagingService
{
    public static void startFcmRegistration(Activity activity)
    {
        if(LeafAppSDKManager.getIsSdkMode()){
            return;
        }

        if(!AppUtils.canRegisterFcm(activity)){
            //FCM sync conditions not met! Won't sync FCM token
            return;
        }

        AppUtils.logDebug("MyFirebaseMessagingService: startFcmRegistration()");

        // The token arrives on a completion callback; a failed task is dropped here with no retry.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {

                            // Get the FCM token
                            String token = task.getResult();

                            AppUtils.logDebug("MyFirebaseMessagingService: Got FCM Token from OnCompleteListener! = "+ token);

                            //save the new FCM token
                            uploadPushToken(activity, token);

                        }
                    }
                }
        );

    }

    public static void uploadPushToken(Context context, String pushId){

        // AppSettings is loaded from the context before pushId is overwritten and the login state
        // is read below.
        AppSettings.initVariables(context);
        AppSettings.pushId = pushId;

        // The token is stored locally whether or not the upload below happens.
        AppDatabase.updateSetting(context, "pushid", pushId);

        // pushId must be non-null; an empty token is saved locally but never sent.
        if(AppSettings.isLoggedIn() && pushId.length()>0)
        {

            // The form body is built by hand, so the device model and token are URL-encoded to
            // keep characters like & or = from splitting fields.
            SyncApi.requestAsync(context,"user/set-pushid.php",
                    "devicetype=android&phonemodel="+ AppUtils.urlEncode(AppUtils.getDeviceInfo()) +"&pushid="+ AppUtils.urlEncode(pushId)
                    , new SyncApi.ResponseListener() {
                        @Override public void onResponse(SyncApi.ApiResponse resp)
                        {
                            if (resp.isSuccess())
                            {
                                // Only a successful response writes "0"; a failed request leaves
                                // the stored flag as it was.
                                AppDatabase.updateSetting(context, "pushid_outsync", "0");
                            }

                        }

                    });


        }


    }


}
