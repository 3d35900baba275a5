// Stands in for Facebook (the Android SDK and its Graph service), which is a sign-in service and
// is not rebuilt. A Session is opened by com.parse.ParseFacebookUtils.logIn for one account (the
// JSON of stubs/facebook-account.json, or the one a test chose with useAccount) and holds it with
// the granted permissions until it is closed.
package com.facebook;

import android.app.Activity;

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

	/** The user always agrees: the permissions are granted at once. */
	public synchronized void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
