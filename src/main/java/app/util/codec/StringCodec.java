package app.util.codec;

import android.util.Base64;

/**
 * Decodes the SIP addresses the server sends: Base64 text of the UTF-8 bytes.
 */
public class StringCodec {

    /**
     * The bytes Base64-encoded in s; callers read them as UTF-8.
     */
    public static byte[] decodeBytes(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
