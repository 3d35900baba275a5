// Stands in for Facebook (the Android SDK): the states a Session reports to its callbacks.
package com.facebook;

public enum SessionState {
	OPENED_TOKEN_UPDATED
}
