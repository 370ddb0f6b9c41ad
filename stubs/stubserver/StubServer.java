/*
 * Stand-in for the app's backend (the community server behind the app's base-URL strings).
 * Plain JDK HTTP server plus org.json; all state lives in memory, seeded from seed.json.
 * It answers only the endpoints the app calls, computing each answer from its state and the
 * request. Start: java stubserver.StubServer [port]   (default 127.0.0.1:8765).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	public static final int DEFAULT_PORT = 8765;

	interface Api { Object call(Req r) throws Exception; }

	/** A reply that is not an API envelope: a file or a web page. */
	static final class Raw {
		final String type; final byte[] data;
		Raw(String type, byte[] data) { this.type = type; this.data = data; }
		static Raw html(String body) {
			return new Raw("text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One uploaded file of a multipart request. */
	static final class Part { String name, filename, type; byte[] data; }

	/** One request: its form/query fields, uploads and (after the session check) the user. */
	static final class Req {
		final StubServer s; final String path; final boolean get;
		final Map<String, String> p = new LinkedHashMap<>();
		final List<Part> parts = new ArrayList<>();
		JSONObject me; int uid;
		Req(StubServer s, String path, boolean get) { this.s = s; this.path = path; this.get = get; }
		String s(String k) { String v = p.get(k); return v == null ? "" : v; }
		boolean has(String k) { return s(k).length() > 0; }
		int i(String k) { return toInt(s(k)); }
		double d(String k) { try { return Double.parseDouble(s(k).trim()); } catch (Exception e) { return 0; } }
		/** Uploads whose field name is name or starts with name (for "images[]", "photo[0]" ...). */
		List<Part> files(String name) {
			List<Part> l = new ArrayList<>();
			for (Part pt : parts) if (pt.name.equals(name) || pt.name.startsWith(name)) l.add(pt);
			return l;
		}
		Part file(String name) { List<Part> l = files(name); return l.isEmpty() ? null : l.get(0); }
		/** Whether the user is a member of the group. */
		boolean in(int gid) throws Exception { JSONObject g = s.group(gid); return g != null && members(g).contains(uid); }
		/** Keeps a report the app sends (logs, screenshots, downloads) with the user and time. */
		void report(Object... kv) throws Exception { s.arr("reports").put(o(kv).put("userid", uid).put("date", now())); }
		/** A copy of this request (same user) with other fields, for the bundled refresh-all. */
		Req sub(String query) { Req r = new Req(s, path, false); parseForm(query, r.p); r.me = me; r.uid = uid; return r; }
	}

	final int port;
	final String base;
	JSONObject db;
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<String, Raw> files = new HashMap<>();
	final Map<String, Api> routes = new HashMap<>();
	final Set<String> open = new HashSet<>();
	int nextId = 1000;
	private HttpServer http;
	private ExecutorService pool, passing;
	private ServerSocket front;

	StubServer(int port) throws Exception {
		this.port = port;
		this.base = "http://127.0.0.1:" + port + "/";
		db = new JSONObject(new String(loadSeed(), StandardCharsets.UTF_8).replace("{base}", base));
		nextId = Math.max(nextId, db.optInt("next_id", 1000));
		JSONObject seedFiles = db.optJSONObject("files");
		if (seedFiles != null) {
			for (String k : keys(seedFiles)) putFile(k, Base64.getDecoder().decode(seedFiles.getString(k)));
		}
		String[][] withDefaults = {{"facilities", "facility"}, {"houses", "house"}, {"stores", "store"}, {"access_cards", "access_card"}, {"smart_doors", "smart_door"}, {"shared_files", "file"}};
		for (String[] k : withDefaults) {
			JSONArray a = arr(k[0]);
			for (int i = 0; i < a.length(); i++) a.put(i, fill(k[1], a.getJSONObject(i)));
		}
		UserApi.register(this);
		ChatApi.register(this);
		ResidentApi.register(this);
		ShopApi.register(this);
	}

	public static StubServer start(int port) throws Exception {
		StubServer s = new StubServer(port);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.http.createContext("/", s::handle);
		s.pool = Executors.newFixedThreadPool(4);
		s.http.setExecutor(s.pool);
		s.http.start();
		s.front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		s.passing = Executors.newCachedThreadPool();
		s.passing.execute(() -> { try { while (true) { Socket c = s.front.accept(); s.passing.execute(() -> s.pass(c)); } } catch (IOException closed) { } });
		return s;
	}

	/**
	 * The JDK server answers 400 to a path that starts with "//", which the app sends where it
	 * joins server_url and "/user/...". Each connection passes through here: its request line
	 * gets one leading slash, and it carries one request and its reply (Connection: close).
	 */
	private void pass(Socket client) {
		try (Socket c = client; Socket back = new Socket("127.0.0.1", http.getAddress().getPort())) {
			passing.execute(() -> relay(c, back, true));
			relay(back, c, false);
		} catch (IOException closed) { }
	}

	/** Copies what one socket reads to the other: its first line (a request's with one leading slash), Connection: close, the rest. */
	private static void relay(Socket from, Socket to, boolean request) {
		try {
			InputStream in = from.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0 && b != '\n'; ) line.write(b);
			String first = line.toString("ISO-8859-1");
			to.getOutputStream().write(((request ? first.replaceFirst(" /+", " /") : first) + "\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
			in.transferTo(to.getOutputStream());
		} catch (IOException closed) { }
	}

	public void stop() {
		try { if (front != null) front.close(); } catch (IOException ignored) { }
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		if (passing != null) passing.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		final StubServer s = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stand-in backend listening on " + s.base + " (Ctrl+C stops it)");
	}

	private static byte[] loadSeed() throws Exception {
		String prop = System.getProperty("stubserver.seed");
		for (String f : new String[]{prop, "stubs/stubserver/seed.json"}) {
			if (f != null && new File(f).isFile()) return Files.readAllBytes(new File(f).toPath());
		}
		try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
			if (in == null) throw new IllegalStateException("seed.json not found (set -Dstubserver.seed=<path>)");
			return in.readAllBytes();
		}
	}

	void route(Api api, String... paths) { for (String p : paths) routes.put(p, api); }
	void openRoute(Api api, String... paths) { for (String p : paths) { routes.put(p, api); open.add(p); } }

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			Req r = new Req(this, path, "GET".equalsIgnoreCase(ex.getRequestMethod()));
			parseForm(ex.getRequestURI().getRawQuery(), r.p);
			byte[] body;
			try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, ct, r);
			else parseForm(new String(body, StandardCharsets.UTF_8), r.p);
			Object out;
			synchronized (this) {
				Api api = routes.get(path);
				if (api == null) out = r.get ? files.get(path) : null;
				else if (!open.contains(path) && !checkSession(r)) out = "0";
				else out = api.call(r);
			}
			byte[] data; String type;
			if (out == null) {
				data = "Not Found".getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.sendResponseHeaders(404, data.length);
				ex.getResponseBody().write(data);
				ex.close();
				return;
			} else if (out instanceof Raw) {
				data = ((Raw) out).data; type = ((Raw) out).type;
			} else {
				data = out.toString().getBytes(StandardCharsets.UTF_8); type = "text/plain; charset=utf-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			if (data.length > 0) ex.getResponseBody().write(data);
			ex.close();
		} catch (Throwable t) {
			t.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); ex.close(); } catch (Exception ignored) { }
		}
	}

	/** Session rule: sessionid must be one handed out by user/sdk-verify.php, and userid (if sent) its owner. */
	boolean checkSession(Req r) throws Exception {
		Integer uid = sessions.get(r.s("sessionid"));
		if (uid == null || (r.has("userid") && r.i("userid") != uid)) return false;
		r.uid = uid;
		r.me = user(uid);
		return r.me != null;
	}

	String newSession(int uid) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, uid);
		return sid;
	}

	// ---- request parsing ----

	static void parseForm(String q, Map<String, String> into) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	private static void parseMultipart(byte[] body, String ct, Req r) {
		String boundary = null;
		for (String part : ct.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
		}
		if (boundary == null) return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = headerParam(head, "name"), filename = headerParam(head, "filename");
			if (filename == null) {
				r.p.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				Part pt = new Part();
				pt.name = name; pt.filename = new File(filename).getName(); pt.data = data;
				pt.type = "application/octet-stream";
				for (String line : head.split("\r\n")) {
					if (line.toLowerCase().startsWith("content-type:")) pt.type = line.substring(13).trim();
				}
				r.parts.add(pt);
			}
			pos = next;
		}
	}

	private static String headerParam(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- replies ----

	static JSONObject ok(Object... kv) throws Exception { return st(1, kv); }

	static JSONObject st(int code, Object... kv) throws Exception { return o(kv).put("status_code", code); }

	/** A JSON object from key, value, key, value ... */
	static JSONObject o(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	// ---- state helpers ----

	int id() { return ++nextId; }

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	static String fmt(Date d, String pattern) { return new SimpleDateFormat(pattern).format(d); }

	static int toInt(Object o) {
		try { return (int) Double.parseDouble(String.valueOf(o).trim()); } catch (Exception e) { return 0; }
	}

	JSONArray arr(String key) throws Exception {
		JSONArray a = db.optJSONArray(key);
		if (a == null) { a = new JSONArray(); db.put(key, a); }
		return a;
	}

	List<JSONObject> list(String key) throws Exception {
		arr(key);
		return items(db, key);
	}

	/** The objects of o's array under key; none when o or the array is missing. */
	static List<JSONObject> items(JSONObject o, String key) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o == null ? null : o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	JSONObject find(String key, String field, Object value) throws Exception {
		for (JSONObject o : list(key)) if (String.valueOf(o.opt(field)).equals(String.valueOf(value))) return o;
		return null;
	}

	boolean remove(String key, JSONObject item) throws Exception {
		JSONArray a = arr(key);
		for (int i = 0; i < a.length(); i++) if (a.get(i) == item) { a.remove(i); return true; }
		return false;
	}

	static List<String> keys(JSONObject o) {
		List<String> l = new ArrayList<>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
		return l;
	}

	static JSONObject copy(JSONObject o) throws Exception { return o == null ? new JSONObject() : new JSONObject(o.toString()); }

	static JSONObject merge(JSONObject into, JSONObject from) throws Exception {
		if (from != null) for (String k : keys(from)) into.put(k, from.get(k));
		return into;
	}

	/** The object as the app reads it: the seed's defaults for this kind, overlaid with the item. */
	JSONObject fill(String kind, JSONObject item) throws Exception {
		return merge(copy(db.getJSONObject("defaults").optJSONObject(kind)), item);
	}

	/** Ids kept as a JSON array of ints in a state object. */
	static Set<Integer> ids(JSONObject o, String key) {
		Set<Integer> s = new LinkedHashSet<>();
		JSONArray a = o.optJSONArray(key);
		if (a != null) for (int i = 0; i < a.length(); i++) s.add(a.optInt(i));
		return s;
	}

	static void setIds(JSONObject o, String key, Set<Integer> s) throws Exception { o.put(key, new JSONArray(s)); }

	static void toggleId(JSONObject o, String key, int id, boolean on) throws Exception {
		Set<Integer> s = ids(o, key);
		if (on) s.add(id); else s.remove(id);
		setIds(o, key, s);
	}

	static String csv(Iterable<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) { if (sb.length() > 0) sb.append(','); sb.append(o); }
		return sb.toString();
	}

	static Set<Integer> csvIds(String s) {
		Set<Integer> out = new LinkedHashSet<>();
		for (String x : s.split(",")) if (toInt(x) != 0) out.add(toInt(x));
		return out;
	}

	JSONObject user(int uid) throws Exception { return find("users", "userid", uid); }

	/** The User object the app parses (AppDatabase.saveUsers). */
	JSONObject userJson(int uid) throws Exception {
		JSONObject u = user(uid);
		JSONObject o = new JSONObject();
		o.put("userid", uid);
		o.put("name", u == null ? "" : u.optString("name"));
		o.put("md5", u == null ? "0" : u.optString("md5", "0"));
		o.put("email", u == null ? "" : u.optString("email"));
		o.put("phonenumber", u == null ? "" : u.optString("phonenumber"));
		return o;
	}

	JSONArray usersJson(Iterable<Integer> uids) throws Exception {
		JSONArray a = new JSONArray();
		Set<Integer> seen = new HashSet<>();
		for (int uid : uids) if (seen.add(uid) && user(uid) != null) a.put(userJson(uid));
		return a;
	}

	JSONObject group(int gid) throws Exception { return find("groups", "gid", gid); }

	String gname(int gid) throws Exception { return group(gid).getString("gname"); }

	/** Groups the user belongs to. */
	List<JSONObject> myGroups(int uid) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject g : list("groups")) if (members(g).contains(uid)) l.add(g);
		return l;
	}

	static Set<Integer> members(JSONObject g) throws Exception {
		Set<Integer> s = new LinkedHashSet<>();
		JSONArray m = g.optJSONArray("members");
		if (m != null) for (int i = 0; i < m.length(); i++) s.add(m.getJSONObject(i).getInt("userid"));
		return s;
	}

	void putFile(String path, byte[] data) {
		String n = path.toLowerCase(), type = "application/octet-stream";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) type = "image/jpeg";
		else if (n.endsWith(".png")) type = "image/png";
		else if (n.endsWith(".gif")) type = "image/gif";
		else if (n.endsWith(".mp3")) type = "audio/mpeg";
		else if (n.endsWith(".pdf")) type = "application/pdf";
		files.put(path, new Raw(type, data));
	}

	/** Stores an upload under folder/ and returns the file name used (kept unless taken). */
	String store(String folder, Part pt) {
		String name = pt.filename.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty() || files.containsKey(folder + "/" + name)) name = id() + "_" + name;
		putFile(folder + "/" + name, pt.data);
		return name;
	}

	String url(String path) { return base + path; }

	static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * The encoding of SIP data the app decodes with app.util.codec.StringCodec / ByteCodec (and of
	 * the smart-lock door_mac / ekey fields): standard Base64 (RFC 4648, padded, no line breaks)
	 * of the UTF-8 bytes.
	 */
	static String encode(String plain) {
		return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

}
