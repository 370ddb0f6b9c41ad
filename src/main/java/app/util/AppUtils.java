/*
 * Static helpers for the app: date and price formatting and parsing, file and folder handling,
 * sharing through FileProvider, toasts, shortcuts, permission checks, stored settings, and the
 * Intents that open the app's screens. The folder paths are static strings. initFolderPathsFor
 * fills them from LeafAppSDKManager.storageFolderPath or the context's files folder, then
 * createDirectories creates them; setupActivity makes sure this has happened before a screen runs.
 * Login state lives in AppSettings; clearUserSession resets it before calling
 * setupLocationServiceTimer, which reads it. Most screen openers go through startScreen. A few
 * pass callbacks or JSON through static fields of the target activity, so one pending value is
 * held per screen.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.leaf.common.activity.ViewPhotoActivity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;

import app.address.AppDatabase;
import app.cart.CouponActivity;
import app.cart.PurchaseActivity;
import app.cart.StoreActivity2;
import app.net.AppSettings;
import app.net.ContactCache;
import app.net.ContactDialogs;
import app.net.NotificationHelper;
import app.receiver.GetLocationService;
import app.receiver.LocationReceiver;
import app.receiver.ReminderReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.chat.ChatActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.emergency.EmergencyEventActivity;
import com.leaf.app.iwantto.PaymentWebActivity;
import com.leaf.app.iwantto.appointment.GuestListActivity;
import com.leaf.app.iwantto.appointment.MakeAppointmentActivity;
import com.leaf.app.news.NewsActivity;
import com.leaf.app.news.WriteNewsActivity;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.ViewPDFActivity;
import com.leaf.app.wall.WallActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;

import com.leaf.common.db.BaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the mutable shared state is the date formats, lastCallTimes and the
 * folder path strings.
 */
public class AppUtils {

    /**
     * Display patterns are built without a Locale, so month names, day names and the AM/PM marker
     * follow the default locale at class load.
     */
    public static SimpleDateFormat dateTimeShort = new SimpleDateFormat("dd MMM yyyy h:mm a");
    public static SimpleDateFormat dayDateTime = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a");
    public static SimpleDateFormat dayDateTimeSeconds = new SimpleDateFormat("EEE, dd MMM yyyy h:mm:ss a");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    public static SimpleDateFormat dayDate = new SimpleDateFormat("EEE, dd MMM yyyy");
    public static SimpleDateFormat monthYear = new SimpleDateFormat("MMMM yyyy");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    /**
     * The iso* patterns use a 24-hour clock and match the "yyyy-MM-dd HH:mm:ss" text that the
     * parse helpers below read.
     */
    public static SimpleDateFormat isoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat isoTime = new SimpleDateFormat("HH:mm:ss");

    /**
     * Per id, the System.currentTimeMillis() of the latest isDoubleCall call; it is created on the
     * first call.
     */
    private static LinkedHashMap<String, Long> lastCallTimes;

    /**
     * Delete the directory and its <b>FILES</b>; assume it doesn't have sub directories
     **/
    public static void deleteDirectory(File theDir) {
        // A File that exists but is a plain file is left in place; only directories are touched.
        if (theDir == null || !theDir.exists()) return;
        if (theDir.isDirectory()) {
            // Each child is removed with File.delete, whose result is ignored; a non-empty
            // subdirectory stays, and then the final delete of theDir fails silently too.
            String[] children = theDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(theDir, children[i]).delete();
            }
            theDir.delete();
        }
    }

    /**
     * Any failure, such as an unknown resource id, is printed and swallowed, so callers need no
     * try block.
     */
    public static void showToastFromResource(Context ctx, int resId) {
        try {
            String msg = ctx.getString(resId);
            showToast(ctx, msg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new array and leaves arr unchanged.
     */
    public static JSONArray withoutJsonObject(JSONArray arr, JSONObject obj) {
        JSONArray result = new JSONArray();
        try {
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                // The comparison is by reference, so only the very same JSONObject instance is
                // dropped; an equal copy stays. An element that is no object makes getJSONObject
                // throw, and the loop ends with what was copied so far.
                if (arr.getJSONObject(i) != obj) {
                    result.put(arr.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every message is also written to the debug log before it is shown.
     */
    public static void showToast(final Context ctx, final String message) {
        logDebug("toast: " + message);
        try {
            // An Activity posts the toast to its UI thread, so background callers may use it; any
            // other context makes the toast on the calling thread, and a failure there ends in the
            // catch below.
            if (ctx != null && ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saving in percent, rounded down: the paid share of the normal price is rounded up, in
     * exact decimals so that e.g. 14 of 100 stays 14 and not 14.000000000000002.
     */
    public static int discountPercent(double discountedPrice, double normalPrice) {
        // Example: 33.3 of 100 gives 3330 / 100 = 33.3, rounded up to 34, so 66 is returned. A
        // normalPrice of 0 makes divide throw ArithmeticException, which is not caught here.
        return 100 - BigDecimal.valueOf(discountedPrice).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(normalPrice), 0, RoundingMode.CEILING).intValue();
    }

    /**
     * Replacing ".00" by ".00" changes nothing, so the result always has two decimals and
     * grouping: 1234.5 gives "1,234.50".
     */
    public static String formatPrice(double num) {
        return formatPriceWithReplacement(num, ".00");
    }

    /**
     * Same dispatch as showToast, with LENGTH_LONG and without the debug log line.
     */
    public static void showLongToast(final Context ctx, final String message) {
        try {
            if (ctx != null && ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DecimalFormat rounds half-even and takes its separators from the default locale. Example
     * with replace "": 5.0 becomes "5.00" and then "5", while 5.5 stays "5.50".
     */
    public static String formatPriceWithReplacement(double num, String replace) {
        NumberFormat df = new DecimalFormat("#,##0.00");
        String str = df.format(num);
        // Where the locale's decimal mark is a comma, ".00" is never found and the formatted text
        // is returned as it is.
        if (str.indexOf(".00") > 0) {
            str = str.replace(".00", replace);
        }
        return str;
    }

    /**
     * Form encoding: a space becomes "+" and "/" becomes "%2F". UTF-8 must be supported by every
     * Java platform, so the raw-string fallback is not expected to run.
     */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    public static String formatPriceTrimmed(double num) {
        return formatPriceWithReplacement(num, "");
    }

    public static boolean isValidEmail(String email) {
        int pos = email.indexOf("@");
        return pos >= 1;
    }

    /**
     * Uses the music stream. When max is 0 or the service call fails, the exception is logged and
     * 1 is returned.
     */
    public static int getVolumePercent(Context ctx) {
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The integer division runs before Math.round, so the percentage is truncated: volume
            // 7 of 15 gives 700 / 15 = 46.
            return Math.round(currentVolume * 100 / max);
        } catch (Exception e) {
            logDebug("getVolume error: " + e);
        }
        return 1;
    }

    /**
     * Dashes, spaces and plus signs are dropped, then the rest must parse as a positive long. "+60
     * 12-345" gives 6012345, which is true. Letters, all zeros and anything beyond the long range
     * give false.
     */
    public static boolean isPhoneNumber(String query) {
        query = query.replace("-", "");
        query = query.replace(" ", "");
        query = query.replace("+", "");
        // Any parse failure yields 0, which the positive check rejects.
        long number = parseLongOrDefault(query, 0);
        return (number > 0);
    }

    /**
     * Index 0 is Monday and 6 is Sunday, matching getMondayBasedDayIndex; any other index returns
     * an empty string.
     */
    public static String getDayName(Context ctx, int index) {
        int lang;
        if (index == 0) {
            lang = AppStrings.monday;
        } else if (index == 1) {
            lang = AppStrings.tuesday;
        } else if (index == 2) {
            lang = AppStrings.wednesday;
        } else if (index == 3) {
            lang = AppStrings.thursday;
        } else if (index == 4) {
            lang = AppStrings.friday;
        } else if (index == 5) {
            lang = AppStrings.saturday;
        } else if (index == 6) {
            lang = AppStrings.sunday;
        } else {
            return "";
        }
        return ctx.getString(lang);
    }

    /**
     * duration is in milliseconds and is widened to long for Vibrator.vibrate.
     */
    public static void vibrate(Context ctx, int duration) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    /**
     * Calendar numbers the days Sunday = 1 to Saturday = 7, so subtracting 2 gives Monday 0
     * through Saturday 5, and Sunday gives -1.
     */
    public static int getMondayBasedDayIndex(Calendar calendar) {
        int days = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        // Only Sunday lands on -1, and it is moved to 6 so the week runs Monday 0 to Sunday 6.
        return days == -1 ? days + 7 : days;
    }

    /**
     * Gives manufacturer (first letter upper-cased), model and Android release in parentheses,
     * separated by spaces; initLogging writes it at start.
     */
    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        String versionCode = "(" + version + ")";
        return capitalize(manufacturer) + " " + model + " " + versionCode;
    }

    /**
     * Haversine distance on a sphere of radius 6371 km. Example: one degree of latitude along a
     * meridian gives a = sin²(π/360) ≈ 7.6e-5, c ≈ 0.01745 rad, about 111.2 km.
     */
    public static double getDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        int R = 6371; // km
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle; it stays finite when a rounds
        // to exactly 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d;
    }


    /**
     * Returns id of the resource in drawable folder or 0 if not found.
     *
     * @param context
     * @param name        resource image file name without extension like "my_flower"
     * @return int id of the resource like R.drawable.my_flower , or zero otherwise.
     */
    public static int getDrawableResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }


    /**
     * Same lookup as getDrawableResourceId; 0 when there is no such drawable.
     */
    public static int getDrawableIdByName(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Milliseconds divided by 1000 with truncation, in the same scale as parseUnixSeconds.
     */
    public static long getUnixTimeSeconds() {
        Date date = new Date();
        long ms = date.getTime();
        return ms / 1000;
    }

    /**
     * The text after the last dot, case kept: "a.tar.gz" gives "gz". With no dot lastIndexOf is
     * -1, so the whole name comes back ("photo" gives "photo").
     */
    public static String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Reads the DATA column of the first row. An empty or null cursor, or an
     * IllegalStateException, gives null; other exceptions reach the caller.
     */
    public static String getFilePathFromUri(Context context, Uri contentUri) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
            Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // When the provider has no file path for the row, the column value is null and
                    // null is returned.
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    return picturePath;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (IllegalStateException e) {
        }
        return null;
    }


    /**
     * The name with its extension; a name that had a query part is replaced by its MD5 (see
     * getFileNameOptExtension).
     */
    public static String getFileName(String path) {
        return getFileNameOptExtension(path, true);
    }

    public static String getFileNameOptExtension(String path, boolean hasExtension) {
        int pos = path.lastIndexOf('/');
        // pos > 0 means a path whose only slash is at index 0 keeps it: "/a.jpg" stays "/a.jpg".
        if (pos > 0) {
            path = path.substring(pos + 1, path.length());
        }
        // A name with a query becomes the 32-character MD5 hex of that text. Example:
        // "img.jpg?x=1" turns into a hex string with no dot, so the same URL always maps to the
        // same file name.
        pos = path.lastIndexOf('?');
        if (pos > 0) {
            path = AppUtils.md5(path);
        }
        if (hasExtension) return path;
        // With no dot, substring(0, -1) throws StringIndexOutOfBoundsException, so hasExtension
        // false needs a name with a dot. An MD5 name from the step above has none.
        pos = path.lastIndexOf('.');
        String name = path.substring(0, pos);
        return name;
    }


    /**
     * Accepts a key that holds either an array or a single object. A missing key, or a first
     * element that is no object, yields null.
     */
    public static JSONObject getFirstJsonObject(JSONObject obj, String objName) {
        JSONObject obj2 = null;
        try {
            JSONArray arr = obj.getJSONArray(objName);
            // An empty array returns null without trying the object form, because no exception was
            // thrown.
            if (arr.length() > 0) {
                obj2 = arr.getJSONObject(0);
            }
        } catch (Exception e) {
            // Reached when the value is not an array; it is read as an object, and null stays if
            // that fails too.
            try {
                obj2 = obj.getJSONObject(objName);
            } catch (JSONException ex) {
            }
        }
        return obj2;
    }

    /**
     * Today's date in the default time zone, in the yyyy-MM-dd form that parseDateToUnixSeconds
     * reads.
     */
    public static String getCurrentDate() {
        return isoDate.format(new Date());
    }

    public static String getCurrentDateTime() {
        return isoDateTime.format(new Date());
    }

    /**
     * A cut string is maxLen characters plus "...", so it is three longer: "abcdef" with 3 gives
     * "abc...". A string of exactly maxLen is returned unchanged.
     */
    public static String truncate(String str, int maxLen) {
        if (str.length() > maxLen) {
            return str.substring(0, maxLen) + "...";
        }
        return str;
    }

    public static int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Opens the system details page of this package, then shows the appSettingsHint string as a
     * long toast.
     */
    public static void openAppSettings(Context ctx) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
        intent.setData(uri);
        ctx.startActivity(intent);
        AppUtils.showLongToast(ctx, ctx.getString(AppStrings.appSettingsHint));
    }

    /**
     * Two hex characters make one byte, parsed in base 16 and cast, so "0aFF" gives {10, -1}. A
     * non-hex character throws NumberFormatException to the caller.
     */
    protected static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        int len = hexString.length();
        if (len % 2 == 1) {
            // odd length is not supported
            return null;
        }
        byte bytes[] = new byte[len / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt returns 0 to 255; the byte cast turns 128 to 255 into -128 to -1.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones
     * startActivity could reach with this bare action.
     */
    public static boolean isIntentAvailable(Context ctx, String action) {
        final PackageManager packageManager = ctx.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Any exception, such as a missing network-state permission, is swallowed and reported as not
     * connected.
     */
    public static boolean isNetworkConnected(Context ctx) {
        boolean result = false;
        try {
            ConnectivityManager info = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = info.getActiveNetworkInfo();
            if (net != null && net.isConnected()) {
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    public static boolean isHoneycombOrLater() {
        return isSdkAtLeast(11);
    }

    /**
     * Matches the fully qualified class name against the running services; any exception gives
     * false.
     */
    public static boolean isServiceRunning(Class aServiceClass, Context ctx) {
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> listOfRunningServices = manager.getRunningServices(Integer.MAX_VALUE);
            if (listOfRunningServices != null) {
                for (Iterator<ActivityManager.RunningServiceInfo> lRunningServiceIterator = listOfRunningServices.iterator(); lRunningServiceIterator.hasNext(); ) {
                    ActivityManager.RunningServiceInfo lRunningServiceInfo = lRunningServiceIterator.next();
                    // Only the class name is compared, so a service of that class in another
                    // package with the same name also matches.
                    if (aServiceClass.getName().equals(lRunningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isMarshmallowOrLater() {
        return isSdkAtLeast(23);
    }

    /**
     * No space follows the commas; splitByComma is the inverse for items that contain no comma.
     */
    public static String joinWithComma(List list) {
        return joinList(list, ",");
    }

    public static boolean isSdkAtLeast(int sdkVersionNum) {
        int sdk_version = android.os.Build.VERSION.SDK_INT;
        return (sdk_version >= sdkVersionNum);
    }

    /**
     * The separator goes before every item except the first: [a, b, c] with "," gives "a,b,c". An
     * empty list gives "", and a null item throws NullPointerException.
     */
    public static String joinList(List list, String ch) {
        StringBuilder builder = new StringBuilder();
        String joinChar = "";
        for (Object s : list) {
            // joinChar is empty only for the first item; it becomes ch afterwards.
            builder.append(joinChar);
            builder.append(s.toString());
            joinChar = ch;
        }
        return builder.toString();
    }

    public static String safeToString(Object obj) {
        if (obj == null) return "";
        return obj.toString();
    }

    public static boolean launchApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Lower-case hex, two characters per byte: {10, -1} gives "0aff". A null array gives null, the
     * same contract hexToBytes has.
     */
    public static String bytesToHex(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        String s = "";
        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xFF maps negative bytes to 128 to 255; values below 0x10 get a leading
            // zero so every byte fills two characters.
            if ((byteArray[i] & 0xFF) < 0x10) {
                s += "0";
            }
            s += Integer.toHexString(byteArray[i] & 0xFF);
        }
        return s;
    }

    /**
     * An ACTION_VIEW on the store URL, which the store app or a browser can handle; a missing
     * handler throws ActivityNotFoundException to the caller.
     */
    public static void openPlayStore(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        context.startActivity(intent);
    }

    /**
     * A null or blank input gives "". One-letter words are kept as they are, so "a" stays lower
     * case; Locale.US keeps case mapping independent of the device language.
     */
    public static String toTitleCase(String str) {
        String result = "";
        if (str == null) str = "";
        str = str.trim();
        // Splitting on a single space turns double spaces into empty pieces, which come back as
        // double spaces: "hello  WORLD" gives "Hello  World".
        String[] arr = str.split(" ");
        for (String s : arr) {
            if (s.length() > 1) {
                s = s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1, s.length()).toLowerCase(Locale.US);
            }
            result += s + " ";
        }
        return result.trim();
    }

    /**
     * All debug output of the app goes to the "appdebug" tag.
     */
    public static void logDebug(String msg) {
        Log.d("appdebug", msg);
    }
    /**
     * Only the first character changes; the rest keeps its case ("iPhone" gives "IPhone"). null
     * and "" give "".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * 32 lower-case hex characters of the MD5 of the UTF-8 bytes; any failure, including a null
     * string, gives "".
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            return hexString.toString();


        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tries "HH:mm:ss" first, then "HH:mm": "14:05" fails the first pattern, parses with the
     * second, and is shown as "2:05 PM" in timeFormat. Text that fits neither comes back
     * unchanged.
     */
    public static String formatTimeString(String timeString) {
        Date date = parseDate(timeString, "HH:mm:ss");
        if (date == null) {
            date = parseDate(timeString, "HH:mm");
        }
        if (date == null) {
            return timeString;
        }
        return timeFormat.format(date);
    }

    /**
     * return true if it was called recently with the same id
     **/
    public static boolean isDoubleCall(String id) {
        // The check-and-update is not synchronized, so it is meant for calls from one thread such
        // as click handlers.
        if (lastCallTimes == null) {
            lastCallTimes = new LinkedHashMap<>();
        }
        if (!lastCallTimes.containsKey(id)) {
            // A new id starts at time 0, so its first call is always more than 500 ms later and
            // returns false.
            lastCallTimes.put(id, 0L);
        }
        long now = System.currentTimeMillis() ;
        int second_ms = 500;
        // The window is 500 ms. Calls at t, t+300 and t+900 return false, true and false, because
        // each call, a double one too, stores its own time.
        if (now - lastCallTimes.get(id) > second_ms) {
            lastCallTimes.put(id, System.currentTimeMillis());
            return false;
        } else {
            logDebug("id " + id + " called twice!");
            lastCallTimes.put(id, System.currentTimeMillis());
            return true;
        }
    }

    /**
     * Same result as Math.toRadians, with π written out.
     */
    public static double toRadians(double degree) {
        double pi = 3.14159265358979323846;
        return degree * (pi / 180.0);
    }

    public static Intent openUrl(Context ctx, String url) {
        return createUrlIntent(ctx, url, false);
    }

    /**
     * A Calendar in the default time zone for a "yyyy-MM-dd HH:mm:ss" string, or null when it does
     * not parse.
     */
    public static Calendar parseCalendar(String valueStr) {
        Date date = parseDateTime(valueStr);
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        }
        return null;
    }

    /**
     * Empty or null input returns null. When suppressErrorMessage is true the Intent is only built
     * and returned, not started.
     */
    public static Intent createUrlIntent(Context ctx, String url, boolean suppressErrorMessage) {
        if (url == null || url.length() == 0) return null;
        String prefix = "http://";
        boolean hasProtocol = url.indexOf("http://") != -1 || url.indexOf("https://") != -1 || url.indexOf("//") != -1;
        if (!hasProtocol) {
            url = prefix + url;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A missing handler throws inside the try, so the call returns null instead of the
            // Intent.
            if (!suppressErrorMessage) {
                ctx.startActivity(i);
            }
            return i;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the text does not match "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseDateTime(String timeString) {
        return parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Always enables save and share, with no caption.
     */
    public static void viewPhoto(Context ctx, String url, File cacheFile) {
        boolean saveAndShare = true;
        startViewPhotoActivity(ctx, url, cacheFile, saveAndShare, null);
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" string shown as dateFormat; unparsable input comes back as it is.
     */
    public static String formatDateFromDateTime(Context ctx, String timeString) {
        Date date = parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
        if (date != null) {
            return dateFormat.format(date);
        }
        return timeString;
    }

    /**
     * ViewPhotoActivity reads the extras "theurl", "cacheFile", "save_and_share" and "caption"; a
     * null cacheFile sends a null path.
     */
    public static void startViewPhotoActivity(Context context, String url, File cacheFile,
                                               boolean isShareEnabled, String caption) {
        Intent i = new Intent(context, ViewPhotoActivity.class);
        i.putExtra("theurl", url);
        String path = null;
        if (cacheFile != null) {
            path = cacheFile.getAbsolutePath();
        }
        i.putExtra("cacheFile", path);
        i.putExtra("save_and_share", isShareEnabled);
        i.putExtra("caption", caption);
        context.startActivity(i);
    }

    /**
     * Accepts the full form with seconds, then one without seconds, both read in the default time
     * zone. Anything else gives 0.
     */
    public static long parseUnixSeconds(String dateTime) {
        Date date = parseDate(dateTime, "yyyy-MM-dd HH:mm:ss");
        long ms = 0;
        if (date != null) {
            ms = date.getTime();
        } else {
            // "yyyy-MM-dd HH:mm" is the fallback when seconds are missing.
            date = parseDate(dateTime, "yyyy-MM-dd HH:mm");
            if (date != null) {
                ms = date.getTime();
            } else {
                return 0;
            }
        }
        return ms / 1000;
    }

    /**
     * Every entry of cacheFiles must be non-null, because each one is turned into an absolute
     * path.
     */
    public static void viewPhotoGallery(Context ctx, ArrayList<String> urls, ArrayList<File> cacheFiles, int initialPhotoIndex, boolean isShareEnabled) {
        ArrayList<String> caches = new ArrayList<>();
        for (int i = 0; i < cacheFiles.size(); i++) {
            caches.add(cacheFiles.get(i).getAbsolutePath());
        }
        Intent i = new Intent(ctx, ViewPhotoActivity.class);
        // URLs and cache paths go, comma-joined, into the same extras as a single photo, so the
        // two lists pair up by index. A comma inside a URL or path would shift that pairing.
        i.putExtra("theurl", joinWithComma(urls));
        i.putExtra("cacheFile", joinWithComma(caches));
        i.putExtra("save_and_share", isShareEnabled);
        i.putExtra("initial_photo_index", initialPhotoIndex);
        ctx.startActivity(i);
    }

    public static String formatTimeFromDateTime(Context ctx, String timeString) {
        Date date = parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
        if (date != null) {
            return timeFormat.format(date);
        }
        return timeString;
    }

    /**
     * Counts UTF-8 bytes and appends NUL characters, each one byte in UTF-8, up to the next
     * multiple of 16. Example: 20 bytes give 4 extra and 12 NULs, 32 in all. A length that is
     * already a multiple gets a full 16 more.
     */
    protected static String padWithNulls(String toPad) throws UnsupportedEncodingException {
        int blockSize = 16;
        byte[] bytes = toPad.getBytes("UTF-8");
        // For multi-byte text the byte count exceeds the character count; padding is computed from
        // bytes so the encoded length lines up.
        int extraBytes = bytes.length % blockSize;
        int padding = blockSize - extraBytes;
        for (int i = 0; i < padding; i++) {
            toPad += "\0";
        }
        return toPad;
    }

    /**
     * Seconds for local midnight of a yyyy-MM-dd date, or 0 when it does not parse.
     */
    public static long parseDateToUnixSeconds(String dateStr) {
        Date date = parseDate(dateStr, "yyyy-MM-dd");
        if (date != null) {
            long ms = date.getTime();
            return ms / 1000;
        } else {
            return 0;
        }
    }

    /**
     * null, empty, non-numeric or out-of-range input gives defaultNum. parseInt does not trim, so
     * "12 " also gives the default.
     */
    public static int parseIntOrDefault(String numberToParse, int defaultNum) {
        try {
            return Integer.parseInt(numberToParse);
        } catch (Exception ex) {
            return defaultNum;
        }
    }

    /**
     * A new SimpleDateFormat for each call, so the shared format fields are not involved. Only
     * ParseException is turned into null; a bad pattern throws IllegalArgumentException to the
     * caller.
     */
    public static Date parseDate(String timeString, String dataFormat) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(dataFormat);
            // Parsing is lenient and stops at the end of the pattern, so trailing text after a
            // full match is ignored.
            return f.parse(timeString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static int parseIntOrZero(String numberToParse) {
        return parseIntOrDefault(numberToParse, 0);
    }

    /**
     * Both options off: today and yesterday keep the time, and other days show weekday, date and
     * time.
     */
    public static String formatRelativeDateTime(Context ctx, String timeString) {
        return formatRelativeDateTimeWithOptions(ctx, timeString, false, false);
    }

    /**
     * Same rules as parseIntOrDefault, for the long range.
     */
    public static long parseLongOrDefault(String numberToParse, long defaultNum) {
        try {
            return Long.parseLong(numberToParse);
        } catch (Exception ex) {
            return defaultNum;
        }
    }

    /**
     * @param isTimeOnly     for today, only display the time portion
     * @param isShortSummary omit the time and the day of week
     **/
    public static String formatRelativeDateTimeWithOptions(Context ctx, String timeString,
                                                           boolean isTimeOnly, boolean isShortSummary) {
        // The parts come from the deprecated Date getters, which use the default time zone.
        Date date = parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
        Date currentDate = new Date();
        if (date != null) {
            // Yesterday and tomorrow are found only within the same month and year. Day 14 seen on
            // the 15th is "yesterday", but the 31st seen on the 1st of the next month falls
            // through to the full date.
            if (date.getMonth() == currentDate.getMonth() && date.getYear() == currentDate.getYear()) {
                if (date.getDate() == currentDate.getDate()) {
                    if (isTimeOnly) {
                        return timeFormat.format(date);
                    } else {
                        return ctx.getString(AppStrings.today) + " " + timeFormat.format(date);
                    }
                } else if ((date.getDate() + 1) == currentDate.getDate()) {
                    if (isShortSummary) {
                        return ctx.getString(AppStrings.yesterday);
                    } else {
                        return ctx.getString(AppStrings.yesterday) + " " + timeFormat.format(date);
                    }
                } else if ((date.getDate() - 1) == currentDate.getDate()) {
                    if (isShortSummary) {
                        return ctx.getString(AppStrings.tomorrow);
                    } else {
                        return ctx.getString(AppStrings.tomorrow) + " " + timeFormat.format(date);
                    }
                }
            }
            if (isShortSummary) {
                return dateFormat.format(date);
            } else {
                return dayDateTime.format(date);
            }

        } else {
            return timeString;
        }
    }

    /**
     * The sound plays on the notification stream. On success the player releases itself on
     * completion; on a setup failure it is released at once, and the exception is printed by the
     * outer catch.
     */
    public static void playSound(final Context ctx, int soundId) {
        try {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                // soundId must be a raw resource stored uncompressed, since openRawResourceFd
                // returns a descriptor into the APK.
                final AssetFileDescriptor descriptor = ctx.getResources().openRawResourceFd(soundId);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                try {
                    // The descriptor is closed in finally right after setDataSource, whether that
                    // call succeeded or not.
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }

                // Releasing in the completion callback frees the native player, since no reference
                // is kept outside this method.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception e) {
                        }
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                // Release, then rethrow to the outer catch so the failure is logged once.
                mediaPlayer.release();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same today, yesterday and tomorrow rules as formatRelativeDateTimeWithOptions, for
     * yyyy-MM-dd input, with a weekday date for the rest; unparsable text is returned unchanged.
     */
    public static String formatRelativeDay(Context ctx, String timeString) {
        Date date = parseDate(timeString, "yyyy-MM-dd");
        Date currentDate = new Date();
        if (date != null) {
            if (date.getMonth() == currentDate.getMonth() && date.getYear() == currentDate.getYear()) {
                if (date.getDate() == currentDate.getDate()) {
                    return ctx.getString(AppStrings.today);
                } else if ((date.getDate() + 1) == currentDate.getDate()) {
                    return ctx.getString(AppStrings.yesterday);
                } else if ((date.getDate() - 1) == currentDate.getDate()) {
                    return ctx.getString(AppStrings.tomorrow);
                }
            }
            return dayDate.format(date);
        } else {
            return timeString;
        }
    }

    public static void doNothing(Context ctx) {
    }


    /**
     * dst is truncated or created. On any failure false is returned and a partly written dst may
     * be left.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream; a 1024-byte buffer is copied one chunk at
            // a time.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Closing here makes a flush or close error count as a failure; the finally block
            // closes again and ignores errors.
            in.close();
            out.close();

            logDebug("copyFile() src=" + src + " ; dst=" + dst + ". OK");
            return true;
        } catch (Exception e) {
            logDebug("copyFile() src=" + src + " ; dst=" + dst + ". ERROR");
            return false;
        } finally {
            // Each stream is closed in its own try, so a failing close of in still lets out be
            // closed.
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * jpgQuality is the compress quality, 0 to 100. Only a failure to open, write or close returns
     * false.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, File outFile, int jpgQuality) {
        try {
            // An existing outFile is not overwritten, and true is still returned.
            if (!outFile.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQuality, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            logDebug("saveBitmapToJpegFile() failed.. e=" + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread. From API 11 the text is also the clip label.
     */
    public static void copyToClipboard(Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Below API 11 only the older text ClipboardManager exists; the newer one comes
                // from android.content.
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    public static void shareAudioFile(Activity act, String filePath) {
        File fileToShare = new File(filePath);
        String authority = act.getPackageName() + ".fileprovider";
        // The authority "<package>.fileprovider" must match the FileProvider in the manifest, and
        // the file must lie under one of its paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri imageUri = FileProvider.getUriForFile(act, authority, fileToShare);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        act.startActivity(Intent.createChooser(intent, act.getString(AppStrings.shareVia)));
    }

    /**
     * From API 26 only; below it the call returns silently. The caller's Intent is changed to
     * ACTION_MAIN. id may be a drawable resource id or a Bitmap; any other type leaves the
     * shortcut without an icon.
     */
    public static void addDynamicShortcut(Context ctx, Intent shorcutIntent, String maskName, Object id) {
        if (!isSdkAtLeast(Build.VERSION_CODES.O)) return;
        try {
            shorcutIntent.setAction(Intent.ACTION_MAIN);

            ShortcutManager scm = ctx.getSystemService(ShortcutManager.class);
            if (scm == null) return;

            // The shortcut id is "dynamic_" plus the label, so one label maps to one dynamic
            // shortcut.
            String maskName2 = "dynamic_" + maskName;

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(ctx, maskName2)
                    .setIntent(shorcutIntent)
                    .setShortLabel(maskName);

            Icon icon;
            if (id instanceof Integer) {
                icon = Icon.createWithResource(ctx, (Integer) id);
                builder.setIcon(icon);
            } else if (id instanceof Bitmap) {
                icon = Icon.createWithBitmap((Bitmap) id);
                builder.setIcon(icon);
            }

            ShortcutInfo shortcutInfo = builder.build();
            // Removing the id first makes the add replace an older shortcut of the same label.
            // Errors, such as exceeding the launcher's limit, are only printed.
            scm.removeDynamicShortcuts(Arrays.asList(maskName2));
            scm.addDynamicShortcuts(Arrays.asList(shortcutInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The chooser title is the shareVia string, and the receiving app gets a read grant on the
     * content URI.
     */
    public static void shareFile(Activity act, String filePath, String mime) {
        File fileToShare = new File(filePath);
        String authority = act.getPackageName() + ".fileprovider";
        Uri imageUri = FileProvider.getUriForFile(act, authority, fileToShare);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        act.startActivity(Intent.createChooser(intent, act.getString(AppStrings.shareVia)));
    }

    /**
     * Forwards to createShortcut, which uses the caption as the pin request id.
     */
    public static void createShortcutWithResourceIcon(Context ctx, Intent shorcutIntent, String caption, int resouceIconId) {
        createShortcut(ctx, shorcutIntent, caption, resouceIconId);
    }

    /**
     * The MIME type comes from the extension: jpg and jpeg give image/jpeg, png image/png, gif
     * image/gif, and everything else, webp too, image/jpeg.
     */
    public static void shareImage(Activity act, String filePath) {
        String mime;
        String ext = getFileExtension(filePath).toLowerCase();
        // A name without a dot gives the whole name as its "extension". An MD5 file name is 32
        // characters long, so it is treated as jpg.
        if (ext.length() > 4) {
            ext = "jpg";
        }
        File fileToShare = new File(filePath);
        String authority = act.getPackageName() + ".fileprovider";

        Uri imageUri = FileProvider.getUriForFile(act, authority, fileToShare);
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            mime = "image/jpeg";
            intent.setType(mime);
        } else if (ext.equals("png")) {
            mime = "image/png";
            intent.setType(mime);
        } else if (ext.equals("gif")) {
            mime = "image/gif";
            intent.setType(mime);
        } else {
            mime = "image/jpeg";
            intent.setType(mime);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        act.startActivity(Intent.createChooser(intent, act.getString(AppStrings.shareVia)));
    }

    /**
       shortcut icon id can be a resource id, or an instance of Bitmap.
     **/
    public static void createShortcut(Context ctx, Intent shortcutIntent, String name, Object id) {
        // The label doubles as the request id, so the pin shortcut id is "requestPinShortcut_"
        // plus the name.
        createPinnedShortcut(ctx, shortcutIntent, name, id, name);
    }

    /**
     * Plain-text share through a chooser; resolveActivity checks first that an app can take it.
     */
    public static void shareText(Activity act, String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        // Without a receiving app the text is put on the clipboard and a message box tells the
        // user.
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(Intent.createChooser(intent, act.getString(AppStrings.shareVia)));
        } else {
            AppUtils.copyToClipboard(act, message);
            UiHelper.showMessageBox(act, act.getString(AppStrings.shareUnavailableTitle), act.getString(AppStrings.shareUnavailableMessage), null);
        }
    }

    /**
     * Creates a shortcut of app on android desktop given the label and the icon.
     * Shortcut icon id can be a resource id, or an instance of Bitmap.
     */
    public static void createPinnedShortcut(Context ctx, Intent shortcutIntent, String name, Object id, String requestId) {
        // Before API 26 a legacy install broadcast is sent; from 26 the launcher is asked to pin a
        // shortcut. The caller's Intent gets ACTION_MAIN, and every error is only printed.
        try {
            // The action is set before either branch, so the launcher opens the target as a main
            // entry.
            shortcutIntent.setAction( Intent.ACTION_MAIN );

            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
                // pre Oreo
                final Intent putShortCutIntent = new Intent();

                // A Bitmap goes in the icon extra and an Integer becomes a ShortcutIconResource of
                // this package.
                final String extra = (id instanceof Bitmap) ? Intent.EXTRA_SHORTCUT_ICON : Intent.EXTRA_SHORTCUT_ICON_RESOURCE;
                final Object value = (id instanceof Bitmap) ? id : id instanceof Integer?Intent.ShortcutIconResource.fromContext(ctx, (Integer) id):null;

                // An icon of any other type ends the call silently before API 26; no shortcut is
                // requested.
                if (value == null) return;

                putShortCutIntent.putExtra( extra, (Parcelable) value);
                putShortCutIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
                putShortCutIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, name );
                putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                ctx.getApplicationContext().sendBroadcast(putShortCutIntent);
            }
            else {
                // Oreo or later...
                ShortcutManager scm = ctx.getSystemService(ShortcutManager.class);
                // Launchers that cannot pin get a fixed English toast instead of a request.
                if (scm == null || !scm.isRequestPinShortcutSupported()) {
                    showToast(ctx, "Sorry, your launcher does not support this feature");
                    return;
                }

                // The same requestId gives the same shortcut id, so repeating a request targets
                // the same shortcut.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(ctx, "requestPinShortcut_" + requestId)
                        .setIntent(shortcutIntent)
                        .setShortLabel(name);

                Icon icon;
                if (id instanceof Integer) {
                    icon = Icon.createWithResource(ctx, (Integer) id);
                    builder.setIcon(icon);
                } else if (id instanceof Bitmap) {
                    icon = Icon.createWithBitmap((Bitmap) id);
                    builder.setIcon(icon);
                }

                ShortcutInfo shortcutInfo = builder.build();

                scm.requestPinShortcut(shortcutInfo, null);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Empty list for null or ""; items are not trimmed, and trailing empty items are dropped by
     * String.split: "a,b," gives [a, b], while ",a" gives ["", a].
     */
    public static ArrayList<String> splitByComma(String param) {
        return splitString(param, ",");
    }

    /**
     * Empties the folder recursively but keeps the folder itself; a null or missing folder is
     * ignored.
     */
    public static void deleteDirectoryContents(File folder) {
        if (folder==null || !folder.exists()) return;

        if (folder.isDirectory()) {
            String[] list = folder.list(); //all the files and directories within directory
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File entry = new File(folder, list[i]);
                    // A subdirectory is emptied first, since File.delete removes only empty
                    // directories.
                    if (entry.isDirectory()) {
                        deleteDirectoryContents(entry);
                        entry.delete();
                    } else {
                        // Each file's result is logged as 1 or 0; a failed delete does not stop
                        // the loop.
                        int deleted = entry.delete() ? 1 : 0;
                        logDebug("deleteAllFilesInDir() " + folder + "/" + list[i] + ". deleted ? " + deleted);
                    }
                }
            }
        }
    }

    /**
     * split is a regular expression, so "." or "|" must be escaped to split on that character.
     */
    public static ArrayList<String> splitString(String param, String split) {
        if (param==null || param.length()==0) return new ArrayList<>();
        // Copied into an ArrayList so callers may add to or remove from the result.
        ArrayList<String> result = new ArrayList<>(Arrays.asList(param.split(split)));
        return result;
    }

    /**
     * The app's folders, each ending in "/" so callers append a file name. initFolderPaths sets them
     * under LeafAppSDKManager.storageFolderPath, or under the app's own files folder when the host
     * gave none. temp and cache are emptied on start (MainApplication, LeafAppSDKManager.init).
     */
    public static String storageDir = "";
    /**
     * "" means not yet set: createDirectories and setupActivity test storageDir for this, so it
     * must be assigned together with the others.
     */
    public static String photoDir = "";
    public static String soundDir = "";
    public static String tempDir = "";
    public static String cacheDir = "";
    public static String pdfDir = "";
    public static String stickerFolder = "";
    public static String singleChatPhotoFolder = "";
    public static String singleChatSoundFolder = "";
    public static String announcementPhotoFolder = "";
    public static String announcementSoundFolder = "";
    public static String emergencyPhotoFolder = "";
    public static String emergencySoundFolder = "";
    public static String calendarPhotoFolder = "";
    public static String calendarSoundFolder = "";

    /**
     * The phone book as read by ContactCache: address (e-mail or number) to display name. map is
     * the e-mail list.
     */
    public static class ContactMaps {
        public LinkedHashMap<String, String> emails;
        public LinkedHashMap<String, String> phones;
        public LinkedHashMap<String, String> map;
    }

    /**
     * Uses the SDK's stored context; when it is null and the host gave no folder, nothing is set
     * and the paths stay "".
     */
    public static void initFolderPaths() {
        initFolderPathsFor(LeafAppSDKManager.context);
    }

    /**
     * Every path is assigned before createDirectories runs, so the empty-storageDir check there
     * cannot loop back into this method.
     */
    private static void initFolderPathsFor(Context ctx) {
        String root = LeafAppSDKManager.storageFolderPath;
        // A storage folder given by the host wins over ctx; ctx is needed only for the fallback.
        if (root == null || root.length() == 0) {
            // Without a folder from the host (the standalone app passes null), the app's external
            // files folder is used, or its internal one when no external storage is mounted.
            if (ctx == null) return;
            // getExternalFilesDir gives null when external storage is not mounted; the internal
            // files folder is used then.
            File base = ctx.getExternalFilesDir(null);
            if (base == null) base = ctx.getFilesDir();
            root = base.getAbsolutePath() + "/leafdirectory/";
        }
        // Ensures the trailing slash: "/data/x" becomes "/data/x/", so the folder names below can
        // be appended directly.
        if (!root.endsWith("/")) root = root + "/";
        storageDir = root;
        photoDir = root + "photos/";
        soundDir = root + "sounds/";
        tempDir = root + "temp/";
        cacheDir = root + "cache/";
        pdfDir = root + "pdf/";
        stickerFolder = root + "stickers/";
        // The chat folders carry the same names as the server folders the files come from.
        singleChatPhotoFolder = root + "chatphotos/";
        singleChatSoundFolder = root + "chatsounds/";
        announcementPhotoFolder = root + "announcementphotos/";
        announcementSoundFolder = root + "announcementsounds/";
        emergencyPhotoFolder = root + "emergencyphotos/";
        emergencySoundFolder = root + "emergencysounds/";
        calendarPhotoFolder = root + "calendarphotos/";
        calendarSoundFolder = root + "calendarsounds/";
        // Creates the folders right after the paths change, so callers can write at once.
        createDirectories();
    }

    /**
     * Creates every folder that has a path; mkdirs also creates missing parents and does nothing
     * for folders that exist.
     */
    public static void createDirectories() {
        // Fills the paths first when they are still empty. When initFolderPaths cannot set them
        // either, the empty entries are skipped below.
        if (storageDir.length() == 0) initFolderPaths();
        String[] dirs = {storageDir, photoDir, soundDir, tempDir, cacheDir, pdfDir, stickerFolder,
                singleChatPhotoFolder, singleChatSoundFolder, announcementPhotoFolder, announcementSoundFolder,
                emergencyPhotoFolder, emergencySoundFolder, calendarPhotoFolder, calendarSoundFolder};
        for (String dir : dirs) {
            // mkdirs' result is not checked; a folder that cannot be created shows up only when a
            // file write into it fails.
            if (dir.length() > 0) new File(dir).mkdirs();
        }
    }

    /**
     * Per-screen setup at the start of BaseActivity.onCreate: a screen opened before
     * LeafAppSDKManager.init still gets a context for the shared state and the folder paths.
     * refreshFolders recomputes the paths even when they are set.
     */
    public static void setupActivity(Activity activity, boolean refreshFolders) {
        // The application context is kept, not the Activity, so the stored context outlives the
        // screen.
        if (LeafAppSDKManager.context == null) LeafAppSDKManager.context = activity.getApplicationContext();
        if (refreshFolders || storageDir.length() == 0) initFolderPathsFor(activity);
    }

    /**
     * Crashes are written to the debug log, which the report-problem screen sends, then passed to
     * the handler that was installed before. withStackTrace false logs only the exception line.
     */
    public static void initAcra(Context ctx, final boolean withStackTrace) {
        // The handler is captured when this runs, so a second call wraps the first wrapper and
        // each crash is logged twice.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                logDebug("crash in " + thread.getName() + ": " + (withStackTrace ? Log.getStackTraceString(error) : error.toString()));
                // Passing the crash on keeps the system's behaviour after logging, such as ending
                // the process.
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    /**
     * One start line with the device description and whether the build is debuggable.
     */
    public static void initLogging() {
        logDebug("start: " + getDeviceInfo() + " ; debug=" + isDebugMode());
    }

    /** True for a debuggable build of the app. */
    public static boolean isDebugMode() {
        // False while LeafAppSDKManager.context is still null.
        Context ctx = LeafAppSDKManager.context;
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Screens showing cards, keys and passes block screenshots except in a debuggable build. */
    public static boolean isScreenshotAllowed() {
        return isDebugMode();
    }

    /**
     * Only the value 1 counts as enabled; any other number is off.
     */
    public static boolean isCommunityStoreEnabled() {
        return AppSettings.enableStores == 1;
    }

    public static boolean isNfcCheckInEnabled() {
        return AppSettings.showNfcCheckIn == 1;
    }

    /** TLS 1.2 is on by default from API 20. */
    public static boolean isTlsSupported() {
        return isSdkAtLeast(20);
    }

    /**
     * Depends only on the login state.
     */
    public static boolean canRegisterFcm(Activity activity) {
        return AppSettings.isLoggedIn();
    }

    /** The app's shared preferences (the same file as the default preferences). */
    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Remembers that the user saw the push registration error. */
    public static void setNotified(Context ctx, boolean notified) {
        // apply writes in the background; the value is readable from the preferences at once.
        getPreferences(ctx).edit().putBoolean("pushid_error_notified", notified).apply();
    }

    /** The full autostart explanation goes with the first prompt, the short one afterwards. */
    public static boolean shouldShowFullText(Context ctx, boolean firstTime) {
        // firstTime is returned only while the last-prompt time is 0 or missing; once a prompt
        // time is stored the answer is false.
        return getPreferences(ctx).getLong("xiaomi_autostart_lastprompt", 0) == 0 ? firstTime : false;
    }

    /**
     * Empty list when AppSettings.autostartGuideBrand is empty.
     */
    public static ArrayList<String> getAutostartBrands(Context ctx) {
        return splitByComma(AppSettings.autostartGuideBrand);
    }

    /**
     * Ends the session the way login state is kept: AppSettings in memory and the mysettings row.
     * sessionExpired (the server answered status 0 for a logged-in request) also tells the user.
     */
    public static void clearUserSession(final Context ctx, boolean sessionExpired) {
        // Memory is cleared before the database rows and before setupLocationServiceTimer, which
        // reads isLoggedIn and therefore cancels the alarm.
        AppSettings.clearSession();
        AppDatabase.updateSetting(ctx, "userid", "0");
        AppDatabase.updateSetting(ctx, "sessionid", "");
        // Logged out, location reports stop.
        setupLocationServiceTimer(ctx);
        if (sessionExpired) {
            logDebug("session rejected by the server, logged out");
            // The toast is posted to the main looper, so this method may be called from a network
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    showToastFromResource(ctx, StringRes.notLoggedIn);
                }
            });
        }
    }

    /**
     * Arms the repeating alarm that makes LocationReceiver report the location every
     * auto_report_location_interval_secs, while logged in with reporting wanted (the setting, or
     * gps in the patrol device info) and the location permission given. Otherwise it cancels it.
     */
    public static void setupLocationServiceTimer(Context ctx) {
        // Called again after every change of login, permission or settings; each call either
        // re-arms the alarm or cancels it.
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same component give the same PendingIntent each time, so cancel
        // hits the alarm armed before, and FLAG_UPDATE_CURRENT reuses it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, LocationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Needs login and location permission, plus either the auto-report setting at 1 or "gps"
        // among the patrol device info.
        boolean report = AppSettings.isLoggedIn() && hasLocationPermission(ctx)
                && (AppSettings.autoReportLocation == 1 || AppSettings.nfcPatrolReportDeviceInfo.contains("gps"));
        if (!report) {
            alarmManager.cancel(pendingIntent);
            return;
        }
        // The first report fires now, then about every interval; 1000L keeps the product in long.
        // Inexact repeating lets the system batch the wake-ups.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AppSettings.autoReportIntervalSecs * 1000L, pendingIntent);
    }

    /** One location fix now; GetLocationService stores it in AppSettings.lastLocation. */
    public static void requestLocation(Context ctx) {
        // JobIntentService requires the same job id for every enqueueWork call of a given service
        // class.
        JobIntentService.enqueueWork(ctx, GetLocationService.class, 6703, new Intent(ctx, GetLocationService.class));
    }

    /** Reads the phone book into ContactCache once the permission is there. */
    public static void setupContacts(final Activity activity) {
        // Returns at once without permission; loading runs on a new thread, off the UI thread.
        if (!hasContactsPermission(activity)) return;
        new Thread(new Runnable() {
            public void run() {
                ContactCache.loadContacts(activity, false, true, true);
                // The sync time is stored in seconds, in memory and in the settings row.
                AppSettings.lastSyncContact = getUnixTimeSeconds();
                AppDatabase.updateSetting(activity, "lastsynccontact", "" + AppSettings.lastSyncContact);
            }
        }).start();
    }

    /**
     * Counts active rows; an empty or non-numeric result gives 0.
     */
    public static int getEmergencyEventCount(Context ctx) {
        return parseIntOrZero(AppDatabase.getInstance(ctx).queryFirstString("SELECT COUNT(*) FROM emergency_histories WHERE isactive = 1"));
    }

    public static void handleNoEmergencyEvent(Context ctx) {
        // Clears the ongoing-event flag in memory and in the settings row.
        AppSettings.hasOngoingEvent = 0;
        AppDatabase.updateSetting(ctx, "has_ongoing_event", "0");
    }

    /**
     * Stores the reminder and sets an alarm for fireMillis (epoch ms) that makes ReminderReceiver
     * show it. The same reminderId replaces an earlier one.
     */
    public static void scheduleNotification(Context ctx, int reminderId, String content, String type, String primaryId, long fireMillis) {
        // The row is written before the alarm; when the insert throws, the transaction is ended,
        // the exception propagates and no alarm is set.
        BaseDatabase db = AppDatabase.getInstance(ctx);
        try {
            // INSERT OR REPLACE on reminder_id overwrites an earlier reminder of the same id.
            db.beginTransaction(true);
            db.execSql("INSERT OR REPLACE INTO local_notification_reminder (reminder_id, notification_content, reminder_type, primary_id, fire_milliseconds) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{reminderId, content, type, primaryId, fireMillis});
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The extras carry the full reminder, so ReminderReceiver can show it without reading the
        // row.
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.putExtra("reminder_id", reminderId);
        intent.putExtra("notf_content", content);
        intent.putExtra("reminder_type", type);
        intent.putExtra("primary_id", primaryId);
        intent.putExtra("fire_milliseconds", fireMillis);
        // reminderId as request code gives each reminder its own PendingIntent;
        // FLAG_UPDATE_CURRENT puts the new extras into an existing one. From API 19
        // AlarmManager.set may deliver somewhat late.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, reminderId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, fireMillis, pendingIntent);
    }

    /** Removes a reminder: its row, its pending alarm and a notification shown under its id. */
    public static void removeReminder(Context ctx, int reminderId) {
        // Deletes the row in its own transaction first, then cancels the alarm and the
        // notification.
        BaseDatabase db = AppDatabase.getInstance(ctx);
        try {
            db.beginTransaction(true);
            db.execSql("DELETE FROM local_notification_reminder WHERE reminder_id = ?", new Object[]{reminderId});
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // PendingIntent matching ignores extras, so a bare Intent to ReminderReceiver with the
        // same request code finds the scheduled one. FLAG_NO_CREATE returns null instead of making
        // a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, reminderId, new Intent(ctx, ReminderReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Null means no alarm is pending for this id; only the notification is cancelled then.
        if (pendingIntent != null) {
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
        // The notification id is the reminderId too.
        NotificationHelper.cancelNotification(ctx, reminderId);
    }

    /**
     * Checks this process's pid and uid, so it works with any Context, not only an Activity.
     */
    private static boolean isGranted(Context ctx, String permission) {
        return ctx.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** From Marshmallow the system grant; before it, the user's choice in "allow_get_contacts". */
    public static boolean hasContactsPermission(Context ctx) {
        if (!isMarshmallowOrLater()) return getPreferences(ctx).getBoolean("allow_get_contacts", false);
        return isGranted(ctx, Manifest.permission.READ_CONTACTS);
    }

    /** From Marshmallow the system grant (coarse or fine); before it, "allow_get_location". */
    public static boolean hasLocationPermission(Context ctx) {
        if (!isMarshmallowOrLater()) return getPreferences(ctx).getBoolean("allow_get_location", false);
        return isGranted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) || isGranted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCameraPermission(Context ctx) {
        return isGranted(ctx, Manifest.permission.CAMERA);
    }

    public static boolean hasRecordAudioPermission(Context ctx) {
        return isGranted(ctx, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasPhoneStatePermission(Context ctx) {
        return isGranted(ctx, Manifest.permission.READ_PHONE_STATE);
    }

    /** True when GPS or network location is switched on. */
    public static boolean isLocationEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isBluetoothFeatureEnabled(Context ctx) {
        // Reports whether the device has Bluetooth LE hardware, not whether Bluetooth is switched
        // on.
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** The SIM's own number, or "" without the permission or when the carrier gives none. */
    public static String getDevicePhoneNumber(Context ctx) {
        if (!hasPhoneStatePermission(ctx)) return "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephonyManager.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** "lat,lng" or "lat,lng,accuracy"; anything unreadable gives 0,0, which callers treat as no location. */
    public static LatLng parseLatLng(String latLng) {
        // Example: "3.1, 101.6, 20" gives (3.1, 101.6); the third part is ignored. null, a single
        // value or non-numbers end in the catch.
        try {
            String[] parts = latLng.split(",");
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (Exception e) {
            return new LatLng(0, 0);
        }
    }

    /** Lock fields (door MAC, ekey) come Base64-encoded, as the SIP addresses; a missing value reads as "". */
    public static String decodeField(String value) {
        return value == null ? "" : new String(app.util.codec.StringCodec.decodeBytes(value), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Code 128 takes ASCII only: the code is trimmed and other characters are dropped. */
    public static String normalizeBarcode(String code) {
        StringBuilder builder = new StringBuilder();
        for (char c : code.trim().toCharArray()) {
            if (c < 128) builder.append(c);
        }
        return builder.toString();
    }

    public static boolean isPhotoUrl(String url) {
        // The query is cut off and the path lower-cased before the check, so "x.JPG?v=2" is a
        // photo; a "#" fragment is not removed.
        String path = url.split("\\?")[0].toLowerCase(Locale.US);
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")
                || path.endsWith(".webp") || path.endsWith(".bmp");
    }

    /**
     * Each element as text: numbers in their string form, nested objects and arrays as JSON text.
     */
    public static ArrayList<String> jsonArrayToList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * defaultValue is used only when the parameter is absent; an empty value is returned as "".
     */
    public static String getQueryParam(Uri uri, String name, String defaultValue) {
        String value = uri.getQueryParameter(name);
        return value == null ? defaultValue : value;
    }

    public static String getAppVersion(Context ctx) {
        try {
            // Any failure gives "".
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** A field of the app's BuildConfig; VERSION_NAME falls back to the installed version name. */
    public static String getBuildConfigString(Context ctx, String field) {
        try {
            // Reads a public static field of "<package>.BuildConfig" by reflection. When the
            // package name differs from that class's package, or the field is missing, the
            // fallback below is used.
            return String.valueOf(Class.forName(ctx.getPackageName() + ".BuildConfig").getField(field).get(null));
        } catch (Exception e) {
            return field.equals("VERSION_NAME") ? getAppVersion(ctx) : "";
        }
    }

    /** True when latestVersion (dotted numbers) is newer than the installed version. */
    public static boolean isNewWebVersion(Context ctx, String latestVersion) {
        // Compares dotted parts as numbers, with missing or non-numeric parts as 0. "2.10" against
        // "2.9" is newer, "1.2" against "1.2.0" is not, and an unknown installed version "" makes
        // any positive version newer.
        String[] latest = latestVersion.split("\\.");
        String[] installed = getAppVersion(ctx).split("\\.");
        // The first differing part decides; equal versions fall through to false.
        for (int i = 0; i < Math.max(latest.length, installed.length); i++) {
            int a = i < latest.length ? parseIntOrZero(latest[i].trim()) : 0;
            int b = i < installed.length ? parseIntOrZero(installed[i].trim()) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    /** The Maps key from the manifest meta-data com.google.android.geo.API_KEY, or "". */
    public static String getMapsApiKey() {
        // Any failure, such as a null stored context, gives "".
        try {
            Context ctx = LeafAppSDKManager.context;
            Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String key = metaData == null ? null : metaData.getString("com.google.android.geo.API_KEY");
            return key == null ? "" : key;
        } catch (Exception e) {
            return "";
        }
    }

    /** The server address that web pages of the app live under, ending in "/". */
    public static String getAuthenticationDataBaseURL(Context ctx) {
        return ctx.getString(StringRes.serverUrl);
    }

    /**
     * A server page with the login added: a relative path gets the server address, then userid and
     * sessionid are appended (the session is the app's only credential).
     */
    public static String buildAuthUrl(Context ctx, String url) {
        // Example when logged in with userId 12 and sessionId "ab c": "page?id=3" gets the server
        // address and then "&userid=12&sessionid=ab+c", the session being URL-encoded.
        if (!url.startsWith("http")) url = getAuthenticationDataBaseURL(ctx) + url;
        // Not logged in, or a URL that already carries a session, is left as it is, so calling
        // twice does not add it twice.
        if (!AppSettings.isLoggedIn() || url.contains("sessionid=")) return url;
        // "?" starts the query when there is none yet; otherwise the login is appended with "&".
        return url + (url.contains("?") ? "&" : "?") + "userid=" + AppSettings.userId + "&sessionid=" + urlEncode(AppSettings.sessionId);
    }

    /** Links from the server: own pages get the login (buildAuthUrl); other sites stay as they are. */
    public static String prepareUrl(Context ctx, String url) {
        // null and "" give "". Relative paths and addresses under the own server go through
        // buildAuthUrl.
        if (url == null || url.length() == 0) return "";
        // Any text not starting with "http" counts as a relative path of the own server.
        if (!url.startsWith("http") || url.startsWith(getAuthenticationDataBaseURL(ctx))) return buildAuthUrl(ctx, url);
        return url;
    }

    /** The app's store page, where a newer version is installed. */
    public static String getAppUpdateUrl(Context ctx) {
        return "https://play.google.com/store/apps/details?id=" + ctx.getPackageName();
    }

    public static String getHelpUrl(Context ctx) {
        return ctx.getString(com.leaf.appsdk.R.string.help_url);
    }

    private static void startScreen(Context ctx, Intent intent) {
        // REORDER_TO_FRONT brings an open instance of the screen forward, and it then gets the new
        // extras in onNewIntent rather than onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A context that is no Activity (adapter, service) needs a new task.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Opens a screen with no extras, using startScreen's flags.
     */
    public static void openActivity(Context ctx, Class activityClass) {
        startScreen(ctx, new Intent(ctx, activityClass));
    }

    /** The chat screen opens for any user, friend or not, so chatWithoutFriend needs no extra step. */
    public static void openChat(Context ctx, int userId, boolean chatWithoutFriend, String initialContent) {
        // The extra "initialcontent" is added only when initialContent is not null.
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("userid", userId);
        if (initialContent != null) intent.putExtra("initialcontent", initialContent);
        // SINGLE_TOP plus reorder reuses an open chat screen, which then receives the new userid
        // through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startScreen(ctx, intent);
    }

    /** The user's profile: their wall. */
    public static void openUserProfile(Context ctx, int userId) {
        Intent intent = new Intent(ctx, WallActivity.class);
        intent.putExtra("userid", userId);
        startScreen(ctx, intent);
    }

    /** A group's wall; -1 is the friends wall. */
    public static void openWall(Context ctx, int groupId) {
        Intent intent = new Intent(ctx, WallActivity.class);
        intent.putExtra("groupid", groupId);
        startScreen(ctx, intent);
    }

    /** Members of one group, or of all groups for groupId 0. */
    public static void openMemberList(Context ctx, int groupId) {
        Intent intent = new Intent(ctx, ChatListActivity.class);
        // 0 and any negative id open the all-groups list.
        if (groupId > 0) intent.putExtra("showgroupmember", groupId);
        else intent.putExtra("showallgroup", true);
        startScreen(ctx, intent);
    }

    /** One column (or expression) of the users row, "" when there is none. */
    private static String queryUserField(Context ctx, String column, int userId) {
        // column is pasted into the SQL text, so it may be an expression; only userId is bound as
        // a parameter.
        BaseDatabase db = AppDatabase.getInstance(ctx);
        String value = null;
        try {
            db.beginTransaction(false);
            // Only the first matching row's first column is read.
            Cursor cursor = db.rawQuery("SELECT " + column + " FROM users WHERE userid = ?", new String[]{"" + userId});
            if (cursor.moveToFirst()) value = cursor.getString(0);
            cursor.close();
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A missing row and a NULL value both give "".
        return value == null ? "" : value;
    }

    /** The user's photo full screen: the full-size file from the server. */
    public static void viewUserPhoto(Context ctx, int userId) {
        // Stored values "" and "0" both mean the user has no photo.
        String md5 = queryUserField(ctx, "profile_photo_md5", userId);
        if (md5.length() == 0 || md5.equals("0")) {
            showToastFromResource(ctx, StringRes.photo_not_found);
            return;
        }
        // Example: user 42 with photo hash abc gives "<server>profilephotos/42_abc.jpg".
        String url = ctx.getString(StringRes.serverUrl) + "profilephotos/" + userId + "_" + md5 + ".jpg";
        // The own photo uses the file ContactDialogs keeps; other users get a cache-folder file
        // "userfull-<id>.jpg".
        File file = userId == AppSettings.userId ? ContactDialogs.getUserPhotoFile(ctx, userId) : new File(ctx.getCacheDir(), "userfull-" + userId + ".jpg");
        viewPhoto(ctx, url, file);
    }

    /** Calls the user: an app call (SIP) or, when the user has a number, a phone call. */
    public static void showCallOptions(final Activity activity, final String name, final int userId, boolean chatWithoutFriend) {
        // Uses contact_phonenumber when it is non-empty, else phonenumber; "" when the user row is
        // missing.
        final String phone = queryUserField(activity, "CASE WHEN contact_phonenumber <> '' THEN contact_phonenumber ELSE phonenumber END", userId);
        Runnable appCall = new Runnable() {
            public void run() {
                Runnable call = new Runnable() {
                    public void run() {
                        startIntercomCall(activity, name, userId);
                    }
                };
                // A BaseActivity asks for the microphone permission first and runs the call once
                // it is granted; any other Activity starts the call directly.
                if (activity instanceof com.leaf.common.view.BaseActivity) {
                    ((com.leaf.common.view.BaseActivity) activity).__requestPermission(Manifest.permission.RECORD_AUDIO, call, 0, true);
                } else {
                    call.run();
                }
            }
        };
        // More than five characters counts as a number; "12345" or less offers only the app call.
        // The option labels and the Runnables pair up by index.
        if (phone.length() > 5) {
            ContactDialogs.showOptionsDialog(activity, name,
                    new String[]{activity.getString(StringRes.IntercomCall), activity.getString(StringRes.PhoneCall) + ": " + phone},
                    new Runnable[]{appCall, new Runnable() {
                        public void run() {
                            dialPhoneNumber(activity, phone);
                        }
                    }});
        } else {
            ContactDialogs.showOptionsDialog(activity, name, new String[]{activity.getString(StringRes.IntercomCall)}, new Runnable[]{appCall});
        }
    }

    /** An app call to the user (SIPOutActivity); the microphone permission must be granted. */
    public static void startIntercomCall(Context ctx, String name, int userId) {
        // Passes "name" and "userid" to SIPOutActivity.
        Intent intent = new Intent(ctx, SIPOutActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("userid", userId);
        startScreen(ctx, intent);
    }

    public static void dialPhoneNumber(Context ctx, String phoneNumber) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; the number is not
        // encoded.
        startScreen(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void sendEmail(Context ctx, String chooserTitle, String to, String subject, String body) {
        // ACTION_SENDTO with mailto leaves only e-mail apps in the chooser; the address goes into
        // the URI unencoded.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        ctx.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void sendSms(Context ctx, String chooserTitle, String phoneNumber, String body) {
        // The text goes in the "sms_body" extra that messaging apps read.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", body);
        ctx.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void openAnnouncement(Context ctx, int announcementId) {
        // NewsActivity shows the announcement for "announcementid"; openCalendarEvent uses the
        // same screen with "calendareventid".
        Intent intent = new Intent(ctx, NewsActivity.class);
        intent.putExtra("announcementid", announcementId);
        startScreen(ctx, intent);
    }

    public static void openCalendarEvent(Context ctx, int calendarEventId) {
        Intent intent = new Intent(ctx, NewsActivity.class);
        intent.putExtra("calendareventid", calendarEventId);
        startScreen(ctx, intent);
    }

    /** The emergency event screen, which follows the event while it is open. */
    public static void openEmergencyEvent(Context ctx, int eventId, boolean fromNotification) {
        Intent intent = new Intent(ctx, EmergencyEventActivity.class);
        intent.putExtra("eventid", eventId);
        startScreen(ctx, intent);
    }

    /**
     * Writes a feedback to the group (feedbackExtra "whoopie" is the customer service). Without a
     * group the user picks one first.
     */
    public static void openFeedback(Context ctx, int groupId, String feedbackExtra) {
        openWriteScreen(ctx, groupId, "feedback", feedbackExtra, "write_feedback");
    }

    public static void openWriteNews(Context ctx, int groupId) {
        openWriteScreen(ctx, groupId, "news", null, "write_news");
    }

    private static void openWriteScreen(final Context ctx, int groupId, final String type, final String feedbackExtra, String groupFilter) {
        // Without a group, an Activity shows the group picker first; another context goes straight
        // on with the id it was given.
        if (groupId <= 0 && ctx instanceof Activity) {
            ContactDialogs.showGroupPicker((Activity) ctx, 0, null, false, false, groupFilter, true, true, new ContactDialogs.GroupSelectListener() {
                @Override
                public void onGroupPicked(int pickedGroupId) {
                    // The picked group reopens this method with no filter and goes on to the write
                    // screen; a pick of 0 or less does nothing.
                    if (pickedGroupId > 0) openWriteScreen(ctx, pickedGroupId, type, feedbackExtra, null);
                }
            });
            return;
        }
        Intent intent = new Intent(ctx, WriteNewsActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("groupid", groupId);
        if (feedbackExtra != null) intent.putExtra("feedback_extra", feedbackExtra);
        startScreen(ctx, intent);
    }

    /**
     * A guest list: glid 0 starts a new one in the group. GuestListActivity reads glid and
     * fixed_groupid; invite, userid and type ("guest" or "delivery") go along with the request.
     */
    public static void openGuestList(Context ctx, int guestListId, boolean invite, int userId, int groupId, String type) {
        Intent intent = new Intent(ctx, GuestListActivity.class);
        intent.putExtra("glid", guestListId);
        if (groupId > 0) intent.putExtra("fixed_groupid", groupId);
        intent.putExtra("invite", invite);
        intent.putExtra("userid", userId);
        intent.putExtra("type", type);
        startScreen(ctx, intent);
    }

    /** Asks for an appointment to visit the user (0: pick the user on the screen). */
    public static void openVisitFriend(Context ctx, int userId) {
        Intent intent = new Intent(ctx, MakeAppointmentActivity.class);
        intent.putExtra("userid", userId);
        startScreen(ctx, intent);
    }

    /** A store page from its JSON, as the store list holds it. */
    public static void openStore(Context ctx, String storeJson, int productId, boolean addToCart) {
        // StoreActivity2 reads the JSON from this static field, so the id is sent as -1.
        StoreActivity2.pendingStoreJson = storeJson;
        openStoreScreen(ctx, -1, productId, addToCart);
    }

    /** A store page loaded by id; productId above 0 opens that product. */
    public static void openStore(Context ctx, int storeId, int productId, boolean addToCart) {
        // A JSON left from an earlier opening would win over the id.
        StoreActivity2.pendingStoreJson = null;
        openStoreScreen(ctx, storeId, productId, addToCart);
    }

    private static void openStoreScreen(Context ctx, int storeId, int productId, boolean addToCart) {
        // "productid" is added only for ids above 0; "addtocart" is always sent.
        Intent intent = new Intent(ctx, StoreActivity2.class);
        intent.putExtra("storeid", storeId);
        if (productId > 0) intent.putExtra("productid", productId);
        intent.putExtra("addtocart", addToCart);
        startScreen(ctx, intent);
    }

    /** A coupon the user bought (JSON with its type and use history). */
    public static void openPurchaseDetail(Context ctx, String couponJson) {
        Intent intent = new Intent(ctx, PurchaseActivity.class);
        intent.putExtra("couponjson", couponJson);
        startScreen(ctx, intent);
    }

    /** A group purchase coupon as offered by the store (JSON). */
    public static void showGpCoupon(Context ctx, String couponJson) {
        Intent intent = new Intent(ctx, CouponActivity.class);
        intent.putExtra("couponjson", couponJson);
        startScreen(ctx, intent);
    }

    /** A page in the app's browser; hideMenuButton drops its menu button, title may be null. */
    public static void openWebView(Context ctx, String url, boolean hideMenuButton, String title) {
        Intent intent = new Intent(ctx, WebBrowserActivity.class);
        intent.putExtra("theurl", url);
        intent.putExtra("no_action_bar_button", hideMenuButton);
        if (title != null) intent.putExtra("title", title);
        startScreen(ctx, intent);
    }

    /**
     * A payment page in PaymentWebActivity: onPaid runs when the page reaches its success address,
     * onClosed when the screen closes (the caller then asks the server whether it was paid).
     */
    public static void openPaymentPage(Context ctx, String url, Runnable onPaid, Runnable onClosed) {
        // The callbacks sit in static fields, so a second payment page opened before the first
        // closes replaces them.
        PaymentWebActivity.onPaymentSuccess = onPaid;
        PaymentWebActivity.onExitCallback = onClosed;
        Intent intent = new Intent(ctx, PaymentWebActivity.class);
        intent.putExtra("theurl", url);
        intent.putExtra("no_action_bar_button", true);
        startScreen(ctx, intent);
    }

    /** A PDF in the viewer: the file at filePath when given, else downloaded from url. */
    public static void openFile(Context ctx, String url, String filePath, String name, boolean allowShare) {
        Intent intent = new Intent(ctx, ViewPDFActivity.class);
        intent.putExtra("pdf_url", url);
        intent.putExtra("pdf_filepath", filePath);
        // Without a name the file name of url is used; a url with a query gets its MD5 as the
        // name.
        intent.putExtra("pdf_name", name == null || name.length() == 0 ? getFileName(url) : name);
        intent.putExtra("allow_share", allowShare);
        startScreen(ctx, intent);
    }

    /** The system screen where the app can be let off battery optimization (API 23+). */
    public static void openBatterySettings(Context ctx) {
        startScreen(ctx, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /**
     * Shows the photo at photoPath in ConfirmPhotoActivity, where it can be cropped, drawn on or
     * rotated; Confirm hands the result to listener, Cancel runs onCancel.
     */
    public static void confirmPhoto(Context ctx, String photoPath, ConfirmPhotoActivity.PhotoSaveListener listener, Runnable onCancel) {
        // Static fields like the payment callbacks: a later call replaces a listener not yet used.
        ConfirmPhotoActivity.saveListener = listener;
        ConfirmPhotoActivity.cancelAction = onCancel;
        Intent intent = new Intent(ctx, ConfirmPhotoActivity.class);
        intent.putExtra("photo_path", photoPath);
        intent.putExtra("can_draw_crop_rotate", true);
        startScreen(ctx, intent);
    }
}
