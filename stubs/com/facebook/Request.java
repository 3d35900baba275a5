// Stands in for Facebook (the Android SDK and its Graph service), which is a sign-in service and
// is not rebuilt. A Request is answered from the account its Session was opened for: "/me",
// "/me/friends" (friends who use the app), "/me/taggable_friends" (friends who don't), and a
// POST to "/me/feed", which is recorded in getPosts(). A closed or null session, or any other
// path, answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, HttpMethod.GET, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "/me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObjectList() != null) {
					users = new ArrayList<GraphUser>();
					for (GraphObject node : response.getGraphObjectList()) {
						users.add((GraphUser) node);
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	/** Every post made to "/me/feed": its parameters plus "from", the poster's id. Tests may clear it. */
	public static List<Bundle> getPosts() {
		return posts;
	}

	/** Answers on the calling thread; a callback, if any, is called there too. */
	public Response executeAndWait() {
		Response response = answer();
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}

	/** Answers off the calling thread; the callback, if any, is called on the main thread. */
	public void executeAsync() {
		new Thread() {
			@Override
			public void run() {
				final Response response = answer();
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onCompleted(response);
						}
					});
				}
			}
		}.start();
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return error(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "The session is closed.");
		}
		JSONObject account = session.getAccount();
		String path = graphPath == null ? "" : graphPath.split("\\?", 2)[0];
		try {
			if (httpMethod == HttpMethod.GET && path.equals("/me")) {
				JSONObject me = new JSONObject();
				me.put("id", account.getString("id"));
				me.put("name", account.getString("name"));
				return new Response(new Node(me), null, null);
			}
			if (httpMethod == HttpMethod.GET && (path.equals("/me/friends") || path.equals("/me/taggable_friends"))) {
				JSONArray data = account.optJSONArray(path.substring("/me/".length()));
				if (data == null) {
					data = new JSONArray();
				}
				NodeList list = new NodeList();
				for (int i = 0; i < data.length(); i++) {
					list.add(new Node(data.getJSONObject(i)));
				}
				return new Response(new Node(new JSONObject().put("data", data)), list, null);
			}
			if (httpMethod == HttpMethod.POST && path.equals("/me/feed")) {
				if (!session.isPermissionGranted("publish_actions")) {
					return error(FacebookRequestError.Category.OTHER, "publish_actions was not granted.");
				}
				Bundle post = parameters == null ? new Bundle() : new Bundle(parameters);
				post.putString("from", account.getString("id"));
				posts.add(post);
				return new Response(new Node(new JSONObject().put("id", account.getString("id") + "_" + posts.size())),
						null, null);
			}
		} catch (JSONException e) {
			return error(FacebookRequestError.Category.OTHER, "Bad account data: " + e.getMessage());
		}
		return error(FacebookRequestError.Category.OTHER, "Unknown path: " + httpMethod + " " + graphPath);
	}

	private static Response error(FacebookRequestError.Category category, String message) {
		return new Response(null, null, new FacebookRequestError(category, message));
	}

	/** A Graph node: a GraphObject, and a GraphUser when it has an id and a name. */
	private static final class Node implements GraphUser {
		private final JSONObject json;

		Node(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}
	}

	private static final class NodeList extends ArrayList<GraphObject> implements GraphObjectList<GraphObject> {
		private static final long serialVersionUID = 1L;
	}
}
