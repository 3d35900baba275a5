// Stands in for the Parse SDK and its server: called on the main thread when a log-in ends.
package com.parse;

public abstract class LogInCallback {
	public abstract void done(ParseUser user, ParseException e);
}
