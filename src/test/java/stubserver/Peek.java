package stubserver;

import org.json.JSONObject;

/** Lets this area's tests read what the stand-in server holds (its state is package-private). */
public final class Peek {
    private Peek() {}

    public static JSONObject user(StubServer server, int userId) throws Exception {
        synchronized (server) {
            return new JSONObject(server.user(userId).toString());
        }
    }

    public static String state(StubServer server, String key) throws Exception {
        synchronized (server) {
            return String.valueOf(server.db.opt(key));
        }
    }

    public static void putFile(StubServer server, String path, byte[] data) {
        synchronized (server) {
            server.putFile(path, data);
        }
    }
}
