/*
 * Drives the group screens of MainActivity and the ParseUnit group operations end to end under
 * Robolectric, switching between three accounts with signIn and signOut: the default one (id
 * 100001), BEN (100002) and CHLOE (100003). Tests build groups through create and join, which call
 * ParseUnit directly and then consume the detail Intent each triggers, then work the UI by clicks
 * and dialog buttons. They check both on-screen rows and group objects read back from the Parse
 * server or the local ParseObjectLocalDbUnit store. Background work is awaited with waitFor
 * polling or idle before results are read.
 */
package com.velretix.myprogram.voiceschedule;

import static com.velretix.myprogram.voiceschedule.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/**
	 * Third account, id 100003, in the JSON shape signIn takes: its id, name, a friends list and
	 * an empty taggable_friends list.
	 */
	private static final String CHLOE = "{\"id\":\"100003\",\"name\":\"Chloe Marchetti\",\"friends\":[{\"id\":\"100001\",\"name\":\"Ava Lindqvist\"}],\"taggable_friends\":[]}";
	/**
	 * Intent and Bundle key carrying a group's objectId between the group views.
	 */
	private static final String ID = "com.velretix.myprogram.voiceschedule.parseobject.group.id";
	/**
	 * Bundle flag that makes GroupListMyView list the groups the signed-in user can share to.
	 */
	private static final String CAN_SHARE = "com.velretix.myprogram.voiceschedule.GROUP_CAN_SHARE";

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void createAndJoinGroups() throws Exception {
		MainActivity a = launch("GroupMyView", null);
		// Signed out, the create button is hidden and tapping the login area opens the settings
		// view instead.
		assertFalse(a.findViewById(R.id.create_group).isShown());
		a.findViewById(R.id.login_area).performClick();
		assertEquals("SettingMyView", nextStarted().getStringExtra("view_name"));
		signIn(null);
		a = launch("GroupMyView", null);
		assertFalse(a.findViewById(R.id.login_area).isShown());
		a.findViewById(R.id.create_group).performClick();
		// Submitting an empty name shows a toast and leaves the popup open rather than creating a
		// group.
		ShadowDialog.getLatestDialog().findViewById(R.id.add).performClick();
		assertEquals(s(R.string.alert_create_group_name_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The chosen radio button sets needOwnerYes, which decides whether joiners wait for the
		// owner's approval.
		ParseObject ask = createInPopup("Choir", R.id.need_owner_yes);
		ParseObject open = createInPopup("Chess", R.id.need_owner_yes_not);
		assertTrue(ask.getBoolean("needOwnerYes"));
		assertFalse(open.getBoolean("needOwnerYes"));
		// A new group lists its creator as owner and sole member, and gets two five-character
		// passwords used for joining.
		assertEquals("100001", ask.getString("ownerId"));
		assertEquals("Ava Lindqvist", ask.getString("ownerName"));
		assertEquals(Arrays.asList("100001"), ask.getList("userInGroupID"));
		assertEquals(5, ask.getString("password1").length());
		assertEquals(5, ask.getString("password2").length());

		signOut();
		signIn(BEN);
		// A four-character first password is rejected without a server call, so idle suffices; the
		// alert names the first password field.
		joinInPopup("abcd", "abcde");
		idle();
		assertEquals(a.getString(R.string.alert_password_length_not_enough, s(R.string.join_group_password1_title)), alert());
		// The right passwords in swapped order find no group, so their order matters.
		joinInPopup(ask.getString("password2"), ask.getString("password1"));
		waitFor(() -> s(R.string.alert_no_group_be_found_by_password1_and_password2).equals(alert()));
		// Joining a group that needs approval still opens its detail view with that group's id.
		joinInPopup(ask.getString("password1"), ask.getString("password2"));
		assertEquals(ask.getObjectId(), started().getStringExtra(ID));
		joinInPopup(open.getString("password1"), open.getString("password2"));
		assertEquals(open.getObjectId(), started().getStringExtra(ID));
		ask = server("Choir");
		open = server("Chess");
		// The approval group records the joiner only in waitForYesListId and the waitForYesList
		// JSON, leaving membership alone, while the open group appends the joiner to userInGroupID
		// and to userInGroup at index 1.
		assertEquals(Arrays.asList("100002"), ask.getList("waitForYesListId"));
		assertEquals("Ben Okafor", ask.getJSONArray("waitForYesList").getJSONObject(0).getString("name"));
		assertEquals(Arrays.asList("100001"), ask.getList("userInGroupID"));
		assertEquals(Arrays.asList("100001", "100002"), open.getList("userInGroupID"));
		assertEquals("Ben Okafor", open.getJSONArray("userInGroup").getJSONObject(1).getString("name"));
		assertTrue(open.getList("waitForYesListId").isEmpty());
		// A second join to a group the user already belongs to ends in an alert instead of a
		// duplicate entry.
		joinInPopup(open.getString("password1"), open.getString("password2"));
		waitFor(() -> s(R.string.join_group_already_in_user_group).equals(alert()));
	}

	@Test
	public void groupListsSortRefreshOpenAndPick() throws Exception {
		// Of BEN's three groups, one is never joined and one stays pending, so only two groups
		// belong in the shareable list below.
		signIn(BEN);
		create("Ben club", false);
		create("Ben wait", true);
		create("Ben only", false);
		signOut();
		signIn(null);
		join("Ben club");
		join("Ben wait");
		create("Ava club", false);
		MainActivity g = launch("GroupMyView", null);
		g.findViewById(R.id.view_my_group_can_share).performClick();
		MainActivity share = openNext();
		// Default and creation order both put the group created later first; owner order reverses
		// the pair.
		waitFor(() -> titles(share).equals(Arrays.asList("Ava club", "Ben club")));
		assertEquals(Arrays.asList("Ava Lindqvist", "Ben Okafor"), texts(rows(share), R.id.owner));
		shadowOf(share).clickMenuItem(R.id.menu_order_by_owner);
		waitFor(() -> titles(share).equals(Arrays.asList("Ben club", "Ava club")));
		shadowOf(share).clickMenuItem(R.id.menu_order_by_create);
		waitFor(() -> titles(share).equals(Arrays.asList("Ava club", "Ben club")));
		g.findViewById(R.id.view_my_group_for_wait).performClick();
		MainActivity wait = openNext();
		waitFor(() -> titles(wait).equals(Arrays.asList("Ben wait")));

		// Server edits made behind the open list show only after update_data_from_web: the rename
		// appears in place, and the deleted group also leaves the local store, which then holds
		// two groups.
		ParseObject club = server("Ben club");
		club.put("title", "Ben's club");
		club.save();
		server("Ben wait").delete();
		shadowOf(share).clickMenuItem(R.id.update_data_from_web);
		waitFor(() -> titles(share).equals(Arrays.asList("Ava club", "Ben's club")));
		waitFor(() -> ParseObjectLocalDbUnit.getInstance().getAllParseObject("group", null).size() == 2);

		// Child 0 of rows is the header holding list_title, so child 2 is the second group, the
		// renamed club.
		rows(share).getChildAt(2).performClick();
		Intent detail = nextStarted();
		assertEquals("GroupDetailMyView", detail.getStringExtra("view_name"));
		assertEquals(club.getObjectId(), detail.getStringExtra(ID));

		int scheduleId = addSchedule("Rehearsal", at(2030, 4, 6, 19, 0), 0, null).getId();
		Bundle b = new Bundle();
		b.putInt("schedule_id", scheduleId);
		b.putBoolean(CAN_SHARE, true);
		// With a schedule_id in the bundle the list acts as a picker: long click is not handled,
		// and a tap passes the group id and schedule id to FriendsMyView and finishes the picker.
		MainActivity pick = launch("GroupListMyView", b);
		waitFor(() -> titles(pick).size() == 2);
		assertEquals(s(R.string.pick_group), ((TextView) pick.findViewById(R.id.explain)).getText().toString());
		assertFalse(rows(pick).getChildAt(1).performLongClick());
		rows(pick).getChildAt(1).performClick();
		Intent friends = nextStarted();
		assertEquals("FriendsMyView", friends.getStringExtra("view_name"));
		assertEquals(server("Ava club").getObjectId(), friends.getStringExtra(ID));
		assertEquals(scheduleId, friends.getIntExtra("schedule_id", 0));
		assertTrue(pick.isFinishing());
	}

	@Test
	public void quitAndDeleteGroups() throws Exception {
		signIn(null);
		create("Ava club", false);
		signOut();
		signIn(BEN);
		join("Ava club");
		create("Ben club", false);
		signOut();
		signIn(null);
		join("Ben club");
		// The test waits until the channel built from BEN's id is listed as subscribed before any
		// delete; push() later reads the resulting push broadcast.
		ParsePush.subscribeInBackground("fb100002");
		waitFor(() -> channels().contains("fb100002"));
		String avaClub = server("Ava club").getObjectId();
		Bundle b = new Bundle();
		b.putBoolean(CAN_SHARE, true);
		MainActivity share = launch("GroupListMyView", b);
		// Here BEN's group is the newer one, so it leads the list.
		waitFor(() -> titles(share).equals(Arrays.asList("Ben club", "Ava club")));

		// Long click on a group the user does not own offers to quit; confirming removes only the
		// quitter from userInGroupID and userInGroup on the server.
		assertTrue(rows(share).getChildAt(1).performLongClick());
		assertEquals(s(R.string.alert_sure_quit_group_content), alert());
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> titles(share).equals(Arrays.asList("Ava club")));
		assertEquals(Arrays.asList("100002"), server("Ben club").getList("userInGroupID"));
		assertEquals(1, server("Ben club").getJSONArray("userInGroup").length());

		// On an owned group the long click offers deletion, which then asks for a reason in a
		// second dialog.
		rows(share).getChildAt(1).performLongClick();
		assertEquals(s(R.string.alert_sure_delete_group_content), alert());
		confirm(AlertDialog.BUTTON_POSITIVE);
		Dialog reason = ShadowDialog.getLatestDialog();
		((EditText) reason.findViewById(R.id.delete_reason)).setText("moved away");
		reason.findViewById(R.id.delete).performClick();
		// Deleting removes the group from the server and sends a push whose action ends in
		// deleteGroup, carrying the objectId in tcjExtraData and the typed reason inside alert.
		waitFor(() -> push("deleteGroup") != null && find("Ava club").isEmpty());
		waitFor(() -> titles(share).isEmpty() && !ShadowDialog.getLatestDialog().isShowing() && !reason.isShowing());
		assertEquals(avaClub, push("deleteGroup").getString("tcjExtraData"));
		assertTrue(push("deleteGroup").getString("alert").contains("moved away"));
	}

	@Test
	public void groupDetailWaitingPeopleAndApproval() throws Exception {
		signIn(null);
		create("Team", true);
		signOut();
		signIn(BEN);
		join("Team");
		signOut();
		signIn(CHLOE);
		join("Team");
		signOut();
		signIn(null);
		ParseObject team = server("Team");
		MainActivity d = detail(team);
		assertEquals("Group: Team", text(d, R.id.group_title));
		assertEquals(team.getString("password1"), text(d, R.id.group_password_1));
		assertEquals(team.getString("password2"), text(d, R.id.group_password_2));
		assertEquals("Ava Lindqvist", text(d, R.id.group_owner));
		// Only the owner sees owner_area; waiting_people counts pending joiners, here two.
		assertTrue(d.findViewById(R.id.owner_area).isShown());
		assertEquals("2", text(d, R.id.waiting_people));

		d.findViewById(R.id.waiting_people).performClick();
		ViewGroup waiting = ShadowDialog.getLatestDialog().findViewById(R.id.waiting_user_list);
		assertEquals("Chloe Marchetti", ((CheckBox) waiting.getChildAt(1)).getText().toString());
		((CheckBox) waiting.getChildAt(1)).setChecked(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.allow).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		waitFor(() -> local(team).getList("userInGroupID").size() == 2);
		d = detail(team);
		assertEquals(Arrays.asList("Ava Lindqvist", "Ben Okafor"), members(d));
		assertEquals("1", text(d, R.id.waiting_people));
		d.findViewById(R.id.waiting_people).performClick();
		// Deny drops every remaining waiting user without adding members, as the unchanged server
		// list shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.deny).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> local(team).getList("waitForYesListId").isEmpty());
		assertEquals(Arrays.asList("100001", "100002"), server("Team").getList("userInGroupID"));

		d = detail(team);
		d.findViewById(R.id.waiting_people).performClick();
		// With nobody waiting, tapping the count gives an alert instead of the list dialog.
		assertEquals(s(R.string.alert_group_detail_no_one_need_allow), alert());
		RadioButton yes = d.findViewById(R.id.need_owner_yes);
		RadioButton no = d.findViewById(R.id.need_owner_yes_not);
		no.performClick();
		assertEquals(s(R.string.change_need_owner_yes_content_to_no), alert());
		// Cancelling restores the previous radio choice.
		confirm(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(yes.isChecked());
		assertFalse(no.isChecked());
		no.performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !local(team).getBoolean("needOwnerYes"));
		assertFalse(server("Team").getBoolean("needOwnerYes"));
		assertTrue(no.isChecked());

		MainActivity gone = detail(create("Gone", true));
		// The group is deleted on the server after its detail view loaded, so the change fails and
		// a toast reports it.
		server("Gone").delete();
		((RadioButton) gone.findViewById(R.id.need_owner_yes_not)).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> s(R.string.toast_message_operate_fail).equals(ShadowToast.getTextOfLatestToast()));

		ParseObject band = create("Band", true);
		for (String account : new String[] { BEN, CHLOE }) {
			signOut();
			signIn(account);
			join("Band");
		}
		signOut();
		signIn(null);
		MainActivity b = detail(band);
		assertEquals("2", text(b, R.id.waiting_people));
		((RadioButton) b.findViewById(R.id.need_owner_yes_not)).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> members(b).equals(Arrays.asList("Ava Lindqvist", "Ben Okafor", "Chloe Marchetti")));
		assertEquals("0", text(b, R.id.waiting_people));
		band = server("Band");
		assertEquals(Arrays.asList("100001", "100002", "100003"), band.getList("userInGroupID"));
		assertEquals(Arrays.asList("Ava Lindqvist", "Ben Okafor", "Chloe Marchetti"), names(band));
		assertEquals(0, band.getJSONArray("waitForYesList").length());
		assertTrue(band.getList("waitForYesListId").isEmpty());
		// Each admitted member then finds the group in their shareable list after a web refresh.
		for (String account : new String[] { BEN, CHLOE }) {
			signOut();
			signIn(account);
			Bundle can = new Bundle();
			can.putBoolean(CAN_SHARE, true);
			MainActivity list = launch("GroupListMyView", can);
			shadowOf(list).clickMenuItem(R.id.update_data_from_web);
			waitFor(() -> titles(list).contains("Band"));
		}
	}

	@Test
	public void groupDetailRemoveTransformAndRefresh() throws Exception {
		signIn(null);
		create("Trio", false);
		signOut();
		signIn(BEN);
		join("Trio");
		signOut();
		signIn(CHLOE);
		join("Trio");
		signOut();
		signIn(null);
		MainActivity solo = detail(create("Solo", false));
		// A group with only its owner has nobody to hand ownership to, so an alert appears.
		solo.findViewById(R.id.transform_owner).performClick();
		idle();
		assertEquals(s(R.string.alert_no_user_in_group), alert());

		ParseObject trio = server("Trio");
		MainActivity d = detail(trio);
		assertEquals(Arrays.asList("Ava Lindqvist", "Ben Okafor", "Chloe Marchetti"), members(d));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		member(d, 0).performLongClick();
		// Long click on the owner's own row opens no dialog, shown by the latest alert staying the
		// same object; on another member it asks to remove them.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		member(d, 2).performLongClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> members(d).equals(Arrays.asList("Ava Lindqvist", "Ben Okafor")));
		assertEquals(Arrays.asList("100001", "100002"), server("Trio").getList("userInGroupID"));

		seedPictures("Ben Okafor");
		d.findViewById(R.id.transform_owner).performClick();
		ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.content);
		// The transfer dialog lists members other than the owner, here only BEN after CHLOE was
		// removed.
		assertEquals(Arrays.asList("Ben Okafor"), texts(rows, R.id.friend_name));
		rows.getChildAt(0).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Ben Okafor".equals(text(d, R.id.group_owner)));
		// After the transfer the former owner loses owner_area and can no longer long click
		// members.
		assertFalse(d.findViewById(R.id.owner_area).isShown());
		assertEquals("100002", server("Trio").getString("ownerId"));
		assertEquals("Ben Okafor", server("Trio").getString("ownerName"));
		assertFalse(member(d, 1).isLongClickable());

		trio = server("Trio");
		trio.put("password1", "zz9zz");
		trio.save();
		// parse_data_refresh reloads the group from the server, so the server-side password change
		// reaches the view.
		shadowOf(d).clickMenuItem(R.id.parse_data_refresh);
		waitFor(() -> "zz9zz".equals(text(d, R.id.group_password_1)));

		Intent none = new Intent(app(), MainActivity.class).putExtra("view_name", "GroupDetailMyView");
		// Without the group id extra the detail view finishes during create.
		assertTrue(Robolectric.buildActivity(MainActivity.class, none).create().get().isFinishing());
	}

	@Test
	public void joinProcessRemoveAndFillRules() throws Exception {
		signIn(null);
		create("Ask", true);
		create("Open", false);
		for (String account : new String[] { BEN, CHLOE }) {
			signOut();
			signIn(account);
			ParseUnit unit = new ParseUnit(launch("GroupMyView", null));
			// Each account joins the approval group twice, yet its waiting list ends with one
			// entry per account, so repeat joins add no duplicates.
			for (String title : new String[] { "Ask", "Open", "Ask" }) {
				unit.joinParseGroup(server(title));
				idle();
			}
		}
		ParseObject ask = server("Ask");
		ParseObject open = server("Open");
		assertEquals(Arrays.asList("100002", "100003"), ask.getList("waitForYesListId"));
		assertEquals(2, ask.getJSONArray("waitForYesList").length());
		assertEquals(Arrays.asList("100001"), ask.getList("userInGroupID"));
		assertEquals(Arrays.asList("100001", "100002", "100003"), open.getList("userInGroupID"));
		List<ParseObject> both = Arrays.asList(ask, open);
		// CHLOE is signed in after the loop, so the fill helpers sort groups by that account's
		// status: member groups are shareable, pending ones are waiting.
		assertEquals(Arrays.asList(open), ParseUnit.fillCanShareGroup(both));
		assertEquals(Arrays.asList(ask), ParseUnit.fillWaitingGroup(both));

		ParseUnit unit = new ParseUnit(launch("GroupMyView", null));
		// Approving (true) moves the listed ids from the waiting lists into userInGroupID and
		// userInGroup; denying (false) below only drops them from the waiting lists.
		unit.processUserJoinParseGroup(ask, Arrays.asList("100003"), true);
		waitFor(() -> server("Ask").getList("userInGroupID").size() == 2);
		ask = server("Ask");
		assertEquals(Arrays.asList("100001", "100003"), ask.getList("userInGroupID"));
		assertEquals("Chloe Marchetti", ask.getJSONArray("userInGroup").getJSONObject(1).getString("name"));
		assertEquals(Arrays.asList("100002"), ask.getList("waitForYesListId"));
		assertEquals(1, ask.getJSONArray("waitForYesList").length());
		assertEquals(Arrays.asList(ask, open), ParseUnit.fillCanShareGroup(Arrays.asList(ask, open)));
		assertTrue(ParseUnit.fillWaitingGroup(Arrays.asList(ask, open)).isEmpty());
		unit.processUserJoinParseGroup(ask, Arrays.asList("100002"), false);
		waitFor(() -> server("Ask").getList("waitForYesListId").isEmpty());
		assertEquals(0, server("Ask").getJSONArray("waitForYesList").length());
		assertEquals(Arrays.asList("100001", "100003"), server("Ask").getList("userInGroupID"));

		// Removal takes the member out of both userInGroupID and userInGroup.
		unit.removeUserFromParseGroup(open, "100002");
		open = server("Open");
		assertEquals(Arrays.asList("100001", "100003"), open.getList("userInGroupID"));
		assertEquals(Arrays.asList("Ava Lindqvist", "Chloe Marchetti"), names(open));
	}

	private static String s(int id) {
		return app().getString(id);
	}

	private static List<ParseObject> find(String title) throws Exception {
		// Queries the server, not the local store, for groups with exactly this title.
		return ParseQuery.getQuery("group").whereEqualTo("title", title).find();
	}

	private static ParseObject server(String title) throws Exception {
		// Takes the first match and throws when none exists, so callers use it only after creation
		// completed.
		return find(title).get(0);
	}

	private static ParseObject local(ParseObject group) {
		// Reads the copy held in the local ParseObjectLocalDbUnit store by objectId.
		return ParseObjectLocalDbUnit.getInstance().getParseObjectFromObjectId("group", group.getObjectId());
	}

	private static Intent started() throws Exception {
		// Waits for a queued activity start and consumes it, so later checks see only newer
		// starts.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	private static ParseObject create(String title, boolean needYes) throws Exception {
		new ParseUnit(launch("GroupMyView", null)).createParseGroup(title, needYes);
		// Waiting for the detail start that creation triggers puts the server lookup after the
		// save and clears that Intent from the queue.
		started();
		return server(title);
	}

	private static void join(String title) throws Exception {
		new ParseUnit(launch("GroupMyView", null)).joinParseGroup(server(title));
		started();
	}

	/**
	 * Creates through the popup as a user would, then checks that the popup closes, the progress
	 * dialog ends dismissed, and the new group reaches the detail Intent and the local store.
	 */
	private static ParseObject createInPopup(String title, int approval) throws Exception {
		launch("GroupMyView", null).findViewById(R.id.create_group).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.group_name)).setText(title);
		((RadioButton) popup.findViewById(approval)).setChecked(true);
		popup.findViewById(R.id.add).performClick();
		Intent detail = started();
		assertFalse(popup.isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
		ParseObject group = server(title);
		assertEquals(group.getObjectId(), detail.getStringExtra(ID));
		assertEquals(title, local(group).getString("title"));
		return group;
	}

	/**
	 * Only fills and submits the popup; callers wait for the outcome themselves.
	 */
	private static void joinInPopup(String password1, String password2) {
		launch("GroupMyView", null).findViewById(R.id.join_group).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.password1)).setText(password1);
		((EditText) popup.findViewById(R.id.password2)).setText(password2);
		popup.findViewById(R.id.join_group).performClick();
	}

	private static MainActivity detail(ParseObject group) {
		Bundle b = new Bundle();
		b.putString(ID, group.getObjectId());
		return launch("GroupDetailMyView", b);
	}

	private static String alert() {
		// String.valueOf turns a null message into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// idle lets the button's queued work run before the caller checks results.
		idle();
	}

	private static JSONObject push(String action) throws Exception {
		// Scans sent broadcasts for Parse push-receive intents and returns the first payload whose
		// action ends with the given suffix, or null.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE.equals(i.getAction())) {
				JSONObject data = new JSONObject(i.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
				if (data.optString("action").endsWith(action))
					return data;
			}
		}
		return null;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> texts(ViewGroup parent, int id) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			TextView t = parent.getChildAt(i).findViewById(id);
			// Children without the view, such as the list header, are skipped.
			if (t != null)
				result.add(t.getText().toString());
		}
		return result;
	}

	private static ViewGroup rows(MainActivity a) {
		// The rows share a parent with the list_title header, so this parent holds the header
		// followed by the group rows.
		return (ViewGroup) a.findViewById(R.id.list_title).getParent();
	}

	private static List<String> titles(MainActivity a) {
		return texts(rows(a), R.id.group_title);
	}

	private static List<String> members(MainActivity a) {
		return texts((ViewGroup) a.findViewById(R.id.group_user_list), R.id.user_name);
	}

	private static View member(MainActivity a, int index) {
		// Indexes children of group_user_list directly, where index 0 is the first member row, the
		// owner in these tests.
		return ((ViewGroup) a.findViewById(R.id.group_user_list)).getChildAt(index).findViewById(R.id.user_name);
	}

	private static List<String> names(ParseObject group) throws Exception {
		List<String> result = new ArrayList<String>();
		// Names come back in the order stored in the userInGroup JSON array.
		for (int i = 0; i < group.getJSONArray("userInGroup").length(); i++)
			result.add(group.getJSONArray("userInGroup").getJSONObject(i).getString("name"));
		return result;
	}
}
