/*
 * Screen for creating, editing or deleting one voice schedule: time, title, weekly repeat days and
 * a recorded voice note. doOnCreate reads the launching extras, loads an existing schedule by id
 * and snapshots it in oldModel, then fills the widgets from the model. A single record button
 * cycles through recode, stop and play labels, and onClick picks its action from the current
 * label. While recording or playing, a background thread posts elapsed-time messages (what 1000)
 * to the activity handler. Saving copies the widget values into the model, removes the old alarm,
 * stores the row through DbUnit, re-registers today's alarms and finishes.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.AlertClockUnit;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;
import com.velretix.myprogram.voiceschedule.util.RecodeVoiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class AddScheduleMyView extends MyView implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, MediaPlayer.OnCompletionListener, TextWatcher {

	TextView titleDate;
	Button add;
	Button deleteSchedule;

	Button pickNow;
	TimePicker timePicker;
	/**
	 * Index 0 is the "no repeat" box; indexes 1 to 7 are Sunday to Saturday, matching the
	 * MAPPING_WEEK indexes used to read and build the repeat mask.
	 */
	CheckBox[] repeatDay = new CheckBox[8];
	EditText titleContent;

	Button recode;
	Button deleteRecode;
	TextView recodeTime;

	ScheduleModel model;
	/**
	 * Copy of the schedule as loaded, used to unregister its alarm after the model has been edited
	 * or deleted.
	 */
	ScheduleModel oldModel;

	Calendar selectedCalendar;
	File recodeFile;
	DbUnit dbUnit;
	RecodeVoiceUtil recodeVoiceUtil;
	PlayVoiceUtil playVoiceUtil;

	/**
	 * Set when a recording starts or the title differs from the model; it makes the back key ask
	 * for confirmation.
	 */
	boolean changed = false;
	Boolean isRecoding = false;
	boolean isPlaying = false;
	/**
	 * Counted up once a second by RecodeTimeThread and shown as mm:ss.
	 */
	int recodeSecond = 0;

	public AddScheduleMyView(BaseActivity baseActivity) {
		super(baseActivity);
		dbUnit = DbUnit.getInstance(baseActivity);
		recodeVoiceUtil = RecodeVoiceUtil.getInstance(baseActivity);
	}

	@Override
	public void doOnDestroy() {
		// The timer threads loop while these flags are set.
		isRecoding = false;
		isPlaying = false;
		// playVoiceUtil exists only after playback has been started once, hence the null check.
		recodeVoiceUtil.release();
		if (playVoiceUtil != null)
			playVoiceUtil.release();
	}

	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		Intent intent = baseActivity.getIntent();
		setViewByLayoutId(R.layout.add_schedule);

		// The launching intent must carry extras, and "selected_date" must be present, because
		// selectedCalendar is used below without a null check.
		Bundle bundle = intent.getExtras();

		// getInt returns 0 when the key is absent, so 0 means a new schedule.
		if (bundle.getInt("schedule_id") != 0) {
			model = dbUnit.getScheduleById(bundle.getInt("schedule_id"));
			oldModel = model.clone();
		}

		if (model == null) {
			model = new ScheduleModel();
		}

		// The day comes from the extra, but an existing schedule keeps its own hour and minute,
		// e.g. a schedule at 08:30 opened on another day shows 08:30 on that day.
		if (bundle.getString("selected_date") != null) {
			selectedCalendar = DateConvertUtil.convertDateByString(bundle
					.getString("selected_date"));
			if (model.getDate() != null) {
				Calendar tempCal = DateConvertUtil.convertDateToCalendar(model
						.getDate());
				selectedCalendar.set(Calendar.HOUR_OF_DAY,
						tempCal.get(Calendar.HOUR_OF_DAY));
				selectedCalendar.set(Calendar.MINUTE,
						tempCal.get(Calendar.MINUTE));
			}

		}
		titleDate = view.findViewById(R.id.title_date);
		// Title is the activity's title string, a dash and the unpadded day of month, e.g.
		// "...-5".
		StringBuilder sb = new StringBuilder();
		sb.append(baseActivity.generatorTitleString(selectedCalendar)).append(
				"-").append(selectedCalendar.get(Calendar.DAY_OF_MONTH));
		titleDate.setText(sb.toString());
		titleDate.setTextSize(20);

		deleteRecode = view.findViewById(R.id.delete);
		deleteRecode.setOnClickListener(this);
		deleteRecode.setEnabled(false);

		timePicker = view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(selectedCalendar
				.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(selectedCalendar.get(Calendar.MINUTE));

		titleContent = view.findViewById(R.id.title_text);
		titleContent.addTextChangedListener(this);
		if (model.getTitle() != null)
			titleContent.setText(model.getTitle());

		recode = view.findViewById(R.id.recode);
		recode.setOnClickListener(this);

		recodeTime = view.findViewById(R.id.recode_time);
		// For an existing voice file, generatorRecodeTime shows its duration and switches the
		// button to play; otherwise the label shows 00:00.
		if (model.getVoicePath() != null) {
			File voiceFile = new File(model.getVoicePath());
			generatorRecodeTime(voiceFile);
		} else
			recodeTime.setText(convertSecondToMinuteAndSecond(0));

		repeatDay[0] = view.findViewById(R.id.non_repeat);
		repeatDay[1] = view.findViewById(R.id.repeat_sun);
		repeatDay[2] = view.findViewById(R.id.repeat_mon);
		repeatDay[3] = view.findViewById(R.id.repeat_tue);
		repeatDay[4] = view.findViewById(R.id.repeat_wed);
		repeatDay[5] = view.findViewById(R.id.repeat_thu);
		repeatDay[6] = view.findViewById(R.id.repeat_fri);
		repeatDay[7] = view.findViewById(R.id.repeat_sat);
		for (int i = 1; i < repeatDay.length; i++) {
			// Weekday SUNDAY is 1
			repeatDay[i].setText(baseActivity.getWeekString(i - 1));
		}
		// The listener is attached before performClick so that checking box 0 also disables the
		// weekday boxes.
		repeatDay[0].setOnCheckedChangeListener(this);
		if (model.getRepeat() == ScheduleModel.NON_REPEAT) {
			repeatDay[0].performClick();
		} else {
			for (int i = 1; i < repeatDay.length; i++) {
				// Bit test per weekday, e.g. repeat 34 & MAPPING_WEEK[2] (2) is non-zero, so
				// Monday is checked.
				if ((model.getRepeat() & ScheduleModel.MAPPING_WEEK[i]) > 0)
					repeatDay[i].setChecked(true);
			}
		}

		add = view.findViewById(R.id.add);
		add.setOnClickListener(this);

		deleteSchedule = view.findViewById(R.id.delete_schedule);
		deleteSchedule.setOnClickListener(this);
		// A positive id means a stored row; the add button label set here is later compared with
		// R.string.add to choose the success message.
		if (model.getId() > 0) {
			add.setText(R.string.edit);
			deleteSchedule.setText(R.string.delete);
		}

		pickNow = view.findViewById(R.id.pick_now);
		pickNow.setOnClickListener(this);

	}

	/**
	 * Only acts when the file exists. It measures duration with a throwaway MediaPlayer opened on
	 * the model's voice path, truncates milliseconds to whole seconds and leaves the label
	 * unchanged for clips under one second. Any exception posts message 107, which doHandleMessage
	 * treats as a recording failure.
	 */
	private void generatorRecodeTime(File voiceFile) {
		if (voiceFile.exists()) {
			deleteRecode.setEnabled(true);
			recode.setText(R.string.play);
			try {
				MediaPlayer mPlayer = new MediaPlayer();
				FileInputStream fileInputStream = new FileInputStream(new File(
						model.getVoicePath()));
				mPlayer.setDataSource(fileInputStream.getFD());
				fileInputStream.close();
				mPlayer.prepare();
				int second = mPlayer.getDuration() / 1000;
				if (second > 0)
					recodeTime.setText(convertSecondToMinuteAndSecond(second));
				mPlayer.release();
			} catch (Exception e) {
				baseActivity.myHandler.sendEmptyMessage(107);
				e.printStackTrace();
			}
		}
	}

	// Formats seconds as "mm:ss"
	private String convertSecondToMinuteAndSecond(int second) {
		StringBuilder sb = new StringBuilder();

		// E.g. 125 seconds gives min 2 and sec 5, "02:05"; 100 minutes or more print three digits.
		int min = second / 60;
		if (min < 10)
			sb.append("0").append(min);
		else
			sb.append(min);
		sb.append(":");
		int sec = second % 60;
		if (sec < 10)
			sb.append("0").append(sec);
		else
			sb.append(sec);
		return sb.toString();
	}

	@Override
	public void doOnStart() {
	}

	@Override
	public void doOnResume() {
	}

	@Override
	public void doOnPause() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_now:
			Calendar now = Calendar.getInstance();
			timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
			break;

		case R.id.recode:
			// The button label selects the mode: recode starts a recording, stop ends recording or
			// playback, anything else (play) starts playback.
			if (baseActivity.getString(R.string.recode).equals(recode.getText())) {
				recode.setText(baseActivity.getString(R.string.stop));
				changed = true;
				isRecoding = true;
				isPlaying = false;
				recodeSecond = 0;
				// The file name is derived from the moment the recording starts, with a "3gp" extension.
				recodeFile = baseActivity.getFileStreamPath(DateConvertUtil
						.convertCalendarToStringForFileName(Calendar.getInstance(),
								"3gp"));
				recodeVoiceUtil.startRecording(recodeFile.getAbsolutePath());
				new RecodeTimeThread().start();
			} else if (baseActivity.getString(R.string.stop).equals(
					recode.getText())) {
				// Stopping keeps the new file only if the recorder wrote it; otherwise a 102
				// message carries the failure text and the button returns to recode.
				if (isRecoding) {
					synchronized (isRecoding) {
						isRecoding = false;
						recodeVoiceUtil.stopRecording();
						if (recodeFile.exists()) {
							model.setVoicePath(recodeFile.getAbsolutePath());
							recode.setText(R.string.play);
							generatorRecodeTime(recodeFile);
						} else {
							Message msg = new Message();
							msg.obj = baseActivity
									.getString(R.string.toost_recode_fail);
							msg.what = 102;
							baseActivity.myHandler.sendMessage(msg);
							recode.setText(R.string.recode);
						}
					}
				}
				// Ends playback the same way a finished clip does, releasing the player and
				// restoring the play label.
				if (isPlaying) {
					onCompletion(null);
				}
			} else {
				// Delete is disabled while playing so the file stays in place until onCompletion
				// re-enables it.
				if (model.getVoicePath() != null) {
					isPlaying = true;
					recode.setText(R.string.stop);
					new PlayTimeThread().start();
					deleteRecode.setEnabled(false);
				}
			}
			break;

		// A file that is already gone is treated like a successful delete; in both cases message
		// 102 carries the toast text.
		case R.id.delete:
			if (model.getVoicePath() != null) {
				Message msg = new Message();
				msg.what = 102;
				File file = new File(model.getVoicePath());
				if (file.exists()) {
					if (file.delete()) {
						model.setVoicePath(null);
						msg
								.obj = baseActivity
								.getString(R.string.toost_delete_file_success);
						deleteRecode.setEnabled(false);
						recode.setText(R.string.recode);
						recodeTime
								.setText(convertSecondToMinuteAndSecond(0));
					} else {
						msg.obj = baseActivity
								.getString(R.string.toost_delete_file_fail);
						deleteRecode.setEnabled(true);
					}
				} else {
					model.setVoicePath(null);
					msg.obj = baseActivity
							.getString(R.string.toost_delete_file_success);
					deleteRecode.setEnabled(false);
					recode.setText(R.string.recode);
					recodeTime.setText(convertSecondToMinuteAndSecond(0));
				}

				baseActivity.myHandler.sendMessage(msg);
			}
			break;

		case R.id.add:
			baseActivity.keyboardHide(titleContent);
			// A running recording is stopped first through the stop branch so the new voice path
			// is in the model before it is saved.
			if (baseActivity.getString(R.string.stop).equals(
					recode.getText().toString())) {
				recode.performClick();
			}
			selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker
					.getCurrentHour());
			selectedCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			model.setDate(selectedCalendar);
			model.setTitle(titleContent.getEditableText().toString());
			model.setRepeat(calculateRepeat());
			Message msg = new Message();
			msg.what = 102;
			AlertClockUnit alertClockUnit = new AlertClockUnit(baseActivity);
			// The old alarm must be removed before saving, since oldModel still holds the time and
			// repeat it was registered with.
			if (model.getId() > 0)
				alertClockUnit.unregistAlert(oldModel);

			model = dbUnit.saveOrUpdateScheduleModel(model);
			// After saving, a positive id is taken as success; the add or edit text depends on the
			// button label set in doOnCreate.
			if (model.getId() > 0) {
				if (add.getText().toString().equals(
						baseActivity.getString(R.string.add))) {
					msg.obj = baseActivity
							.getString(R.string.toost_add_schedule_success);
				} else {
					msg.obj = baseActivity
							.getString(R.string.toost_edit_schedule_success);
				}
			} else
				msg.obj = baseActivity
						.getString(R.string.toost_add_schedule_fail);
			baseActivity.myHandler.sendMessage(msg);
			Log.d(TAG, "regiest today schedules not occur.");
			alertClockUnit.registTodayAfterNow();

			baseActivity.finish();

			break;
		case R.id.delete_schedule:
			// Confirmation is asked only when there is a voice file or stored row to remove;
			// otherwise the screen simply closes.
			if (model.getVoicePath() != null || model.getId() != 0)
				baseActivity.showAlertWithTwoButton(baseActivity.getText(
						R.string.alert_sure_delete_title).toString(),
						baseActivity.getText(R.string.alert_sure_delete)
								.toString(), sureDelete);
			else
				baseActivity.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns 0 when the "no repeat" box is checked, whatever the weekday boxes hold; otherwise
	 * ORs the checked days, e.g. Monday and Friday give 2 | 32 = 34. With no box checked the
	 * result is also 0.
	 */
	private int calculateRepeat() {
		int repeat = ScheduleModel.NON_REPEAT;
		if (!repeatDay[0].isChecked()) {
			for (int i = 1; i < repeatDay.length; i++) {
				if (repeatDay[i].isChecked())
					repeat |= ScheduleModel.MAPPING_WEEK[i];
			}
		} 
		return repeat;
	}

	/**
	 * Starts playback unless a recording is running, then posts the elapsed time from 00:00 each
	 * second until onCompletion clears isPlaying.
	 */
	private class PlayTimeThread extends Thread {
		Pair<TextView, String> pair = null;
		int playTime = 0;

		@Override
		public void run() {
			try {
				if (!isRecoding) {
					playVoiceUtil = new PlayVoiceUtil(baseActivity,
							AddScheduleMyView.this);
					playVoiceUtil.startPlaying(model.getVoicePath());
				}
				while (isPlaying) {
					pair = Pair.create(recodeTime, convertSecondToMinuteAndSecond(playTime));
					Message msg = new Message();
					msg.what = 1000;
					msg.obj = pair;
					baseActivity.myHandler.sendMessage(msg);
					Thread.sleep(1000);
					playTime++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sleeps before each tick, so the first posted time is 00:01. The flag is checked again inside
	 * the lock so no tick is posted after the stop branch has cleared it and shown the file's real
	 * duration.
	 */
	private class RecodeTimeThread extends Thread {
		Pair<TextView, String> pair = null;

		@Override
		public void run() {
			try {
				while (isRecoding) {
					Thread.sleep(1000);
					recodeSecond++;
					pair = Pair.create(recodeTime, convertSecondToMinuteAndSecond(recodeSecond));
					Message msg = new Message();
					msg.what = 1000;
					msg.obj = pair;
					synchronized (isRecoding) {
						if (isRecoding)
							baseActivity.myHandler.sendMessage(msg);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean doOnBackKeyPress() {
		if (changed) {
			baseActivity
					.showAlertWithTwoButton(
							baseActivity.getText(R.string.alert_exit_sure_title)
									.toString(), baseActivity.getText(
									R.string.alert_exit_sure).toString(),
							sureExit);
		} else
			baseActivity.finish();
		return true;
	}

	private DialogInterface.OnClickListener sureExit = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				baseActivity.finish();
			}
		}
	};

	private DialogInterface.OnClickListener sureDelete = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Removes the voice file, then the stored row and its registered alarm, before
			// closing.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				if (model.getVoicePath() != null) {
					File file = new File(model.getVoicePath());
					if (file.exists())
						file.delete();
				}
				if (model.getId() > 0) {
					dbUnit.deleteScheduleModel(model.getId());
					new AlertClockUnit(baseActivity).unregistAlert(oldModel);
				}
				baseActivity.finish();
			}
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the "no repeat" box matters; weekday boxes keep their checked state while disabled,
		// and calculateRepeat ignores them.
		if (buttonView == repeatDay[0]) {
			for (int i = 1; i < repeatDay.length; i++) {
				if (isChecked)
					repeatDay[i].setEnabled(false);
				else
					repeatDay[i].setEnabled(true);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		isPlaying = false;
		if (playVoiceUtil != null)
			playVoiceUtil.release();
		recode.setText(R.string.play);
		deleteRecode.setEnabled(true);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The setText in doOnCreate also fires this, but its text equals the model title, so
		// loading alone does not mark the screen changed.
		if (!s.toString().equals(model.getTitle()))
			changed = true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void doHandleMessage(Message msg) {
		switch (msg.what) {
		// Shows the failure text, stops any recording or playback through the record button, then
		// removes the voice file through the delete button.
		case 107:
			Message msg2 = new Message();
			msg2.obj = baseActivity.getString(R.string.recode_fail);
			msg2.what = 102;
			baseActivity.myHandler.sendMessage(msg2);
			if (isRecoding || isPlaying) {
				recode.performClick();
			}
			deleteRecode.performClick();
			break;

		default:
			break;
		}
	}

	@Override
	public void doOnConfigurationChanged(Configuration newConfig) {
		// A configuration change stops any recording or playback by simulating a click on the
		// record button.
		if (isRecoding || isPlaying) {
			recode.performClick();
		}
	}

	@Override
	public void doSetRequestedOrientation(int requestedOrientation) {
		// Same as a configuration change: an orientation request stops any recording or playback
		// first.
		if (isRecoding || isPlaying) {
			recode.performClick();
		}
	}

}
