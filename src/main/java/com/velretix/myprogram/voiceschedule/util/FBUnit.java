/*
 * Links the app's Parse users to Facebook and reports results to the UI. login links a ParseUser,
 * then the me request copies the profile onto it. Saving it subscribes to the push channel "fb"
 * plus the Facebook id, and the saved friends list follows. logout undoes the subscription.
 * Results reach the screen as Messages on baseActivity.myHandler and as broadcasts with the app's
 * action strings. The methods using executeAndWait, and getFacebookPic, block on the network, so
 * they must run off the main thread.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBUnit {
	private static final String TAG = "VoiceSchedule-FBUnit";
	/**
	 * Replaced on every getInstance call; callbacks read this field when they run, not when they
	 * were started.
	 */
	BaseActivity baseActivity;
	private static FBUnit unit = null;

	/**
	 * One shared instance, created on first use. If activity A starts a request and activity B
	 * then calls getInstance, A's later result is posted to B's handler.
	 */
	public static FBUnit getInstance(BaseActivity baseActivity) {
		if (unit == null) {
			unit = new FBUnit(baseActivity);
		}
		unit.baseActivity = baseActivity;
		return unit;
	}

	private FBUnit(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}
	
	public Bitmap getFacebookPic(String facebookId, String picUrl){
		// Pictures are cached per facebookId under fb_dir. An existing file is never downloaded
		// again. A failed download or an error status leaves no file, and decodeFile then returns
		// null.
		File picDir = baseActivity.getFileStreamPath(getString(R.string.fb_dir));
		// The cache key is the id alone, so a new picUrl for an id that is already cached keeps
		// the old image.
		File picFile = new File(picDir,facebookId);
		
		if(!picFile.exists()){
			HttpClient client = new DefaultHttpClient();  
			try {
			    HttpGet get = new HttpGet(); 
				get.setURI(new URI(picUrl));
				
				HttpResponse response = client.execute(get); 
				
				byte[] picBytes =EntityUtils.toByteArray(response.getEntity());
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					FileOutputStream fos = new FileOutputStream(picFile);
					try {
						fos.write(picBytes);  
					} finally {
						fos.close();
					}
				}
			} catch (Exception e) {
				// Removes a partly written file so the next call downloads again instead of
				// decoding a truncated image.
				picFile.delete();
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, releasing the connection in either case.
				client.getConnectionManager().shutdown();
			}
			
		}
		
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return bitmap;
	}

	private String getString(int resId) {
		return baseActivity.getString(resId);
	}

	/**
	 * When there is no open session, this posts the connect_to_fb_error text with code 104 and
	 * returns false. Every caller returns early on false, so that message is the user's only
	 * feedback.
	 */
	private boolean checkSession() {
		boolean result = false;
		Session session;
		Message msg;
		if ((session = ParseFacebookUtils.getSession()) == null || !session.isOpened()) {
			msg = new Message();
			msg.what = 104;
			msg.obj = baseActivity.getString(R.string.connect_to_fb_error);
			baseActivity.myHandler.sendMessage(msg);
		} else {
			result = true;
		}
		return result;
	}

	public void login() {
		// start progress
		baseActivity.myHandler.sendEmptyMessage(1);
		// Read permissions only; publishing is requested separately in feedPostToTellFriends.
		List<String> permissions = Arrays.asList("user_about_me", "user_friends");
		ParseFacebookUtils.logIn(permissions, baseActivity, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// finish progress
				baseActivity.myHandler.sendEmptyMessage(2);
				Message msg;
				// A null user covers both a cancelled login and a failed one; err is not
				// inspected. The text depends on whether hasInternet reports a connection.
				if (user == null) {
					msg = new Message();
					msg.what = 102;
					if (!baseActivity.hasInternet()) {
						msg.obj = getString(R.string.alert_with_UnknownHostException);
					} else {
						msg.obj = getString(R.string.fail_to_login_facebook);
					}
					baseActivity.myHandler.sendMessage(msg);
				} else {
					Session session;
					// If the user exists but the session is not open, progress ends with no
					// further message or broadcast.
					if ((session = ParseFacebookUtils.getSession()) != null && session.isOpened()) {
						makeMeRequest();
						sendBroadcastLoginSuccess();
					}
				}
			}
		});
	}

	/**
	 * The order is me request, then saving facebookId and name, then push subscription, then
	 * installation save, then a friends update that sends notifications. The subscription waits
	 * for the save callback and reads facebookId back from the user.
	 */
	private void makeMeRequest() {
		if (checkSession()) {
			Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						final ParseUser currentUser = ParseUser.getCurrentUser();
						currentUser.put("facebookId", user.getId());
						currentUser.put("name", user.getName());
						currentUser.saveInBackground(new SaveCallback() {

							@Override
							public void done(com.parse.ParseException e) {
								// Subscribe
								ParsePush.subscribeInBackground("fb" + currentUser.getString("facebookId"));
								ParseInstallation.getCurrentInstallation().saveInBackground();
								// true makes the friends update send a push to friends once the
								// list is saved.
								getFriendsListWhoUseAppAsync(true);
							}
						});
					} else if (response.getError() != null) {
						// Session errors are only logged and the user is not told; a null user
						// with no error does nothing.
						if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
								|| (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
							Log.d(TAG, "The facebook session was invalidated.");
						} else {
							Log.d(TAG, "Some other error: " + response.getError().getErrorMessage());
						}
					}
				}
			});
			request.executeAsync();
		}
	}

	/**
	 * The channel name is read from the current user, so unsubscribing has to happen before
	 * ParseUser.logOut clears it.
	 */
	public void logout() {
		if (ParseUser.getCurrentUser().get("facebookId") != null) {
			ParsePush.unsubscribeInBackground("fb" + ParseUser.getCurrentUser().getString("facebookId"));
			ParseInstallation.getCurrentInstallation().deleteInBackground();
		}
		ParseUser.logOut();
		Message msg = new Message();
		msg.obj = getString(R.string.fb_logout_success_alert);
		msg.what = 102;
		baseActivity.myHandler.sendMessage(msg);
		sendBroadcastLogoutSuccess();
	}

	public void getFriendsListWhoUseAppAsync(final boolean withSendNotification) {
		if (!checkSession()) {
			return;
		}

		Request friendsRequest = Request.newMyFriendsRequest(ParseFacebookUtils.getSession(),
				new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(final List<GraphUser> users, Response response) {
						// A new thread is needed because signUp and save block on the network.
						new Thread() {
							public void run() {
								Message msg;
								try {
									if (users != null) {
										// Each friend is stored as an object with facebookId and
										// name, replacing the whole previous friends_list.
										JSONArray fbIds = new JSONArray();
										for (GraphUser user : users) {
											JSONObject obj = new JSONObject();
											obj.put("facebookId", user.getId());
											obj.put("name", user.getName());
											fbIds.put(obj);
										}

										ParseUser currentUser = ParseUser.getCurrentUser();
										currentUser.put("friends_list", fbIds);
										// The username is the facebookId. signUp runs only when the
										// user is not yet authenticated, with a random password.
										currentUser.put("username", currentUser.getString("facebookId"));
										if (!currentUser.isAuthenticated() ) {
											currentUser.setPassword(UUID.randomUUID().toString());
											currentUser.signUp();
										}
										// Runs for both new and existing users, saving
										// friends_list and username.
										currentUser.save();

										msg = new Message();
										msg.what = 102;
										msg.obj = baseActivity.getString(R.string.update_friend_list_finish);
										baseActivity.myHandler.sendMessage(msg);

										// A second message whose code is the resource id itself,
										// apart from the text message above.
										baseActivity.myHandler.sendEmptyMessage(R.string.update_friend_list_finish);
										sendBroadcastUpdateFriendsComplete();

										// for push notification
										if (withSendNotification) {
											SendPushNotificationUnit unit = new SendPushNotificationUnit(baseActivity);
											unit.sendPushNotificationForUpdateFriendsList(ParseUnit
													.convertFriendsToChannel());
										}
									} else {
										msg = new Message();
										msg.what = 102;
										if (!baseActivity.hasInternet()) {
											msg.obj = getString(R.string.alert_with_UnknownHostException);
										} else {
											msg.obj = getString(R.string.update_friends_fail);
										}
										baseActivity.myHandler.sendMessage(msg);
									}
								} catch (com.parse.ParseException e) {
									e.printStackTrace();
									msg = new Message();
									msg.what = 102;
									msg.obj = getString(R.string.update_friends_fail);
									baseActivity.myHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							};
						}.start();
					}
				});
		friendsRequest.executeAsync();
	}

	public void getFriendsListWhoUseAppAsync() {
		getFriendsListWhoUseAppAsync(false);
	}

	/**
	 * Blocks and returns entries with facebookId, name, picture URL and picName, where "a b c"
	 * becomes "a_b_c". Any failure, including a response without a graph object, returns null.
	 */
	public JSONArray getFriendsListWhoNoUseApp() {

		if (!checkSession()) {
			return null;
		}

		Request request = new Request(ParseFacebookUtils.getSession(), "/me/taggable_friends");

		Response response = request.executeAndWait();
		JSONArray array;
		try {
			array = new JSONArray();
			JSONArray userList = (JSONArray) response.getGraphObject().getInnerJSONObject().get("data");
			for (int i = 0; i < userList.length(); i++) {
				JSONObject e = userList.getJSONObject(i);
				JSONObject obj = new JSONObject();
				obj.put("facebookId", e.get("id"));
				obj.put("name", e.get("name"));
				obj.put("picture", e.getJSONObject("picture").getJSONObject("data").getString("url"));
				obj.put("picName", e.getString("name").replaceAll(" ", "_"));
				array.put(obj);
			}
			return array;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Blocks as well. Entries that fail to convert are skipped, and the rest are still saved. A
	 * failed request saves nothing.
	 */
	public void getFriendsListWhoUseAppSync() {
		if (!checkSession()) {
			return;
		}

		// The fields parameter limits each friend to id and name.
		Request request = new Request(ParseFacebookUtils.getSession(), "/me/friends?fields=id,name");
		Response response = request.executeAndWait();
		// The answer is an object whose "data" array holds the friends.
		JSONArray list = response.getGraphObject() == null ? null
				: response.getGraphObject().getInnerJSONObject().optJSONArray("data");
		if (list == null) {
			return;
		}
		JSONArray fbIds = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("facebookId", list.getJSONObject(i).get("id"));
				obj.put("name", list.getJSONObject(i).get("name"));
				fbIds.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ParseUser currentUser = ParseUser.getCurrentUser();
		currentUser.put("friends_list", fbIds);
		try {
			currentUser.save();
			// The broadcast is sent only after the save succeeds.
			sendBroadcastUpdateFriendsComplete();
		} catch (com.parse.ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These three methods only broadcast their action strings; the receivers register for them.
	 */
	public void sendBroadcastUpdateFriendsComplete() {
		baseActivity.sendBroadcast(new Intent("com.velretix.myprogram.voiceschedule.updateFriendsComplete"));
	}

	public void sendBroadcastLoginSuccess() {
		baseActivity.sendBroadcast(new Intent("com.velretix.myprogram.voiceschedule.loginSuccess"));
	}

	public void sendBroadcastLogoutSuccess() {
		baseActivity.sendBroadcast(new Intent("com.velretix.myprogram.voiceschedule.logoutSuccess"));
	}

	public void feedPostToTellFriends(final String tag) {
		if (checkSession()) {
			Session session = ParseFacebookUtils.getSession();
			// If the grant arrives, the callback calls this method again, and it re-checks the
			// session. A denial posts nothing and shows no message.
			if (!session.isPermissionGranted("publish_actions")) {
				// The post is made once the permission arrives.
				List<String> permissions = Arrays.asList("publish_actions");
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(baseActivity, permissions)
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(Session session, SessionState state, Exception exception) {
								if (session.isPermissionGranted("publish_actions")) {
									feedPostToTellFriends(tag);
								}
							}
						}));
				return;
			}

			// The post carries the tell_friends_message text, the store link and the caller's tag.
			Bundle postParams = new Bundle();
			postParams.putString("message", baseActivity.getString(R.string.tell_friends_message));
			postParams.putString("link", "https://play.google.com/store/apps/details?id=com.velretix.myprogram.voiceschedule");
			postParams.putString("tag", tag);

			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					Message msg = new Message();
					// Success posts post_success with code 102; failure posts the Graph error text
					// with code 104.
					if (response.getError() == null) {
						msg.what = 102;
						msg.obj = baseActivity.getString(R.string.post_success);
					} else {
						msg.what = 104;
						msg.obj = response.getError().getErrorMessage();
					}
					baseActivity.myHandler.sendMessage(msg);
				}
			};

			Request request = new Request(ParseFacebookUtils.getSession(), "/me/feed", postParams, HttpMethod.POST,
					callback);
			request.executeAsync();
		}
	}

	/**
	 * True only when a current ParseUser exists and is linked to Facebook.
	 */
	public static boolean isLogin() {
		return ParseUser.getCurrentUser() != null && ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
	}
}
