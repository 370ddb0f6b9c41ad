/*
 * Static helpers for CallManager. One copies a raw resource once into the app's private files
 * directory. The other decides whether the active network is of an allowed kind.
 * isConnectedToAllowedNetwork reads the active NetworkInfo and passes its type and subtype to
 * isAllowedNetworkType, which accepts Wi-Fi and a fixed set of mobile subtypes. copyRawResource
 * rethrows every failure unchecked through sneakyThrow.
 */
package app.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class NetworkUtils {

    /**
     * The existence check uses the full path, but the copy uses only the file name. The two refer
     * to the same file only when destination lies directly in the files directory, as the path
     * built in initCore does.
     */
    public static void copyRawResourceIfMissing(Context context, int sourceId, String destination) {
        File destinationFile = new File(destination);
        if (!destinationFile.exists()) {
            copyRawResource(context, sourceId, destinationFile.getName());
        }
    }

    /**
     * openFileOutput with MODE_PRIVATE creates or overwrites the named file in the app's files
     * directory. The try-with-resources closes both streams even if the copy fails partway.
     */
    public static void copyRawResource(Context context, int sourceId, String destination) {
        try (FileOutputStream outputStream = context.openFileOutput(destination, Context.MODE_PRIVATE);
             InputStream inputStream = context.getResources().openRawResource(sourceId)) {
            // Each read may fill less than the buffer, so only len bytes are written each time;
            // the loop ends when read returns -1.
            byte[] buff = new byte[8048];
            int len;
            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Throwable ex) {
            // Any Throwable, including a checked IOException or a missing resource, reaches the
            // caller unchanged; initCore catches it as Exception.
            throw sneakyThrow(ex);
        }
    }

    public static boolean isConnectedToAllowedNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so a null or
        // unconnected result gives false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            boolean isAllowed = isAllowedNetworkType(netInfo.getType(), netInfo.getSubtype());
            return isAllowed;
        }

        return false;
    }

    /**
     * Wi-Fi is always allowed. Mobile is allowed for the listed 3G-class subtypes and for LTE.
     * Every other type or subtype gives false; for example, TYPE_MOBILE with NETWORK_TYPE_EDGE
     * matches no case, so isAllowed stays false.
     */
    public static boolean isAllowedNetworkType(int networkType, int subType) {
        boolean isAllowed = false;
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            isAllowed = true;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_UMTS: // 3g
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP: {
                    isAllowed = true;
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_LTE: // 4g
                {
                    isAllowed = true;
                    break;
                }
            }
        }

        return isAllowed;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(ex)" so the compiler
        // treats the call as ending the method.
        throw (T) thrown;
    }
}
