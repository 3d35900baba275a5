// Stands in for the Parse SDK and its server (the hosted service is shut down). This device's
// installation is an object of class "_Installation" in the server's store with a "channels"
// list; its objectId is kept in files/parse_installation.json.
package com.parse;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseInstallation extends ParseObject {
	private static final String TAG = "ParseInstallation";
	static final String CLASS_NAME = "_Installation";
	private static final String INSTALLATION_FILE = "parse_installation.json";

	private static ParseInstallation current;

	ParseInstallation() {
		super(CLASS_NAME);
	}

	/** This device's installation, made and saved on first use (again after it was deleted). */
	public static ParseInstallation getCurrentInstallation() {
		synchronized (ParseStore.LOCK) {
			if (current != null) {
				return current;
			}
			ParseInstallation installation = new ParseInstallation();
			try {
				JSONObject doc = storedCurrent();
				if (doc != null) {
					installation.loadDocument(doc);
					current = installation;
					return current;
				}
			} catch (ParseException e) {
				Log.w(TAG, "cannot read the installation", e);
			}
			installation.put("channels", new ArrayList<String>());
			current = installation;
			try {
				installation.save();
			} catch (ParseException e) {
				Log.w(TAG, "cannot save the new installation", e);
			}
			return current;
		}
	}

	/** The stored document of this device's installation, or null when there is none. */
	static JSONObject storedCurrent() throws ParseException {
		JSONObject ref = ParseStore.readJson(ParseStore.file(INSTALLATION_FILE));
		return ref == null ? null : ParseStore.getDoc(ParseStore.SERVER, CLASS_NAME, ref.optString(OBJECT_ID, null));
	}

	static void resetState() {
		current = null;
	}

	@Override
	public void save() throws ParseException {
		synchronized (ParseStore.LOCK) {
			super.save();
			if (this == current) {
				try {
					ParseStore.writeJson(ParseStore.file(INSTALLATION_FILE), new JSONObject().put(OBJECT_ID, objectId));
				} catch (JSONException e) {
					throw ParseStore.failure("cannot keep the installation id", e);
				}
			}
		}
	}

	@Override
	public void delete() throws ParseException {
		synchronized (ParseStore.LOCK) {
			try {
				super.delete();
			} finally {
				if (this == current) {
					current = null;
					ParseStore.file(INSTALLATION_FILE).delete();
				}
			}
		}
	}
}
