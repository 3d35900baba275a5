// Stands in for the Parse SDK and its server (the hosted service is shut down). Users are the
// class "_User" in the server's store; the signed-in user's objectId is kept in
// files/parse_current_user.json so a new start of the app finds it again.
package com.parse;

import android.util.Log;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUser extends ParseObject {
	private static final String TAG = "ParseUser";
	static final String CLASS_NAME = "_User";
	private static final String CURRENT_USER_FILE = "parse_current_user.json";
	private static final String PASSWORD = "password";

	private static ParseUser currentUser;
	private static boolean currentUserLoaded;

	private String password;

	public ParseUser() {
		super(CLASS_NAME);
	}

	/** The signed-in user, the same instance on every call; null when nobody is signed in. */
	public static ParseUser getCurrentUser() {
		synchronized (ParseStore.LOCK) {
			if (!currentUserLoaded) {
				currentUserLoaded = true;
				currentUser = loadCurrentUser();
			}
			return currentUser;
		}
	}

	private static ParseUser loadCurrentUser() {
		try {
			JSONObject ref = ParseStore.readJson(ParseStore.file(CURRENT_USER_FILE));
			JSONObject doc = ref == null ? null
					: ParseStore.getDoc(ParseStore.SERVER, CLASS_NAME, ref.optString(OBJECT_ID, null));
			if (doc == null) {
				return null;
			}
			ParseUser user = new ParseUser();
			user.loadDocument(doc);
			return user;
		} catch (ParseException e) {
			Log.w(TAG, "cannot load the current user", e);
			return null;
		}
	}

	/** For the Facebook stand-in: makes a saved user the current user, kept across starts. */
	static void becomeCurrentUser(ParseUser user) {
		synchronized (ParseStore.LOCK) {
			currentUser = user;
			currentUserLoaded = true;
			File f = ParseStore.file(CURRENT_USER_FILE);
			try {
				String id = user == null ? null : user.objectId;
				if (id == null) {
					f.delete();
				} else {
					ParseStore.writeJson(f, new JSONObject().put(OBJECT_ID, id));
				}
			} catch (ParseException | JSONException e) {
				Log.w(TAG, "cannot keep the current user", e);
			}
		}
	}

	public static void logOut() {
		becomeCurrentUser(null);
		ParseFacebookUtils.onLogOut();
	}

	static void resetState() {
		currentUser = null;
		currentUserLoaded = false;
	}

	public void setPassword(String password) {
		synchronized (ParseStore.LOCK) {
			this.password = password;
		}
	}

	/** True for the signed-in current user. */
	public boolean isAuthenticated() {
		return getCurrentUser() == this;
	}

	/** Creates the user in the store (202 when the username is taken) and signs it in. */
	public void signUp() throws ParseException {
		synchronized (ParseStore.LOCK) {
			if (getString("username") == null) {
				throw new ParseException(ParseException.USERNAME_MISSING, "a username is needed to sign up");
			}
			save();
			becomeCurrentUser(this);
		}
	}

	@Override
	public void save() throws ParseException {
		synchronized (ParseStore.LOCK) {
			String username = getString("username");
			if (username != null) {
				JSONObject users = ParseStore.readClass(ParseStore.SERVER, CLASS_NAME);
				for (Iterator<String> ids = users.keys(); ids.hasNext();) {
					String id = ids.next();
					JSONObject other = users.optJSONObject(id);
					if (!id.equals(objectId) && other != null && username.equals(other.optString("username", null))) {
						throw new ParseException(ParseException.USERNAME_TAKEN, "username " + username + " already taken");
					}
				}
			}
			super.save();
		}
	}

	@Override
	JSONObject toDocument() throws ParseException {
		JSONObject doc = super.toDocument();
		if (password != null) {
			try {
				doc.put(PASSWORD, password);
			} catch (JSONException e) {
				throw ParseStore.failure("cannot encode the password", e);
			}
		}
		return doc;
	}

	@Override
	void loadDocument(JSONObject doc) {
		super.loadDocument(doc);
		password = doc.optString(PASSWORD, null);
	}

	@Override
	boolean isStoredOnly(String key) {
		return PASSWORD.equals(key) || super.isStoredOnly(key);
	}
}
