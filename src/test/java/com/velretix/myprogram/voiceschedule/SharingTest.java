/*
 * Robolectric tests for sharing schedules through Parse: sharing to friends or to a group's
 * members, browsing shared schedules as a friend and as their creator, update pushes, and voice
 * files going through zip and download. Schedules are shared from the day popup, which openDay
 * opens with the unlock-alert intent; row finds a schedule's row there by its ScheduleModel tag,
 * and shareFrom picks the share target. The shared lists open from the settings view through
 * openList, whose first row is skipped by rowOf. pushes counts share pushes by reading the
 * broadcasts this device received.
 */
package com.velretix.myprogram.voiceschedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.ParseFileUnit;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;
import com.velretix.myprogram.voiceschedule.util.SendPushNotificationUnit;
import com.velretix.myprogram.voiceschedule.util.ZipUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void shareScheduleWithFriends() throws Exception {
		ScheduleModel walk = TestSupport.addSchedule("Walk", today(8), 0, TestSupport.voiceFile("walk.3gp").getPath());
		ScheduleModel swim = TestSupport.addSchedule("Swim", today(9), 0, null);
		// Signed out, sharing stops at the login-first alert.
		shareFrom(walk, R.id.share_to_friends);
		assertEquals(string(R.string.alert_please_login_first), alertText());

		TestSupport.seedPictures("Ben Okafor", "Chloe Marchetti");
		TestSupport.signIn(null);
		// Subscribing as this friend's channel lets the share push reach this device and be
		// counted by pushes().
		subscribe("fb100002");
		MainActivity friends = shareFrom(walk, R.id.share_to_friends);
		ViewGroup rows = content(friends);
		TestSupport.waitFor(() -> rows.getChildCount() == 2);
		// Both friends start checked.
		assertTrue(checkBox(rows, 0).isChecked() && checkBox(rows, 1).isChecked());
		friends.findViewById(R.id.share).performClick();
		TestSupport.waitFor(() -> string(R.string.alert_share_schedule_success).equals(ShadowToast.getTextOfLatestToast()));

		ParseObject shared = ParseQuery.getQuery("schedule").find().get(0);
		assertEquals("Walk", shared.getString("title"));
		assertEquals(walk.getDate(), shared.getDate("scheduleTime"));
		assertEquals(0, shared.getInt("scheduleRepeat"));
		// Each recipient is stored as "fb" plus their id, in friend-list order, alongside their
		// names.
		assertEquals(Arrays.asList("fb100002", "fb100003"), shared.getList("shareTo"));
		assertEquals(Arrays.asList("Ben Okafor", "Chloe Marchetti"), shared.getList("shareToNames"));
		assertEquals("Ava Lindqvist", shared.getString("creatorName"));
		assertNotNull(shared.getParseFile("voiceFile"));
		TestSupport.waitFor(() -> pushes() == 1);

		openDay(walk);
		View walkShare = row(walk).findViewById(R.id.share);
		// Once shared, the row's share button is disabled and relabelled; the unshared Swim row
		// keeps it enabled.
		assertFalse(walkShare.isEnabled());
		assertEquals(string(R.string.button_shared), text(walkShare));
		assertTrue(row(swim).findViewById(R.id.share).isEnabled());
	}

	@Test
	public void shareToGroupListsMembersButMe() throws Exception {
		TestSupport.seedPictures("Ben Okafor", "Chloe Marchetti");
		TestSupport.signIn(null);
		ScheduleModel walk = TestSupport.addSchedule("Walk", today(8), 0, null);
		// Creating the group starts an activity; idle and nextStarted consume it, so openNext
		// later returns the share screen.
		new ParseUnit(TestSupport.launch("GroupMyView", null)).createParseGroup("Trip", false);
		TestSupport.idle();
		TestSupport.nextStarted();
		ParseObject group = ParseQuery.getQuery("group").find().get(0);
		JSONArray friends = ParseUser.getCurrentUser().getJSONArray("friends_list");
		// Both friends are added beside the creator; the member list must show only these two.
		group.getJSONArray("userInGroup").put(friends.get(0)).put(friends.get(1));
		group.save();

		MainActivity pick = shareFrom(walk, R.id.share_to_group);
		ViewGroup groups = content(pick);
		TestSupport.waitFor(() -> groups.getChildCount() == 2);
		groups.getChildAt(1).performClick();
		MainActivity members = TestSupport.openNext();
		ViewGroup rows = content(members);
		TestSupport.waitFor(() -> rows.getChildCount() == 2);
		assertEquals("Ben Okafor", name(rows, 0));
		assertEquals("Chloe Marchetti", name(rows, 1));
		assertTrue(checkBox(rows, 0).isChecked() && checkBox(rows, 1).isChecked());

		members.findViewById(R.id.check_all).performClick();
		// After check_all clears both boxes, sharing alerts and shares nothing.
		members.findViewById(R.id.share).performClick();
		assertEquals(string(R.string.alert_no_friend_check), alertText());
	}

	@Test
	public void sharedSchedulesOfFriendsAndMine() throws Exception {
		TestSupport.seedPictures("Ben Okafor", "Chloe Marchetti");
		TestSupport.signIn(null);
		JSONArray friends = ParseUser.getCurrentUser().getJSONArray("friends_list");
		ParseUnit unit = new ParseUnit(TestSupport.launch("SettingMyView", null));
		File voice = TestSupport.voiceFile("walk.3gp");
		Calendar walkTime = TestSupport.at(2031, 4, 12, 8, 0);
		// Walk goes to both friends, with a voice file; Swim goes only to the first friend.
		ParseObject walk = unit.addScheduleToParse(friends, TestSupport.addSchedule("Walk", walkTime, 0, voice.getPath()));
		ParseObject swim = unit.addScheduleToParse(new JSONArray().put(friends.get(0)),
				TestSupport.addSchedule("Swim", TestSupport.at(2031, 4, 13, 9, 0), 0, null));
		TestSupport.signOut();
		// From here on the test browses as the first friend.
		TestSupport.signIn(TestSupport.BEN);

		// Two shared rows are expected; openList waits for three children because the first child
		// is not a schedule row.
		ViewGroup rows = openList(R.id.check_friends_schedule, 2);
		Dialog popup = openRow(rows, "Walk");
		TextView play = popup.findViewById(R.id.play);
		// A voice file the server no longer has plays nothing.
		File[] stored = new File(TestSupport.app().getFilesDir(), "parse_server/files").listFiles();
		for (File f : stored)
			f.renameTo(new File(f.getPath() + "~"));
		play.performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not found"));
		TestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// After the failed play, the button is back to its play label.
		assertEquals(string(R.string.play), play.getText().toString());
		for (File f : stored)
			new File(f.getPath() + "~").renameTo(f);
		play.performClick();
		TestSupport.waitFor(() -> string(R.string.stop).equals(play.getText().toString()));
		assertNotNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		play.performClick();
		assertEquals(string(R.string.play), play.getText().toString());
		// Stopping clears the player that was kept while playing.
		assertNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		popup.findViewById(R.id.insert).performClick();
		TestSupport.idle();
		// Inserting copies the schedule locally; the shared list still has its two rows.
		assertEquals(2, rows.getChildCount());
		String copy = null;
		for (ScheduleModel m : DbUnit.getInstance(TestSupport.app()).getOneDayScheduleByDate(walkTime.getTime()))
			if (!voice.getPath().equals(m.getVoicePath()))
				copy = m.getVoicePath();
		assertEquals("voice of walk.3gp", new String(read(new File(copy)), "UTF-8"));
		// The download must raise the count and record this friend's channel id.
		TestSupport.waitFor(() -> server(walk).getInt("downloadCount") == 1);
		assertEquals(Arrays.asList("fb100002"), server(walk).getList("downloadUserIds"));

		openRow(rows, "Swim").findViewById(R.id.never_show).performClick();
		confirm();
		AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.alert_no_data), alertText());
		// never_show records this friend's channel id in downloadUserIds, as a download does.
		TestSupport.waitFor(() -> server(swim).getList("downloadUserIds").contains("fb100002"));
		// count -1 skips the row wait; the list is expected to be empty, so the wait is for an
		// alert newer than noData.
		ViewGroup none = openList(R.id.check_friends_schedule, -1);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != noData);
		assertEquals(string(R.string.alert_no_data), alertText());
		confirm();
		// Confirming the empty-list alert finishes the list activity.
		assertTrue(((Activity) none.getContext()).isFinishing());
		TestSupport.signOut();
		TestSupport.signIn(null);

		rows = openList(R.id.check_my_share_schedule, 2);
		// Back as the creator, each row shows its download count: one for Walk, none for Swim.
		assertEquals("1", text(rowOf(rows, "Walk").findViewById(R.id.download_count)));
		assertEquals("0", text(rowOf(rows, "Swim").findViewById(R.id.download_count)));
		popup = openRow(rows, "Walk");
		TestSupport.idle();
		// The popup opens at the theme's minimum width, wide enough for its texts.
		View window = popup.getWindow().getDecorView();
		assertTrue(window.getWidth() > 0.9 * window.getResources().getDisplayMetrics().widthPixels);
		// Recipient names are joined with CRLF.
		assertEquals("Ben Okafor\r\nChloe Marchetti", text(popup.findViewById(R.id.share_to_names)));
		assertEquals("1", text(popup.findViewById(R.id.download_count)));
		assertEquals("Ben Okafor", text(popup.findViewById(R.id.download_names)));
		popup.findViewById(R.id.delete).performClick();
		confirm();
		TestSupport.waitFor(() -> ParseQuery.getQuery("schedule").find().size() == 1);
		// The server copy is deleted, yet the list keeps its two children.
		assertEquals(2, rows.getChildCount());

		openRow(rows, "Swim").findViewById(R.id.update_share_list).performClick();
		MainActivity update = TestSupport.openNext();
		ViewGroup friendRows = content(update);
		TestSupport.waitFor(() -> friendRows.getChildCount() == 2);
		// The picker starts with the current recipients checked: only the first friend.
		assertTrue(checkBox(friendRows, 0).isChecked());
		assertFalse(checkBox(friendRows, 1).isChecked());
		friendRows.getChildAt(1).performClick();
		update.findViewById(R.id.share).performClick();
		// Checking the second friend and sharing updates shareTo and shareToNames on the server.
		TestSupport.waitFor(() -> server(swim).getList("shareTo").size() == 2);
		assertEquals(Arrays.asList("Ben Okafor", "Chloe Marchetti"), server(swim).getList("shareToNames"));
	}

	@Test
	public void updatePushLeavesOutWhoDownloaded() throws Exception {
		TestSupport.signIn(null);
		JSONArray friends = ParseUser.getCurrentUser().getJSONArray("friends_list");
		MainActivity activity = TestSupport.launch("SettingMyView", null);
		ParseObject shared = new ParseUnit(activity).addScheduleToParse(friends,
				TestSupport.addSchedule("Walk", TestSupport.at(2031, 4, 12, 8, 0), 0, null));
		// This friend counts as having downloaded, so update pushes leave them out.
		shared.put("downloadUserIds", Arrays.asList("fb100002"));
		shared.save();
		subscribe("fb100002");

		update(activity, friends, shared);
		subscribe("fb100003");
		// With only the excluded channel subscribed, no push reaches this device.
		assertEquals(0, pushes());
		update(activity, friends, shared);
		// Once the other friend's channel is subscribed, one push arrives.
		TestSupport.waitFor(() -> pushes() == 1);
	}

	@Test
	public void voiceSurvivesZipAndDownload() throws Exception {
		MainActivity activity = TestSupport.launch("SettingMyView", null);
		int[] sizes = { 1000, 2000, 20000 };
		byte[][] voices = new byte[3][];
		byte[][] zips = new byte[3][];
		for (int i = 0; i < 3; i++) {
			voices[i] = new byte[sizes[i]];
			// Seeding with i makes each size's bytes the same on every run.
			new Random(i).nextBytes(voices[i]);
			File file = new File(activity.getFilesDir(), "voice" + i);
			Files.write(file.toPath(), voices[i]);
			zips[i] = read(new ZipUnit(activity).zip(new String[] { file.getPath() }, file.getName()));
		}
		// Deleting the zip and unzip folders means getParseFile has to work from the ParseFile
		// bytes.
		deleteDir(activity.getFileStreamPath(ZipUnit.ZIP_DIR));
		deleteDir(activity.getFileStreamPath(ZipUnit.UNZIP_DIR));

		for (int i = 0; i < 3; i++) {
			File got = ParseFileUnit.getParseFile(activity, "id" + i, new ParseFile(zips[i]));
			assertArrayEquals(voices[i], read(got));
			// A second call with the same id but other zip bytes returns the same file and leaves
			// it unchanged.
			assertEquals(got, ParseFileUnit.getParseFile(activity, "id" + i, new ParseFile(zips[(i + 1) % 3])));
			assertArrayEquals(voices[i], read(got));
		}
	}

	private static Calendar today(int hour) {
		Calendar now = Calendar.getInstance();
		// Builds today's date at the given hour and minute 0.
		return TestSupport.at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), hour, 0);
	}

	private static String string(int id) {
		return TestSupport.app().getString(id);
	}

	private static String alertText() {
		// Expects an alert to have been shown already.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		// Presses OK on the latest alert and lets the resulting work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The view's own content, inside the activity's content frame of the same id. */
	private static ViewGroup content(MainActivity activity) {
		return ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.content);
	}

	private static String name(ViewGroup rows, int i) {
		return text(rows.getChildAt(i).findViewById(R.id.friend_name));
	}

	private static CheckBox checkBox(ViewGroup rows, int i) {
		return rows.getChildAt(i).findViewById(R.id.check_friend);
	}

	/** The day's popup, opened as after the unlock alert. */
	private static void openDay(ScheduleModel model) {
		TestSupport.open(new Intent(TestSupport.app(), MainActivity.class)
				.setAction("com.velretix.myprogram.voiceschedule.FROM_UNLOCK_ALERT").putExtra("schedule_id", model.getId()));
	}

	private static MainActivity shareFrom(ScheduleModel model, int target) {
		// Opens the popup, presses the row's share button, then picks a target in the dialog that
		// opens; the activity started is returned.
		openDay(model);
		row(model).findViewById(R.id.share).performClick();
		ShadowDialog.getLatestDialog().findViewById(target).performClick();
		return TestSupport.openNext();
	}

	private static View row(ScheduleModel model) {
		// Rows carry their ScheduleModel as a tag and are matched by id; when no row matches, the
		// test fails.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (((ScheduleModel) content.getChildAt(i).getTag()).getId() == model.getId())
				return content.getChildAt(i);
		throw new AssertionError("no row for " + model.getTitle());
	}

	private static ViewGroup openList(int button, int count) throws Exception {
		TestSupport.launch("SettingMyView", null).findViewById(button).performClick();
		ViewGroup rows = TestSupport.openNext().findViewById(R.id.history_list);
		// Waits for count + 1 children because row 0 is not a schedule, which is why rowOf starts
		// at 1.
		if (count > 0)
			TestSupport.waitFor(() -> rows.getChildCount() == count + 1);
		return rows;
	}

	private static View rowOf(ViewGroup rows, String title) {
		for (int i = 1; i < rows.getChildCount(); i++)
			if (title.equals(text(rows.getChildAt(i).findViewById(R.id.title))))
				return rows.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	private static Dialog openRow(ViewGroup rows, String title) {
		rowOf(rows, title).performClick();
		// Clicking a row opens its popup, taken as the latest dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static ParseObject server(ParseObject object) throws Exception {
		// Always queries the server, not the local object, so the checks see saved changes.
		return ParseQuery.getQuery("schedule").get(object.getObjectId());
	}

	private static void subscribe(String channel) throws Exception {
		ParsePush.subscribeInBackground(channel);
		// Waits until the channel is registered before any push is sent to it.
		TestSupport.waitFor(() -> TestSupport.channels().contains(channel));
		TestSupport.idle();
	}

	/** Shared-schedule pushes that reached this device. */
	private static int pushes() {
		int n = 0;
		for (Intent i : shadowOf(TestSupport.app()).getBroadcastIntents())
			if ("com.parse.push.intent.RECEIVE".equals(i.getAction())
					&& i.getStringExtra("com.parse.Data").contains("voiceschedule.shareSchedule"))
				n++;
		return n;
	}

	private static void update(MainActivity activity, JSONArray friends, ParseObject shared) throws Exception {
		// A new toast is taken as the sign that sending has finished.
		int toasts = ShadowToast.shownToastCount();
		new SendPushNotificationUnit(activity).sendPushNotificationForUpdateSchedule(friends, shared);
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static void deleteDir(File dir) {
		// Deletes only the files directly inside; the folder delete and its assertion fail if
		// anything is left.
		for (File f : dir.listFiles())
			f.delete();
		assertTrue(dir.delete());
	}
}
