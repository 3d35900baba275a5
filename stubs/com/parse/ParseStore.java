// Stands in for the Parse SDK and its server (the hosted service is shut down). The store: one
// JSON document per class, files/parse_server/<className>.json for the server and
// files/parse_local/<className>.json for the local datastore, each mapping objectId to the
// object's encoded state; ParseFile bytes under files/parse_server/files/<name>. All access
// holds LOCK. Background work runs in call order on one thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ParseStore {
	static final Object LOCK = new Object();
	static final String SERVER = "parse_server";
	static final String LOCAL = "parse_local";
	private static final String TAG = "ParseStore";
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "parse-background");
		t.setDaemon(true);
		return t;
	});

	/** Raised by Parse.initialize: work queued for an earlier app start is dropped. */
	private static volatile int generation;
	/** Call order of pins and unpins, so an unpin never undoes a pin made after it was called. */
	private static long sequence;
	private static final Map<String, Long> lastPin = new HashMap<String, Long>();

	private ParseStore() {
	}

	static void reset() {
		generation++;
		lastPin.clear();
	}

	// ---- background and main thread ----

	static void background(final Runnable work) {
		final int gen = generation;
		BACKGROUND.execute(() -> {
			if (gen != generation) {
				return;
			}
			try {
				work.run();
			} catch (RuntimeException e) {
				Log.w(TAG, "background work failed", e);
			}
		});
	}

	static void onMain(final Runnable work) {
		final int gen = generation;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (gen == generation) {
				work.run();
			}
		});
	}

	// ---- files ----

	static File file(String relativePath) {
		return new File(Parse.context().getFilesDir(), relativePath);
	}

	private static File classFile(String store, String className) {
		return file(store + "/" + className + ".json");
	}

	static File fileData(String name) {
		return file(SERVER + "/files/" + name);
	}

	/** The JSON object in f, or null when there is no such file. */
	static JSONObject readJson(File f) throws ParseException {
		if (!f.exists()) {
			return null;
		}
		try {
			return new JSONObject(new String(readBytes(f), "UTF-8"));
		} catch (IOException | JSONException e) {
			throw failure("cannot read " + f, e);
		}
	}

	static void writeJson(File f, JSONObject o) throws ParseException {
		try {
			writeBytes(f, o.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw failure("cannot write " + f, e);
		}
	}

	static byte[] readBytes(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static void writeBytes(File f, byte[] bytes) throws IOException {
		File dir = f.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		File tmp = new File(dir, f.getName() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(f)) {
			throw new IOException("cannot replace " + f);
		}
	}

	static ParseException failure(String message, Exception cause) {
		ParseException e = new ParseException(ParseException.OTHER_CAUSE, message + ": " + cause);
		e.initCause(cause);
		return e;
	}

	// ---- documents: objectId -> encoded state, per class ----

	static JSONObject readClass(String store, String className) throws ParseException {
		JSONObject docs = readJson(classFile(store, className));
		return docs != null ? docs : new JSONObject();
	}

	static JSONObject getDoc(String store, String className, String objectId) throws ParseException {
		return objectId == null ? null : readClass(store, className).optJSONObject(objectId);
	}

	static void putDoc(String store, String className, JSONObject doc) throws ParseException {
		JSONObject docs = readClass(store, className);
		try {
			docs.put(doc.getString("objectId"), doc);
		} catch (JSONException e) {
			throw failure("bad document", e);
		}
		writeJson(classFile(store, className), docs);
	}

	/** False when there was no such document. */
	static boolean removeDoc(String store, String className, String objectId) throws ParseException {
		JSONObject docs = readClass(store, className);
		if (objectId == null || docs.remove(objectId) == null) {
			return false;
		}
		writeJson(classFile(store, className), docs);
		return true;
	}

	static String newObjectId(String className) throws ParseException {
		JSONObject docs = readClass(SERVER, className);
		String id;
		do {
			id = randomId(10);
		} while (docs.has(id));
		return id;
	}

	static String randomId(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
		}
		return sb.toString();
	}

	// ---- pins ----

	static void notePin(String className, String objectId) {
		lastPin.put(className + "/" + objectId, ++sequence);
	}

	/** The call-order stamp to hand to unpinIfNotPinnedSince. */
	static long nextSequence() {
		synchronized (LOCK) {
			return ++sequence;
		}
	}

	static void unpinIfNotPinnedSince(String className, String objectId, long calledAt) throws ParseException {
		synchronized (LOCK) {
			Long pinned = lastPin.get(className + "/" + objectId);
			if (pinned == null || pinned < calledAt) {
				removeDoc(LOCAL, className, objectId);
			}
		}
	}

	// ---- objects and values ----

	static ParseObject newObject(String className) {
		if ("_User".equals(className)) {
			return new ParseUser();
		}
		if ("_Installation".equals(className)) {
			return new ParseInstallation();
		}
		return new ParseObject(className);
	}

	/**
	 * The JSON form of a value. With store set, unsaved ParseFiles and ParseObjects are saved first
	 * (for a query value they are not).
	 */
	static Object encode(Object v, boolean store) throws ParseException {
		try {
			if (v == null || v == JSONObject.NULL) {
				return JSONObject.NULL;
			}
			if (v instanceof String || v instanceof Boolean || v instanceof Number) {
				return v;
			}
			if (v instanceof Date) {
				return typed("Date").put("iso", iso((Date) v));
			}
			// A file is encoded by its name alone, whereas the SDK's File encoding also carries a
			// url.
			if (v instanceof ParseFile) {
				ParseFile f = (ParseFile) v;
				return typed("File").put("name", store ? f.saveIfNeeded() : f.name());
			}
			if (v instanceof ParseObject) {
				ParseObject o = (ParseObject) v;
				if (store && o.getObjectId() == null) {
					o.save();
				}
				return typed("Pointer").put("className", o.className).put("objectId", o.getObjectId());
			}
			if (v instanceof JSONObject) {
				JSONObject in = (JSONObject) v;
				JSONObject out = new JSONObject();
				for (Iterator<String> keys = in.keys(); keys.hasNext();) {
					String key = keys.next();
					out.put(key, encode(in.opt(key), store));
				}
				return out;
			}
			if (v instanceof JSONArray) {
				JSONArray in = (JSONArray) v;
				JSONArray out = new JSONArray();
				for (int i = 0; i < in.length(); i++) {
					out.put(encode(in.opt(i), store));
				}
				return out;
			}
			if (v instanceof Collection) {
				JSONArray out = new JSONArray();
				for (Object e : (Collection<?>) v) {
					out.put(encode(e, store));
				}
				return out;
			}
		} catch (JSONException e) {
			throw failure("cannot encode " + v, e);
		}
		// A byte array ends here with OTHER_CAUSE, where the SDK's encoder writes it as a Bytes
		// value in base64.
		throw new ParseException(ParseException.OTHER_CAUSE, "unsupported value type " + v.getClass().getName());
	}

	private static JSONObject typed(String type) throws JSONException {
		return new JSONObject().put("__type", type);
	}

	/** The Java form of a stored value; arrays become ArrayLists when asList, else JSONArrays. */
	static Object decode(Object v, boolean asList) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (v instanceof JSONObject) {
			JSONObject in = (JSONObject) v;
			String type = in.optString("__type", null);
			if ("Date".equals(type)) {
				return parseIso(in.optString("iso"));
			}
			if ("File".equals(type)) {
				return ParseFile.stored(in.optString("name"));
			}
			if ("Pointer".equals(type)) {
				ParseObject o = newObject(in.optString("className"));
				o.objectId = in.optString("objectId", null);
				return o;
			}
			JSONObject out = new JSONObject();
			for (Iterator<String> keys = in.keys(); keys.hasNext();) {
				String key = keys.next();
				Object d = decode(in.opt(key), false);
				try {
					out.put(key, d == null ? JSONObject.NULL : d);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			return out;
		}
		if (v instanceof JSONArray) {
			JSONArray in = (JSONArray) v;
			if (asList) {
				List<Object> out = new ArrayList<Object>();
				for (int i = 0; i < in.length(); i++) {
					out.add(decode(in.opt(i), false));
				}
				return out;
			}
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				Object d = decode(in.opt(i), false);
				out.put(d == null ? JSONObject.NULL : d);
			}
			return out;
		}
		return v;
	}

	/** Equality of two encoded values. */
	static boolean same(Object a, Object b) {
		boolean aNull = a == null || a == JSONObject.NULL;
		boolean bNull = b == null || b == JSONObject.NULL;
		if (aNull || bNull) {
			return aNull && bNull;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		if (a instanceof JSONObject || a instanceof JSONArray) {
			return a.getClass() == b.getClass() && a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	private static SimpleDateFormat isoFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static String iso(Date d) {
		return isoFormat().format(d);
	}

	static Date parseIso(String s) {
		try {
			return isoFormat().parse(s);
		} catch (java.text.ParseException e) {
			return null;
		}
	}
}
