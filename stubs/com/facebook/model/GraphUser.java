// Stands in for Facebook (the Android SDK and its Graph service): a Graph node that is a person.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
