// Stands in for the Parse SDK and its server (the hosted service is shut down). Everything is
// kept on this device under the app's files folder: files/parse_server/ is the server's store,
// files/parse_local/ the local datastore. The application id and client key are ignored.
package com.parse;

import android.content.Context;

public final class Parse {
	private static volatile Context context;

	private Parse() {
	}

	/** The local datastore (files/parse_local/) needs no set-up; this only notes the context. */
	public static void enableLocalDatastore(Context ctx) {
		context = appContext(ctx);
	}

	/** Binds the stores to this app's files folder and forgets all state held in memory. */
	public static void initialize(Context ctx, String applicationId, String clientKey) {
		synchronized (ParseStore.LOCK) {
			context = appContext(ctx);
			ParseStore.reset();
			ParseUser.resetState();
			ParseInstallation.resetState();
		}
	}

	static Context context() {
		Context c = context;
		if (c == null) {
			throw new IllegalStateException("Parse.initialize(Context, String, String) has not been called");
		}
		return c;
	}

	private static Context appContext(Context ctx) {
		Context app = ctx.getApplicationContext();
		return app != null ? app : ctx;
	}
}
