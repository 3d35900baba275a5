// Stands in for Facebook (the Android SDK and its Graph service), which is a sign-in service and
// is not rebuilt. A Session is opened by com.parse.ParseFacebookUtils.logIn for one account (the
// JSON of stubs/facebook-account.json, or the one a test chose with useAccount) and holds it with
// the granted permissions until it is closed.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Session {
	private static volatile JSONObject chosenAccount;

	private final JSONObject account;
	private final Set<String> permissions = new HashSet<String>();
	private volatile boolean opened = true;

	/** The next logIn signs in as this account; null goes back to the file's account. */
	public static void useAccount(JSONObject account) {
		chosenAccount = account;
	}

	/** The account chosen with useAccount, or null for the file's account. */
	public static JSONObject chosenAccount() {
		return chosenAccount;
	}

	/** An open session for the account, with the permissions granted. */
	public Session(JSONObject account, Collection<String> permissions) {
		this.account = account;
		if (permissions != null) {
			this.permissions.addAll(permissions);
		}
	}

	public JSONObject getAccount() {
		return account;
	}

	public boolean isOpened() {
		return opened;
	}

	public void close() {
		opened = false;
	}

	public synchronized boolean isPermissionGranted(String name) {
		return opened && permissions.contains(name);
	}

	/**
	 * The user always agrees: the permissions are granted on the main thread afterwards, and then the
	 * request's callback is called. A read permission is refused, as the SDK does.
	 */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		for (String name : request.permissions) {
			if (!name.startsWith("publish") && !name.startsWith("manage")) {
				throw new UnsupportedOperationException("Cannot pass a read permission (" + name + ") to a request for publish authorization");
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (Session.this) {
					permissions.addAll(request.permissions);
				}
				if (request.callback != null) {
					request.callback.call(Session.this, SessionState.OPENED_TOKEN_UPDATED, null);
				}
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
