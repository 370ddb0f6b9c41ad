/*
 * Sends requests to the app server, turns each reply into an ApiResponse, and writes synced data
 * into the local database. requestSyncInternal (form body) and sendRequest (multipart map) add
 * session, user, app and optional device-status fields, and prefix relative paths with the API
 * base URL. requestAsyncInternal and postRequestWithFilesAsIntent run these on a new thread and
 * hand the response to a ResponseListener on the main looper. Feature calls pass through an
 * optional confirm dialog to a worker that updates comma-separated id lists in AppSettings and the
 * settings table. The apply...Sync methods upsert rows in transactions and then raise
 * notifications.
 */
package app.net;

import app.model.Announcement;
import app.model.BaseActivity;
import app.model.ChatMessage;
import app.model.DeepLinkRule;
import app.model.KeyValue;
import app.model.NfcTag;

import app.address.AddressDatabase;
import app.address.AppDatabase;
import app.home.MainApplication;
import app.nfc.NfcCheckInActivity;
import app.util.AppUtils;
import app.util.NetworkHelper;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import com.leaf.app.chat.ChatActivity;
import com.leaf.app.chat.ChatDialogActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.iwantto.SmartLockActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.SoundResIds;
import com.leaf.appsdk.StringRes;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the two public flags below are shared by all callers. They are
 * written both when a request starts and inside its main-thread callback.
 */
public class SyncApi {

    /**
     * Reset to false by refreshChatAsync before each chat request. applyChatSync sets it to true
     * when an incoming row has type audio, reads it to decide whether to open ChatDialogActivity,
     * and resets it at the end.
     */
    public static boolean __audioChatReceived = false;
    /**
     * True from the start of refreshAnnouncementAsync until its callback has applied the result.
     * While it is set, a second refresh builds its payload with withFeedback false, so an
     * overlapping request does not attach the queued offline feedback again.
     */
    public static boolean refreshingAnnouncement = false;
    /**
     * Holds one parsed server reply. The constructor fills the fields from a JSON object, a
     * "<status>|<payload>" string or a bare status code, then runs executeResponseActions, so
     * building an instance can play a sound, open a web view or show a popup.
     */
    public static class ApiResponse {
        /**
         * May be null: requestSyncInternal builds a response with no context for an unrecognised
         * caller, and every block of executeResponseActions checks for this before acting.
         */
        public Context context;
        /**
         * Unparsed reply text, kept so the error helpers and sync callbacks can log exactly what
         * the server sent.
         */
        public String rawData;
        /**
         * isSuccess treats only 1 as success. The parser sets -1 for replies it cannot read, -99
         * goes with offline, and 0 while logged in makes both request methods clear the session.
         */
        public int status;
        /**
         * Set when the reply, or the payload after the pipe, is a JSON object. It stays null for
         * bare codes, arrays and plain-text payloads.
         */
        public JSONObject json;
        /**
         * Filled from the optional "array" key, or from a pipe payload that starts with "[".
         */
        public JSONArray array;
        /**
         * Defaults to an empty string from the "string" key. For a pipe reply with a non-JSON
         * payload it holds that payload text.
         */
        public String message;
        /**
         * Server-supplied error text. optString without a default yields an empty string when the
         * key is absent, and errorMessage then falls back to text based on the status.
         */
        public String error;
        /**
         * True only when the raw reply is exactly "-99". applySettingsSync checks it so offline
         * NFC touches are kept when no answer came back.
         */
        public boolean offline = false;
        /**
         * Replaces the default error title in showError when non-empty.
         */
        public String popupTitle;
        /**
         * Set by the first web-view or popup action that fires. At most one of the two runs per
         * response, and a repeated call to executeResponseActions does not run it again.
         */
        public boolean actionsExecuted = false;
        /**
         * Set only when disable_original_popup equals 1, in which case showError logs instead of
         * showing a dialog. Any other value or a missing key keeps the popup.
         */
        public boolean disablePopupError = false;
        /**
         * Same rule for disable_original_toast and showToastError.
         */
        public boolean disableToastError = false;

        /**
         * Parses in a fixed order: the two special codes first, then a JSON object, then the pipe
         * or bare-code forms in the catch. The JSON attempt still runs after a special code is
         * recognised, so for "-99" the fallback path recomputes status from the bare text while
         * offline stays true.
         */
        public ApiResponse(Context ctx, String raw) {
            context = ctx;
            rawData = raw;
            // Only these two exact strings are recognised here. "-99" also marks the response
            // offline, which errorMessage turns into the no-connection text. "-97" leads the
            // request methods to post the server-rejected toast.
            if (raw.equals("-99")) {
                status = AppUtils.parseIntOrZero("-99");
                offline = true;
            } else if (raw.equals("-97")) {
                status = AppUtils.parseIntOrZero("-97");
            }
            try {
                // json is assigned before status_code is read. A JSON object without status_code
                // therefore keeps its json field but throws here, and gets its status from the
                // fallback parsing in the catch; the other keys stay unset.
                json = new JSONObject(raw);
                status = json.getInt("status_code");
                array = json.optJSONArray("array");
                message = json.optString("string", "");
                error = json.optString("error");
                popupTitle = json.optString("popup_title");
                disablePopupError = json.optInt("disable_original_popup") == 1;
                disableToastError = json.optInt("disable_original_toast") == 1;
            } catch (JSONException je) {
                // Not JSON: either "<status>|<payload>" or a bare status code
                try {
                    // The pipe form counts only when the text before the first "|" parses as an
                    // integer. 99999 is the parse-failure default, so a prefix of exactly 99999 is
                    // treated as having no status. Example: "a|b" fails this test and reaches the
                    // bare-code branch.
                    if (raw.contains("|") && AppUtils.parseIntOrDefault(raw.substring(0, raw.indexOf("|")), 99999) != 99999) {
                        // Everything after the first pipe is the payload, so later pipes stay in
                        // it: "1|x|y" gives payload "x|y".
                        String payload = raw.substring(raw.indexOf("|") + 1);
                        // The payload's first character picks its type: "[" becomes array, "{"
                        // becomes json, and anything else is kept as message. Example: "2|Saved"
                        // gives message "Saved" and status 2.
                        if (payload.startsWith("[")) {
                            array = new JSONArray(payload);
                        } else if (payload.startsWith("{")) {
                            json = new JSONObject(payload);
                        } else {
                            message = payload;
                        }
                        // Status is assigned only after the payload parses. A payload starting
                        // with "[" or "{" that is not valid JSON throws to the inner catch, so the
                        // reply ends with status -1 instead of its prefix code.
                        status = AppUtils.parseIntOrZero(raw.substring(0, raw.indexOf("|")));
                    } else {
                        // Bare-code form: the whole text must parse as an integer, otherwise
                        // status becomes -1. Example: "-97" keeps -97, while "OK" gives -1.
                        int code = AppUtils.parseIntOrDefault(raw, 99999);
                        status = code == 99999 ? -1 : code;
                    }
                } catch (JSONException je2) {
                    // Logs the full raw reply alongside the stack trace. The response still
                    // completes with status -1 and then runs its actions.
                    AppUtils.logDebug("rawData=" + rawData);
                    je2.printStackTrace();
                    status = -1;
                }
            }
            // Runs inside the constructor, so actions fire on whichever thread builds the
            // response. requestAsyncInternal builds it on its worker thread, which is why the
            // popup branches post through runOnUiThread.
            executeResponseActions();
        }

        /**
         * Success means status 1 only. Other positive codes, such as 2, which joinGroup handles as
         * a pending request, do not count as success.
         */
        public boolean isSuccess() {
            return hasStatus(1);
        }

        public boolean hasStatus(int s) {
            return status == s;
        }

        /**
         * Parses the string with parseIntOrZero and compares it with status. The request methods
         * use it with "-97" to detect a server rejection.
         */
        public boolean matchesStatus(String s) {
            return AppUtils.parseIntOrZero(s) == status;
        }

        /**
         * Chooses the text to show: the server's error string first, then the no-connection text
         * for -99, then the generic text for any other negative status. A positive status without
         * error text, such as 2, yields an empty string, so the show methods display nothing.
         */
        public String errorMessage(Context ctx) {
            if (error != null && error.length() > 0) {
                return error;
            }
            // Compares the decimal text of status with "-99", which matches exactly when status
            // equals -99.
            if (("" + status).equals("-99")) {
                return ctx.getString(StringRes.noConnection);
            }
            if (status < 0) {
                return ctx.getString(StringRes.genericError);
            }
            return "";
        }

        /**
         * Shows a toast only when errorMessage is non-empty and the server did not disable toasts.
         * The raw reply is logged in every case.
         */
        public void showToastError(Context ctx) {
            String logMsg;
            if (disableToastError) {
                logMsg = "API. toastError disabled";
            } else {
                String msg = errorMessage(ctx);
                if (msg.length() > 0) {
                    AppUtils.showToast(ctx, msg);
                }
                logMsg = "API. toastError: " + rawData;
            }
            AppUtils.logDebug(logMsg);
        }

        /**
         * Cancelable dialog with no button listener.
         */
        public void showErrorDialog(Context ctx) {
            showError(ctx, null, true);
        }

        /**
         * Same as showErrorDialog, but passes the caller's listener on to the message box.
         */
        public void showPopupError(Context ctx, OnClickListener listener) {
            showError(ctx, listener, true);
        }

        /**
         * Builds the title from errorTitle, replaced by popupTitle when the server sent one, and
         * shows a message box only if errorMessage is non-empty. When disablePopupError is set,
         * nothing is shown and only the log line is written.
         */
        public void showError(final Context ctx, final OnClickListener listener, final boolean cancelable) {
            String logMsg;
            if (disablePopupError) {
                logMsg = "API. popupError disabled";
            } else {
                final String msg = errorMessage(ctx);
                if (msg.length() > 0) {
                    String title = ctx.getString(StringRes.errorTitle);
                    if (popupTitle != null && popupTitle.length() > 0) {
                        title = popupTitle;
                    }
                    UiHelper.showMessageBoxCancelable(ctx, title, msg, listener, cancelable);
                }
                logMsg = "API. popupError: " + rawData;
            }
            AppUtils.logDebug(logMsg);
        }

        /**
         * Handles server-driven side effects in three steps. The sound step runs whenever
         * sound_alert is present. The web-view and popup steps both need an Activity context and
         * an unset actionsExecuted, so when a reply carries both, only the web view opens.
         */
        public void executeResponseActions() {
            if (context != null && json != null && json.optString("sound_alert").length() > 0) {
                String key = json.optString("sound_alert");
                int id = 0;
                // Looks up the sound id by matching sound_alert against the public field names of
                // SoundResIds through reflection. An unknown name, or a field that cannot be read
                // as an int, leaves id at 0 and no sound plays.
                for (Field f : SoundResIds.class.getFields()) {
                    if (f.getName().equals(key)) {
                        try {
                            id = f.getInt(null);
                        } catch (Exception e) {
                            // ignore
                        }
                        // Stops at the first matching name, whether or not reading its value
                        // succeeded.
                        break;
                    }
                }
                if (id != 0) {
                    AppUtils.playSound(context, id);
                }
            }
            if (!actionsExecuted && context != null && (context instanceof Activity) && json != null && json.optString("webview_open_url").length() > 0) {
                actionsExecuted = true;
                // webview_open_url_app_login defaults to 1, so the URL goes through buildAuthUrl
                // unless the server explicitly sends 0.
                boolean useSession = json.optInt("webview_open_url_app_login", 1) == 1;
                // optString with a null default gives null when no title is sent, and that null is
                // passed on to openWebView.
                String title = json.optString("webview_open_title", null);
                String url = useSession
                        ? AppUtils.buildAuthUrl(context, json.optString("webview_open_url"))
                        : json.optString("webview_open_url");
                AppUtils.openWebView(context, url, true, title);
                // Any non-empty value, including "0", finishes the current Activity after the web
                // view opens.
                if (json.optString("webview_open_finish_current").length() > 0) {
                    ((Activity) context).finish();
                }
            }
            // The title, message, labels and prompt keys are read once here. The button handlers
            // below read their URL and activity keys from json at click time.
            if (!actionsExecuted && context != null && (context instanceof Activity) && json != null && json.optString("popup_message_text").length() > 0) {
                actionsExecuted = true;
                final String title = json.optString("popup_title_text", "");
                final String message = json.optString("popup_message_text", "");
                // Only the exact string "1" makes the popup cancelable, and only the one-button
                // dialog uses the flag.
                final boolean cancelable = json.optString("popup_cancelable").equals("1");
                final String button1 = json.optString("popup_button_text", "");
                final String button2 = json.optString("popup_button_text2", "");
                final String promptTitle = json.optString("popup_prompt_text_title", "");
                final String returnUrl = json.optString("popup_prompt_text_return_url", "");
                // A popup with both a prompt title and a return URL becomes a text-input dialog.
                // If either is empty, the button popup below is shown instead.
                if (promptTitle.length() > 0 && returnUrl.length() > 0) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            String msg = message;
                            if (msg.length() > 0) {
                                // Puts the prompt title under the message after a blank line, or
                                // uses it alone when the message is empty.
                                msg = msg + "\n\n" + promptTitle;
                            } else {
                                msg = promptTitle;
                            }
                            UiHelper.showTextInputDialog(context, title, msg, "", context.getString(StringRes.submit), context.getString(StringRes.cancel), new UiHelper.OnTextEnteredListener() {
                                public void onTextEntered(String text) {
                                    // Null or empty input sends nothing and shows nothing.
                                    if (text != null && text.length() != 0) {
                                        // Every "%s" in the return URL is replaced by the
                                        // URL-encoded input. The result is sent with requestAsync,
                                        // so session and app fields are added as for any other
                                        // request.
                                        String url = returnUrl.replace("%s", AppUtils.urlEncode(text));
                                        requestAsync(context, url, "", new ResponseListener() {
                                            public void onResponse(ApiResponse resp) {
                                                if (resp != null) {
                                                    AppUtils.logDebug(returnUrl + " ; response=" + resp.rawData);
                                                    // Only status 1 shows the saved toast. Everything
                                                    // else goes through showToastError, which shows
                                                    // nothing for positive codes without error text.
                                                    if (resp.isSuccess()) {
                                                        AppUtils.showToastFromResource(context, StringRes.saved);
                                                    } else {
                                                        resp.showToastError(context);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }, null);
                        }
                    });
                } else {
                    // First button: a non-empty popup_button_url wins. Otherwise a native screen
                    // is started only when both the activity name and the intent array are
                    // present. With neither, the handler does nothing.
                    OnClickListener handler1 = new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String url = json.optString("popup_button_url", "");
                            if (url.length() > 0) {
                                // Session wrapping is opt-in here: only
                                // popup_button_url_use_app_session = 1 runs buildAuthUrl. For
                                // webview_open_url, by contrast, wrapping is the default.
                                if (json.optInt("popup_button_url_use_app_session") == 1) {
                                    url = AppUtils.buildAuthUrl(context, url);
                                }
                                // Value 1 opens the app's web view; any other value hands the URL
                                // to openUrl.
                                if (json.optInt("popup_button_url_use_internal_browser") == 1) {
                                    AppUtils.openWebView(context, url, true, null);
                                } else {
                                    AppUtils.openUrl(context, url);
                                }
                            } else if (json.optString("popup_button_android_activity").length() > 0 && json.optJSONArray("popup_button_android_intent") != null) {
                                try {
                                    String activity = json.getString("popup_button_android_activity");
                                    // The intent array is turned into KeyValue pairs and passed
                                    // with the activity name to DeepLinkRule.startNativeAction. A
                                    // malformed entry throws JSONException, which is only logged.
                                    ArrayList<KeyValue> intent = KeyValue.listFromJson(json.getJSONArray("popup_button_android_intent"));
                                    DeepLinkRule.startNativeAction(context, activity, intent, null);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }
                    };
                    // The second button mirrors the first, reading the same keys with a "2"
                    // suffix.
                    OnClickListener handler2 = new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String url = json.optString("popup_button_url2", "");
                            if (url.length() > 0) {
                                if (json.optInt("popup_button_url2_use_app_session") == 1) {
                                    url = AppUtils.buildAuthUrl(context, url);
                                }
                                if (json.optInt("popup_button_url2_use_internal_browser") == 1) {
                                    AppUtils.openWebView(context, url, true, null);
                                } else {
                                    AppUtils.openUrl(context, url);
                                }
                            } else if (json.optString("popup_button_android_activity2").length() > 0 && json.optJSONArray("popup_button_android_intent2") != null) {
                                try {
                                    String activity = json.getString("popup_button_android_activity2");
                                    ArrayList<KeyValue> intent = KeyValue.listFromJson(json.getJSONArray("popup_button_android_intent2"));
                                    DeepLinkRule.startNativeAction(context, activity, intent, null);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }
                    };
                    // An empty second-button label picks a single-button box that honours
                    // popup_cancelable. With two labels, showConfirmDialog is used and the
                    // cancelable flag is not passed.
                    if (button2.length() == 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                UiHelper.showMessageBoxWithButtonCancelable(context, title, message, button1, handler1, cancelable);
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                UiHelper.showConfirmDialog(context, title, message, button1, button2, handler1, handler2);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Parameters and file parts for one request. The LinkedHashMap keeps insertion order, so
     * buildQueryString emits keys in the order they were put.
     */
    public static class FormPayload {
        public LinkedHashMap<String, String> params = new LinkedHashMap<>();
        public ArrayList<NetworkHelper.FilePart> files = new ArrayList<>();

        /**
         * Joins entries as key=value with "&" and does no encoding, so values must already be
         * URL-encoded for a form body. Example: {a=1, b=2} gives "a=1&b=2"; an empty map gives "".
         */
        public String buildQueryString() {
            String result = "";
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() > 0) {
                    result = result + "&";
                }
                result = result + entry.getKey() + "=" + entry.getValue();
            }
            return result;
        }
    }

    /**
     * Both async helpers call onResponse on the main looper, and any exception it throws is caught
     * and logged there.
     */
    public interface ResponseListener {
        void onResponse(ApiResponse response);
    }

    // === Announcement / Feedback ===

    public static void refreshAnnouncementAsync(final Context context, final Runnable callback) {
        // withFeedback is the inverse of the in-flight flag, so queued offline feedback is
        // attached only when no other announcement refresh is running.
        final FormPayload payload = buildAnnouncementPayload(context, !refreshingAnnouncement);
        final String requestUrl = "announcement/get-announcement-and-chat-v2.php";
        AppUtils.logDebug("refreshAnnouncementAsync() param=" + payload.buildQueryString());
        // Set after the payload is built, so this call still includes feedback when no refresh was
        // running before it.
        refreshingAnnouncement = true;
        ResponseListener listener = new ResponseListener() {
            public void onResponse(ApiResponse response) {
                AppUtils.logDebug("refreshAnnouncementAsync() response=" + response.rawData);
                // fullSync is true here, so applyAnnouncementSync first removes local rows with
                // sent = 2 before storing the server's topics.
                applyAnnouncementSync(context, response, callback, true);
                // Cleared on the main looper after the result has been written.
                refreshingAnnouncement = false;
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).setProgressVisible(false);
                }
            }
        };
        // Feedback images force the multipart path, where the map itself is sent and sendRequest
        // adds the session and app fields as entries. Without files, buildQueryString flattens the
        // map into a normal form request.
        if (payload.files.size() > 0) {
            postRequestWithFilesAsIntent(context, requestUrl, payload.params,
                    payload.files, listener, null);
        } else {
            requestAsync(context, requestUrl, payload.buildQueryString(), listener);
        }
    }

    /**
     * Runs postRequest on a new thread and posts the listener, then afterResponse, to the main
     * looper. afterResponse runs even when listener is null. sendRequest adds its fields directly
     * into the params map passed here.
     */
    public static void postRequestWithFilesAsIntent(final Context context, final String url, final HashMap<String, String> params,
                                                    final ArrayList<NetworkHelper.FilePart> files, final ResponseListener listener, final Runnable afterResponse) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final ApiResponse response = postRequest(context, url, params, files);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                if (listener != null) {
                                    listener.onResponse(response);
                                }
                                if (afterResponse != null) {
                                    afterResponse.run();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public static void postWithFilesAsync(Context context, String url, Map<String, String> params,
                                          ArrayList<NetworkHelper.FilePart> files, ResponseListener listener, Runnable afterResponse) {
        // Copies the caller's map into a new LinkedHashMap first, so the fields sendRequest adds
        // do not appear in the caller's own map.
        postRequestWithFilesAsIntent(context, url, new LinkedHashMap<String, String>(params), files, listener, afterResponse);
    }

    /**
     * With useConfirm, the request is sent only after the yes button; the second listener is null.
     * splitKey is passed through to respondJoinRequest unchanged.
     */
    public static void respondJoinRequestConfirm(BaseActivity activity, final int friendId, final int groupId, final String splitKey, final boolean approve, final Runnable callback, final boolean showLoading, boolean useConfirm) {
        if (useConfirm) {
            int messageRes = approve ? StringRes.confirmAccept : StringRes.confirmReject;
            final BaseActivity act = activity;
            UiHelper.showConfirmDialog(activity, activity.getString(StringRes.confirmTitle),
                    activity.getString(messageRes), activity.getString(StringRes.yes), activity.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    respondJoinRequestAction(act, friendId, groupId, splitKey, approve, callback, showLoading);
                }
            }, null);
        } else {
            respondJoinRequest(activity, friendId, groupId, splitKey, approve, callback, showLoading);
        }
    }

    /**
     * Action 1 shares the user's location with friendId.
     */
    public static void addLocationPublicTo(Context context, int friendId, Runnable callback, boolean useConfirm) {
        setLocationPublicToWithConfirm(context, 1, friendId, callback, useConfirm);
    }

    /**
     * Action 1 picks the share wording; any other action picks the unshare wording. The worker
     * sends adduserid only for 1 and removeuserid otherwise.
     */
    public static void setLocationPublicToWithConfirm(final Context context, final int action, final int friendId, final Runnable callback, boolean useConfirm) {
        if (useConfirm) {
            int messageRes = StringRes.confirmUnshareLocation;
            if (action == 1) {
                messageRes = StringRes.confirmShareLocation;
            }
            UiHelper.showConfirmDialog(context, context.getString(StringRes.confirmTitle),
                    context.getString(messageRes), context.getString(StringRes.yes), context.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setLocationPublicToAction(context, action, friendId, callback);
                }
            }, null);
        } else {
            setLocationPublicTo(context, action, friendId, callback);
        }
    }

    // === Address Book ===

    public static void syncCountryStates(final Context context, int countryId, final boolean showMessage,
                                         final Runnable onSuccess, final Runnable onFailure) {
        // A zero country id reports failure at once, without any request.
        if (countryId == 0) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }
        AppUtils.logDebug("API.syncAllStateCityDB()");
        String url = "address/sync-country.php";
        String params = "id_country=" + countryId + "&md5=" + AddressDatabase.getStoredMd5(context);
        // On status 1 the reply json goes to AddressDatabase.saveAddressUpdate together with
        // showMessage. Any other status runs onFailure without showing an error.
        requestAsync(context, url, params, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    AddressDatabase.saveAddressUpdate(context, response.json, showMessage);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
    }

    // === Emergency Contacts ===

    public static void removeEmergencyContact(Context context, int friendId, Runnable callback, boolean useConfirm) {
        // Maps to action "remove". setEmergencyContact treats every action other than "add" as
        // removal.
        setEmergencyContactConfirm(context, "remove", friendId, callback, useConfirm);
    }

    /**
     * Sends a request only when friendId is not already in the comma-separated sentFriendRequests
     * list; otherwise a pending-request message is shown. Example: with "12,34" stored, friendId
     * 34 shows the message and sends nothing.
     */
    public static void confirmAddFriend(final Context context, final int friendId, final Runnable callback, boolean useConfirm) {
        if (AppSettings.sentFriendRequests.length() == 0 || !AppUtils.splitByComma(AppSettings.sentFriendRequests).contains("" + friendId)) {
            if (useConfirm) {
                UiHelper.showConfirmDialog(context, context.getString(StringRes.confirmTitle),
                        context.getString(StringRes.confirmAddFriend), context.getString(StringRes.yes), context.getString(StringRes.no), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFriendAction(context, friendId, callback);
                    }
                }, null);
            } else {
                addFriendRequest(context, friendId, callback);
            }
        } else {
            UiHelper.showMessageBoxRes(context, StringRes.friendRequestPendingTitle, StringRes.requestSent, null);
        }
    }

    public static void unblockUser(Context context, int friendId, Runnable callback, boolean useConfirm) {
        setUserBlockedWithConfirm(context, 0, friendId, callback, useConfirm);
    }

    public static void setAutoAcceptContact(BaseActivity activity, boolean enabled, Runnable onSuccess, Runnable onFailure) {
        // Stores the flag through saveSetting as "1" or "0" under auto_accept_contact.
        saveSetting(activity, "auto_accept_contact", enabled ? "1" : "0", onSuccess, onFailure);
    }

    public static void addFriendAction(Context context, int userId, Runnable callback) {
        addFriendRequest(context, userId, callback);
    }

    /**
     * Withdraws a sent friend request. All result handling, including hiding the loading indicator
     * and updating the stored list, happens only while the activity is not finished.
     */
    public static void cancelSentFriendRequest(BaseActivity activity, final int theUserId, final Runnable callback, final boolean showLoading) {
        String url = "friends/cancel-sent-request.php";
        String params = "theuserid=" + theUserId;
        final BaseActivity act = activity;
        if (showLoading) {
            act.__showLoadingIndicator(false);
        }
        requestAsync(act, url, params, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                if (act != null && !act.finished) {
                    if (showLoading) {
                        act.__hideLoadingIndicator();
                    }
                    // Status -2 is treated like success here, so the local list is cleaned up in
                    // both cases.
                    if (response.isSuccess() || response.hasStatus(-2)) {
                        AppUtils.showToastFromResource(act, StringRes.requestCancelled);
                        // Removes the id from the in-memory list and writes the new list to the
                        // sentfriendrequests setting, keeping the two in step.
                        ArrayList<String> sent = AppUtils.splitByComma(AppSettings.sentFriendRequests);
                        if (sent.contains("" + theUserId)) {
                            sent.remove("" + theUserId);
                            AppSettings.sentFriendRequests = AppUtils.joinWithComma(sent);
                            AppDatabase.updateSetting(act, "sentfriendrequests", AppSettings.sentFriendRequests);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("userid", theUserId);
                            // Broadcasts a modifyfriend event carrying the user id. A failure to
                            // build or send it is only logged.
                            NotificationHelper.dispatchNotified(act, "modifyfriend", obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        response.showToastError(act);
                    }
                }
            }
        });
    }

    /**
     * Adds or removes userId in the server's panic push list, then mirrors the change in
     * AppSettings.panicPushTo and the panicpushto setting. Only the exact action "add" adds; any
     * other string removes.
     */
    public static void setEmergencyContact(final Context context, final String action, final int userId, final Runnable callback) {
        String url = "emergency/append-contact.php";
        String param = action.equals("add") ? "adduserid=" : "removeuserid=";
        param = param + userId;
        requestAsync(context, url, param, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    ArrayList<String> pushTo = AppUtils.splitByComma(AppSettings.panicPushTo);
                    if (action.equals("add")) {
                        AppUtils.showToastFromResource(context, StringRes.emergencyContactAdded);
                        // The contains check keeps the id from being listed twice.
                        if (!pushTo.contains("" + userId)) {
                            pushTo.add("" + userId);
                            AppSettings.panicPushTo = AppUtils.joinWithComma(pushTo);
                            AppDatabase.updateSetting(context, "panicpushto", AppSettings.panicPushTo);
                        }
                    } else {
                        AppUtils.showToastFromResource(context, StringRes.contactRemoved);
                        if (pushTo.contains("" + userId)) {
                            pushTo.remove("" + userId);
                            AppSettings.panicPushTo = AppUtils.joinWithComma(pushTo);
                            AppDatabase.updateSetting(context, "panicpushto", AppSettings.panicPushTo);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    response.showToastError(context);
                }
            }
        });
    }

    public static void cancelJoinGroupRequest(Context context, int groupId, Runnable callback, boolean useConfirm) {
        // cancelRequest true makes joinGroup append cancelrequest=1.
        joinGroupConfirm(context, groupId, true, callback, useConfirm);
    }

    /**
     * Without useConfirm the worker runs at once; with it, the worker runs only after the yes
     * button.
     */
    public static void setEmergencyContactConfirm(final Context context, final String action, final int userId, final Runnable callback, boolean useConfirm) {
        if (useConfirm) {
            UiHelper.showConfirmDialog(context, context.getString(StringRes.confirmTitle),
                    context.getString(StringRes.confirmEmergencyContact), context.getString(StringRes.yes), context.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setEmergencyContactAction(context, action, userId, callback);
                }
            }, null);
        } else {
            setEmergencyContact(context, action, userId, callback);
        }
    }

    public static void setAutoAddContact(BaseActivity activity, boolean enabled, Runnable onSuccess, Runnable onFailure) {
        saveSetting(activity, "auto_add_contact", enabled ? "1" : "0", onSuccess, onFailure);
    }

    /**
     * Acts only when userId is in the friend list, and in that case always asks for confirmation
     * first. For a user not in the list, nothing is sent and the callback does not run.
     */
    public static void removeFriend(final Context context, final int userId, final Runnable callback) {
        if (AppSettings.friendIds.length() > 0 && AppUtils.splitByComma(AppSettings.friendIds).contains("" + userId)) {
            UiHelper.showConfirmDialog(context, context.getString(StringRes.confirmTitle),
                    context.getString(StringRes.confirmRemoveFriend), context.getString(StringRes.yes), context.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removal goes through the add-friend endpoint with deleteuserid.
                    requestAsync(context, "friends/add-friend.php", "deleteuserid=" + userId, new ResponseListener() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.isSuccess()) {
                                AppUtils.showToastFromResource(context, StringRes.contactRemoved);
                                ArrayList<String> friends = AppUtils.splitByComma(AppSettings.friendIds);
                                if (friends.contains("" + userId)) {
                                    friends.remove("" + userId);
                                    AppSettings.friendIds = AppUtils.joinWithComma(friends);
                                    AppDatabase.updateSetting(context, "friends", AppSettings.friendIds);
                                }
                                if (callback != null) {
                                    callback.run();
                                }
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("userid", userId);
                                    NotificationHelper.dispatchNotified(context, "modifyfriend", obj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                response.showToastError(context);
                            }
                        }
                    });
                }
            }, null);
        }
    }

    public static void confirmCancelSentRequest(BaseActivity activity, int friendId, Runnable callback, boolean useConfirm) {
        // Passes showLoading false, so no loading indicator is shown.
        cancelSentFriendRequestConfirm(activity, friendId, callback, false, useConfirm);
    }

    public static void removeLocationPublicTo(Context context, int friendId, Runnable callback, boolean useConfirm) {
        setLocationPublicToWithConfirm(context, 0, friendId, callback, useConfirm);
    }

    public static void addEmergencyContact(Context context, int userId, Runnable callback, boolean useConfirm) {
        setEmergencyContactConfirm(context, "add", userId, callback, useConfirm);
    }

    /**
     * Uploads queued reports in batches of at most 100, oldest first, and does nothing in SDK
     * mode. When more rows exist than one batch holds, a successful upload deletes the sent rows
     * and calls this method again. Example: 250 queued rows go as 100, 100 and 50; the last call
     * sees no surplus and stops.
     */
    public static void sendPendingReport(final Context context) {
        if (LeafAppSDKManager.getIsSdkMode()) {
            return;
        }
        AppUtils.logDebug("API.sendPendingReport() start");
        final ArrayList<String> ids = new ArrayList<>();
        final JSONArray array = new JSONArray();
        int count = 0;
        BaseDatabase db = AppDatabase.getInstance(context);
        try {
            db.beginTransaction(false);
            // Counts all queued rows, so the method can tell whether the 100-row batch below
            // leaves any behind.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pending_report");
            int totalCount = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalCount = cursor.getInt(0);
            }
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM pending_report ORDER BY date ASC LIMIT 100");
            if (totalCount > cursor.getCount()) {
                // count is used as a flag: 1 when rows remain after this batch, 0 otherwise.
                count = 1;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each report_json is added as a string, so the upload is an array of JSON
                    // texts rather than nested objects.
                    array.put(cursor.getString(cursor.getColumnIndex("report_json")));
                    ids.add(cursor.getString(cursor.getColumnIndex("reportid")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        AppUtils.logDebug("API.sendPendingReport() jsonArray=" + array.length());
        if (array.length() != 0) {
            // More reports are queued than one batch holds; send the next batch after this one
            final int moreCount = count;
            // The array is URL-encoded into a form field. On failure nothing is deleted, and the
            // same rows are read again on the next call.
            requestAsync(context, "user/pending-report.php",
                    "json=" + AppUtils.urlEncode(array.toString()), new ResponseListener() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.isSuccess() && context != null) {
                                if (ids.size() > 0) {
                                    // Only the ids read into this batch are deleted, so rows
                                    // queued during the upload stay for the next batch.
                                    AppDatabase.getInstance(context).executeAtomically(
                                            "DELETE FROM pending_report WHERE reportid IN (" + AppUtils.joinWithComma(ids) + ")");
                                }
                                if (moreCount == 1) {
                                    sendPendingReport(context);
                                }
                            }
                        }
                    });
        }
    }

    // === Smart Locks / Smart Card Cache ===

    public static void refreshSmartCard(final Context context, final Runnable callback) {
        String url = "resident/smart-card.php";
        String param = "get=1";
        requestAsync(context, url, param, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                applySmartDoorSync(context, response, callback);
            }
        });
    }

    /**
     * Replaces the local smartdoor table with the server's list when status is 1. Any other
     * status, or a null response, returns without running the callback. Each door is upserted,
     * doors absent from the list are deleted, and a smart-lock notification appears when the row
     * count grew.
     */
    public static void applySmartDoorSync(final Context context, ApiResponse response, Runnable callback) {
        if (response == null) {
            return;
        }
        if (response.isSuccess()) {
            BaseDatabase db = AppDatabase.getInstance(context);
            int previousCount = 0;
            int newCount;
            try {
                db.beginWrite();
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM smartdoor");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    previousCount = cursor.getInt(0);
                }
                cursor.close();
                // A missing smartdoors array, or any missing required door key, throws
                // JSONException. That skips the success mark for the whole transaction and sets
                // newCount to 0.
                JSONArray doors = response.json.getJSONArray("smartdoors");
                ArrayList<Integer> doorIds = new ArrayList<>();
                if (doors.length() > 0) {
                    for (int i = 0; i < doors.length(); i++) {
                        JSONObject door = doors.getJSONObject(i);
                        int id = door.getInt("id_smartdoor");
                        String doorSn = BaseDatabase.escapeQuotes(door.getString("door_sn"));
                        String doorName = BaseDatabase.escapeQuotes(door.getString("door_name"));
                        String doorMac = BaseDatabase.escapeQuotes(door.getString("door_mac"));
                        int doorVersion = door.getInt("door_version");
                        String ekey = BaseDatabase.escapeQuotes(door.getString("ekey"));
                        int doorType = door.getInt("door_type");
                        int distanceCm = door.getInt("distance_cm");
                        int distanceRssi = door.getInt("distance_rssi");
                        String cardNumber = BaseDatabase.escapeQuotes(door.getString("card_number"));
                        String cloneId = BaseDatabase.escapeQuotes(door.getString("clone_id_smart_lock"));
                        int groupId = door.getInt("id_group");
                        String mechanism = BaseDatabase.escapeQuotes(door.getString("door_mechanism"));
                        String bluetoothName = BaseDatabase.escapeQuotes(door.getString("door_bluetooth_name"));
                        // The optional door keys are door_bluetooth_name2, open_door_online,
                        // can_manage, order_index, cool_down_secs and lock_icon_url. order_index
                        // defaults to 99 and cool_down_secs to 0.
                        String bluetoothName2 = BaseDatabase.escapeQuotes(door.optString("door_bluetooth_name2"));
                        int qrCodeOnline = door.getInt("qrcode_get_online");
                        int openDoorOnline = door.optInt("open_door_online");
                        int canManage = door.optInt("can_manage");
                        int orderIndex = door.optInt("order_index", 99);
                        int coolDownSecs = door.optInt("cool_down_secs", 0);
                        String lockIconUrl = BaseDatabase.escapeQuotes(door.optString("lock_icon_url", ""));
                        // Upsert in two steps: UPDATE changes an existing row with this
                        // smartdoorid, and the following INSERT OR IGNORE adds the row only when
                        // none existed.
                        db.execSql("UPDATE smartdoor SET doorsn = '" + doorSn + "', doorname = '" + doorName + "', id_group = '" + groupId + "', distancecm = '" + distanceCm + "', distancerssi = '" + distanceRssi + "', doormac = '" + doorMac + "', doortype = '" + doorType + "', cardnumber = '" + cardNumber + "', ekey = '" + ekey + "', clone_id_smart_lock = '" + cloneId + "', door_bluetooth_name = '" + bluetoothName + "', door_bluetooth_name2 = '" + bluetoothName2 + "', door_mechanism = '" + mechanism + "', qrcode_get_online = '" + qrCodeOnline + "', can_manage = '" + canManage + "', door_version = '" + doorVersion + "', order_index = '" + orderIndex + "', lock_icon_url = '" + lockIconUrl + "', cool_down_secs = '" + coolDownSecs + "', open_door_online = '" + openDoorOnline + "' WHERE smartdoorid = " + id);
                        db.execSql("INSERT OR IGNORE INTO smartdoor (smartdoorid, doorsn, doorname, id_group, distancecm, distancerssi, doormac, doortype, cardnumber, ekey, clone_id_smart_lock, door_bluetooth_name, door_bluetooth_name2, door_mechanism, qrcode_get_online, can_manage, door_version, order_index, lock_icon_url, cool_down_secs, open_door_online) VALUES (" + id + ", '" + doorSn + "', '" + doorName + "', '" + groupId + "', '" + distanceCm + "', '" + distanceRssi + "', '" + doorMac + "', '" + doorType + "', '" + cardNumber + "', '" + ekey + "', '" + cloneId + "', '" + bluetoothName + "', '" + bluetoothName2 + "', '" + mechanism + "', '" + qrCodeOnline + "', '" + canManage + "', '" + doorVersion + "', '" + orderIndex + "', '" + lockIconUrl + "', '" + coolDownSecs + "', '" + openDoorOnline + "');");
                        doorIds.add(id);
                    }
                }
                // With no doors in the reply the WHERE clause is left off, and every local door is
                // deleted.
                String cleanupSql = "DELETE FROM smartdoor ";
                if (doorIds.size() > 0) {
                    cleanupSql = cleanupSql + "WHERE smartdoorid NOT IN (" + AppUtils.joinWithComma(doorIds) + ")";
                }
                db.execSql(cleanupSql);
                cursor = db.rawQuery("SELECT COUNT(*) FROM smartdoor");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    newCount = cursor.getInt(0);
                } else {
                    newCount = 0;
                }
                cursor.close();
                // Compares counts, not ids: going from 2 to 3 doors notifies, while swapping one
                // door for another keeps the count and shows nothing.
                if (newCount > previousCount) {
                    NotificationHelper.showSmartLockNotification(context);
                }
                db.markTransactionSuccessful();
            } catch (JSONException je) {
                je.printStackTrace();
                newCount = 0;
            } finally {
                db.endTransaction();
            }
            // Creates the home-screen and dynamic shortcuts once. This happens only when doors
            // exist, not in SDK mode, and while the created_smartlock_shortcut setting is still
            // "0"; the setting is then set to "1".
            if (!LeafAppSDKManager.getIsSdkMode() && newCount > 0 && AppDatabase.getSettingValue(context, "created_smartlock_shortcut").equals("0")) {
                Intent shortcutIntent = new Intent(context, SmartLockActivity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                AppUtils.createShortcutWithResourceIcon(context, shortcutIntent, context.getString(StringRes.smartLockShortcutLabel),
                        DrawableResIds.smartLockIcon);
                // A fresh Intent is built for the dynamic shortcut instead of reusing the first
                // one.
                shortcutIntent = new Intent(context, SmartLockActivity.class);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                AppUtils.addDynamicShortcut(context, shortcutIntent, context.getString(StringRes.smartLockShortcutLabel),
                        DrawableResIds.smartLockIcon);
                AppDatabase.updateSetting(context, "created_smartlock_shortcut", "1");
            }
            // The callback runs after a status-1 reply even when its JSON could not be read.
            if (callback != null) {
                callback.run();
            }
            // An open, unfinished SmartLockActivity is told that the sync has finished.
            SmartLockActivity act = SmartLockActivity.activeInstance;
            if (act != null && !act.finished) {
                act.onSyncDone();
            }
        }
    }

    // === Chat ===

    public static void refreshChatAsync(final Context context, final Runnable callback) {
        final String url = "chat/get-chat-v3.php";
        // lastchatid is the highest incoming chat id stored locally. The flag below is cleared so
        // that applyChatSync sets it only for this batch.
        final String param = buildLastChatIdQuery(context);
        __audioChatReceived = false;
        requestAsync(context, url, param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                applyChatSync(context, response, callback);
            }
        });
    }

    /**
     * Stores new direct chats from a successful reply, then updates each peer's conversation
     * pointer and saves the users sent along. For any non-null response, including a failed one,
     * the chat notification, the callback or event, and the voice-popup check still run.
     */
    public static void applyChatSync(final Context context, ApiResponse response, Runnable callback) {
        if (response != null) {
            if (!response.hasStatus(-2) && response.isSuccess()) {
                try {
                    JSONObject json = response.json;
                    ArrayList<Integer> userIds = new ArrayList<>();
                    int userId;
                    AppDatabase db = AppDatabase.getInstance(context);
                    try {
                        db.beginWrite();
                        JSONArray chat = json.getJSONArray("chat");
                        for (int i = 0; i < chat.length(); i++) {
                            JSONObject obj = chat.getJSONObject(i);
                            int chatId = obj.getInt("chatid");
                            int userId2 = obj.getInt("fromuserid");
                            userId = obj.getInt("touserid");
                            String message = BaseDatabase.escapeQuotes(obj.getString("message"));
                            String date = BaseDatabase.escapeQuotes(obj.getString("date"));
                            String type = BaseDatabase.escapeQuotes(obj.getString("type"));
                            // A row is incoming when its touserid is the signed-in user. Example:
                            // with own id 7, a chat from 9 to 7 is incoming with peer 9, and one
                            // from 7 to 9 is outgoing with the same peer 9.
                            int incoming = userId == AppSettings.userId ? 1 : 0;
                            if (incoming == 1 && type.equals("audio")) {
                                __audioChatReceived = true;
                            }
                            int peerId = userId == AppSettings.userId ? userId2 : userId;
                            // Calls and own outgoing missed calls need no unread marker
                            int isRead = (type.equals("call") || (incoming == 0 && type.equals("missedcall"))) ? 1 : 0;
                            // INSERT OR IGNORE keeps an existing row, so a chat received again
                            // does not reset its read or deleted state.
                            String sql = "INSERT OR IGNORE INTO chats (chatid, single_withuserid, isincoming, message, date, read, type) VALUES "
                                    + "(" + chatId + ", " + peerId + ", " + incoming + ", '" + message + "', '" + date + "', " + isRead + ", '" + type + "')";
                            db.execSql(sql);
                            // Collects each peer once, so its conversation row is refreshed a
                            // single time below.
                            if (!userIds.contains(peerId)) {
                                userIds.add(peerId);
                            }
                        }
                        db.markTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    if (userIds.size() > 0) {
                        for (int i = 0; i < userIds.size(); i++) {
                            userId = userIds.get(i);
                            // Picks the newest chat with this peer that is not marked deleted. If
                            // all of them are deleted, the string is empty and the conversations
                            // row is left as it was.
                            String lastId = AppDatabase.getInstance(context).queryFirstString(
                                    "SELECT chatid FROM chats WHERE NOT deleted = 1 AND single_withuserid = " + userId + " ORDER BY chatid DESC LIMIT 1");
                            if (lastId.length() > 0) {
                                AppDatabase.getInstance(context).executeAtomically(
                                        "INSERT OR REPLACE INTO conversations (withuserid, lastchatid) VALUES (" + userId + ", " + lastId + ")");
                            }
                        }
                    }
                    // Users are saved outside the chat transaction. A missing user array throws
                    // after the chats and conversations are already stored.
                    JSONArray users = json.getJSONArray("user");
                    AppDatabase.saveUsers(context, users);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
            // Runs whether or not the reply was successful.
            NotificationHelper.notifyNewChat(context);
            // A caller-supplied callback replaces the newchat event; the event is dispatched only
            // when no callback is given.
            if (callback != null) {
                callback.run();
            } else {
                NotificationHelper.dispatchNewEvent(context, "newchat");
            }
            // Opens the voice chat dialog when an incoming audio chat arrived, chatVoicePopup is
            // 1, and ChatActivity.current is null or not windowActive. FLAG_ACTIVITY_NEW_TASK lets
            // this start from a non-Activity context.
            if (__audioChatReceived && AppSettings.chatVoicePopup == 1) {
                BaseActivity current = ChatActivity.current;
                if (current == null || !current.windowActive) {
                    Intent intent = new Intent(context, ChatDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            // Reset so that a later sync without audio chats does not reopen the dialog.
            __audioChatReceived = false;
        }
    }

    /**
     * Blocking call with offline strategy 0 and the loading flag following debug mode.
     */
    public static ApiResponse requestSync(Object caller, String url, String param) {
        return requestSyncInternal(caller, url, param, 0, AppUtils.isDebugMode());
    }

    /**
     * Builds the form body in a fixed order: session and user id when logged in, then apiversion,
     * app details, date-time and device status. Example: logged in as user 5 with session s and
     * param "a=1", the body starts
     * "a=1&sessionid=s&userid=5&apiversion=2&appdevice=android&appversion=...".
     */
    public static ApiResponse requestSyncInternal(Object caller, String url, String param, int offlineStrategy, boolean showLoading) {
        if (param == null) {
            param = "";
        }
        if (AppSettings.isLoggedIn()) {
            // This is only a substring check: any param already containing "sessionid=" keeps its
            // own value.
            if (!param.contains("sessionid=")) {
                if (param.length() > 0) {
                    param = param + "&";
                }
                param = param + "sessionid=" + AppSettings.sessionId;
            }
            // The userid test looks for "&userid=" or a leading "userid=", so keys that merely end
            // in userid do not count. Example: "theuserid=4" still gets "&userid=5" appended.
            if (!param.contains("&userid=") && !param.startsWith("userid=")) {
                if (param.length() > 0) {
                    param = param + "&";
                }
                param = param + "userid=" + AppSettings.userId;
            }
        }
        if (param.length() > 0) {
            param = param + "&";
        }
        // apiversion=2 is appended unconditionally, unlike the fields below, which are skipped
        // when already present.
        param = param + "apiversion=2";
        Context context;
        // Resolves a Context from the caller: a Context is used directly, a Dialog gives its
        // context, and a Fragment gives its activity. Any other caller gets a -1 response without
        // a request being sent.
        if (caller instanceof Context) {
            context = (Context) caller;
        } else if (caller instanceof Dialog) {
            context = ((Dialog) caller).getContext();
        } else if (caller instanceof Fragment) {
            context = ((Fragment) caller).getActivity();
        } else {
            AppUtils.logDebug("API unknown context");
            // With a null context, the response runs no actions and shows nothing.
            return new ApiResponse(null, "-1");
        }
        // A caller that already put appversion= in param skips the whole app block, including
        // language, request source and API level.
        if (param.indexOf("appversion=") == -1) {
            param = param + "&appdevice=android&appversion=" + AppUtils.getAppVersion(context) + "&applang=" + context.getString(StringRes.appLanguage) + "&reqfrom=" + context.getString(StringRes.requestSource) + "&androidapilevel=" + Build.VERSION.SDK_INT;
        }
        if (param.indexOf("appdatetime=") == -1) {
            param = param + "&appdatetime=" + AppUtils.urlEncode(AppUtils.getCurrentDateTime());
        }
        // Device status is added only when nfcPatrolReportDeviceInfo lists something, and each
        // value is appended only when collectDeviceStatus filled it.
        if (AppSettings.nfcPatrolReportDeviceInfo.length() > 0) {
            DeviceStatus status = SyncApi.collectDeviceStatus(context);
            if (status != null) {
                if (status.cellSignal != null && status.cellSignal.length() > 0) {
                    param = param + "&device_cell_signal=" + status.cellSignal;
                }
                if (status.cellType != null && status.cellType.length() > 0) {
                    param = param + "&device_cell_type=" + status.cellType;
                }
                if (status.batteryPercentage != null && status.batteryPercentage.length() > 0) {
                    param = param + "&device_battery_percentage=" + status.batteryPercentage;
                }
                if (status.gpsCoordinate != null && status.gpsCoordinate.length() > 0) {
                    param = param + "&device_gps_coordinate=" + status.gpsCoordinate;
                }
            }
        }
        // Paths not starting with http are prefixed with the apiBaseUrl string; full URLs are used
        // as given.
        if (!url.startsWith("http")) {
            url = context.getString(StringRes.apiBaseUrl) + url;
        }
        ApiResponse responseObj = new ApiResponse(context, NetworkHelper.postWithBody(context, url, "https://storage.example/upload/temp/ipip", param, offlineStrategy, showLoading));
        // Status 0 while logged in clears the stored session.
        if (responseObj.hasStatus(0) && AppSettings.isLoggedIn() && context != null) {
            AppUtils.clearUserSession(context, true);
        }
        // Status -97 shows the server-rejected toast, posted to the main looper because this
        // method can run on a worker thread. Dialog and Fragment callers do not get this toast.
        if (responseObj.matchesStatus("-97") && caller instanceof Context) {
            final Context ctx = context;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    AppUtils.showToastFromResource(ctx, StringRes.serverRejectedMessage);
                }
            });
        }
        return responseObj;
    }

    /**
     * Shares or unshares location with userId, then mirrors the change in
     * AppSettings.locationPublicTo and the locationpublicto setting. Action 1 adds and 0 removes.
     * Any other action sends removeuserid but changes no local list and shows no toast, though the
     * callback still runs.
     */
    public static void setLocationPublicTo(final Context context, final int action, final int userId, final Runnable callback) {
        String url = "friends/append-location-publicto.php";
        String param = action == 1 ? "adduserid=" : "removeuserid=";
        param = param + userId;
        requestAsync(context, url, param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    ArrayList<String> publicTo = AppUtils.splitByComma(AppSettings.locationPublicTo);
                    if (action == 1) {
                        AppUtils.showToastFromResource(context, StringRes.locationShared);
                        if (!publicTo.contains("" + userId)) {
                            publicTo.add("" + userId);
                            AppSettings.locationPublicTo = AppUtils.joinWithComma(publicTo);
                            AppDatabase.updateSetting(context, "locationpublicto", AppSettings.locationPublicTo);
                        }
                    } else if (action == 0) {
                        AppUtils.showToastFromResource(context, StringRes.locationUnshared);
                        if (publicTo.contains("" + userId)) {
                            publicTo.remove("" + userId);
                            AppSettings.locationPublicTo = AppUtils.joinWithComma(publicTo);
                            AppDatabase.updateSetting(context, "locationpublicto", AppSettings.locationPublicTo);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    response.showToastError(context);
                }
            }
        });
    }

    /**
     * Pass-through used as the target of the confirm dialog.
     */
    public static void setEmergencyContactAction(Context context, String action, int userId, Runnable callback) {
        setEmergencyContact(context, action, userId, callback);
    }

    public static void setLocationPublicToAction(Context context, int action, int userId, Runnable callback) {
        setLocationPublicTo(context, action, userId, callback);
    }

    public static void blockUser(Context context, int userId, Runnable callback, boolean useConfirm) {
        // Action 1 blocks the user.
        setUserBlockedWithConfirm(context, 1, userId, callback, useConfirm);
    }

    /**
     * Shows the loading indicator before sending. The listener reaches the response through a
     * ResultCallback built from the same activity, action and param.
     */
    public static void requestWithLoading(final BaseActivity activity, String action, String param, final ResponseListener listener) {
        activity.__showLoadingIndicator(true);
        requestAsync(activity, action, param, new ResultCallback(activity, listener, action, param));
    }

    /**
     * Collects the offline NFC touches before the request and keeps the same object for the
     * callback. This lets exactly the submitted touches be deleted once the server accepts them.
     */
    public static void refreshSettingsAsync(final Context context, final Runnable successCallback, final Runnable failureCallback) {
        final NfcCheckInActivity.OfflineTouches touches = NfcCheckInActivity.collectOfflineTouches(context);
        String param = buildSettingsQuery(context, touches);
        requestAsync(context, "user/refresh-settings.php", param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                applySettingsSync(context, response, touches, successCallback, failureCallback);
            }
        });
    }

    // === Settings Application ===

    public static boolean applyNfcTags(Context context, ApiResponse response, AppDatabase db) {
        // Writes the reply's nfc_tags list into nfc_tag. Returns true only when that list was
        // non-empty and every row was written without an exception. A tag marked deleted = 1
        // removes its row; the others use the tag's own insert SQL.
        boolean ok = false;
        // Runs its own transaction only when no database was handed in
        boolean isTransaction = db == null;
        if (isTransaction) {
            db = AppDatabase.getInstance(context);
        }
        try {
            if (isTransaction) {
                // beginTransaction(true) is used only for the method's own transaction. With a
                // passed-in database, the caller controls the transaction.
                db.beginTransaction(true);
            }
            JSONArray tags = response.json.optJSONArray("nfc_tags");
            if (tags != null && tags.length() > 0) {
                AppUtils.logDebug("API: new nfc tags to modify/save " + tags.length());
                ok = true;
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject nfcJson = tags.getJSONObject(i);
                    // An entry that NfcTag.fromJson cannot turn into a tag is skipped without
                    // failing the batch.
                    NfcTag nfc = NfcTag.fromJson(nfcJson);
                    if (nfc != null) {
                        String sql;
                        if (nfcJson.optInt("deleted") == 1) {
                            AppUtils.logDebug("PatrolV2: deleting nfc_tag where id_tag = " + nfc.tagId);
                            sql = "DELETE FROM nfc_tag WHERE id_tag = " + nfc.tagId;
                        } else {
                            sql = nfc.toInsertSql();
                        }
                        db.execSql(sql);
                    }
                }
            } else {
                AppUtils.logDebug("API: no new modified nfc tags");
            }
            if (isTransaction) {
                db.markTransactionSuccessful();
            }
        } catch (Exception e) {
            // Any exception, including one from a reply without json, makes the method return
            // false. In the own-transaction case, the success mark is also skipped.
            e.printStackTrace();
            ok = false;
        } finally {
            if (isTransaction) {
                db.endTransaction();
            }
        }
        return ok;
    }

    /**
     * Applies calendar data in three separate write transactions: events, then deletions, then
     * event chats. Each phase commits on its own, so a failure in a later phase leaves earlier
     * phases in place. Notifications and the callback or newcalendarevent event run even when the
     * reply failed.
     */
    public static void applyCalendarSync(final Context context, ApiResponse response, Runnable callback) {
        if (response.isSuccess()) {
            try {
                JSONObject json = response.json;
                BaseDatabase db = AppDatabase.getInstance(context);
                // The events, deleted and chats arrays are all required; a missing one throws to
                // the outer catch, which skips that phase and every later one. A bad entry inside
                // a phase is caught by that phase's own catch, which skips its success mark and
                // moves on.
                JSONArray events = json.getJSONArray("events");
                try {
                    db.beginWrite();
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject obj = events.getJSONObject(i);
                        int eventId = obj.getInt("calendareventid");
                        int groupId = obj.getInt("togroupid");
                        String title = BaseDatabase.escapeQuotes(obj.getString("title"));
                        String content = BaseDatabase.escapeQuotes(obj.getString("content"));
                        String imagesFilename = BaseDatabase.escapeQuotes(obj.getString("images_filename"));
                        String date = BaseDatabase.escapeQuotes(obj.getString("date"));
                        String startDate = BaseDatabase.escapeQuotes(obj.getString("start_date"));
                        String endDate = BaseDatabase.escapeQuotes(obj.getString("end_date"));
                        String startTime = BaseDatabase.escapeQuotes(obj.getString("start_time"));
                        String endTime = BaseDatabase.escapeQuotes(obj.getString("end_time"));
                        // INSERT OR REPLACE with read 0 means an event the server sends again is
                        // stored as unread again.
                        int isRead = 0;
                        int chatEnabled = obj.getInt("chat_enabled");
                        int notificationEnabled = obj.getInt("notification_enabled");
                        String sql = "INSERT OR REPLACE INTO calendar_event (calendareventid, togroupid, title, content, images_filename, date, start_date, end_date, start_time, end_time, read, chat_enabled, notification_enabled) VALUES (" + eventId + ", " + groupId + ", '" + title + "', '" + content + "', '" + imagesFilename + "', '" + date + "', '" + startDate + "', '" + endDate + "', '" + startTime + "', '" + endTime + "', " + isRead + ", " + chatEnabled + ", " + notificationEnabled + ")";
                        db.execSql(sql);
                    }
                    db.markTransactionSuccessful();
                } catch (JSONException je) {
                    je.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                JSONArray deleted = json.getJSONArray("deleted");
                try {
                    db.beginWrite();
                    ArrayList<String> deletedIds = new ArrayList<>();
                    for (int i = 0; i < deleted.length(); i++) {
                        // Deleted ids are read as integers and joined into an IN list.
                        deletedIds.add("" + deleted.getInt(i));
                    }
                    if (deletedIds.size() > 0) {
                        db.execSql("DELETE FROM calendar_event WHERE calendareventid IN (" + AppUtils.joinWithComma(deletedIds) + ")");
                    }
                    db.markTransactionSuccessful();
                } catch (JSONException je) {
                    je.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                JSONArray chats = json.getJSONArray("chats");
                try {
                    db.beginWrite();
                    for (int i = 0; i < chats.length(); i++) {
                        JSONObject obj = chats.getJSONObject(i);
                        int chatId = obj.getInt("calendarevent_chatid");
                        int userId = obj.getInt("fromuserid");
                        int eventId = obj.getInt("calendareventid");
                        String message = BaseDatabase.escapeQuotes(obj.getString("message"));
                        String date = BaseDatabase.escapeQuotes(obj.getString("date"));
                        String type = BaseDatabase.escapeQuotes(obj.getString("type"));
                        // INSERT OR IGNORE keeps chats already stored; new ones start unread.
                        db.execSql("INSERT OR IGNORE INTO calendarevent_chats (calendarevent_chatid, calendareventid, fromuserid, message, date, read, type) VALUES (" + chatId + ", " + eventId + ", " + userId + ", '" + message + "', '" + date + "', 0, '" + type + "')");
                    }
                    db.markTransactionSuccessful();
                } catch (JSONException je) {
                    je.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NotificationHelper.showCalendarNotification(context);
        // As in applyChatSync, a callback replaces the broadcast event.
        if (callback != null) {
            callback.run();
        } else {
            NotificationHelper.dispatchNewEvent(context, "newcalendarevent");
        }
    }

    /**
     * Builds the announcement sync request. For each system-created group it takes the newest
     * announcement lastupdate and the newest announcement chat id, keyed by group id, and can add
     * offline feedback with its images. Groups with no rows get "" and 0. Example: groups 3 and 4
     * with nothing stored give {"3":"","4":""} and {"3":0,"4":0}.
     */
    public static FormPayload buildAnnouncementPayload(Context context, boolean withFeedback) {
        FormPayload payload = new FormPayload();
        JSONObject updatedTopics = new JSONObject();
        JSONObject updatedChats = new JSONObject();
        JSONArray feedbackArray = new JSONArray();
        BaseDatabase db = AppDatabase.getInstance(context);
        AppSettings.initVariables(context);
        try {
            db.beginTransaction(false);
            // Removes announcements whose group is no longer in the groups table, before the
            // per-group values are read.
            String sql = "DELETE FROM announcements WHERE togroupid NOT IN (SELECT groupid FROM groups)";
            db.execSql(sql);
            Cursor cursor = db.rawQuery("SELECT groupid FROM groups WHERE issystemcreated = 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int groupId = cursor.getInt(cursor.getColumnIndex("groupid"));
                    // Ordering by lastupdate DESC with LIMIT 1 yields the group's newest timestamp
                    // as text.
                    Cursor announcementCursor = db.rawQuery("SELECT lastupdate FROM announcements WHERE togroupid = " + groupId + " ORDER BY lastupdate DESC LIMIT 1");
                    if (announcementCursor.getCount() > 0) {
                        announcementCursor.moveToFirst();
                        updatedTopics.put("" + groupId, announcementCursor.getString(0));
                    } else {
                        updatedTopics.put("" + groupId, "");
                    }
                    announcementCursor.close();
                    // Announcement chats are linked to a group only through their announcement, so
                    // the query joins the two tables.
                    Cursor chatCursor = db.rawQuery("SELECT ac.announcement_chatid FROM announcement_chats AS ac, announcements AS a WHERE ac.announcementid = a.announcementid AND a.togroupid = " + groupId + " ORDER BY ac.announcement_chatid DESC LIMIT 1");
                    if (chatCursor.getCount() > 0) {
                        chatCursor.moveToFirst();
                        updatedChats.put("" + groupId, chatCursor.getInt(0));
                    } else {
                        updatedChats.put("" + groupId, 0);
                    }
                    chatCursor.close();
                    cursor.moveToNext();
                }
            }
            cursor.close();
            if (withFeedback) {
                // Feedback saved offline (sent = 2) is uploaded together with its images
                cursor = db.rawQuery("SELECT * FROM announcements WHERE sent = 2 AND newstype = 'feedback'");
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Announcement ann = new Announcement(context, cursor);
                        JSONObject feedback = new JSONObject();
                        feedback.put("local_annid", ann.announcementId);
                        feedback.put("groupid", ann.toGroupId);
                        feedback.put("title", ann.title);
                        feedback.put("date", ann.date);
                        feedback.put("content", ann.content);
                        feedback.put("images_filename", ann.imagesFilename);
                        feedback.put("newstype", ann.newsType.toLowerCase());
                        feedback.put("id_feedback_category", "" + ann.feedbackCategoryId);
                        feedback.put("feedback_house_unitid", ann.feedbackHouseUnitId);
                        // Image names are comma-separated. Empty names and files missing from the
                        // photo folder are skipped, so the feedback is still sent without them.
                        if (ann.imagesFilename != null && ann.imagesFilename.length() > 0) {
                            String[] files = ann.imagesFilename.split(",");
                            for (String filename : files) {
                                if (filename.length() > 0) {
                                    File imageFile = new File(AppUtils.announcementPhotoFolder + filename);
                                    if (imageFile.exists()) {
                                        // Each image becomes a JPEG file part whose field name
                                        // carries the local announcement id and ends in [], so all
                                        // images of one entry share a field name.
                                        payload.files.add(new NetworkHelper.FilePart(imageFile, "feedback_images_" + ann.announcementId + "[]", "image/jpeg"));
                                    }
                                }
                            }
                        }
                        feedbackArray.put(feedback);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            db.markTransactionSuccessful();
        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Both maps are stored URL-encoded on the form path and the multipart path alike.
        payload.params.put("announcementlastupdate", AppUtils.urlEncode(updatedTopics.toString()));
        payload.params.put("lastchatid", AppUtils.urlEncode(updatedChats.toString()));
        if (feedbackArray.length() > 0) {
            AppUtils.logDebug(feedbackArray.length() + " new offline unsent feedback to upload now");
            // unsent_feedback is URL-encoded only for the form path; with files, the multipart
            // body carries the raw JSON text.
            payload.params.put("unsent_feedback", payload.files.size() > 0 ? feedbackArray.toString() : AppUtils.urlEncode(feedbackArray.toString()));
        }
        return payload;
    }

    /**
     * Stores a successful reply in one write transaction: it can drop local offline feedback,
     * inserts topics, removes deleted announcements and their chats, applies the server's date
     * purges and inserts new chats. Users are saved afterwards. The callback, the two
     * notifications and the newannouncement event run even when the reply failed.
     */
    public static void applyAnnouncementSync(final Context context, ApiResponse response, Runnable callback, boolean fullSync) {
        if (response.isSuccess()) {
            BaseDatabase db = AppDatabase.getInstance(context);
            try {
                JSONObject json = response.json;
                try {
                    db.beginWrite();
                    // With fullSync, every local row with sent = 2 is deleted before the topics
                    // are inserted.
                    if (fullSync) {
                        db.execSql("DELETE FROM announcements WHERE sent = 2");
                    }
                    JSONArray topics = json.getJSONArray("topics");
                    for (int i = 0; i < topics.length(); i++) {
                        JSONObject obj = topics.getJSONObject(i);
                        Announcement ann = new Announcement(context, obj, true);
                        db.execSql(ann.getInsertSql());
                    }
                    JSONArray deleted = json.getJSONArray("deleted");
                    ArrayList<String> deletedIds = new ArrayList<>();
                    for (int i = 0; i < deleted.length(); i++) {
                        deletedIds.add("" + deleted.getInt(i));
                    }
                    if (deletedIds.size() > 0) {
                        // Deleted ids remove both the announcements and their chats.
                        db.execSql("DELETE FROM announcements WHERE announcementid IN (" + AppUtils.joinWithComma(deletedIds) + ")");
                        db.execSql("DELETE FROM announcement_chats WHERE announcementid IN (" + AppUtils.joinWithComma(deletedIds) + ")");
                    }
                    String deleteNewsBeforeDate = json.optString("delete_news_before_date");
                    // A purge runs only when the date parses. It keeps pinned and sticky items and
                    // compares dates as text in SQL.
                    if (deleteNewsBeforeDate.length() > 0 && AppUtils.parseDateTime(deleteNewsBeforeDate) != null) {
                        AppUtils.logDebug("Delete all non-sticky and non-pinned news before " + deleteNewsBeforeDate);
                        db.execSql("DELETE FROM announcements WHERE newstype = 'news' AND date < '" + BaseDatabase.escapeQuotes(deleteNewsBeforeDate) + "' AND is_pinned = 0 AND is_sticky = 0");
                    }
                    String deleteFeedbackBeforeDate = json.optString("delete_feedback_before_date");
                    if (deleteFeedbackBeforeDate.length() > 0 && AppUtils.parseDateTime(deleteFeedbackBeforeDate) != null) {
                        AppUtils.logDebug("Delete all non-sticky and non-pinned feedback before " + deleteFeedbackBeforeDate);
                        db.execSql("DELETE FROM announcements WHERE newstype = 'feedback' AND date < '" + BaseDatabase.escapeQuotes(deleteFeedbackBeforeDate) + "' AND is_pinned = 0 AND is_sticky = 0");
                    }
                    String deleteNoticeBeforeDate = json.optString("delete_notice_before_date");
                    if (deleteNoticeBeforeDate.length() > 0 && AppUtils.parseDateTime(deleteNoticeBeforeDate) != null) {
                        AppUtils.logDebug("Delete all non-sticky and non-pinned notice before " + deleteNoticeBeforeDate);
                        db.execSql("DELETE FROM announcements WHERE newstype = 'notice' AND date < '" + BaseDatabase.escapeQuotes(deleteNoticeBeforeDate) + "' AND is_pinned = 0 AND is_sticky = 0");
                    }
                    JSONArray chats = json.getJSONArray("chats");
                    for (int i = 0; i < chats.length(); i++) {
                        JSONObject obj = chats.getJSONObject(i);
                        int chatId = obj.getInt("announcement_chatid");
                        int userId = obj.getInt("fromuserid");
                        int announcementId = obj.getInt("announcementid");
                        String message = BaseDatabase.escapeQuotes(obj.getString("message"));
                        String date = BaseDatabase.escapeQuotes(obj.getString("date"));
                        String type = BaseDatabase.escapeQuotes(obj.getString("type"));
                        // Announcement chats may arrive already marked read; read defaults to 0.
                        int isRead = obj.optInt("read", 0);
                        db.execSql("INSERT OR IGNORE INTO announcement_chats (announcement_chatid, announcementid, fromuserid, message, date, read, type) VALUES (" + chatId + ", " + announcementId + ", " + userId + ", '" + message + "', '" + date + "', " + isRead + ", '" + type + "')");
                    }
                    db.markTransactionSuccessful();
                } catch (JSONException je) {
                    je.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                // A missing users array throws after the transaction has ended, so the stored
                // topics and chats remain.
                AppDatabase.saveUsers(context, json.getJSONArray("users"));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // Here the callback does not replace the event: both run, callback first.
        if (callback != null) {
            callback.run();
        }
        NotificationHelper.showAnnouncementNotification(context);
        NotificationHelper.showNewsChatNotification(context);
        NotificationHelper.dispatchNewEvent(context, "newannouncement");
    }

    /**
     * Returns the highest incoming chat id as lastchatid, or 0 when there is none. Outgoing ids
     * are ignored: with incoming 40 and outgoing 55 stored, the query is lastchatid=40.
     */
    public static String buildLastChatIdQuery(Context context) {
        BaseDatabase db = AppDatabase.getInstance(context);
        AppSettings.initVariables(context);
        int lastChatId = 0;
        try {
            db.beginTransaction(false);
            String sql = "SELECT chatid FROM chats WHERE isincoming = 1 ORDER BY chatid DESC LIMIT 1";
            Cursor cursor = db.rawQuery(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastChatId = cursor.getInt(0);
            }
            cursor.close();
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return "lastchatid=" + lastChatId;
    }

    /**
     * Accepts or rejects userId's request to join groupId, then removes that user from the group's
     * requestedtojoin list. Example: "5,8,9" with userId 8 becomes "5,9". Handling is skipped once
     * the activity has finished.
     */
    public static void respondJoinRequest(BaseActivity activity, final int userId, final int groupId, final String extra, final boolean accept, final Runnable callback, final boolean showLoading) {
        String url = "groups/respond-join-request.php";
        // action is 1 to accept and 0 to reject.
        String params = "theuserid=" + userId + "&groupid=" + groupId + "&action=" + (accept ? "1" : "0");
        final BaseActivity act = activity;
        if (showLoading) {
            act.__showLoadingIndicator(false);
        }
        requestAsync(act, url, params, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                if (act != null && !act.finished) {
                    if (showLoading) {
                        act.__hideLoadingIndicator();
                    }
                    if (response.isSuccess()) {
                        AppUtils.showToastFromResource(act, accept ? StringRes.accepted : StringRes.rejected);
                        String s = AppDatabase.getInstance(act).queryFirstString(
                                "SELECT requestedtojoin FROM groups WHERE groupid = " + groupId);
                        // The stored requestedtojoin text is split into ids, and the column is
                        // rewritten only when the user is listed.
                        ArrayList<String> requests = AppUtils.splitByComma(s);
                        if (requests.size() > 0 && requests.contains("" + userId)) {
                            requests.remove("" + userId);
                            AppDatabase.getInstance(act).executeAtomically(
                                    "UPDATE groups SET requestedtojoin = '" + AppUtils.joinWithComma(requests) + "' WHERE groupid = " + groupId);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    } else {
                        response.showToastError(act);
                    }
                }
            }
        });
    }

    /**
     * Runs the request on a new thread with offline strategy 0 and the loading flag following
     * debug mode.
     */
    public static void requestAsync(final Object context, final String action, final String param, final ResponseListener listener) {
        requestAsyncInternal(context, action, param, listener, 0, AppUtils.isDebugMode());
    }

    /**
     * Starts a new thread for each call, with no pooling. The response is posted to the main
     * looper only when a listener is given; exceptions from the request or the listener are
     * printed and dropped.
     */
    public static void requestAsyncInternal(final Object context, final String action, final String param,
                                            final ResponseListener listener, final int offlineStrategy, final boolean showLoading) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final ApiResponse response = requestSyncInternal(context, action, param, offlineStrategy, showLoading);
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    listener.onResponse(response);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * After confirmation, asks the server to delete all chats. On success, one transaction deletes
     * local image and audio files, flags every chat row deleted and empties conversations. A
     * failure shows an error dialog.
     */
    public static void deleteAllChats(final BaseActivity activity, final Runnable callback) {
        UiHelper.showConfirmDialogRes(activity, StringRes.confirmTitle, StringRes.confirmDeleteAllChats, StringRes.yes, StringRes.no, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = "chat/delete-chat.php";
                String params = "delete_all=1";
                activity.__showLoadingIndicator(false);
                requestAsync(activity, url, params, new ResponseListener() {
                    public void onResponse(ApiResponse response) {
                        if (activity != null) {
                            activity.__hideLoadingIndicator();
                            if (response.isSuccess()) {
                                BaseDatabase db = AppDatabase.getInstance(activity);
                                try {
                                    db.beginTransaction(true);
                                    // Files are removed before the rows are flagged, and file
                                    // deletion is not part of the database transaction.
                                    Cursor cursor = db.rawQuery("SELECT * FROM chats WHERE type IN ('image','audio');");
                                    if (cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        while (!cursor.isAfterLast()) {
                                            ChatMessage msg = new ChatMessage(activity, cursor);
                                            msg.deleteLocalFile();
                                            cursor.moveToNext();
                                        }
                                    }
                                    cursor.close();
                                    // Rows are only flagged, so the conversation lookup in
                                    // applyChatSync skips them. buildLastChatIdQuery still counts
                                    // them, so lastchatid does not drop back after a delete.
                                    db.execSql("UPDATE chats SET deleted = 1");
                                    db.execSql("DELETE FROM conversations");
                                    db.markTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                                AppUtils.showToastFromResource(activity, StringRes.chatsDeleted);
                                if (callback != null) {
                                    callback.run();
                                }
                            } else {
                                response.showErrorDialog(activity);
                            }
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * Returns the highest emergency chat id sent by someone other than the current user, or 0; own
     * messages are left out.
     */
    public static String buildEmergencyChatQuery(Context context) {
        BaseDatabase db = AppDatabase.getInstance(context);
        AppSettings.initVariables(context);
        int lastChatId = 0;
        try {
            db.beginTransaction(false);
            String sql = "SELECT emergency_chatid FROM emergency_chats WHERE NOT fromuserid = " + AppSettings.userId + " ORDER BY emergency_chatid DESC LIMIT 1";
            Cursor cursor = db.rawQuery(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastChatId = cursor.getInt(0);
            }
            cursor.close();
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return "lastchatid=" + lastChatId;
    }

    /**
     * Fetches emergency chats newer than that id and stores them.
     */
    public static void refreshEmergencyChat(final Context context) {
        final String url = "emergency/get-emergency-chat-v2.php";
        final String param = buildEmergencyChatQuery(context);
        requestAsync(context, url, param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                applyEmergencyChatSync(context, response);
            }
        });
    }

    /**
     * Inserts new emergency chats as unread and saves the people array. A null response returns at
     * once; any other failed reply still shows the emergency notification and dispatches
     * newemergencychat.
     */
    public static void applyEmergencyChatSync(Context context, ApiResponse response) {
        if (response == null) {
            return;
        }
        if (!response.hasStatus(-2) && response.isSuccess()) {
            try {
                JSONObject json = response.json;
                JSONArray chat = json.getJSONArray("chat");
                BaseDatabase db = AppDatabase.getInstance(context);
                try {
                    db.beginWrite();
                    for (int i = 0; i < chat.length(); i++) {
                        JSONObject obj = chat.getJSONObject(i);
                        int chatId = obj.getInt("emergency_chatid");
                        int userId = obj.getInt("fromuserid");
                        db.execSql("INSERT OR IGNORE INTO emergency_chats (emergency_chatid, eventid, fromuserid, message, date, read, type) VALUES ("
                                + chatId + ", " + obj.getInt("eventid") + ", " + userId + ", '"
                                + BaseDatabase.escapeQuotes(obj.getString("message")) + "', '"
                                + BaseDatabase.escapeQuotes(obj.getString("date")) + "', 0, '"
                                + BaseDatabase.escapeQuotes(obj.getString("type")) + "')");
                    }
                    db.markTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                AppDatabase.saveUsers(context, json.getJSONArray("people"));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        NotificationHelper.showEmergencyChatNotification(context);
        NotificationHelper.dispatchNewEvent(context, "newemergencychat");
    }

    /**
     * Joining and cancelling both use the join-group confirmation text and join button label, and
     * the request is sent only after that button.
     */
    public static void joinGroupConfirm(Context context, int groupId, boolean cancelRequest, Runnable callback, boolean useConfirm) {
        if (useConfirm) {
            final Context ctx = context;
            final int gid = groupId;
            final Runnable cb = callback;
            final boolean cancel = cancelRequest;
            UiHelper.showConfirmDialog(context, context.getString(StringRes.confirmTitle),
                    context.getString(StringRes.confirmJoinGroup), context.getString(StringRes.joinButton), context.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    joinGroupAction(ctx, gid, cancel, cb);
                }
            }, null);
            return;
        }
        joinGroup(context, groupId, cancelRequest, callback);
    }

    /**
     * Order matters: baseline counts are captured before the settings are written and reloaded, so
     * notifyCountChanges compares against the values from before this reply. The optional arrays
     * replace stored webview items, beacons and countries only when present; a missing key keeps
     * the stored data.
     */
    public static void applySettingsResponse(Context context, JSONObject json) {
        NotificationHelper.updateBaselineCounts();
        AppDatabase.updateMySettings(context, json);
        AppSettings.initVariablesForced(context, true);
        NotificationHelper.notifyCountChanges(context);
        JSONArray webviewItems = json.optJSONArray("iwantto_show_webview_items");
        if (webviewItems != null) {
            AppDatabase.replaceWebviewItems(context, webviewItems);
        }
        JSONArray beacons = json.optJSONArray("beacons");
        if (beacons != null) {
            AppDatabase.replaceBeacons(context, beacons, true);
        }
        JSONArray countries = json.optJSONArray("countries");
        if (countries != null) {
            AddressDatabase.saveCountries(context, countries);
        }
    }

    /**
     * showLoading is passed through, so the worker shows and hides the indicator.
     */
    public static void cancelSentFriendRequestConfirm(final BaseActivity activity, final int friendId, final Runnable callback, final boolean showLoading, boolean useConfirm) {
        if (useConfirm) {
            UiHelper.showConfirmDialog(activity, activity.getString(StringRes.confirmTitle),
                    activity.getString(StringRes.confirmCancelRequest), activity.getString(StringRes.yes), activity.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelSentFriendRequestAction(activity, friendId, callback, showLoading);
                }
            }, null);
        } else {
            cancelSentFriendRequest(activity, friendId, callback, showLoading);
        }
    }

    public static void cancelSentFriendRequestAction(BaseActivity activity, int theUserId, Runnable callback, boolean showLoading) {
        cancelSentFriendRequest(activity, theUserId, callback, showLoading);
    }

    /**
     * Blocking multipart request with offline strategy 0.
     */
    public static ApiResponse postRequest(Context context, String action, HashMap<String, String> params, ArrayList<NetworkHelper.FilePart> files) {
        return sendRequest(context, action, params, files, 0);
    }

    /**
     * Map-based twin of requestSyncInternal. Fields are added only when their keys are absent,
     * directly into the passed map when one is given. Its app block adds appname and omits the
     * request-source field, and appdatetime is not URL-encoded here.
     */
    public static ApiResponse sendRequest(final Context context, String url, HashMap<String, String> params, ArrayList<NetworkHelper.FilePart> files, int offlineStrategy) {
        HashMap<String, String> requestParams = params == null ? new HashMap<String, String>() : params;
        if (AppSettings.isLoggedIn()) {
            // containsKey matches whole keys, unlike the substring tests in requestSyncInternal.
            if (!requestParams.containsKey("sessionid")) {
                requestParams.put("sessionid", AppSettings.sessionId);
            }
            if (!requestParams.containsKey("userid")) {
                requestParams.put("userid", "" + AppSettings.userId);
            }
        }
        if (!requestParams.containsKey("appversion")) {
            requestParams.put("appversion", AppUtils.getAppVersion(context));
            requestParams.put("appdevice", "android");
            requestParams.put("androidapilevel", "" + Build.VERSION.SDK_INT);
            requestParams.put("appname", context.getPackageName());
            requestParams.put("applang", context.getString(StringRes.appLanguage));
        }
        if (!requestParams.containsKey("appdatetime")) {
            requestParams.put("appdatetime", AppUtils.getCurrentDateTime());
        }
        // apiversion is added only when absent, whereas the form path appends it every time.
        if (!requestParams.containsKey("apiversion")) {
            requestParams.put("apiversion", "2");
        }
        if (AppSettings.nfcPatrolReportDeviceInfo.length() > 0) {
            DeviceStatus status = collectDeviceStatus(context);
            if (status != null) {
                if (status.cellSignal != null && status.cellSignal.length() > 0) {
                    requestParams.put("device_cell_signal", status.cellSignal);
                }
                if (status.cellType != null && status.cellType.length() > 0) {
                    requestParams.put("device_cell_type", status.cellType);
                }
                if (status.batteryPercentage != null && status.batteryPercentage.length() > 0) {
                    requestParams.put("device_battery_percentage", status.batteryPercentage);
                }
                if (status.gpsCoordinate != null && status.gpsCoordinate.length() > 0) {
                    requestParams.put("device_gps_coordinate", status.gpsCoordinate);
                }
            }
        }
        // Same prefix rule as the form path: only paths not starting with http get the base URL.
        String fullUrl = !url.startsWith("http") ? context.getString(StringRes.apiBaseUrl) + url : url;
        ApiResponse responseObj = new ApiResponse(context, NetworkHelper.postMultipart(context, fullUrl, "https://storage.example/upload/temp/ipip", requestParams, files, offlineStrategy, AppUtils.isDebugMode()));
        // Status 0 while logged in clears the stored session, as on the form path.
        if (responseObj.hasStatus(0) && AppSettings.isLoggedIn()) {
            AppUtils.clearUserSession(context, true);
        }
        // Status -97 posts the server-rejected toast to the main looper.
        if (responseObj.matchesStatus("-97") && context instanceof Context) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    AppUtils.showToastFromResource(context, StringRes.serverRejectedMessage);
                }
            });
        }
        return responseObj;
    }

    /**
     * Sends a join or cancel request. Status 1 and -2 give the sent or cancelled toast, and status
     * 2 gives the pending toast; both run the callback. Anything else shows the error toast and
     * skips the callback.
     */
    public static void joinGroup(final Context context, int groupId, final boolean cancelRequest, final Runnable callback) {
        String url = "groups/join-v2.php";
        String param = "groupid=" + groupId;
        if (cancelRequest) {
            param = param + "&cancelrequest=1";
        }
        requestAsync(context, url, param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (response.isSuccess() || response.hasStatus(-2)) {
                    AppUtils.showToastFromResource(context, cancelRequest ? StringRes.requestCancelled : StringRes.requestSent);
                    if (callback != null) {
                        callback.run();
                    }
                } else if (response.hasStatus(2)) {
                    AppUtils.showToastFromResource(context, StringRes.joinRequestPending);
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    response.showToastError(context);
                }
            }
        });
    }

    public static void requestJoinGroup(Context context, int groupId, Runnable callback, boolean useConfirm) {
        joinGroupConfirm(context, groupId, false, callback, useConfirm);
    }

    /**
     * The request carries, per system-created group, the newest event id and the newest event chat
     * id.
     */
    public static void refreshCalendarEvents(final Context context, final Runnable callback) {
        String url = "calendarevent/get-calendar-event-and-chat.php";
        String param = buildCalendarSyncQuery(context);
        requestAsync(context, url, param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                applyCalendarSync(context, response, callback);
            }
        });
    }

    /**
     * Sends a friend request and records userId in the sent list on status 1 or -2, so
     * confirmAddFriend shows the pending message on the next attempt.
     */
    public static void addFriendRequest(final Context context, int userId, final Runnable callback) {
        String url = "friends/add-friend.php";
        String param = "adduserid=" + userId;

        final int finalUserId = userId;
        requestAsync(context, url, param, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (response.isSuccess() || response.hasStatus(-2)) {
                    AppUtils.showToastFromResource(context, StringRes.requestSent);
                    ArrayList<String> sendLists = AppUtils.splitByComma(AppSettings.sentFriendRequests);
                    if (!sendLists.contains("" + finalUserId)) {
                        sendLists.add("" + finalUserId);
                        AppSettings.sentFriendRequests = AppUtils.joinWithComma(sendLists);
                        AppDatabase.updateSetting(context, "sentfriendrequests", AppSettings.sentFriendRequests);
                    }
                    if (callback != null) {
                        callback.run();
                    }
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("userid", finalUserId);
                        NotificationHelper.dispatchNotified(context, "modifyfriend", obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.showToastError(context);
                }
            }
        });
    }

    /**
     * Always sends last_nfc_tag_sync; offline touches are appended, URL-encoded, only when there
     * are some. Example: with no touches and lastNfcTagSync 0, the query is "last_nfc_tag_sync=0".
     */
    public static String buildSettingsQuery(Context context, NfcCheckInActivity.OfflineTouches touches) {
        String query = "last_nfc_tag_sync=" + AppSettings.lastNfcTagSync;
        if (touches != null && touches.touches.length() > 0) {
            query = query + "&offline_touches=" + AppUtils.urlEncode(touches.touches.toString());
            AppUtils.logDebug("refreshSettingsAsync() submitting id_offline_nfc_touches = " + AppUtils.joinWithComma(touches.tagIds) + " ; json = " + touches.touches);
        }
        return query;
    }

    public static void confirmRespondFriendRequest(BaseActivity activity, int friendId, boolean accept, Runnable callback, boolean useConfirm) {
        // Passes showLoading false.
        respondFriendRequestConfirm(activity, friendId, accept, callback, false, useConfirm);
    }

    /**
     * Blocks (action 1) or unblocks (action 0) userId and mirrors the change in blockedIds and the
     * blocked setting. After a block outside SDK mode, an open ChatListActivity is asked to
     * refreshSeenIfChanged. Other action values change nothing locally but still run the callback.
     */
    public static void setUserBlocked(final Context context, final int action, final int userId, final Runnable callback) {
        requestAsync(context, "user/set-blocked.php", "theuserid=" + userId + "&blocked=" + action, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    ArrayList<String> blocked = AppUtils.splitByComma(AppSettings.blockedIds);
                    if (action == 1) {
                        AppUtils.showToastFromResource(context, StringRes.userBlocked);
                        if (!blocked.contains("" + userId)) {
                            blocked.add("" + userId);
                            AppSettings.blockedIds = AppUtils.joinWithComma(blocked);
                            AppDatabase.updateSetting(context, "blocked", AppSettings.blockedIds);
                        }
                        if (!LeafAppSDKManager.getIsSdkMode()) {
                            // Reads the current activity from the application object, which is
                            // cast to MainApplication.
                            BaseActivity current = ((MainApplication) context.getApplicationContext()).getCurrentActivity();
                            if (current != null && (current instanceof ChatListActivity)) {
                                ((ChatListActivity) current).refreshSeenIfChanged();
                            }
                        }
                    } else if (action == 0) {
                        AppUtils.showToastFromResource(context, StringRes.userUnblocked);
                        if (blocked.contains("" + userId)) {
                            blocked.remove("" + userId);
                            AppSettings.blockedIds = AppUtils.joinWithComma(blocked);
                            AppDatabase.updateSetting(context, "blocked", AppSettings.blockedIds);
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    response.showToastError(context);
                }
            }
        });
    }

    public static void respondJoinRequestAction(BaseActivity activity, int friendId, int groupId, String splitKey, boolean approve, Runnable callback, boolean showLoading) {
        respondJoinRequest(activity, friendId, groupId, splitKey, approve, callback, showLoading);
    }

    public static void setUserBlockedWithConfirm(final Context context, final int action, final int userId, final Runnable callback, boolean useConfirm) {
        if (useConfirm) {
            int messageRes = action == 1 ? StringRes.confirmBlock : StringRes.confirmUnblock;
            UiHelper.showConfirmDialog(context, context.getString(StringRes.confirmTitle),
                    context.getString(messageRes), context.getString(StringRes.yes), context.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setUserBlockedAction(context, action, userId, callback);
                }
            }, null);
        } else {
            setUserBlocked(context, action, userId, callback);
        }
    }

    /**
     * Accepts or rejects userId's friend request through separate endpoints. On status 1 or -2, an
     * accept adds the id to friendIds, and both outcomes remove it from friendRequests. Nothing
     * runs once the activity has finished.
     */
    public static void respondFriendRequest(BaseActivity activity, final int theUserId, final boolean accept, final Runnable callback, final boolean showLoading) {
        String url = "friends/";
        if (accept) {
            url = url + "accept-request.php";
        } else {
            url = url + "reject-request.php";
        }
        String params = "theuserid=" + theUserId;
        final BaseActivity act = activity;
        if (showLoading) {
            act.__showLoadingIndicator(false);
        }
        requestAsync(act, url, params, new ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                if (act != null && !act.finished) {
                    if (showLoading) {
                        act.__hideLoadingIndicator();
                    }
                    if (response.isSuccess() || response.hasStatus(-2)) {
                        AppUtils.showToastFromResource(act, accept ? StringRes.accepted : StringRes.rejected);
                        ArrayList<String> friendList;
                        if (accept) {
                            friendList = AppUtils.splitByComma(AppSettings.friendIds);
                            if (!friendList.contains("" + theUserId)) {
                                friendList.add("" + theUserId);
                                AppSettings.friendIds = AppUtils.joinWithComma(friendList);
                                AppDatabase.updateSetting(act, "friends", AppSettings.friendIds);
                            }
                        }
                        // Runs for both accept and reject.
                        friendList = AppUtils.splitByComma(AppSettings.friendRequests);
                        if (friendList.contains("" + theUserId)) {
                            friendList.remove("" + theUserId);
                            AppSettings.friendRequests = AppUtils.joinWithComma(friendList);
                            AppDatabase.updateSetting(act, "friendrequests", AppSettings.friendRequests);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    } else {
                        response.showToastError(act);
                    }
                }
            }
        });
    }

    public static void respondFriendRequestConfirm(final BaseActivity activity, final int friendId, final boolean accept, final Runnable callback, final boolean showLoading, boolean useConfirm) {
        if (useConfirm) {
            int messageRes = accept ? StringRes.confirmAccept : StringRes.confirmReject;
            UiHelper.showConfirmDialog(activity, activity.getString(StringRes.confirmTitle),
                    activity.getString(messageRes), activity.getString(StringRes.yes), activity.getString(StringRes.no), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    respondFriendRequestAction(activity, friendId, accept, callback, showLoading);
                }
            }, null);
        } else {
            respondFriendRequest(activity, friendId, accept, callback, showLoading);
        }
    }

    public static void setUserBlockedAction(Context context, int action, int userId, Runnable callback) {
        setUserBlocked(context, action, userId, callback);
    }

    public static void joinGroupAction(Context context, int groupId, boolean cancelRequest, Runnable callback) {
        joinGroup(context, groupId, cancelRequest, callback);
    }

    public static void respondFriendRequestAction(BaseActivity activity, int friendId, boolean accept, Runnable callback, boolean showLoading) {
        respondFriendRequest(activity, friendId, accept, callback, showLoading);
    }

    /**
     * Returns null when no device info is configured. Otherwise it returns an object filled only
     * for the items named in the comma list: cell_signal, battery and gps. Failures while reading
     * cell or battery data are logged and leave those fields null.
     */
    @SuppressLint("MissingPermission")
    public static DeviceStatus collectDeviceStatus(Context context) {
        if (AppSettings.nfcPatrolReportDeviceInfo.length() > 0) {
            DeviceStatus status = new DeviceStatus();
            ArrayList<String> devices = AppUtils.splitByComma(AppSettings.nfcPatrolReportDeviceInfo);
            if (devices.contains("cell_signal")) {
                try {
                    if (AppUtils.hasPhoneStatePermission(context) && Build.VERSION.SDK_INT >= 17) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // Only the first reported cell is used. Cell types other than GSM, CDMA
                        // and LTE leave both cell fields null.
                        if (tm.getAllCellInfo().size() > 0) {
                            CellInfo info = tm.getAllCellInfo().get(0);
                            if (info instanceof CellInfoGsm) {
                                // getLevel returns 0 to 4, so the value sent is 1 to 5.
                                status.cellSignal = "" + (((CellInfoGsm) info).getCellSignalStrength().getLevel() + 1);
                                status.cellType = "gsm";
                            } else if (info instanceof CellInfoCdma) {
                                status.cellSignal = "" + (((CellInfoCdma) info).getCellSignalStrength().getLevel() + 1);
                                status.cellType = "cdma";
                            } else if (info instanceof CellInfoLte) {
                                status.cellSignal = "" + (((CellInfoLte) info).getCellSignalStrength().getLevel() + 1);
                                status.cellType = "lte";
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (devices.contains("battery") && Build.VERSION.SDK_INT >= 21) {
                try {
                    BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    status.batteryPercentage = "" + bm.getIntProperty(4);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The last location needs at least two comma-separated parts and must be newer than
            // 180000 ms (three minutes). Example: saved at t and read at t + 200000 ms, no
            // coordinate is sent.
            if (devices.contains("gps") && AppSettings.lastLocation.length() > 0 && AppSettings.lastLocation.split(",").length >= 2) {
                long now = System.currentTimeMillis();
                if (AppSettings.lastLocationDate > 0 && AppSettings.lastLocationDate + 180000 > now) {
                    AppUtils.logDebug("lastlocation still fresh within 3 mins = " + AppSettings.lastLocation);
                    status.gpsCoordinate = "" + AppSettings.lastLocation;
                }
            }
            return status;
        }
        return null;
    }

    /**
     * Builds lasteventid and lastchatid JSON maps keyed by system-created group id, with 0 where a
     * group has no rows, and URL-encodes both. Example: group 3 with event 17 and no chats gives
     * {"3":17} and {"3":0} before encoding.
     */
    public static String buildCalendarSyncQuery(Context context) {
        BaseDatabase db = AppDatabase.getInstance(context);
        AppSettings.initVariables(context);
        JSONObject lastEventIds = new JSONObject();
        JSONObject lastChatIds = new JSONObject();
        try {
            db.beginTransaction(false);
            String sql = "SELECT groupid FROM groups WHERE issystemcreated = 1";
            Cursor cursor = db.rawQuery(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int groupId = cursor.getInt(cursor.getColumnIndex("groupid"));
                    Cursor eventCursor = db.rawQuery("SELECT calendareventid FROM calendar_event WHERE togroupid = " + groupId + " ORDER BY calendareventid DESC LIMIT 1");
                    if (eventCursor.getCount() > 0) {
                        eventCursor.moveToFirst();
                        lastEventIds.put("" + groupId, eventCursor.getInt(0));
                    } else {
                        lastEventIds.put("" + groupId, 0);
                    }
                    eventCursor.close();
                    // Event chats reach a group only through their event, so the query joins
                    // calendarevent_chats with calendar_event.
                    Cursor chatCursor = db.rawQuery("SELECT cc.calendarevent_chatid FROM calendarevent_chats AS cc , calendar_event AS ce WHERE cc.calendareventid = ce.calendareventid AND ce.togroupid = " + groupId + " ORDER BY cc.calendarevent_chatid DESC LIMIT 1");
                    if (chatCursor.getCount() > 0) {
                        chatCursor.moveToFirst();
                        lastChatIds.put("" + groupId, chatCursor.getInt(0));
                    } else {
                        lastChatIds.put("" + groupId, 0);
                    }
                    chatCursor.close();
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.markTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return "lasteventid=" + AppUtils.urlEncode(lastEventIds.toString()) + "&lastchatid=" + AppUtils.urlEncode(lastChatIds.toString());
    }

    /**
     * Saves one server setting as field and value without URL-encoding; the callers in this class
     * pass "1" or "0". Hiding the indicator, the toasts and the callbacks all happen only while
     * the activity is not finished.
     */
    public static void saveSetting(final BaseActivity activity, final String settingKey, String value, final Runnable onSuccess, final Runnable onFailure) {
        String params = "field=" + settingKey + "&value=" + value;
        activity.__showLoadingIndicator(false);
        requestAsync(activity, "user/save-settings.php", params, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (activity != null && !activity.finished) {
                    activity.__hideLoadingIndicator();
                    if (response.isSuccess()) {
                        AppUtils.showToastFromResource(activity, StringRes.saved);
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    } else {
                        response.showToastError(activity);
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies a settings reply in order: NFC tags, the sync timestamp, the settings, then the
     * callbacks. Afterwards the submitted offline NFC touches are deleted only when the reply
     * succeeded online, touches exist, and the server did not set dont_delete_offline_nfc_touch.
     * Example: 3 submitted touches give the toast "3 patrol history submitted", and their rows are
     * removed.
     */
    public static void applySettingsSync(Context context, ApiResponse response, NfcCheckInActivity.OfflineTouches touches, Runnable successCallback, Runnable failureCallback) {
        if (response.isSuccess()) {
            JSONObject json = response.json;
            // The stored last_nfc_tag_sync advances only when tags were actually written. A reply
            // with an empty tag list keeps the old value even if it sends a new timestamp.
            if (applyNfcTags(context, response, null)) {
                if (response.json.has("last_nfc_tag_sync")) {
                    AppSettings.lastNfcTagSync = response.json.optLong("last_nfc_tag_sync", 0L);
                    AppDatabase.updateSetting(context, "last_nfc_tag_sync", "" + AppSettings.lastNfcTagSync);
                }
            }
            applySettingsResponse(context, json);
            if (successCallback != null) {
                successCallback.run();
            }
        } else {
            response.showToastError(context);
            if (failureCallback != null) {
                failureCallback.run();
            }
        }
        // Returns early for offline replies, failed replies, or when there is nothing to delete.
        if (response.offline || !response.isSuccess() || touches == null || touches.tagIds.size() <= 0) {
            return;
        }
        // The server can keep the touches queued by sending dont_delete_offline_nfc_touch = 1.
        if (response.json != null && response.json.optInt("dont_delete_offline_nfc_touch") == 1) {
            AppUtils.logDebug("@@ dont_delete_offline_nfc_touch");
            return;
        }
        AppUtils.showToast(context, touches.tagIds.size() + " patrol history submitted");
        // Only the ids collected before the request are deleted, so touches recorded while it was
        // in flight stay queued.
        String sql = "DELETE FROM offline_nfc_touch WHERE id_offline_nfc_touch IN (" + BaseDatabase.escapeQuotes(AppUtils.joinWithComma(touches.tagIds)) + ")";
        AppDatabase.getInstance(context).executeAtomically(sql);
        AppUtils.logDebug("refreshSettingsAsync() deleting id_offline_nfc_touches = " + AppUtils.joinWithComma(touches.tagIds));
    }

    /**
     * Filled by collectDeviceStatus. Both request builders leave a null or empty field out of the
     * request.
     */
    public static class DeviceStatus {
        public String cellSignal;
        public String cellType;
        public String batteryPercentage;
        public String gpsCoordinate;
    }
}
