// Stands in for the Parse SDK and its server: called on the main thread when a save ends.
package com.parse;

public abstract class SaveCallback {
	public abstract void done(ParseException e);
}
