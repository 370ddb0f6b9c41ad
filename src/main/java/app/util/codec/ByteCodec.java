package app.util.codec;

/**
 * Decodes the SIP credentials the server sends (AppSettings.sipCred and each value inside it):
 * Base64 text of the UTF-8 bytes, as StringCodec.
 */
public class ByteCodec {

    public static byte[] transform(String s) {
        return StringCodec.decodeBytes(s);
    }
}
