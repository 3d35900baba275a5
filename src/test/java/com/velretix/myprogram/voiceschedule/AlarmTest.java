/*
 * Robolectric tests for AlertClockUnit's alarms and the screens they open. registered() reads the
 * shadow AlarmManager back as a map from schedule id (or -1 for the day-end alarm) to trigger time
 * in seconds, and expect() builds the map each test wants. Firing an alarm and idling runs its
 * receiver, and TestSupport then hands over the started intent or opens it as an activity. The
 * cases cover registering and cancelling, the day-end roll to tomorrow, re-registering after date,
 * time and boot broadcasts, the unlock alert's button order, and the reminder notification.
 */
package com.velretix.myprogram.voiceschedule;

import static com.velretix.myprogram.voiceschedule.TestSupport.addSchedule;
import static com.velretix.myprogram.voiceschedule.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Button;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.AlertClockUnit;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;
import com.velretix.myprogram.voiceschedule.view.PopupSchedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Prefix of the app's intent actions and class names.
	 */
	private static final String APP = "com.velretix.myprogram.voiceschedule.";
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// The alarm shadow is taken after the reset, so it belongs to this test's state.
		TestSupport.reset();
		alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void stopVoice() {
		// Stops any voice left playing so it cannot carry into the next test.
		if (PlayVoiceUtil.getBeforePlayVoiceUtil() != null)
			PlayVoiceUtil.getBeforePlayVoiceUtil().stopPlaying();
	}

	@Test
	public void clockAlertOpensUnlockAlertForItsSchedule() {
		Calendar nine = day(1, 9, 0), noon = day(1, 12, 30);
		ScheduleModel dentist = addSchedule("Dentist", nine, 0, null);
		ScheduleModel gym = addSchedule("Gym", noon, 0, null);
		AlertClockUnit unit = new AlertClockUnit(app());
		unit.registAlert(Arrays.asList(dentist, gym));
		// Registering gym again must not add a second alarm, because registered() fails when two
		// alarms share an id.
		unit.registAlert(gym);
		assertEquals(expect(dentist.getId(), nine, gym.getId(), noon), registered());
		unit.unregistAlert(dentist);
		assertEquals(expect(gym.getId(), noon), registered());

		// Firing runs the alarm's PendingIntent, and idle lets the receiver start the alert
		// screen.
		alarms.fireAlarm(alarm(gym.getId()));
		TestSupport.idle();
		Intent started = TestSupport.nextStarted();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(APP + "FROM_RECEIVER", started.getAction());
		assertEquals("UnlockAlertMyView", started.getStringExtra("view_name"));
		assertEquals(gym.getId(), started.getIntExtra("schedule_id", 0));
		// Because it is started from a receiver rather than an activity, the intent needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void dayEndRegistersNextDaysSchedulesAndNextDayEnd() {
		Calendar tomorrow = day(1, 0, 0);
		// MAPPING_WEEK turns tomorrow's DAY_OF_WEEK into the repeat bit for that weekday.
		int weekday = ScheduleModel.MAPPING_WEEK[tomorrow.get(Calendar.DAY_OF_WEEK)];
		// Only Run (tomorrow, no repeat) and Lesson (made last week, repeating on tomorrow's
		// weekday) belong to tomorrow. Later is two days off, Today only is today, and Other
		// weekday repeats on every day except tomorrow's.
		ScheduleModel run = addSchedule("Run", day(1, 7, 0), 0, null);
		ScheduleModel lesson = addSchedule("Lesson", day(-6, 18, 0), weekday, null);
		addSchedule("Later", day(2, 8, 0), 0, null);
		addSchedule("Today only", day(0, 23, 0), 0, null);
		addSchedule("Other weekday", day(-7, 9, 0), ScheduleModel.ALL_DAY & ~weekday, null);
		new AlertClockUnit(app()).registDayEnd(Calendar.getInstance().getTime());
		// Before the day end fires, the only alarm is the day end itself, at 23:58 today.
		assertEquals(expect(-1, day(0, 23, 58)), registered());

		alarms.fireAlarm(alarm(-1));
		TestSupport.idle();
		// After it fires, exactly one day-end alarm remains, now at 23:58 tomorrow, alongside
		// tomorrow's two schedules.
		assertEquals(expect(run.getId(), day(1, 7, 0), lesson.getId(), day(1, 18, 0), -1, day(1, 23, 58)),
				registered());
	}

	@Test
	public void dateTimeAndBootChangesReRegisterTodaysRest() {
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MINUTE, 1);
		// If the test runs at 23:59, the next minute falls tomorrow and today's 23:59 has passed,
		// so the daily schedules expect tomorrow's 23:59 (offset 1); otherwise they expect today's
		// (offset 0).
		int offset = DateConvertUtil.isSameDay(next, Calendar.getInstance()) ? 0 : 1;
		ScheduleModel pills = addSchedule("Pills", day(-3, 23, 59), ScheduleModel.ALL_DAY, null);
		ScheduleModel diary = addSchedule("Diary", day(-1, 23, 59), ScheduleModel.ALL_DAY, null);
		// This one-time schedule at today's 00:00 is already past and must get no alarm.
		addSchedule("Gone", day(0, 0, 0), 0, null);
		for (String action : new String[] { Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_BOOT_COMPLETED }) {
			AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
			// Every alarm is cancelled first, so each broadcast has to rebuild the whole set by
			// itself.
			for (ScheduledAlarm a : alarms.getScheduledAlarms())
				manager.cancel(a.operation);
			app().sendBroadcast(new Intent(action));
			TestSupport.idle();
			// The action string names the failing case in the assertion message.
			assertEquals(action, expect(pills.getId(), day(offset, 23, 59), diary.getId(), day(offset, 23, 59),
					-1, day(0, 23, 58)), registered());
		}
	}

	@Test
	public void unlockAlertNeedsTheFourButtonsInLabelOrder() throws Exception {
		ScheduleModel pills = addSchedule("Take pills", day(0, 0, 0), 0,
				TestSupport.voiceFile("pills.3gp").getAbsolutePath());
		ScheduleModel untitled = addSchedule("", day(1, 0, 0), 0, null);
		MainActivity alert = openAlert(untitled);
		assertEquals(app().getString(R.string.default_title), text(alert.findViewById(R.id.alert_title)));
		assertNull(PlayVoiceUtil.getBeforePlayVoiceUtil());

		// A voice that cannot be opened ends the volume ramp (from half the maximum, above the
		// volume), and the volume is put back.
		AudioManager am = (AudioManager) alert.getSystemService(Context.AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// With the maximum at three times the volume, half the maximum lies above it: with volume
		// 4 the maximum is 12, so the ramp starts at 6.
		shadowOf(am).setStreamMaxVolume(3 * volume);
		String gone = app().getFileStreamPath("gone.3gp").getAbsolutePath();
		// The shadow player throws when this path is set as its data source, so the voice cannot
		// be opened.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("no file"));
		openAlert(addSchedule("Gone", day(2, 0, 0), 0, gone));
		// Waits until no thread whose class name ends in AutoAdjustVolume remains, which means the
		// ramp has ended.
		TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("AutoAdjustVolume")));
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		alert = openAlert(pills);
		assertEquals("Take pills", text(alert.findViewById(R.id.alert_title)));
		assertNotNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		Button[] byLabel = new Button[4];
		// Buttons are indexed by their label digit rather than by id, so the test does not depend
		// on which id shows which number.
		for (int id : new int[] { R.id.one, R.id.two, R.id.three, R.id.four }) {
			Button button = (Button) alert.findViewById(id);
			byLabel[Integer.parseInt(text(button)) - 1] = button;
		}
		// Pressing 1 and then 3 out of order disables 1 but leaves 3 enabled; 2 and 3 then follow
		// in the right order.
		byLabel[0].performClick();
		byLabel[2].performClick();
		assertTrue(byLabel[2].isEnabled());
		assertFalse(byLabel[0].isEnabled());
		byLabel[1].performClick();
		byLabel[2].performClick();
		// Back is refused while the alert is open, and the voice keeps playing until button 4 is
		// pressed.
		alert.onBackPressed();
		assertFalse(alert.isFinishing());
		assertNotNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		byLabel[3].performClick();
		assertTrue(alert.isFinishing());
		assertNull(PlayVoiceUtil.getBeforePlayVoiceUtil());

		Intent done = TestSupport.nextStarted();
		assertEquals(APP + "FROM_UNLOCK_ALERT", done.getAction());
		assertEquals("MainMyView", done.getStringExtra("view_name"));
		assertEquals(pills.getId(), done.getIntExtra("schedule_id", 0));
		// Opening the finish intent shows the schedule's popup on the calendar, dated to the
		// schedule's day.
		TestSupport.open(done);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PopupSchedule && popup.isShowing());
		assertEquals(DateConvertUtil.showDate(day(0, 0, 0)), text(popup.findViewById(R.id.date_title)));
		assertEquals("Take pills", text(popup.findViewById(R.id.title)));

		// After pause and destroy, the wake lock is released and the keyguard is enabled again.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(alert);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(alert);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
	}

	@Test
	public void receiverPathPostsReminderUntilCalendarReopens() throws Exception {
		ScheduleModel call = addSchedule("Call mum", day(0, 0, 0), 0,
				TestSupport.voiceFile("mum.3gp").getAbsolutePath());
		ScheduleModel blank = addSchedule("", day(0, 0, 0), 0, null);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		// On the receiver path the activity finishes during create, after posting a notification
		// and starting the voice.
		assertTrue(remind(call).isFinishing());
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Call mum", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(APP + "FROM_NOTIFITY", tap.getAction());
		assertEquals(call.getId(), tap.getIntExtra("schedule_id", 0));

		// A second reminder replaces the first: there is still one notification, now for the blank
		// schedule under the default title.
		remind(blank);
		shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(app().getString(R.string.default_title),
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(blank.getId(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getIntExtra("schedule_id", 0));

		// Opening the calendar screen removes the reminder.
		TestSupport.launch("MainMyView", null);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	private MainActivity remind(ScheduleModel model) {
		Intent intent = new Intent(app(), MainActivity.class).setAction(APP + "FROM_RECEIVER")
				.putExtra("view_name", "MainMyView").putExtra("schedule_id", model.getId());
		// Only create is run, since the activity finishes there.
		return Robolectric.buildActivity(MainActivity.class, intent).create().get();
	}

	private MainActivity openAlert(ScheduleModel model) {
		new AlertClockUnit(app()).registAlert(model);
		alarms.fireAlarm(alarm(model.getId()));
		TestSupport.idle();
		// The alarm is registered first so there is one to fire; the activity that firing started
		// is then opened.
		return TestSupport.openNext();
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/** Today plus the given days, at the given time. */
	private static Calendar day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls month and year over, so one day after the 31st lands in the next
		// month.
		c.add(Calendar.DATE, days);
		return TestSupport.at(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, minute);
	}

	/** Schedule id (-1: the day end) to trigger time in whole seconds. */
	private static Map<Integer, Long> expect(Object... idAndTime) {
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		// Trigger times are compared in whole seconds, so milliseconds in the Calendars do not
		// matter.
		for (int i = 0; i < idAndTime.length; i += 2)
			map.put((Integer) idAndTime[i], ((Calendar) idAndTime[i + 1]).getTimeInMillis() / 1000);
		return map;
	}

	private Map<Integer, Long> registered() {
		Map<Integer, Long> map = new HashMap<Integer, Long>();
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			map.put(key(a), a.triggerAtTime / 1000);
		// An alarm whose key was already seen shrinks the map below the alarm count, so any
		// duplicate fails here.
		assertEquals(alarms.getScheduledAlarms().size(), map.size());
		return map;
	}

	private ScheduledAlarm alarm(int key) {
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (key(a) == key)
				return a;
		// Returns null when no alarm carries the key.
		return null;
	}

	private static int key(ScheduledAlarm alarm) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// Only the day-end alarm uses RTC; every other alarm must be a wake-up clock alert for
		// MainMyView, and anything else fails these assertions.
		if ((APP + "SET_DAY_ALERT").equals(intent.getAction()) && alarm.type == AlarmManager.RTC)
			return -1;
		assertEquals(APP + "SET_CLOCK_ALERT", intent.getAction());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals("MainMyView", intent.getStringExtra("view_name"));
		return intent.getIntExtra("schedule_id", 0);
	}
}
