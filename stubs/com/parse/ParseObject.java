// Stands in for the Parse SDK and its server (the hosted service is shut down). An object's
// state is saved as a whole into files/parse_server/<className>.json and pinned into
// files/parse_local/<className>.json; see ParseStore for the format.
package com.parse;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseObject {
	private static final String TAG = "ParseObject";
	static final String OBJECT_ID = "objectId";
	static final String CREATED_AT = "createdAt";

	final String className;
	String objectId;
	Date createdAt;
	final Map<String, Object> data = new LinkedHashMap<String, Object>();

	ParseObject(String className) {
		this.className = className;
	}

	public static ParseObject create(String className) {
		return ParseStore.newObject(className);
	}

	public String getObjectId() {
		synchronized (ParseStore.LOCK) {
			return objectId;
		}
	}

	/** A null value removes the key. */
	public void put(String key, Object value) {
		synchronized (ParseStore.LOCK) {
			if (value == null) {
				data.remove(key);
			} else {
				data.put(key, value);
			}
		}
	}

	public Object get(String key) {
		synchronized (ParseStore.LOCK) {
			return data.get(key);
		}
	}

	public boolean containsKey(String key) {
		synchronized (ParseStore.LOCK) {
			return data.containsKey(key);
		}
	}

	public String getString(String key) {
		Object v = get(key);
		return v instanceof String ? (String) v : null;
	}

	public int getInt(String key) {
		Object v = get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		return v instanceof Boolean && (Boolean) v;
	}

	public Date getDate(String key) {
		Object v = get(key);
		return v instanceof Date ? (Date) v : null;
	}

	public ParseFile getParseFile(String key) {
		Object v = get(key);
		return v instanceof ParseFile ? (ParseFile) v : null;
	}

	/** The stored list itself, mutable; a JSONArray or other List is converted and kept. */
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key) {
		synchronized (ParseStore.LOCK) {
			Object v = data.get(key);
			if (v instanceof ArrayList) {
				return (List<T>) v;
			}
			List<Object> list = new ArrayList<Object>();
			if (v instanceof List) {
				list.addAll((List<Object>) v);
			} else if (v instanceof JSONArray) {
				JSONArray a = (JSONArray) v;
				for (int i = 0; i < a.length(); i++) {
					Object e = a.opt(i);
					list.add(e == JSONObject.NULL ? null : e);
				}
			} else {
				return null;
			}
			data.put(key, list);
			return (List<T>) list;
		}
	}

	/** The stored JSONArray itself; a List is converted and kept, so in-place changes stay. */
	public JSONArray getJSONArray(String key) {
		synchronized (ParseStore.LOCK) {
			Object v = data.get(key);
			if (v instanceof JSONArray) {
				return (JSONArray) v;
			}
			if (!(v instanceof List)) {
				return null;
			}
			JSONArray a = new JSONArray();
			for (Object e : (List<?>) v) {
				a.put(e == null ? JSONObject.NULL : e);
			}
			data.put(key, a);
			return a;
		}
	}

	// ---- the server's store ----

	/** Writes the whole state to the server's store; a new object gets an objectId and createdAt. */
	public void save() throws ParseException {
		synchronized (ParseStore.LOCK) {
			boolean isNew = objectId == null;
			if (isNew) {
				objectId = ParseStore.newObjectId(className);
				createdAt = new Date();
			} else if (ParseStore.getDoc(ParseStore.SERVER, className, objectId) == null) {
				throw new ParseException(ParseException.OBJECT_NOT_FOUND, className + " " + objectId + " not found");
			}
			try {
				ParseStore.putDoc(ParseStore.SERVER, className, toDocument());
			} catch (ParseException | RuntimeException e) {
				if (isNew) {
					objectId = null;
					createdAt = null;
				}
				throw e;
			}
		}
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(final SaveCallback callback) {
		ParseStore.background(() -> {
			ParseException error = null;
			try {
				save();
			} catch (ParseException e) {
				error = e;
				Log.w(TAG, "saveInBackground failed", e);
			}
			if (callback != null) {
				final ParseException done = error;
				ParseStore.onMain(() -> callback.done(done));
			}
		});
	}

	/** Replaces this object's state with the stored one; 101 when it is gone. */
	public void fetch() throws ParseException {
		synchronized (ParseStore.LOCK) {
			if (objectId == null) {
				throw new ParseException(ParseException.MISSING_OBJECT_ID, "cannot fetch an unsaved object");
			}
			JSONObject doc = ParseStore.getDoc(ParseStore.SERVER, className, objectId);
			if (doc == null) {
				throw new ParseException(ParseException.OBJECT_NOT_FOUND, className + " " + objectId + " not found");
			}
			loadDocument(doc);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
		ParseStore.background(() -> {
			ParseException error = null;
			try {
				fetch();
			} catch (ParseException e) {
				error = e;
			}
			if (callback != null) {
				final ParseException done = error;
				ParseStore.onMain(() -> callback.done(done == null ? (T) this : null, done));
			}
		});
	}

	public void delete() throws ParseException {
		synchronized (ParseStore.LOCK) {
			if (objectId == null) {
				throw new ParseException(ParseException.MISSING_OBJECT_ID, "cannot delete an unsaved object");
			}
			if (!ParseStore.removeDoc(ParseStore.SERVER, className, objectId)) {
				throw new ParseException(ParseException.OBJECT_NOT_FOUND, className + " " + objectId + " not found");
			}
		}
	}

	public void deleteInBackground() {
		ParseStore.background(() -> {
			try {
				delete();
			} catch (ParseException e) {
				Log.w(TAG, "deleteInBackground failed", e);
			}
		});
	}

	// ---- the local datastore ----

	/** Writes the state into the local datastore. */
	public void pin() throws ParseException {
		synchronized (ParseStore.LOCK) {
			if (objectId == null) {
				throw new ParseException(ParseException.MISSING_OBJECT_ID, "only saved objects are pinned");
			}
			ParseStore.notePin(className, objectId);
			ParseStore.putDoc(ParseStore.LOCAL, className, toDocument());
		}
	}

	/** Removes it from the local datastore later, unless it is pinned again before then. */
	public void unpinInBackground() {
		final String id = getObjectId();
		final long calledAt = ParseStore.nextSequence();
		ParseStore.background(() -> {
			try {
				ParseStore.unpinIfNotPinnedSince(className, id, calledAt);
			} catch (ParseException e) {
				Log.w(TAG, "unpinInBackground failed", e);
			}
		});
	}

	// ---- stored form: the encoded fields plus objectId and createdAt ----

	JSONObject toDocument() throws ParseException {
		JSONObject doc = new JSONObject();
		try {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				doc.put(e.getKey(), ParseStore.encode(e.getValue(), true));
			}
			doc.put(OBJECT_ID, objectId);
			if (createdAt != null) {
				doc.put(CREATED_AT, ParseStore.encode(createdAt, true));
			}
		} catch (JSONException e) {
			throw ParseStore.failure("cannot encode " + className, e);
		}
		return doc;
	}

	void loadDocument(JSONObject doc) {
		data.clear();
		objectId = doc.optString(OBJECT_ID, null);
		createdAt = (Date) ParseStore.decode(doc.opt(CREATED_AT), true);
		for (Iterator<String> keys = doc.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!isStoredOnly(key)) {
				Object v = ParseStore.decode(doc.opt(key), true);
				if (v != null) {
					data.put(key, v);
				}
			}
		}
	}

	/** Keys of the stored document that are not fields of the object. */
	boolean isStoredOnly(String key) {
		return OBJECT_ID.equals(key) || CREATED_AT.equals(key);
	}
}
