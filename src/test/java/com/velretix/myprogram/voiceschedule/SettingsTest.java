/*
 * Robolectric tests that drive MainActivity through its named views and through Parse push
 * intents. They cover tab switching, Facebook login with friend-list sync and logout, failure
 * alerts when the Facebook session is closed, deletion of past schedules, the friend check and
 * tell screens, and routing of opened pushes. Each test starts from TestSupport's reset() and uses
 * its statically imported launch, openNext, nextStarted, waitFor and idle to start activities and
 * wait for background work. The private helpers at the bottom build push intents, read toast and
 * alert text, and gather every view with an id from the whole decor tree.
 */
package com.velretix.myprogram.voiceschedule;

import static com.velretix.myprogram.voiceschedule.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ads.AdBannerView;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Prefix shared by push actions and by some intent extra keys; for example,
	 * push("deleteGroup", ...) sends the action
	 * "com.velretix.myprogram.voiceschedule.deleteGroup".
	 */
	private static final String ACTION = "com.velretix.myprogram.voiceschedule.";

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no test depends on what an earlier one logged in, stored or
		// showed.
		reset();
	}

	@Test
	public void tabsMarkTheActiveViewAndReopenAnother() {
		// The two arrays pair by index: tab i opens the view named names[i].
		String[] names = { "MainMyView", "GroupMyView", "SettingMyView" };
		int[] tabs = { R.id.tab_schedule, R.id.tab_group, R.id.tab_setting };
		for (int i = 0; i < 3; i++) {
			MainActivity a = launch(names[i], null);
			ViewGroup ad = (ViewGroup) a.findViewById(R.id.ad_area);
			assertEquals(1, ad.getChildCount());
			assertTrue(ad.getChildAt(0) instanceof AdBannerView);
			// Only the active tab shows its underline; the others are INVISIBLE, not GONE.
			for (int t = 0; t < 3; t++)
				assertEquals(t == i ? View.VISIBLE : View.INVISIBLE, line(a, tabs[t]));
			// Clicking the tab already shown must start nothing.
			a.findViewById(tabs[i]).performClick();
			assertNull(nextStarted());
			// Wraps around, so for the settings tab (i = 2) the next tab is the schedule tab (0).
			int next = (i + 1) % 3;
			a.findViewById(tabs[next]).performClick();
			assertEquals(View.VISIBLE, line(a, tabs[next]));
			assertEquals(View.INVISIBLE, line(a, tabs[i]));
			// A tab switch finishes this activity and starts a new MainActivity carrying the
			// target's view_name.
			assertTrue(a.isFinishing());
			assertEquals(names[next], nextStarted().getStringExtra("view_name"));
		}
		// An unknown view name leaves the content frame empty instead of failing.
		MainActivity none = launch("NoSuchMyView", null);
		assertEquals(0, ((ViewGroup) none.findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void loginUpdateFriendsAndLogout() throws Exception {
		MainActivity a = launch("SettingMyView", null);
		assertLoggedInArea(a, false);
		a.findViewById(R.id.logid).performClick();
		// Login counts as done once the push channel "fb" plus the Facebook id is subscribed and
		// the friend-list toast has shown.
		waitFor(() -> channels().contains("fb100001") && toasted(a, R.string.update_friend_list_finish));
		assertLoggedInArea(a, true);
		ParseUser user = ParseUser.getCurrentUser();
		// Reads the user back from the server store, so these fields must have been saved, not
		// just set locally.
		ParseObject stored = ParseQuery.getQuery("_User").get(user.getObjectId());
		assertEquals("100001", stored.getString("facebookId"));
		assertEquals("Ava Lindqvist", stored.getString("name"));
		assertEquals(Arrays.asList("Ben Okafor", "Chloe Marchetti"), names(stored.getJSONArray("friends_list")));

		// Drops the first Facebook friend, so the next update must leave only "Chloe Marchetti".
		ParseFacebookUtils.getSession().getAccount().getJSONArray("friends").remove(0);
		// Clears earlier toasts, so the login's finish toast cannot satisfy the next wait.
		ShadowToast.reset();
		a.findViewById(R.id.update_friends).performClick();
		waitFor(() -> toasted(a, R.string.update_friend_list_finish));
		assertEquals(Arrays.asList("Chloe Marchetti"), names(user.getJSONArray("friends_list")));
		// The public Facebook id is no password on the server.
		assertFalse(new String(Files.readAllBytes(new File(a.getFilesDir(), "parse_server/_User.json").toPath()), "UTF-8")
				.contains("\"password\":\"100001\""));

		a.findViewById(R.id.logout).performClick();
		// Logout must unsubscribe the user's channel before the other checks run.
		waitFor(() -> !channels().contains("fb100001"));
		assertNull(ParseUser.getCurrentUser());
		assertTrue(toasted(a, R.string.fb_logout_success_alert));
		assertLoggedInArea(a, false);
	}

	@Test
	public void closedFacebookSessionAlertsInsteadOfListing() throws Exception {
		ParseUser user = signIn(null);
		// With the session closed, the friend-list refresh below has to fail.
		ParseFacebookUtils.getSession().close();
		user.put("friends_list", null);
		MainActivity a = launch("SettingMyView", null);
		assertLoggedInArea(a, true);
		a.findViewById(R.id.update_friends).performClick();
		idle();
		assertEquals(a.getString(R.string.connect_to_fb_error), alertText());
		assertNull(user.getJSONArray("friends_list"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		a.findViewById(R.id.share_friends).performClick();
		MainActivity f = openNext();
		// Waits until the alert is up and no ProgressDialog is still showing, so the checks run
		// after loading has ended.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(f.getString(R.string.connect_to_fb_error), alertText());
		assertTrue(views(f, R.id.friend_name).isEmpty());
	}

	@Test
	public void deleteHistoryRemovesPastOneOffSchedulesAndVoices() throws Exception {
		DbUnit db = DbUnit.getInstance(app());
		Calendar past = Calendar.getInstance();
		// Three months back counts as history; two months ahead does not.
		past.add(Calendar.MONTH, -3);
		Calendar future = Calendar.getInstance();
		future.add(Calendar.MONTH, 2);
		File oldVoice = voiceFile("old.3gp");
		File laterVoice = voiceFile("later.3gp");
		ScheduleModel old = addSchedule("old", past, 0, oldVoice.getPath());
		// A repeat value of 2 keeps a schedule even when its date is past; only repeat 0 (one-off)
		// schedules are removed.
		ScheduleModel weekly = addSchedule("weekly", past, 2, null);
		ScheduleModel later = addSchedule("later", future, 0, laterVoice.getPath());
		Calendar day = Calendar.getInstance();
		// Midnight today is still kept, so only days before today count as past.
		day.set(Calendar.HOUR_OF_DAY, 0);
		ScheduleModel today = addSchedule("today", day, 0, null);
		day.add(Calendar.DAY_OF_MONTH, -1);
		// This voice path was not created with voiceFile, so deletion has to get through a
		// schedule whose file may be missing.
		ScheduleModel yesterday = addSchedule("yesterday", day, 0, app().getFileStreamPath("lost.3gp").getPath());

		MainActivity a = launch("SettingMyView", null);
		a.findViewById(R.id.delete_history_recode).performClick();
		// The negative button cancels: no progress dialog appears and nothing is deleted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNotNull(db.getScheduleById(old.getId()));
		assertTrue(oldVoice.exists());

		a.findViewById(R.id.delete_history_recode).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion is done once the latest dialog, the progress dialog, has closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(db.getScheduleById(old.getId()));
		assertNull(db.getScheduleById(yesterday.getId()));
		assertFalse(oldVoice.exists());
		assertNotNull(db.getScheduleById(weekly.getId()));
		assertNotNull(db.getScheduleById(later.getId()));
		assertNotNull(db.getScheduleById(today.getId()));
		assertTrue(laterVoice.exists());
	}

	@Test
	public void checkFriendsAndTellFriends() throws Exception {
		// Pictures are seeded for all five names, so waitForPictures can see a drawable on every
		// row.
		seedPictures("Ben Okafor", "Chloe Marchetti", "Dario Kovac", "Elif Sahin", "Farah Nadeem");
		signIn(null);
		MainActivity s = launch("SettingMyView", null);
		s.findViewById(R.id.check_friends).performClick();
		MainActivity f = openNext();
		waitForPictures(f);
		assertEquals(Arrays.asList("Ben Okafor", "Chloe Marchetti"), texts(f, R.id.friend_name));
		// On the check screen the friend rows show no checkboxes.
		for (View box : views(f, R.id.check_friend))
			assertEquals(View.INVISIBLE, box.getVisibility());
		TextView ok = (TextView) f.findViewById(R.id.share);
		// Here the share button reads OK and only closes the screen.
		assertEquals(f.getString(android.R.string.ok), ok.getText().toString());
		ok.performClick();
		assertTrue(f.isFinishing());

		s.findViewById(R.id.share_friends).performClick();
		MainActivity t = openNext();
		// The tell screen lists the other three seeded names, so the wait is for three rows before
		// the pictures.
		waitFor(() -> views(t, R.id.friend_name).size() == 3);
		waitForPictures(t);
		assertEquals(Arrays.asList("Dario Kovac", "Elif Sahin", "Farah Nadeem"), texts(t, R.id.friend_name));
		assertEquals(View.VISIBLE, line(t, R.id.tab_setting));
		List<View> boxes = views(t, R.id.check_friend);
		for (View box : boxes)
			assertTrue(((CheckBox) box).isChecked());
		((View) boxes.get(0).getParent()).performClick();
		assertFalse(((CheckBox) boxes.get(0)).isChecked());
		TextView share = (TextView) t.findViewById(R.id.share);
		assertEquals(t.getString(R.string.tell_friends), share.getText().toString());
		share.performClick();
		waitFor(() -> toasted(t, R.string.post_success));
		assertEquals(1, Request.getPosts().size());
		// The post tags every id still checked, each followed by a comma; the unchecked friend is
		// left out.
		assertEquals("200002,200003,", Request.getPosts().get(0).getString("tag"));

		// With one box already unchecked, check_all leaves none checked, so sharing alerts and
		// posts nothing more.
		t.findViewById(R.id.check_all).performClick();
		share.performClick();
		idle();
		assertEquals(t.getString(R.string.alert_no_friend_check), alertText());
		assertEquals(1, Request.getPosts().size());
	}

	@Test
	public void friendsSignedOutAsksToLoginFirst() {
		Bundle extras = new Bundle();
		// Opening the friends view while signed out gives the login-first alert.
		extras.putBoolean("friendsInstallApp", true);
		MainActivity a = launch("FriendsMyView", extras);
		assertEquals(a.getString(R.string.alert_please_login_first), alertText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		// Confirming the alert finishes this screen and opens the settings view.
		assertEquals("SettingMyView", nextStarted().getStringExtra("view_name"));
	}

	@Test
	public void openedPushesOpenTheirScreens() throws Exception {
		ParseUser user = signIn(null);
		ParseObject group = ParseObject.create("group");
		group.put("groupName", "Choir");
		group.save();
		// Pinned as well as saved, so the deleteGroup push below has a local copy to remove.
		group.pin();

		Intent i = openPush(push("updateFriends", null));
		assertEquals("MainMyView", i.getStringExtra("view_name"));
		assertTrue(i.getBooleanExtra("updateFriend", false));
		// Cleared, so the two entries checked below must come from the refresh that the
		// updateFriend flag starts.
		user.put("friends_list", null);
		ShadowToast.reset();
		MainActivity a = open(i);
		waitFor(() -> toasted(a, R.string.update_friend_list_finish));
		assertEquals(2, user.getJSONArray("friends_list").length());

		i = openPush(push("shareSchedule", null));
		assertEquals("ParseScheduleMyView", i.getStringExtra("view_name"));
		assertFalse(i.getBooleanExtra("mySchedule", true));

		i = openPush(push("deleteGroup", group.getObjectId()));
		assertEquals("GroupListMyView", i.getStringExtra("view_name"));
		assertTrue(i.getBooleanExtra(ACTION + "GROUP_CAN_SHARE", false));
		// The deleteGroup push must drop the group named in tcjExtraData from the local store.
		waitFor(() -> ParseObjectLocalDbUnit.getInstance().getParseObjectFromObjectId("group", group.getObjectId()) == null);

		i = openPush(push("someOneNeedYourAllow", "g42"));
		assertEquals("GroupDetailMyView", i.getStringExtra("view_name"));
		// For this action, tcjExtraData becomes the group id extra.
		assertEquals("g42", i.getStringExtra(ACTION + "parseobject.group.id"));
		assertTrue(i.getBooleanExtra(ACTION + "needUpdateParseObject", false));

		// An unknown action, or a group action without extra data, still starts MainActivity but
		// with no view_name.
		assertNull(openPush(push("unknown", null)).getStringExtra("view_name"));
		assertNull(openPush(push("someOneNeedYourAllow", null)).getStringExtra("view_name"));
	}

	@Test
	public void receivedPushNotificationOpensThroughTheReceiver() throws Exception {
		// A receive broadcast, not an open one, must post a notification and start nothing yet.
		Intent received = push("shareSchedule", null).setAction(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
		app().sendBroadcast(received);
		idle();
		List<Notification> posted = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Ben shared", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		PendingIntent content = posted.get(0).contentIntent;
		// The notification's content intent wraps the open action, so sending it routes through
		// the same receiver as openPush.
		assertEquals(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, shadowOf(content).getSavedIntent().getAction());
		assertNull(nextStarted());
		content.send();
		idle();
		assertEquals("ParseScheduleMyView", nextStarted().getStringExtra("view_name"));
	}

	private static Intent push(String action, String extra) throws Exception {
		// putOpt skips a null extra, so with null the tcjExtraData key is absent rather than null.
		JSONObject data = new JSONObject().put("action", ACTION + action).put("alert", "Ben shared")
				.putOpt("tcjExtraData", extra);
		return new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN).setPackage(app().getPackageName())
				.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString());
	}

	/**
	 * Broadcasts the open intent, lets the receiver run, and returns the MainActivity intent it
	 * started; the assertion fails if another component was started.
	 */
	private static Intent openPush(Intent push) {
		app().sendBroadcast(push);
		idle();
		Intent started = nextStarted();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private static int line(Activity a, int tab) {
		// Each tab view holds its own buttom_line child, which marks the active tab.
		return a.findViewById(tab).findViewById(R.id.buttom_line).getVisibility();
	}

	private static void assertLoggedInArea(Activity a, boolean in) {
		// The login and logout areas are exclusive: exactly one is VISIBLE and the other is GONE.
		assertEquals(in ? View.GONE : View.VISIBLE, a.findViewById(R.id.login_area).getVisibility());
		assertEquals(in ? View.VISIBLE : View.GONE, a.findViewById(R.id.logout_area).getVisibility());
	}

	private static boolean toasted(Activity a, int text) {
		return ShadowToast.showedToast(a.getString(text));
	}

	private static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no alert has been shown, so a comparison fails instead of
		// throwing.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Collects each friend object's "name" in array order, so list equality also checks order.
	 */
	private static List<String> names(JSONArray friends) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < friends.length(); i++)
			names.add(friends.getJSONObject(i).getString("name"));
		return names;
	}

	private static List<String> texts(Activity a, int id) {
		List<String> texts = new ArrayList<>();
		for (View v : views(a, id))
			texts.add(((TextView) v).getText().toString());
		return texts;
	}

	private static void waitForPictures(Activity a) throws Exception {
		waitFor(() -> views(a, R.id.user_pic).stream().allMatch(v -> ((ImageView) v).getDrawable() != null));
	}

	/**
	 * findViewById returns only the first match; this gathers every view with the id, such as one
	 * per list row.
	 */
	private static List<View> views(Activity a, int id) {
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), id, found);
		return found;
	}

	/**
	 * Pre-order depth-first walk, so matches come in layout order: parent before children,
	 * children left to right.
	 */
	private static void collect(View v, int id, List<View> found) {
		if (v.getId() == id)
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, found);
	}
}
