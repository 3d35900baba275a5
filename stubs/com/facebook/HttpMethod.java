// Stands in for Facebook (the Android SDK and its Graph service): the HTTP verb of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
