// Stands in for the Parse SDK and its server (the hosted service is shut down). A query reads
// the class's document from the server's store (or, after fromLocalDatastore, from the local
// datastore) on every find or get, and returns new objects built from it.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseQuery<T extends ParseObject> {
	private enum Op { EQUAL, CONTAINED_IN, NOT_CONTAINED_IN }

	private static final class Constraint {
		final Op op;
		final String key;
		final Object value; // encoded; for the contained-in ops a List of encoded values

		Constraint(Op op, String key, Object value) {
			this.op = op;
			this.key = key;
			this.value = value;
		}
	}

	private final String className;
	private final List<Constraint> constraints = new ArrayList<Constraint>();
	private boolean local;
	private String descendingKey;
	private List<ParseQuery<T>> orQueries;

	private ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	/** The union of the queries (each object once). */
	public static <T extends ParseObject> ParseQuery<T> or(List<ParseQuery<T>> queries) {
		if (queries == null || queries.isEmpty()) {
			throw new IllegalArgumentException("or needs at least one query");
		}
		ParseQuery<T> q = new ParseQuery<T>(queries.get(0).className);
		q.orQueries = new ArrayList<ParseQuery<T>>(queries);
		return q;
	}

	public ParseQuery<T> fromLocalDatastore() {
		local = true;
		return this;
	}

	/** On an array field: some element equals value. */
	public ParseQuery<T> whereEqualTo(String key, Object value) {
		constraints.add(new Constraint(Op.EQUAL, key, encode(value)));
		return this;
	}

	/** On an array field: some element is among values. A missing field never matches. */
	public ParseQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
		constraints.add(new Constraint(Op.CONTAINED_IN, key, encodeAll(values)));
		return this;
	}

	/** On an array field: no element is among values. A missing field always matches. */
	public ParseQuery<T> whereNotContainedIn(String key, Collection<? extends Object> values) {
		constraints.add(new Constraint(Op.NOT_CONTAINED_IN, key, encodeAll(values)));
		return this;
	}

	/** Largest first; strings, numbers and dates; "createdAt" too; missing values last. */
	public ParseQuery<T> orderByDescending(String key) {
		descendingKey = key;
		return this;
	}

	public List<T> find() throws ParseException {
		synchronized (ParseStore.LOCK) {
			List<JSONObject> docs = matchingDocs();
			if (descendingKey != null) {
				Collections.sort(docs, (a, b) -> compareDescending(a.opt(descendingKey), b.opt(descendingKey)));
			}
			List<T> result = new ArrayList<T>();
			for (JSONObject doc : docs) {
				result.add(toObject(doc));
			}
			return result;
		}
	}

	/** The object with this id; 101 when there is none. */
	public T get(String objectId) throws ParseException {
		synchronized (ParseStore.LOCK) {
			JSONObject doc = ParseStore.getDoc(local ? ParseStore.LOCAL : ParseStore.SERVER, className, objectId);
			if (doc == null || !matches(doc)) {
				throw new ParseException(ParseException.OBJECT_NOT_FOUND, className + " " + objectId + " not found");
			}
			return toObject(doc);
		}
	}

	private List<JSONObject> matchingDocs() throws ParseException {
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (orQueries != null) {
			Map<String, JSONObject> union = new LinkedHashMap<String, JSONObject>();
			for (ParseQuery<T> q : orQueries) {
				for (JSONObject doc : q.matchingDocs()) {
					String id = doc.optString(ParseObject.OBJECT_ID);
					if (!union.containsKey(id)) {
						union.put(id, doc);
					}
				}
			}
			for (JSONObject doc : union.values()) {
				if (matches(doc)) {
					result.add(doc);
				}
			}
			return result;
		}
		JSONObject docs = ParseStore.readClass(local ? ParseStore.LOCAL : ParseStore.SERVER, className);
		for (Iterator<String> ids = docs.keys(); ids.hasNext();) {
			JSONObject doc = docs.optJSONObject(ids.next());
			if (doc != null && matches(doc)) {
				result.add(doc);
			}
		}
		return result;
	}

	private boolean matches(JSONObject doc) {
		for (Constraint c : constraints) {
			Object stored = doc.opt(c.key);
			boolean missing = stored == null || stored == JSONObject.NULL;
			switch (c.op) {
			case EQUAL:
				boolean equal = stored instanceof JSONArray && !(c.value instanceof JSONArray)
						? containsAny((JSONArray) stored, Collections.singletonList(c.value))
						: ParseStore.same(stored, c.value);
				if (!equal) {
					return false;
				}
				break;
			case CONTAINED_IN:
				if (missing || !anyAmong(stored, (List<?>) c.value)) {
					return false;
				}
				break;
			case NOT_CONTAINED_IN:
				if (!missing && anyAmong(stored, (List<?>) c.value)) {
					return false;
				}
				break;
			}
		}
		return true;
	}

	/** For an array: some element is among values; otherwise the value itself is. */
	private static boolean anyAmong(Object stored, List<?> values) {
		if (stored instanceof JSONArray) {
			return containsAny((JSONArray) stored, values);
		}
		return among(stored, values);
	}

	private static boolean containsAny(JSONArray array, List<?> values) {
		for (int i = 0; i < array.length(); i++) {
			if (among(array.opt(i), values)) {
				return true;
			}
		}
		return false;
	}

	private static boolean among(Object v, List<?> values) {
		for (Object candidate : values) {
			if (ParseStore.same(v, candidate)) {
				return true;
			}
		}
		return false;
	}

	private static int compareDescending(Object a, Object b) {
		Object x = sortable(a);
		Object y = sortable(b);
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : 1) : -1;
		}
		if (x instanceof Double && y instanceof Double) {
			return Double.compare((Double) y, (Double) x);
		}
		return y.toString().compareTo(x.toString());
	}

	/** A Double for numbers and dates, else the value itself; null when missing. */
	private static Object sortable(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		Object decoded = ParseStore.decode(v, false);
		if (decoded instanceof java.util.Date) {
			return (double) ((java.util.Date) decoded).getTime();
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	private T toObject(JSONObject doc) {
		ParseObject o = ParseStore.newObject(className);
		o.loadDocument(doc);
		return (T) o;
	}

	private static Object encode(Object value) {
		try {
			return ParseStore.encode(value, false);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static List<Object> encodeAll(Collection<? extends Object> values) {
		List<Object> encoded = new ArrayList<Object>();
		if (values != null) {
			for (Object v : values) {
				encoded.add(encode(v));
			}
		}
		return encoded;
	}
}
