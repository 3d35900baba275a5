// Stands in for the Parse SDK and its server: called on the main thread when a fetch ends.
package com.parse;

public abstract class GetCallback<T extends ParseObject> {
	public abstract void done(T object, ParseException e);
}
