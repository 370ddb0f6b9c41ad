package app.net;

import android.app.Activity;
import android.util.Base64;

import com.leaf.appsdk.StringRes;

import java.nio.charset.StandardCharsets;

/**
 * Server address and the password encoding of user/change-password.php.
 */
public class ServerUtils {

    /**
     * The server's base URL, ending in "/".
     */
    public static String getBaseUrl(Activity activity) {
        return activity.getString(StringRes.baseUrl);
    }

    /**
     * Base64 text of the password's UTF-8 bytes (the caller URL-encodes it).
     */
    public static String encodePassword(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
