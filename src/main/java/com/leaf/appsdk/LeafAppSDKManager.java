/*
 * Static entry point that keeps process-wide SDK state in public fields (init flag, caller
 * context, storage path, SDK-mode flag). init records these, prepares folders, empties the temp
 * and cache directories and, in SDK mode, loads settings. setUserIdSessionId stores credentials in
 * AppSettings, persists them through AppDatabase, then starts a background group sync.
 * checkAccountAsync sends a verify request and turns the response into a CheckAccountResultEnum
 * delivered through a callback.
 */
package com.leaf.appsdk;

import androidx.annotation.Keep;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.SyncApi;
import app.receiver.GroupSyncApi;

@Keep
public class LeafAppSDKManager {
    @Keep
    public enum CheckAccountResultEnum {
        Success,
        NotFound,
        Error,
        NoInternet
    }

    @Keep
    public interface CheckAccountResult {
        void OnCheckAccountResult(CheckAccountResultEnum result, int userId, String sessionId);
    }

    public static boolean isInited = false;

    public static String storageFolderPath = "";

    public static boolean isAppInForeground = true;

    public static android.content.Context context = null;

    /**
     * Returns true until init picks a mode, because the field defaults to true.
     */
    public static boolean getIsSdkMode() {
        return isSdkMode;
    }

    public static boolean isSdkMode = true;

    public static void init(android.content.Context callerContext, String keyword, String folderPath) {
        // The flag is set before any setup work. If initVariables throws, later init calls still
        // return without retrying.
        if (isInited == false) {
            isInited = true;
            context = callerContext;
            // Example: null gives true, "internal_use" gives false, and any other string such as
            // "abc" gives true.
            isSdkMode = ((keyword == null) ? (true) : (keyword.equals("internal_use") == false));
            // Set before AppUtils.initFolderPaths runs, so that step sees the caller's path.
            storageFolderPath = folderPath;

            // Folder failures are printed and swallowed, so init still goes on to the settings
            // step.
            try {
                AppUtils.initFolderPaths();
                AppUtils.deleteDirectoryContents(new java.io.File(AppUtils.tempDir));
                AppUtils.deleteDirectoryContents(new java.io.File(AppUtils.cacheDir));
            } catch(Exception ignored) {
                ignored.printStackTrace();
            }

            // With the "internal_use" keyword, AppSettings.initVariables is not called here.
            if (isSdkMode) {
                AppSettings.initVariables(callerContext);
            }
        }
    }

    public static void setUserIdSessionId(android.content.Context context, int userId, String sessionId) {
        AppSettings.userId = userId;
        AppSettings.sessionId = sessionId;
        // Values are persisted as strings, for example userId 42 is saved as "42".
        AppDatabase.updateSetting(context, "userid", "" + AppSettings.userId);
        AppDatabase.updateSetting(context, "sessionid", "" + AppSettings.sessionId);

        // Sync starts only with a positive id and a non-empty session; userId 0 or sessionId ""
        // skips it.
        if (AppSettings.userId > 0 && AppSettings.sessionId.length() > 0) {
            // The sync runs on a new thread, so this method returns without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GroupSyncApi.startSynchronous(context);
                }
            }).start();
        }
    }

    public static void clearUserIdSessionId(android.content.Context context) {
        AppUtils.clearUserSession(context, false);
    }

    public static void checkAccountAsync(final android.content.Context callerContext, String email, String phoneNumber, String internalUserId, final CheckAccountResult callback) {
        // The three inputs are URL-encoded into one query string for the relative endpoint.
        SyncApi.requestAsync(callerContext, "user/sdk-verify.php", "email=" + AppUtils.urlEncode(email) +
                "&phone=" + AppUtils.urlEncode(phoneNumber) +
                "&internal_unique_userid=" + AppUtils.urlEncode(internalUserId), new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // A null context always reports Error with userId 0 and an empty session, whatever
                // the response says.
                if (callerContext == null) {
                    callback.OnCheckAccountResult(CheckAccountResultEnum.Error, 0, "");
                    return;
                }
                CheckAccountResultEnum result;
                int userId = 0;
                String sessionId = "";
                if (response.isSuccess()) {
                    result = CheckAccountResultEnum.Success;
                    // Both fields must parse. If "userid" reads 7 and "sessionid" is missing, the
                    // result is Error with userId 7 and sessionId "".
                    try {
                        userId = response.json.getInt("userid");
                        sessionId = response.json.getString("sessionid");
                    } catch (Exception ignored) {
                        result = CheckAccountResultEnum.Error;
                    }
                } else if (response.offline) {
                    result = CheckAccountResultEnum.NoInternet;
                } else if (response.hasStatus(2)) {
                    result = CheckAccountResultEnum.NotFound;
                } else {
                    result = CheckAccountResultEnum.Error;
                }

                // Every path through onResponse ends in one callback call.
                callback.OnCheckAccountResult(result, userId, sessionId);
            }
        });
    }
}
