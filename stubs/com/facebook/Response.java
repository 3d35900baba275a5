// Stands in for Facebook (the Android SDK and its Graph service): the answer to a Graph request.
// On an error, getError() is set and the graph object and list are null.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

public class Response {
	private final GraphObject graphObject;
	private final GraphObjectList<GraphObject> graphObjectList;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, GraphObjectList<GraphObject> graphObjectList, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.graphObjectList = graphObjectList;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public GraphObjectList<GraphObject> getGraphObjectList() {
		return graphObjectList;
	}
}
