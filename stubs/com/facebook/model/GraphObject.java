// Stands in for Facebook (the Android SDK and its Graph service), which is a sign-in service and
// is not rebuilt: one node of a Graph answer, backed by its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
