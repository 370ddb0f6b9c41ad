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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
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

public class AppUtils {

    /**
     * These formatters are shared static instances, and SimpleDateFormat keeps mutable state, so
     * use each one from only one thread at a time. They use the default locale, so month names,
     * day names and the AM/PM marker follow the device language.
     */
    public static SimpleDateFormat dateTimeShort = new SimpleDateFormat("dd MMM yyyy h:mm a");
    public static SimpleDateFormat dayDateTime = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a");
    public static SimpleDateFormat dayDateTimeSeconds = new SimpleDateFormat("EEE, dd MMM yyyy h:mm:ss a");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    public static SimpleDateFormat dayDate = new SimpleDateFormat("EEE, dd MMM yyyy");
    public static SimpleDateFormat monthYear = new SimpleDateFormat("MMMM yyyy");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    public static SimpleDateFormat isoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat isoTime = new SimpleDateFormat("HH:mm:ss");

    private static LinkedHashMap<String, Long> lastCallTimes;

    /**
     * Delete the directory and its <b>FILES</b>; assume it doesn't have sub directories
     **/
    public static void deleteDirectory(File theDir) {
        // Deletes only direct files. File.delete fails on a non-empty directory, so a subdirectory
        // with content keeps both it and theDir in place, silently.
        if (theDir == null || !theDir.exists()) return;
        if (theDir.isDirectory()) {
            String[] children = theDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(theDir, children[i]).delete();
            }
            theDir.delete();
        }
    }

    public static void showToastFromResource(Context ctx, int resId) {
        try {
            // An unknown resId throws Resources.NotFoundException, which is caught and logged.
            String msg = ctx.getString(resId);
            showToast(ctx, msg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static JSONArray withoutJsonObject(JSONArray arr, JSONObject obj) {
        JSONArray result = new JSONArray();
        try {
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                // Compares by reference, so only that exact instance is dropped and an equal but
                // distinct object stays. A non-object element makes getJSONObject throw, which
                // ends the loop and returns the items copied so far.
                if (arr.getJSONObject(i) != obj) {
                    result.put(arr.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void showToast(final Context ctx, final String message) {
        logDebug("toast: " + message);
        try {
            // From an Activity, the toast is posted with runOnUiThread, so callers may be on any
            // thread. Other contexts call makeText directly, which needs a Looper thread. A null
            // ctx makes makeText throw, and the exception is caught.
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

    public static String formatPrice(double num) {
        return formatPriceWithReplacement(num, ".00");
    }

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

    public static String formatPriceWithReplacement(double num, String replace) {
        // The pattern always yields two decimals, rounded with DecimalFormat's default HALF_EVEN
        // mode. ".00" is then replaced wherever it appears. Example: 5 gives "5.00", which
        // formatPriceTrimmed turns into "5"; 5.5 gives "5.50" unchanged. The match is on a literal
        // '.', so it only applies where the default locale's decimal separator is '.'.
        NumberFormat df = new DecimalFormat("#,###0.00");
        String str = df.format(num);
        if (str.indexOf(".00") > 0) {
            str = str.replace(".00", replace);
        }
        return str;
    }

    public static String urlEncode(String str) {
        try {
            // Form encoding: spaces become '+'.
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
        // Only requires an '@' after at least one character; nothing after it is checked. Null
        // input throws.
        int pos = email.indexOf("@");
        return pos >= 1;
    }

    public static int getVolumePercent(Context ctx) {
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer division runs before Math.round, so the percentage is truncated: 7 of 15
            // gives 700 / 15 = 46. A max of 0 throws ArithmeticException, and the catch leads to a
            // return of 1.
            return Math.round(currentVolume * 100 / max);
        } catch (Exception e) {
            logDebug("getVolume error: " + e);
        }
        return 1;
    }

    public static boolean isPhoneNumber(String query) {
        query = query.replace("-", "");
        query = query.replace(" ", "");
        query = query.replace("+", "");
        // After removing '-', ' ' and '+', the rest must parse as a positive long: "+12 345-678"
        // becomes 12345678, giving true. "0", letters, or values beyond Long.MAX_VALUE give 0 and
        // false.
        long number = parseLongOrDefault(query, 0);
        return (number > 0);
    }

    /**
     * Index 0 is Monday through 6 Sunday, matching getMondayBasedDayIndex. Any other index returns
     * "".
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

    public static void vibrate2(Context ctx, int duration) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    public static int getMondayBasedDayIndex(Calendar calendar) {
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. Subtracting 2 gives Monday 0 through
        // Saturday 5 and Sunday -1, which is wrapped to 6. These are the indexes getDayName
        // expects.
        int days = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        return days == -1 ? days + 7 : days;
    }

    public static String getDeviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        String versionCode = "(" + version + ")";
        return capitalize(manufacturer) + " " + model + " " + versionCode;
    }

    public static double getDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula with a mean Earth radius of 6371 km. One degree of latitude gives
        // about 111.19 km (6371 × π / 180).
        int R = 6371; // km
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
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


    public static int getDrawableIdByName(Context context, String drawableName) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static long getUnixTimeSeconds() {
        Date date = new Date();
        long ms = date.getTime();
        // Integer division drops the milliseconds.
        return ms / 1000;
    }

    public static String getFileExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public static String getFilePathFromUri(Context context, Uri contentUri) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] filePathColumn = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
            Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                return picturePath;
            }
        } catch (IllegalStateException e) {
        }
        return null;
    }


    public static String getFileName(String path) {
        return getFileNameOptExtension(path, true);
    }

    public static String getFileNameOptExtension(String path, boolean hasExtension) {
        int pos = path.lastIndexOf('/');
        // Only pos > 0 counts, so a slash at index 0 is kept.
        if (pos > 0) {
            path = path.substring(pos + 1, path.length());
        }
        pos = path.lastIndexOf('?');
        // If the remaining name holds a '?', the whole name, query included, is replaced by its
        // 32-char MD5 hex, which has no extension.
        if (pos > 0) {
            path = AppUtils.md5(path);
        }
        if (hasExtension) return path;
        // Requires a '.' in the name. With none, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        pos = path.lastIndexOf('.');
        String name = path.substring(0, pos);
        return name;
    }


    public static JSONObject getFirstJsonObject(JSONObject obj, String objName) {
        JSONObject obj2 = null;
        try {
            // The key may hold an array, whose first element is returned, or a single object. For
            // an object, getJSONArray throws and the fallback reads it directly. An empty array or
            // a missing key gives null.
            JSONArray arr = obj.getJSONArray(objName);
            if (arr.length() > 0) {
                obj2 = arr.getJSONObject(0);
            }
        } catch (Exception e) {
            try {
                obj2 = obj.getJSONObject(objName);
            } catch (JSONException ex) {
            }
        }
        return obj2;
    }

    public static String getCurrentDate() {
        return isoDate.format(new Date());
    }

    public static String getCurrentDateTime() {
        return isoDateTime.format(new Date());
    }

    public static String truncate(String str, int maxLen) {
        // A cut result is maxLen + 3 characters long.
        if (str.length() > maxLen) {
            return str.substring(0, maxLen) + "...";
        }
        return str;
    }

    public static int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static void openAppSettings(Context ctx) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
        intent.setData(uri);
        ctx.startActivity(intent);
        // The hint toast is shown after the settings screen is started.
        AppUtils.showLongToast(ctx, ctx.getString(AppStrings.appSettingsHint));
    }

    protected static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        int len = hexString.length();
        // An odd length gives null, and a non-hex digit throws NumberFormatException. Example:
        // "0aff" gives {0x0a, (byte) 0xff}.
        if (len % 2 == 1) {
            // odd length is not supported
            return null;
        }
        byte bytes[] = new byte[len / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static boolean isIntentAvailable(Context ctx, String action) {
        final PackageManager packageManager = ctx.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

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

    public static boolean isServiceRunning(Class aServiceClass, Context ctx) {
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> listOfRunningServices = manager.getRunningServices(Integer.MAX_VALUE);
            if (listOfRunningServices != null) {
                for (Iterator<ActivityManager.RunningServiceInfo> lRunningServiceIterator = listOfRunningServices.iterator(); lRunningServiceIterator.hasNext(); ) {
                    ActivityManager.RunningServiceInfo lRunningServiceInfo = lRunningServiceIterator.next();
                    // Matches by class name only.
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

    public static String joinWithComma(List list) {
        return joinList(list, ",");
    }

    public static boolean isSdkAtLeast(int sdkVersionNum) {
        int sdk_version = android.os.Build.VERSION.SDK_INT;
        return (sdk_version >= sdkVersionNum);
    }

    public static String joinList(List list, String ch) {
        StringBuilder builder = new StringBuilder();
        String joinChar = "";
        for (Object s : list) {
            // The separator goes only between items: [a, b, c] with "," gives "a,b,c", and an
            // empty list gives "". A null element throws.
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
            // null when the package isn't installed or has no launcher activity.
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

    public static String bytesToHex(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        String s = "";
        for (int i = 0; i < byteArray.length; i++) {
            // Pads values under 0x10 so each byte gives two chars: {0x05, (byte) 0xA0} gives
            // "05a0".
            if ((byteArray[i] & 0xFF) < 0x10) {
                s += "0";
            }
            s += Integer.toHexString(byteArray[i] & 0xFF);
        }
        return s;
    }

    public static void openPlayStore(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        context.startActivity(intent);
    }

    public static String toTitleCase(String str) {
        String result = "";
        if (str == null) str = "";
        str = str.trim();
        String[] arr = str.split(" ");
        // Single-letter words are left as they are, not uppercased. Runs of spaces give empty
        // tokens, which survive as extra spaces. Locale.US keeps case mapping independent of the
        // device language.
        for (String s : arr) {
            if (s.length() > 1) {
                s = s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1, s.length()).toLowerCase(Locale.US);
            }
            result += s + " ";
        }
        return result.trim();
    }

    public static void logDebug(String msg) {
        Log.d("appdebug", msg);
    }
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
     * Lowercase 32-char hex of the UTF-8 bytes, or "" on any failure.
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

    public static String formatTimeString(String timeString) {
        // "14:30" fails the seconds pattern, which needs a second ':', and is then parsed by
        // "HH:mm", giving "2:30 PM" in English locales. Unparseable input is returned unchanged.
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
        // Calls with the same id less than 500 ms apart count as double. The stored time is
        // refreshed on every call, including rejected ones, so calls spaced under 500 ms keep
        // returning true until a 500 ms gap occurs. A new id starts at 0, so its first call
        // returns false. Entries are never removed.
        if (lastCallTimes == null) {
            lastCallTimes = new LinkedHashMap<>();
        }
        if (!lastCallTimes.containsKey(id)) {
            lastCallTimes.put(id, 0L);
        }
        long now = System.currentTimeMillis() ;
        int second_ms = 500;
        if (now - lastCallTimes.get(id) > second_ms) {
            lastCallTimes.put(id, System.currentTimeMillis());
            return false;
        } else {
            logDebug("id " + id + " called twice!");
            lastCallTimes.put(id, System.currentTimeMillis());
            return true;
        }
    }

    public static double toRadians(double degree) {
        // Same value as Math.PI.
        double pi = 3.14159265358979323846;
        return degree * (pi / 180.0);
    }

    public static Intent openUrl(Context ctx, String url) {
        return createUrlIntent(ctx, url, false);
    }

    public static Calendar parseCalendar(String valueStr) {
        Date date = parseDateTime(valueStr);
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        }
        return null;
    }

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
            // NEW_TASK lets a non-Activity context start the activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When suppressErrorMessage is true, the intent is only built and returned, never
            // started.
            if (!suppressErrorMessage) {
                ctx.startActivity(i);
            }
            return i;
        } catch (Exception ex) {
            // An exception from startActivity, such as no app to view the URL, makes the method
            // return null.
            ex.printStackTrace();
        }
        return null;
    }

    public static Date parseDateTime(String timeString) {
        return parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
    }

    public static void viewPhoto(Context ctx, String url, File cacheFile) {
        boolean saveAndShare = true;
        startViewPhotoActivity(ctx, url, cacheFile, saveAndShare, null);
    }

    public static String formatDateFromDateTime(Context ctx, String timeString) {
        Date date = parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
        if (date != null) {
            return dateFormat.format(date);
        }
        return timeString;
    }

    public static void startViewPhotoActivity(Context context, String url, File cacheFile,
                                               boolean isShareEnabled, String caption) {
        Intent i = new Intent(context, ViewPhotoActivity.class);
        i.putExtra("theurl", url);
        String path = null;
        // A null cacheFile puts a null "cacheFile" extra.
        if (cacheFile != null) {
            path = cacheFile.getAbsolutePath();
        }
        i.putExtra("cacheFile", path);
        i.putExtra("save_and_share", isShareEnabled);
        i.putExtra("caption", caption);
        context.startActivity(i);
    }

    public static long parseUnixSeconds(String dateTime) {
        // Tries the pattern with seconds, then without. Returns 0 when both fail, which looks the
        // same as the epoch.
        Date date = parseDate(dateTime, "yyyy-MM-dd HH:mm:ss");
        long ms = 0;
        if (date != null) {
            ms = date.getTime();
        } else {
            date = parseDate(dateTime, "yyyy-MM-dd HH:mm");
            if (date != null) {
                ms = date.getTime();
            } else {
                return 0;
            }
        }
        return ms / 1000;
    }

    public static void viewPhotoGallery(Context ctx, ArrayList<String> urls, ArrayList<File> cacheFiles, int initialPhotoIndex, boolean isShareEnabled) {
        ArrayList<String> caches = new ArrayList<>();
        // Both lists are joined with commas into the same extras the single-photo path uses, so no
        // URL or path may contain a comma. cacheFiles must not hold null entries.
        for (int i = 0; i < cacheFiles.size(); i++) {
            caches.add(cacheFiles.get(i).getAbsolutePath());
        }
        Intent i = new Intent(ctx, ViewPhotoActivity.class);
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
     * Appends '\0' until the UTF-8 byte length is a multiple of 16, and always appends at least
     * one. Each '\0' is a single UTF-8 byte. Example: 5 bytes get 11 nulls to reach 16, while
     * exactly 16 bytes get a full 16 more, giving 32.
     */
    protected static String padWithNulls(String toPad) throws UnsupportedEncodingException {
        int blockSize = 16;
        byte[] bytes = toPad.getBytes("UTF-8");
        int extraBytes = bytes.length % blockSize;
        int padding = blockSize - extraBytes;
        for (int i = 0; i < padding; i++) {
            toPad += "\0";
        }
        return toPad;
    }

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
     * Any exception gives the default: null input, overflow, or surrounding spaces, since parseInt
     * does not trim.
     */
    public static int parseIntOrDefault(String numberToParse, int defaultNum) {
        try {
            return Integer.parseInt(numberToParse);
        } catch (Exception ex) {
            return defaultNum;
        }
    }

    /**
     * Builds a new SimpleDateFormat on every call, so concurrent callers never share a parser. It
     * uses the default locale and time zone. Only ParseException is caught, so a null timeString
     * throws. Parsing is lenient: month 13 rolls into the next year, and any text after the
     * pattern is ignored.
     */
    public static Date parseDate(String timeString, String dataFormat) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(dataFormat);
            return f.parse(timeString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static int parseIntOrZero(String numberToParse) {
        return parseIntOrDefault(numberToParse, 0);
    }

    public static String formatRelativeDateTime(Context ctx, String timeString) {
        return formatRelativeDateTimeWithOptions(ctx, timeString, false, false);
    }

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
        Date date = parseDate(timeString, "yyyy-MM-dd HH:mm:ss");
        Date currentDate = new Date();
        if (date != null) {
            // Yesterday and tomorrow are only detected inside the same month and year. On the
            // first or last day of a month, the neighbouring day falls through to the full date
            // format. isTimeOnly affects only today. isShortSummary affects yesterday, tomorrow
            // and the fallback. getYear counts from 1900, but only equality is tested.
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

    public static void playSound(final Context ctx, int soundId) {
        try {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            final AssetFileDescriptor descriptor = ctx.getResources().openRawResourceFd(soundId);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

            // The player releases itself after playback. prepare is synchronous and blocks the
            // caller's thread until ready.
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
            e.printStackTrace();
        }
    }

    public static String formatRelativeDay(Context ctx, String timeString) {
        Date date = parseDate(timeString, "yyyy-MM-dd");
        Date currentDate = new Date();
        if (date != null) {
            // As in formatRelativeDateTimeWithOptions, yesterday and tomorrow are only recognised
            // within the same month and year.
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


    public static boolean copyFile2(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which stops the loop. An existing dst is
            // overwritten.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            logDebug("copyFile() src=" + src + " ; dst=" + dst + ". OK");
            return true;
        } catch (Exception e) {
            logDebug("copyFile() src=" + src + " ; dst=" + dst + ". ERROR");
            return false;
        }
    }

    public static boolean saveBitmapAsJpeg(Bitmap bitmap, File outFile, int jpgQuality) {
        try {
            // An existing file is left untouched, and the method still returns true. jpgQuality is
            // 0–100, as Bitmap.compress takes it.
            if (!outFile.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQuality, fileOutputStream);
            }
        } catch (Exception e) {
            logDebug("saveBitmapToJpegFile() failed.. e=" + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void copyToClipboard(Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Below API 11, the older android.text.ClipboardManager is used. The clip label is
                // the text itself.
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
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri imageUri = FileProvider.getUriForFile(act, authority, fileToShare);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        act.startActivity(Intent.createChooser(intent, act.getString(AppStrings.shareVia)));
    }

    public static void addDynamicShortcut(Context ctx, Intent shorcutIntent, String maskName, Object id) {
        // ShortcutManager exists from API 26; below that the call does nothing.
        if (!isSdkAtLeast(Build.VERSION_CODES.O)) return;
        try {
            shorcutIntent.setAction(Intent.ACTION_MAIN);

            ShortcutManager scm = ctx.getSystemService(ShortcutManager.class);
            if (scm == null) return;

            String maskName2 = "dynamic_" + maskName;

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(ctx, maskName2)
                    .setIntent(shorcutIntent)
                    .setShortLabel(maskName);

            Icon icon;
            // The icon is set only for an Integer or a Bitmap; any other id leaves the shortcut
            // without an icon.
            if (id instanceof Integer) {
                icon = Icon.createWithResource(ctx, (Integer) id);
                builder.setIcon(icon);
            } else if (id instanceof Bitmap) {
                icon = Icon.createWithBitmap((Bitmap) id);
                builder.setIcon(icon);
            }

            ShortcutInfo shortcutInfo = builder.build();
            // Removing any shortcut with the same "dynamic_" id first makes the add a replacement.
            scm.removeDynamicShortcuts(Arrays.asList(maskName2));
            scm.addDynamicShortcuts(Arrays.asList(shortcutInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    public static void createShortcutWithResourceIcon(Context ctx, Intent shorcutIntent, String caption, int resouceIconId) {
        createShortcut(ctx, shorcutIntent, caption, resouceIconId);
    }

    public static void shareImage(Activity act, String filePath) {
        String mime;
        String ext = getFileExtension(filePath).toLowerCase();
        // getFileExtension returns the whole name when there is no '.', so anything longer than 4
        // chars is treated as jpg. Unlisted extensions such as "webp" also fall back to
        // image/jpeg.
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
        createPinnedShortcut(ctx, shortcutIntent, name, id, name);
    }

    public static void shareText(Activity act, String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        // With no app to handle ACTION_SEND, the text is copied to the clipboard and a message box
        // is shown instead.
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(Intent.createChooser(intent, act.getString(AppStrings.shareVia)));
        } else {
            AppUtils.copyToClipboard(act, message);
            UiHelper.showMessageBox2(act, act.getString(AppStrings.shareUnavailableTitle), act.getString(AppStrings.shareUnavailableMessage), null);
        }
    }

    /**
     * Creates a shortcut of app on android desktop given the label and the icon.
     * Shortcut icon id can be a resource id, or an instance of Bitmap.
     */
    public static void createPinnedShortcut(Context ctx, Intent shortcutIntent, String name, Object id, String requestId) {
        try {
            // Shortcut intents need an action; ShortcutInfo.Builder.setIntent rejects an intent
            // without one.
            shortcutIntent.setAction( Intent.ACTION_MAIN );

            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
                // pre Oreo
                final Intent putShortCutIntent = new Intent();

                final String extra = (id instanceof Bitmap) ? Intent.EXTRA_SHORTCUT_ICON : Intent.EXTRA_SHORTCUT_ICON_RESOURCE;
                // Only a Bitmap or an Integer resource id gives an icon. Any other id makes value
                // null, and the method returns without sending anything.
                final Object value = (id instanceof Bitmap) ? id : id instanceof Integer?Intent.ShortcutIconResource.fromContext(ctx, (Integer) id):null;

                if (value == null) return;

                putShortCutIntent.putExtra( extra, (Parcelable) value);
                putShortCutIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent );
                putShortCutIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, name );
                // Before Oreo, the shortcut is requested by a broadcast to the launcher, sent from
                // the application context.
                putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                ctx.getApplicationContext().sendBroadcast(putShortCutIntent);
            }
            else {
                // Oreo or later...
                ShortcutManager scm = ctx.getSystemService(ShortcutManager.class);
                if (scm == null || !scm.isRequestPinShortcutSupported()) {
                    showToast(ctx, "Sorry, your launcher does not support this feature");
                    return;
                }

                // The id is "requestPinShortcut_" + requestId. createShortcut passes the name as
                // requestId, so the same name reuses the same id.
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

    public static ArrayList<String> splitByComma(String param) {
        return splitString(param, ",");
    }

    public static void deleteDirectoryContents(File folder) {
        if (folder==null || !folder.exists()) return;

        if (folder.isDirectory()) {
            String[] list = folder.list(); //all the files and directories within directory
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File entry = new File(folder, list[i]);
                    // Recurses depth-first, so each subdirectory is already empty when it is
                    // deleted. The folder itself is kept. File.delete returns false instead of
                    // throwing.
                    if (entry.isDirectory()) {
                        deleteDirectoryContents(entry);
                        entry.delete();
                    } else {
                        int deleted = entry.delete() ? 1 : 0;
                        logDebug("deleteAllFilesInDir() " + folder + "/" + list[i] + ". deleted ? " + deleted);
                    }
                }
            }
        }
    }

    public static ArrayList<String> splitString(String param, String split) {
        if (param==null || param.length()==0) return new ArrayList<>();
        // String.split takes a regex, so separators such as "." or "|" must be escaped. Trailing
        // empty strings are dropped: "a,,b," gives [a, "", b]. Null or empty input gives an empty
        // list.
        ArrayList<String> result = new ArrayList<>(Arrays.asList(param.split(split)));
        return result;
    }




}
