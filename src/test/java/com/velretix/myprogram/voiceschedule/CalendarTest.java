/*
 * Robolectric tests of the month calendar, the day popup, the schedule editor and voice playback.
 * Each test drives MainActivity through TestSupport with a view_name, then checks views, toasts,
 * dialogs, database rows and alarms. day() builds times in the current month, cell() finds a
 * date's square in the calendar grid, and editor() opens the editor for an id and a date.
 * Schedules are set up with addSchedule before a screen opens, so each screen must read them back
 * itself.
 */
package com.velretix.myprogram.voiceschedule;

import static com.velretix.myprogram.voiceschedule.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.AlertClockUnit;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;
import com.velretix.myprogram.voiceschedule.view.ScheduleAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	private final Calendar now = Calendar.getInstance();
	private final int today = now.get(Calendar.DATE);
	/**
	 * Another date in this month: the 2nd when today is the 1st, otherwise yesterday.
	 */
	private final int other = today == 1 ? 2 : today - 1;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private Calendar day(int date, int hour, int minute) {
		return at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), date, hour, minute);
	}

	private static View cell(MainActivity activity, Calendar month, int date) {
		// The grid's first row holds the seven weekday headers, and the 1st sits at column
		// DAY_OF_WEEK - 1 of the next row, so the position is 7 + (DAY_OF_WEEK - 1) + (date - 1).
		// Example: in a month starting on a Wednesday (DAY_OF_WEEK 4), the 10th is at 6 + 4 + 9 =
		// 19, which is row 2, column 5.
		int pos = 6 + shift(month, 0).get(Calendar.DAY_OF_WEEK) + date - 1;
		ViewGroup grid = (ViewGroup) activity.findViewById(R.id.calendar_view);
		return ((ViewGroup) grid.getChildAt(pos / 7)).getChildAt(pos % 7);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static Calendar shift(Calendar c, int months) {
		// Clones so the caller's Calendar is left untouched, and moves to the 1st before adding
		// months so the result is the first day of the target month.
		Calendar m = (Calendar) c.clone();
		m.set(Calendar.DATE, 1);
		m.add(Calendar.MONTH, months);
		return m;
	}

	private static String month(Calendar c, int add) {
		return new DateFormatSymbols().getShortMonths()[shift(c, add).get(Calendar.MONTH)];
	}

	private static String title(Calendar c, int add) {
		return shift(c, add).get(Calendar.YEAR) + "-" + (shift(c, add).get(Calendar.MONTH) + 1);
	}

	private static void touch(View view, int action, float x) {
		// The event goes straight to the view's touch listener at y 100, without normal touch
		// dispatch.
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	private static MainActivity editor(int id, Calendar date) {
		Bundle extras = new Bundle();
		extras.putInt("schedule_id", id);
		extras.putString("selected_date", DateConvertUtil.convertCalendarToString(date));
		return launch("AddScheduleMyView", extras);
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static String text(MainActivity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static ScheduleModel row(int id) {
		return DbUnit.getInstance(app()).getScheduleById(id);
	}

	@Test
	public void monthCalendarShowsCountsAndChangesMonth() {
		// Two schedules today, one on the other date and one on the 15th of next month, so
		// per-cell counts can be checked in both months.
		addSchedule("Dentist", day(today, 9, 0), 0, null);
		addSchedule("Lunch", day(today, 12, 0), 0, null);
		addSchedule("Bank", day(other, 10, 0), 0, null);
		Calendar next = shift(now, 1);
		next.set(Calendar.DATE, 15);
		addSchedule("Trip", next, 0, null);
		MainActivity activity = launch(null, null);

		ViewGroup headers = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.calendar_view)).getChildAt(0);
		assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.SUNDAY], text(headers.getChildAt(0), R.id.date));
		assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.SATURDAY], text(headers.getChildAt(6), R.id.date));
		assertEquals(title(now, 0), text(activity, R.id.title));
		assertEquals(month(now, -1), text(activity, R.id.previous_month));
		assertEquals(month(now, 1), text(activity, R.id.next_month));

		View todayCell = cell(activity, now, today);
		assertEquals(String.valueOf(today), text(todayCell, R.id.date));
		// Only today's date cell carries the light blue background; the other date's cell has
		// none.
		assertEquals(activity.getColor(R.color.LIGHT_BLUE),
				((ColorDrawable) todayCell.findViewById(R.id.date).getBackground()).getColor());
		assertEquals("2 events", text(todayCell, R.id.title_content));
		assertEquals("1 event", text(cell(activity, now, other), R.id.title_content));
		assertNull(cell(activity, now, other).findViewById(R.id.date).getBackground());

		click(activity, R.id.next_month);
		assertEquals(title(now, 1), text(activity, R.id.title));
		assertEquals(month(now, 0), text(activity, R.id.previous_month));
		assertEquals("1 event", text(cell(activity, next, 15), R.id.title_content));
		// The 14th of next month shows no rows in its schedule area.
		assertEquals(0, ((ViewGroup) cell(activity, next, 14).findViewById(R.id.schedule)).getChildCount());

		// The first child of the content frame is the screen that receives the swipe.
		View screen = ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
		// A 50 px move leaves the month unchanged and a 100 px drag to the left shows the previous
		// month. Further movement in the same gesture changes nothing, and a new 80 px drag to the
		// right shows the next month.
		touch(screen, MotionEvent.ACTION_DOWN, 300);
		touch(screen, MotionEvent.ACTION_MOVE, 250);
		assertEquals(title(now, 1), text(screen, R.id.title));
		touch(screen, MotionEvent.ACTION_MOVE, 200);
		assertEquals(title(now, 0), text(screen, R.id.title));
		touch(screen, MotionEvent.ACTION_MOVE, 50);
		assertEquals(title(now, 0), text(screen, R.id.title));
		touch(screen, MotionEvent.ACTION_DOWN, 100);
		touch(screen, MotionEvent.ACTION_MOVE, 180);
		assertEquals(title(now, 1), text(screen, R.id.title));
	}

	@Test
	public void dayPopupListsTheDayAndOpensTheEditor() {
		// A weekly schedule made for next week still lists by its time of day.
		Calendar nextWeek = day(today, 8, 0);
		nextWeek.add(Calendar.DATE, 7);
		addSchedule("Gym", nextWeek, ScheduleModel.MAPPING_WEEK[now.get(Calendar.DAY_OF_WEEK)], null);
		ScheduleModel dentist = addSchedule("Dentist", day(today, 9, 0), 0, null);

		MainActivity activity = launch(null, null);
		// The other date has no schedules, so its popup shows the empty view and no rows.
		cell(activity, now, other).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.empty).getVisibility());
		assertEquals(0, ((ViewGroup) popup.findViewById(R.id.content)).getChildCount());
		popup.findViewById(R.id.cancel).performClick();
		assertFalse(popup.isShowing());

		cell(activity, now, today).performClick();
		popup = ShadowDialog.getLatestDialog();
		ViewGroup rows = (ViewGroup) popup.findViewById(R.id.content);
		assertEquals(View.GONE, popup.findViewById(R.id.empty).getVisibility());
		assertEquals(DateConvertUtil.showDate(now), ((TextView) popup.findViewById(R.id.date_title)).getText().toString());
		// Gym lists first by its 08:00 time, ahead of Dentist at 09:00.
		assertEquals(2, rows.getChildCount());
		assertEquals("Gym", text(rows.getChildAt(0), R.id.title));
		assertEquals("08:00", text(rows.getChildAt(0), R.id.time));
		assertEquals("Dentist", text(rows.getChildAt(1), R.id.title));
		// Adding from the popup closes it and starts the editor with id 0 and the popup's date.
		popup.findViewById(R.id.add_new_schedule).performClick();
		assertFalse(popup.isShowing());
		Intent add = nextStarted();
		assertEquals("AddScheduleMyView", add.getStringExtra("view_name"));
		assertEquals(0, add.getIntExtra("schedule_id", -1));
		assertTrue(add.getStringExtra("selected_date").startsWith(DateConvertUtil.convertCalendarToString(now).substring(0, 10)));

		// Reopening today's popup and tapping its second row, Dentist, starts the editor with
		// Dentist's id.
		cell(activity, now, today).performClick();
		popup = ShadowDialog.getLatestDialog();
		((ViewGroup) popup.findViewById(R.id.content)).getChildAt(1).performClick();
		assertFalse(popup.isShowing());
		assertEquals(dentist.getId(), nextStarted().getIntExtra("schedule_id", -1));
	}

	@Test
	public void addScheduleSavesAndRegistersTodaysAlarms() {
		ScheduleModel late = addSchedule("Late call", day(today, 23, 58), 0, null);
		// Early, at 00:00, is already past and gets no alarm, so only Late call and the new Pay
		// rent are expected.
		addSchedule("Early", day(today, 0, 0), 0, null);
		MainActivity activity = editor(0, now);
		TimePicker picker = (TimePicker) activity.findViewById(R.id.timePicker);
		assertEquals(now.get(Calendar.HOUR_OF_DAY), (int) picker.getCurrentHour());
		picker.setCurrentHour(3);
		// pick_now sets the picker back to the current hour after it was moved to 3.
		click(activity, R.id.pick_now);
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) picker.getCurrentHour());
		// A new schedule starts as non-repeating, with the weekday boxes disabled.
		assertTrue(activity.findViewById(R.id.non_repeat).isEnabled());
		assertFalse(activity.findViewById(R.id.repeat_mon).isEnabled());

		((EditText) activity.findViewById(R.id.title_text)).setText("Pay rent");
		picker.setCurrentHour(23);
		picker.setCurrentMinute(59);
		click(activity, R.id.add);
		assertTrue(activity.isFinishing());
		assertEquals("Schedule added.", ShadowToast.getTextOfLatestToast());
		// Early and Late call already fill the day, and the new 23:59 schedule is expected third.
		ScheduleModel saved = DbUnit.getInstance(app()).getOneDayScheduleByDate(now.getTime()).get(2);
		assertEquals("Pay rent", saved.getTitle());
		assertEquals(0, saved.getRepeat());
		assertEquals(day(today, 23, 59).getTime(), saved.getDate());

		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// The earliest alarm is Late call at 23:58, registered as a wake-up alarm.
		ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(day(today, 23, 58).getTimeInMillis(), first.triggerAtTime);
		assertEquals(late.getId(), shadowOf(first.operation).getSavedIntent().getIntExtra("schedule_id", 0));
		assertEquals(AlarmManager.RTC_WAKEUP, first.type);

		// An untouched editor closes on back; one with a typed title asks first and closes only on
		// the alert's positive button.
		activity = editor(0, now);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		activity = editor(0, now);
		((EditText) activity.findViewById(R.id.title_text)).setText("Half");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void repeatBitsFollowTheDayBoxes() {
		Calendar date = at(2030, 4, 6, 10, 0);
		MainActivity activity = editor(0, date);
		// Unticking non_repeat enables the weekday boxes.
		click(activity, R.id.non_repeat);
		assertTrue(activity.findViewById(R.id.repeat_mon).isEnabled());
		click(activity, R.id.repeat_mon);
		click(activity, R.id.repeat_wed);
		click(activity, R.id.add);
		// Monday and Wednesday together store 10 in the repeat field.
		assertEquals(10, DbUnit.getInstance(app()).getOneDayScheduleByDate(date.getTime()).get(0).getRepeat());

		Calendar date2 = at(2030, 4, 20, 10, 0);
		activity = editor(0, date2);
		click(activity, R.id.non_repeat);
		click(activity, R.id.repeat_fri);
		// Ticking non_repeat again disables the boxes, and the saved repeat is 0 even though
		// Friday had been ticked.
		click(activity, R.id.non_repeat);
		assertFalse(activity.findViewById(R.id.repeat_fri).isEnabled());
		click(activity, R.id.add);
		ScheduleModel saved = DbUnit.getInstance(app()).getOneDayScheduleByDate(date2.getTime()).get(0);
		assertEquals(0, saved.getRepeat());
		// The saved date keeps the editor's 10:00 on the given day.
		assertEquals(date2.getTime(), saved.getDate());
	}

	@Test
	public void voiceNoteRecordsPlaysAndDeletes() throws Exception {
		MainActivity activity = editor(0, at(2030, 4, 6, 10, 20));
		TextView recode = (TextView) activity.findViewById(R.id.recode);
		// One button records, stops, plays and stops again, and its text shows which state it is
		// in.
		click(activity, R.id.recode);
		assertEquals("Stop", recode.getText().toString());
		waitFor(() -> "00:01".equals(text(activity, R.id.recode_time)));
		// This is the file that delete must remove later.
		File file = recording();
		click(activity, R.id.recode);
		assertEquals("Play", recode.getText().toString());
		assertEquals("00:03", text(activity, R.id.recode_time));
		assertTrue(activity.findViewById(R.id.delete).isEnabled());

		// Delete is disabled while the recording plays.
		click(activity, R.id.recode);
		assertEquals("Stop", recode.getText().toString());
		assertFalse(activity.findViewById(R.id.delete).isEnabled());
		waitFor(() -> PlayVoiceUtil.getBeforePlayVoiceUtil() != null);
		click(activity, R.id.recode);
		assertEquals("Play", recode.getText().toString());

		// Delete removes the file and resets both the button and the timer.
		click(activity, R.id.delete);
		assertFalse(file.exists());
		assertEquals("Record", recode.getText().toString());
		assertEquals("00:00", text(activity, R.id.recode_time));
		assertEquals("Recording deleted.", ShadowToast.getTextOfLatestToast());

		// Stopping straight after starting, with no recording() call in between, reports failure
		// and returns the button to Record.
		click(activity, R.id.recode);
		click(activity, R.id.recode);
		assertEquals("Recording failed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Record", recode.getText().toString());
		// Saved after its recording was deleted, the schedule keeps no voice.
		click(activity, R.id.add);
		assertNull(DbUnit.getInstance(app()).getOneDayScheduleByDate(at(2030, 4, 6, 0, 0).getTime()).get(0).getVoicePath());

		// Two schedules recorded for one day from the same calendar screen keep their own voices.
		MainActivity calendar = launch(null, null);
		// Each round opens the editor from today's popup, records and saves; the two saved voice
		// paths must differ.
		for (String title : new String[] { "A", "B" }) {
			cell(calendar, now, today).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.add_new_schedule).performClick();
			MainActivity editor = openNext();
			((EditText) editor.findViewById(R.id.title_text)).setText(title);
			click(editor, R.id.recode);
			waitFor(() -> "00:01".equals(text(editor, R.id.recode_time)));
			recording();
			click(editor, R.id.recode);
			click(editor, R.id.add);
		}
		List<ScheduleModel> saved = DbUnit.getInstance(app()).getOneDayScheduleByDate(now.getTime());
		assertNotEquals(saved.get(0).getVoicePath(), saved.get(1).getVoicePath());

		// Closing the screen while it records ends the timer.
		ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup();
		// A fresh controller on the same editor intent starts recording so it can be destroyed in
		// the middle of a recording.
		click(closing.get(), R.id.recode);
		waitFor(() -> "00:01".equals(text(closing.get(), R.id.recode_time)));
		closing.pause().stop().destroy();
		// Sleeping past one timer second and idling still leaves 00:01, so the timer stopped when
		// the activity was destroyed.
		Thread.sleep(1500);
		idle();
		assertEquals("00:01", text(closing.get(), R.id.recode_time));
	}

	@Test
	public void editAndDeleteSchedule() throws Exception {
		Calendar date = at(2030, 4, 6, 7, 30);
		// Repeat 10 is Monday plus Wednesday, so the editor opens with the Wednesday box ticked
		// and non_repeat clear.
		ScheduleModel swim = addSchedule("Swim", date, 10, voiceFile("swim.3gp").getAbsolutePath());
		File voice = voiceFile("run.3gp");
		ScheduleModel run = addSchedule("Run", at(2030, 4, 6, 18, 0), 0, voice.getAbsolutePath());

		MainActivity activity = editor(swim.getId(), date);
		EditText title = (EditText) activity.findViewById(R.id.title_text);
		assertEquals("Swim", title.getText().toString());
		// An existing schedule shows Save on the add button, and Play because it already has a
		// voice.
		assertEquals("Save", text(activity, R.id.add));
		assertEquals("Play", text(activity, R.id.recode));
		assertEquals(7, (int) ((TimePicker) activity.findViewById(R.id.timePicker)).getCurrentHour());
		assertTrue(((CheckBox) activity.findViewById(R.id.repeat_wed)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.non_repeat)).isChecked());
		title.setText("Swim laps");
		click(activity, R.id.add);
		assertEquals("Schedule saved.", ShadowToast.getTextOfLatestToast());
		assertEquals("Swim laps", row(swim.getId()).getTitle());
		assertEquals(10, row(swim.getId()).getRepeat());
		// Saving Swim leaves the other schedule on that day untouched.
		assertEquals("Run", row(run.getId()).getTitle());

		// Run gets an alarm so its deletion has something to cancel; no alarms remain afterwards.
		new AlertClockUnit(app()).registAlert(run);
		activity = editor(run.getId(), at(2030, 4, 6, 12, 0));
		click(activity, R.id.delete_schedule);
		// Delete waits for confirmation, so the row stays until the positive button is pressed.
		assertNotNull(row(run.getId()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(row(run.getId()));
		// Deleting the schedule also removes its voice file.
		assertFalse(voice.exists());
		assertTrue(activity.isFinishing());
		assertNotNull(row(swim.getId()));
		assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

		// Cancel on a new schedule with a recording drops the recording and closes the editor.
		activity = editor(0, date);
		click(activity, R.id.recode);
		File draft = recording();
		click(activity, R.id.recode);
		click(activity, R.id.delete_schedule);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(draft.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playsVoiceFromPopupAndAdapter() throws Exception {
		addSchedule("Call mom", day(today, 8, 0), 0, voiceFile("mom.3gp").getAbsolutePath());
		addSchedule("Buy milk", day(today, 9, 0), 0, null);
		MainActivity activity = launch(null, null);
		cell(activity, now, today).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		ViewGroup rows = (ViewGroup) popup.findViewById(R.id.content);
		TextView play = (TextView) rows.getChildAt(0).findViewById(R.id.play);
		// The schedule without a voice has its play button disabled in the popup.
		assertFalse(rows.getChildAt(1).findViewById(R.id.play).isEnabled());
		play.performClick();
		assertNotNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		assertEquals("Stop", play.getText().toString());
		// Four seconds of main-looper time let the short voice end; the button returns to Play and
		// the current player is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Play", play.getText().toString());
		assertNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		// Two clicks in a row start and then stop the voice.
		play.performClick();
		play.performClick();
		assertEquals("Play", play.getText().toString());
		assertNull(PlayVoiceUtil.getBeforePlayVoiceUtil());

		ScheduleAdapter adapter = new ScheduleAdapter(activity);
		assertEquals(2, adapter.getCount());
		TextView adapterPlay = (TextView) adapter.getView(0, null, null).findViewById(R.id.play);
		// The popup's voice loses the focus after the adapter's has started: the adapter's stays current.
		play.performClick();
		// The last focus request belongs to the popup's voice, captured before the adapter asks
		// for its own.
		AudioManager.OnAudioFocusChangeListener popupFocus = shadowOf((AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		adapterPlay.performClick();
		popupFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("Play", play.getText().toString());
		// The focus loss stops only the popup's voice; the adapter's keeps playing and stays
		// current.
		assertNotNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		assertEquals("Stop", adapterPlay.getText().toString());
		adapterPlay.performClick();
		assertEquals("Play", adapterPlay.getText().toString());
		assertNull(PlayVoiceUtil.getBeforePlayVoiceUtil());
		adapterPlay.performClick();
		// The adapter's voice also ends by itself within four seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Play", adapterPlay.getText().toString());
		// On the voiceless row, the adapter's play button answers with a toast.
		adapter.getView(1, null, null).findViewById(R.id.play).performClick();
		idle();
		assertEquals("No voice file.", ShadowToast.getTextOfLatestToast());
	}
}
