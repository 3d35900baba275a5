// Stands in for Facebook (the Android SDK and its Graph service), which is a sign-in service and
// is not rebuilt: Parse's Facebook link, v3 calls. Signing in opens a com.facebook.Session for
// the account of stubs/facebook-account.json (or the one chosen with Session.useAccount) and
// links it to a ParseUser in the store through the field "fbLinkedId".
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParseFacebookUtils {
	static final String LINK_FIELD = "fbLinkedId";
	private static final String ACCOUNT_FILE = "facebook-account.json";

	private static volatile Session session;

	private ParseFacebookUtils() {
	}

	/** The session of the last logIn; null before it and once signed out. */
	public static Session getSession() {
		return session;
	}

	public static boolean isLinked(ParseUser user) {
		return user != null && user.getString(LINK_FIELD) != null;
	}

	/**
	 * Opens a session for the current account, finds or signs up the ParseUser linked to it, makes
	 * it the current user and calls back on the main thread.
	 */
	public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
		final Session opened = new Session(account(), permissions);
		final String facebookId = opened.getAccount().optString("id", null);
		if (facebookId == null) {
			throw new IllegalStateException("The Facebook account has no id");
		}
		new Thread() {
			@Override
			public void run() {
				ParseUser user = null;
				ParseException error = null;
				try {
					user = linkedUser(facebookId);
					ParseUser.becomeCurrentUser(user);
					session = opened;
				} catch (ParseException e) {
					error = e;
				}
				final ParseUser doneUser = user;
				final ParseException doneError = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.done(doneUser, doneError);
						}
					}
				});
			}
		}.start();
	}

	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
		// Nothing left to finish: logIn signs in without another activity.
	}

	/** Called by ParseUser.logOut(): closes and forgets the session. */
	static void onLogOut() {
		Session old = session;
		session = null;
		if (old != null) {
			old.close();
		}
	}

	private static ParseUser linkedUser(String facebookId) throws ParseException {
		List<ParseObject> found = ParseQuery.getQuery("_User").whereEqualTo(LINK_FIELD, facebookId).find();
		if (!found.isEmpty()) {
			return (ParseUser) found.get(0);
		}
		ParseUser user = new ParseUser();
		user.put("username", "fb" + facebookId + "_" + UUID.randomUUID().toString().substring(0, 8));
		user.setPassword(UUID.randomUUID().toString());
		user.put(LINK_FIELD, facebookId);
		user.signUp();
		return user;
	}

	private static JSONObject account() {
		JSONObject chosen = Session.chosenAccount();
		if (chosen != null) {
			return chosen;
		}
		InputStream in = ParseFacebookUtils.class.getClassLoader().getResourceAsStream(ACCOUNT_FILE);
		if (in == null) {
			throw new IllegalStateException(ACCOUNT_FILE + " is not on the class path");
		}
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next());
		} catch (JSONException e) {
			throw new IllegalStateException(ACCOUNT_FILE + " is not valid JSON", e);
		}
	}
}
