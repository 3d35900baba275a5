package com.velretix.myprogram.voiceschedule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.FBUnit;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;
import com.velretix.myprogram.voiceschedule.util.RecodeVoiceUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests need from the host: Robolectric keeps static fields across tests, worker threads
 * post to the main looper, and it has no microphone, speaker or network.
 */
public final class TestSupport {

	/** A second account that uses the app, friends with the account of facebook-account.json. */
	public static final String BEN = "{\"id\":\"100002\",\"name\":\"Ben Okafor\",\"friends\":[{\"id\":\"100001\",\"name\":\"Ava Lindqvist\"}],\"taggable_friends\":[]}";

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's singletons start anew, and every voice file plays for three seconds. */
	public static void reset() throws Exception {
		setStatic(DbUnit.class, "dbUnit", null);
		setStatic(FBUnit.class, "unit", null);
		setStatic(RecodeVoiceUtil.class, "recodeVoiceUtil", null);
		setStatic(PlayVoiceUtil.class, "beforePlayVoiceUtil", null);
		setStatic(PlayVoiceUtil.class, "am", null);
		BaseActivity.TEMP_PARSE_OBJECT = null;
		ParseUser.logOut();
		Session.useAccount(null);
		Request.getPosts().clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** MainActivity as the app opens it: view_name picks the view, extras as given. */
	public static MainActivity launch(String viewName, Bundle extras) {
		Intent intent = new Intent(app(), MainActivity.class);
		if (extras != null)
			intent.putExtras(extras);
		if (viewName != null)
			intent.putExtra("view_name", viewName);
		return open(intent);
	}

	public static MainActivity open(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the activity that the app started last; fails when it started none. */
	public static MainActivity openNext() {
		Intent intent = nextStarted();
		if (intent == null)
			fail("no activity was started");
		return open(intent);
	}

	/** The intents the app started, oldest first; each is taken once. */
	public static Intent nextStarted() {
		Intent last = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	public static ScheduleModel addSchedule(String title, Calendar when, int repeat, String voicePath) {
		ScheduleModel model = new ScheduleModel();
		model.setTitle(title);
		model.setDate(when);
		model.setRepeat(repeat);
		model.setVoicePath(voicePath);
		return DbUnit.getInstance(app()).saveOrUpdateScheduleModel(model);
	}

	public static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, 0);
		return c;
	}

	/** Stands in for the microphone: a file where a recording would be. */
	public static File voiceFile(String name) throws Exception {
		File file = app().getFileStreamPath(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(("voice of " + name).getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Stands in for the microphone while it records: writes the file the recorder was given. */
	public static File recording() throws Exception {
		Field unit = RecodeVoiceUtil.class.getDeclaredField("recodeVoiceUtil");
		Field recorder = RecodeVoiceUtil.class.getDeclaredField("mediaRecorder");
		unit.setAccessible(true);
		recorder.setAccessible(true);
		return voiceFile(new File(shadowOf((MediaRecorder) recorder.get(unit.get(null))).getOutputPath()).getName());
	}

	/** Friends' pictures are taken from this cache, so nothing is downloaded. */
	public static void seedPictures(String... names) throws Exception {
		File dir = app().getFileStreamPath(app().getString(R.string.fb_dir));
		dir.mkdirs();
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	/**
	 * Signs in through the settings screen as the account (null: facebook-account.json's) and
	 * waits until the friends list is kept and this device listens to the account's channel.
	 */
	public static ParseUser signIn(String account) throws Exception {
		Session.useAccount(account == null ? null : new JSONObject(account));
		MainActivity activity = launch("SettingMyView", null);
		activity.findViewById(R.id.logid).performClick();
		waitFor(() -> ParseUser.getCurrentUser() != null
				&& ParseUser.getCurrentUser().getJSONArray("friends_list") != null
				&& channels().contains("fb" + ParseUser.getCurrentUser().getString("facebookId")));
		activity.finish();
		nextStarted();
		return ParseUser.getCurrentUser();
	}

	/** Signs out through the app, and waits until this device leaves the account's channel. */
	public static void signOut() throws Exception {
		final String channel = "fb" + ParseUser.getCurrentUser().getString("facebookId");
		MainActivity activity = launch("SettingMyView", null);
		activity.findViewById(R.id.logout).performClick();
		waitFor(() -> !channels().contains(channel));
		activity.finish();
	}

	public static List<String> channels() {
		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		return channels == null ? java.util.Collections.<String>emptyList() : channels;
	}
}
