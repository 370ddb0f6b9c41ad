/*
 * Performs blocking HTTP GET, POST and multipart POST requests and file downloads, with
 * worker-thread wrappers that deliver results on the Android main thread. Requests first pass
 * their URL through resolveUrl, which swaps the scheme-and-host prefix for a backup base URL if
 * one is cached for that host. When a request still fails after its retries, fetchBackupUrl
 * fetches a replacement base URL from a separate lookup address and caches it per host for thirty
 * minutes in the shared backupUrls map. The request is then repeated once against the rewritten
 * URL. Failed string requests return "-99" instead of throwing, and failed downloads return false.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/*
 * NetworkHelper
 * easily get/post 
 */
public class NetworkHelper {

	/**
	 * Receives the response string from fetchAsyncWithRetries on the main thread; that string may
	 * be "-99" when the post failed.
	 */
	public static interface DownloadCallback {
		public void onResult(String result);
	}

	public static class BackupUrl {
		public String url;
		public long expiresAt;

		public BackupUrl(String url, long expiresAt) {
			this.url = url;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Cache of backup URLs keyed by original host name, null until the first successful
	 * fetchBackupUrl; findBackupUrl and the put in fetchBackupUrl both lock on the NetworkHelper
	 * class.
	 */
	private static LinkedHashMap<String, BackupUrl> backupUrls;

	/**
	 * Downloads urlString into filename and returns whether it succeeded.
	 */
	public static boolean downloadFile(String urlString, File filename) {
		// Passing true allows one repeat when the first download produces an empty file.
		return downloadFile(urlString, filename, true);
	}

	/**
	 * Reads the whole body into memory before opening the target file, so the file is not created
	 * or truncated if the read fails; any exception is logged and reported as false.
	 */
	private static boolean downloadFile(String urlString, File filename, boolean retryIfEmpty) {

		boolean ret = false;

		try {

			File toFile = filename;

			File parentDir = toFile.getParentFile();
			// Creates missing parent directories so the FileOutputStream below can open the file.
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}

			// The rewritten URL is also the one the empty-file retry receives.
			urlString = NetworkHelper.resolveUrl(urlString);

			URL url = new URL(urlString);
			AppUtils.logDebug("downloadFile() download url:" + url + " ; to file name:"
					+ filename.getName());
			URLConnection conection = url.openConnection();

			InputStream is = conection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Growable buffer starting at 50 bytes and filled one byte at a time, so memory use
			// equals the full download size.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int currentByte;

			try {
				while ((currentByte = bis.read()) != -1) {
					baf.append((byte) currentByte);
				}
			} finally {
				bis.close();
			}

			// Opening FileOutputStream truncates any existing file at this path.
			FileOutputStream fos = new FileOutputStream(toFile);

			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}

			// An empty file is deleted and the download repeated once; the repeat's result is
			// returned, and an empty repeat fails.
			if (toFile.exists() && toFile.length() == 0) {
				toFile.delete();

				AppUtils.logDebug("downloadFile() file size zero, delete and redownload");

				return retryIfEmpty && NetworkHelper.downloadFile(urlString, toFile, false);
			}

			ret = true;

		} catch (Exception e) {

			AppUtils.logDebug("downloadFile() error. Build.VERSION.SDK_INT="
					+ Build.VERSION.SDK_INT + " ; e=" + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Runs onBegin, then downloads the file on a worker thread unless it already
	 * exists, and posts onSuccess or onFailed to the main thread.
	 */
	public static void downloadInBackground(final Object context, final String urlString,
			final File filename, Runnable onBegin, final Runnable onSuccess,
			final Runnable onFailed) {

		// onBegin runs synchronously on the calling thread, before the worker thread starts.
		if (onBegin != null) {
			onBegin.run();
		}

		new Thread(new Runnable() {
			public void run() {
				boolean ok = false;

				// An existing file at the target path counts as success without any network
				// request, whatever its size or contents.
				if (filename.exists()) {
					ok = true;
				} else {
					ok = NetworkHelper.downloadFile(urlString, filename);
				}

				// Posting through the main looper makes onSuccess or onFailed run on the UI thread
				// after the download has finished.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(ok ? onSuccess : onFailed);
			}
		}).start();

	}

	/**
	 * Sends the request, retrying twice and then once through a backup url fetched
	 * from useBackupUrl; returns "-99" when all attempts fail.
	 */
	private static String requestUrl(Context context, String requestMethod, String urlString,
			String useBackupUrl, String jsonParameterStr, int numTry, boolean debug) {

		String output = null;
		URL url;
		HttpURLConnection conn = null;
		InputStream in = null;

		// A null body becomes empty, so a POST then sends an empty body.
		if (jsonParameterStr == null) {
			jsonParameterStr = "";
		}

		try {

			urlString = NetworkHelper.resolveUrl(urlString);

			if (debug) {
				AppUtils.logDebug(requestMethod + "() nthtry=" + numTry + " ; url=" + urlString);
			}

			url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// Chunked streaming sends the body in 1024-byte chunks without knowing its length in
			// advance, so no Content-Length header is set.
			conn.setChunkedStreamingMode(1024);

			// Both GET and POST send the same headers; the body string is written as given under a
			// form-urlencoded content type, with no encoding applied here.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
			conn.setRequestProperty("Accept", "*/*");

			conn.setRequestMethod(requestMethod);

			// Create the form content
			OutputStreamWriter os = null;

			// Only the exact string "POST" writes a body; any other method string sends none.
			if (requestMethod.equals("POST")) {
				conn.setDoOutput(true);
				// OutputStreamWriter built this way encodes with the platform default charset.
				os = new OutputStreamWriter(conn.getOutputStream());
				os.write(jsonParameterStr);
				// Closed before the response is read: the request body must be complete first.
				os.close();
			} else {
				conn.setDoOutput(false);
			}

			in = conn.getInputStream();

			// Decodes with the platform default charset; readLine strips line terminators, so a
			// response "a\nb" becomes "ab".
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			StringBuilder stringBuilder = new StringBuilder();

			String line;

			while ((line = br.readLine()) != null) {
				stringBuilder.append(line);
			}

			output = stringBuilder.toString();

			if (os != null) {
				os.close();
			}

			br.close();

			if (output == null) {
				output = "";
			}

			if (debug) {
				output = output + "";
				AppUtils.logDebug(requestMethod + "() " + urlString + " ; output=" + output);
			}

		} catch (Exception e) {

			// Attempts count up from the caller's numTry. Starting at 0, failures at 0 and 1
			// recurse, and the failure at 2 falls through to the backup step, giving three direct
			// attempts.
			if (numTry < 2) {
				return NetworkHelper.requestUrl(context, requestMethod, urlString, useBackupUrl,
						jsonParameterStr, numTry + 1, debug);
			}

			// numTry 99 marks an attempt already made against a backup URL. It is not retried,
			// since 99 is not below 2, and its failure ends the chain instead of fetching another
			// backup.
			if (numTry == 99 || useBackupUrl == null || useBackupUrl.length() <= 0) {
				e.printStackTrace();
				return "-99";
			}

			// Looks up the host of the URL as rewritten by resolveUrl, using the cache first and
			// otherwise a GET to useBackupUrl.
			String urlString2 = NetworkHelper.fetchBackupUrl(context, urlString, useBackupUrl);

			if (urlString2 == null) {
				e.printStackTrace();
				return "-99";
			}

			AppUtils.logDebug("retrying backup url..");
			return NetworkHelper.requestUrl(context, requestMethod, urlString2, null, jsonParameterStr, 99, debug);
			
		} finally {
			// Runs after every path, including the early and recursive returns in the catch block;
			// a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}

		return output;

	}

	/**
	 * Passing numTry 0 allows three direct attempts before the backup step; passing 2 allows one.
	 */
	public static String get(Context context, String urlString, String useBackupUrl, int numTry,
			boolean debug) {

		String requestMethod = "GET";
		String jsonParameterStr = "";

		String output = requestUrl(context, requestMethod, urlString, useBackupUrl,
				jsonParameterStr, numTry, debug);

		return output;

	}

	/**
	 * Calls fetchAsyncDefault with debug on, which calls fetchAsyncWithRetries with numTry 0; that
	 * posts without any backup lookup.
	 */
	public static void fetchAsync(final Context context, final String urlString,
			final String jsonParameterStr, final DownloadCallback callback) {
		NetworkHelper.fetchAsyncDefault(context, urlString, jsonParameterStr, callback, true);
	}

	/**
	 * Unlike post, this may retry through a backup URL taken from useBackupUrl once its direct
	 * attempts fail.
	 */
	public static String postWithBody(Context context, String urlString, String useBackupUrl,
			String jsonParameterStr, int numTry, boolean debug) {

		String requestMethod = "POST";

		String output = requestUrl(context, requestMethod, urlString, useBackupUrl,
				jsonParameterStr, numTry, debug);

		return output;

	}

	/**
	 * Passes no backup lookup, so once the direct attempts fail the result is "-99".
	 */
	public static String post(Context context, String urlString, String jsonParameterStr,
			int numTry, boolean debug) {

		String requestMethod = "POST";
		String useBackupUrl = null;

		String output = requestUrl(context, requestMethod, urlString, useBackupUrl,
				jsonParameterStr, numTry, debug);

		return output;

	}

	/**
	 * Posts on a worker thread and hands the result to the callback on the main thread.
	 */
	public static void fetchAsyncWithRetries(final Context context, final String urlString,
			final String jsonParameterStr, final DownloadCallback callback, final int numTry,
			final boolean debug) {
		// A null callback only skips delivery, so the request still runs; exceptions from the
		// request or the callback are printed and not passed on.
		new Thread(new Runnable() {
			public void run() {
				try {
					final String result = NetworkHelper.post(context, urlString,
							jsonParameterStr, numTry, debug);
					if (callback != null) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							public void run() {
								try {
									callback.onResult(result);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same as fetchAsyncWithRetries with numTry fixed at 0.
	 */
	public static void fetchAsyncDefault(final Context context, final String urlString,
			final String jsonParameterStr, final DownloadCallback callback, final boolean debug) {
		NetworkHelper.fetchAsyncWithRetries(context, urlString, jsonParameterStr, callback, 0, debug);
	}

	/**
	 * Posts the parameters and files as multipart form data, with the same retries
	 * and backup url handling as requestUrl.
	 */
	public static String postMultipart(Context context, String urlString, String useBackupUrl,
			HashMap<String, String> parameters, ArrayList<FilePart> fileParts, int numTry,
			boolean debug) {

		// A null map becomes empty, so only the file parts are sent.
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}

		// Resolved once here; the recursive retries receive this rewritten URL.
		urlString = NetworkHelper.resolveUrl(urlString);

		if (debug) {
			AppUtils.logDebug("url = " + urlString);
		}

		// Each call builds a new client; its connection manager is shut down after the request, so
		// every retry creates a fresh client by recursing.
		HttpClient httpClient = new DefaultHttpClient();

		// Browser-compatible mode with a UTF-8 charset; each text field is sent as text/plain in
		// UTF-8.
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		Charset chars;

		chars = Charset.forName("UTF-8");

		entityBuilder.setCharset(chars);

		Set<Map.Entry<String, String>> set = parameters.entrySet();

		Iterator<Map.Entry<String, String>> i = set.iterator();

		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			entityBuilder.addTextBody(entry.getKey(), entry.getValue(),
					ContentType.create("text/plain", MIME.UTF8_CHARSET));
		}

		// Each FilePart adds a body under its name field, using the file's own name as filename,
		// its contentType as MIME type, and utf-8 as charset.
		if (fileParts != null && fileParts.size() > 0) {
			for (int i2 = 0; i2 < fileParts.size(); i2++) {

				FileBody cbf = new FileBody(fileParts.get(i2).file, fileParts.get(i2).file.getName(),
						fileParts.get(i2).contentType, "utf-8");

				entityBuilder.addPart(fileParts.get(i2).name, cbf);

			}
		}

		HttpPost httpPost = new HttpPost(urlString);

		HttpEntity multipartEntity = entityBuilder.build();

		httpPost.setEntity(multipartEntity);

		String output = null;

		try {

			HttpResponse response = httpClient.execute(httpPost);

			output = EntityUtils.toString(response.getEntity());

			// The connection manager is shut down after the request, whether it succeeds or fails.
			httpClient.getConnectionManager().shutdown();

			if (debug) {
				AppUtils.logDebug(urlString + " ; output=" + output);
			}

		} catch (Exception e) {

			httpClient.getConnectionManager().shutdown();

			// Same attempt count as requestUrl: attempts at numTry 0, 1 and 2, then the backup
			// step.
			if (numTry < 2) {
				return NetworkHelper.postMultipart(context, urlString, useBackupUrl, parameters,
						fileParts, numTry + 1, debug);
			}

			if (useBackupUrl == null || useBackupUrl.length() <= 0) {
				e.printStackTrace();
				return "-99";
			}

			String urlString2 = NetworkHelper.fetchBackupUrl(context, urlString, useBackupUrl);

			if (urlString2 == null) {
				e.printStackTrace();
				return "-99";
			}

			AppUtils.logDebug("retrying backup url..");
			// The backup call restarts at numTry 0 with useBackupUrl null, so it gets three
			// attempts and then returns "-99".
			return NetworkHelper.postMultipart(context, urlString2, null, parameters, fileParts, 0, debug);

		}

		if (output == null) {
			output = "";
		}

		return output;

	}

	/**
	 * One file upload: the file to send, the form field name, and the MIME type passed to
	 * FileBody.
	 */
	public static class FilePart {

		public File file;
		public String name;
		public String contentType;

		public FilePart(File file, String name, String contentType) {
			this.name = name;
			this.contentType = contentType;
			this.file = file;
		}
	}

	
	/**
	 * Replaces the host of urlString with a cached backup url, if one is recorded.
	 */
	public static String resolveUrl(String urlString) {

		String useBackupUrl = null;

		try {
			URL url = new URL(urlString);
			// Lookup is by host only, so scheme and port play no part in matching the cache.
			String host = url.getHost();
			String backupUrl = NetworkHelper.findBackupUrl(host);

			useBackupUrl = backupUrl;

			if (useBackupUrl != null) {

				urlString = urlString.replace("https://" + host + "/", useBackupUrl)
						.replace("http://" + host + "/", useBackupUrl);
				AppUtils.logDebug("url previously recorded as down.. Reuse cached url = " + urlString);
			}

		} catch (Exception e) {
			// A malformed URL is logged and returned unchanged.
			e.printStackTrace();
		}

		return urlString;
	}

	/**
	 * Drops expired backup urls and returns the one cached for host, or null.
	 */
	public static synchronized String findBackupUrl(String host) {

		if (backupUrls == null) {
			return null;
		}

		ArrayList<String> keysToRemove = new ArrayList<String>();

		if (backupUrls != null) {
			for (Map.Entry<String, BackupUrl> entry : backupUrls.entrySet()) {
				// An entry expires once its expiresAt is at or before the current Unix second.
				// Keys are collected first and removed after the loop, because removing from a
				// LinkedHashMap while iterating its entry set throws
				// ConcurrentModificationException.
				if (entry.getValue().expiresAt <= AppUtils.getUnixTimeSeconds()) {
					AppUtils.logDebug("remove expired cache backup url for key = " + entry.getKey());
					keysToRemove.add(entry.getKey());
				}
			}
		}

		if (keysToRemove.size() > 0) {
			for (int i2 = 0; i2 < keysToRemove.size(); i2++) {
				backupUrls.remove(keysToRemove.get(i2));
			}
		}

		if (backupUrls != null && backupUrls.size() > 0) {
			if (backupUrls.containsKey(host)) {
				return backupUrls.get(host).url;
			}
		}

		return null;
	}

	/**
	 * Returns urlString with its host replaced by a backup url, taken from the cache or
	 * fetched from exchangeConnectHost; null when none is available.
	 */
	public static String fetchBackupUrl(Context context, String urlString, String exchangeConnectHost) {

		try {

			URL url = new URL(urlString);
			String host = url.getHost();
			String backupUrl = NetworkHelper.findBackupUrl(host);

			String useBackupUrl = "";

			if (backupUrl != null) {
				AppUtils.logDebug("Reuse cached Backup Url=" + backupUrl);
				useBackupUrl = backupUrl;
			} else {
				AppUtils.logDebug("Try to get backup url from " + exchangeConnectHost);

				// The lookup address is fetched by GET with three attempts and no backup of its
				// own; the whole response body is taken as the new base URL.
				String bkupUrl = get(context, exchangeConnectHost, null, 0, true);

				if (bkupUrl != null && bkupUrl.length() > 0
						&& (bkupUrl.startsWith("http://") || bkupUrl.startsWith("https://"))
						&& bkupUrl.endsWith("/")) {
					long expiresAt = AppUtils.getUnixTimeSeconds() + (60 * 30); // expires
																	// in 30
																	// mins
					AppUtils.logDebug("Got new Backup Url=" + bkupUrl + " ; will expire at "
							+ expiresAt);
					BackupUrl o = new BackupUrl(bkupUrl, expiresAt);

					// Creating the map and putting the entry happen under the class lock that
					// findBackupUrl also holds; a later put for the same host replaces the earlier
					// entry.
					synchronized (NetworkHelper.class) {
						if (backupUrls == null) {
							backupUrls = new LinkedHashMap<String, BackupUrl>();
						}

						backupUrls.put(host, o);
					}

					useBackupUrl = bkupUrl;
				}

			}

			// An empty useBackupUrl means neither the cache nor the lookup supplied a base, so the
			// method falls through to return null.
			if (useBackupUrl.length() > 0) {

				String newUrl = urlString.replace("https://" + host + "/", useBackupUrl)
						.replace("http://" + host + "/", useBackupUrl);
				AppUtils.logDebug("useBackupUrl=" + useBackupUrl + " ; url=" + urlString
						+ " ; newurl=" + newUrl);
				return newUrl;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		AppUtils.logDebug("no manual dns url");
		return null;
	}

}
