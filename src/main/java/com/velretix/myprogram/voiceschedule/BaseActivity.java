/*
 * Gives every screen one shell: each Android callback does its base work and then goes to myView,
 * and myHandler turns message codes from any thread into dialogs, toasts or text changes before
 * myView sees the same message. Both navigation helpers start MainActivity with a view_name extra,
 * so that string picks the screen that opens. The other methods wrap dialogs, system services, and
 * display or date formatting for the views.
 */
package com.velretix.myprogram.voiceschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.myview.MyView;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.NotificationUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import ads.AdBannerView;

/**
 * Hosts one MyView: hands it the lifecycle, the back key, the options menu and every message of
 * myHandler, after handling the shared codes itself (1 and 2 the progress dialog, 102 a toast, 103
 * an alert that finishes, 104 an alert, 1000 a text for a TextView).
 */
public class BaseActivity extends Activity {

	/**
	 * Hands a schedule from PopupParseSchedule to the FriendsMyView it opens.
	 */
	public static ParseObject TEMP_PARSE_OBJECT;

	/**
	 * Stays null until a subclass sets it; every callback checks for null and then behaves like a
	 * plain Activity.
	 */
	protected MyView myView;
	/**
	 * Created by the first showProgressDialog call and reused after that.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Bound to the main looper, so messages sent from worker threads are handled on the UI thread;
	 * codes outside the switch do nothing here but still reach myView.
	 */
	public Handler myHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showProgressDialog();
				break;
			case 2:
				hideProgressDialog();
				break;
			case 102:
				showToastMessage(String.valueOf(msg.obj), Toast.LENGTH_SHORT);
				break;
			case 103:
				showAlertWithFinish(String.valueOf(msg.obj));
				break;
			case 104:
				showAlert(String.valueOf(msg.obj));
				break;
			case 1000:
				// The sender must put a Pair of TextView and String in obj; any other object fails
				// this cast with a ClassCastException.
				Pair<TextView, String> pair = (Pair<TextView, String>) msg.obj;
				pair.first.setText(pair.second);
				break;
			}
			// Runs after the switch, so myView also receives the shared codes: a 102 shows its
			// toast here and is then passed on.
			if (myView != null)
				myView.doHandleMessage(msg);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		if (myView != null)
			myView.doOnStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myView != null)
			myView.doOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myView != null)
			myView.doOnPause();
	}

	@Override
	protected void onDestroy() {
		// Dismissed first, since a dialog still showing on a destroyed activity leaks its window.
		hideProgressDialog();
		if (myView != null)
			myView.doOnDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (myView != null)
			myView.doOnConfigurationChanged(newConfig);
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
		if (myView != null)
			myView.doSetRequestedOrientation(requestedOrientation);
	}

	@Override
	public void onBackPressed() {
		// A true result from myView consumes the key; otherwise the default behaviour finishes the
		// activity.
		if (myView != null && myView.doOnBackKeyPress())
			return;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A menu id of -1 means the view has no menu.
		if (myView == null || myView.getMenuId() == -1)
			return super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(myView.getMenuId(), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When a view exists its answer is final and super is never asked.
		if (myView != null)
			return myView.doOnOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens MainActivity on the named view in place of this one.
	 */
	public void openActivity(String viewName) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("view_name", viewName);
		startActivity(intent);
		// Finishing takes this screen off the back stack, so back does not return to it.
		finish();
	}

	/**
	 * Opens the schedule editor for the model (null for a new one) on the given day.
	 */
	public void openAddScheduleIntent(ScheduleModel model, Calendar calendar) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("view_name", "AddScheduleMyView");
		// An id of 0 tells the editor it is making a new schedule.
		intent.putExtra("schedule_id", model == null ? 0 : model.getId());
		intent.putExtra("selected_date", DateConvertUtil.convertCalendarToString(calendar));
		// Unlike openActivity this does not finish, so the calling screen stays beneath the
		// editor.
		startActivity(intent);
	}

	public void showAlert(String text) {
		showAlert(text, null);
	}

	public void showAlert(String text, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	public void showAlertWithFinish(String text) {
		// Not cancelable, so back or an outside tap cannot close it; OK is the only way out, and
		// it finishes the activity.
		new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * Both buttons reach the listener, which tells them apart by BUTTON_POSITIVE.
	 */
	public void showAlertWithTwoButton(String title, String text,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).show();
	}

	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		// isShowing prevents a second show, and isFinishing skips showing on an activity whose
		// window is going away.
		if (!progressDialog.isShowing() && !isFinishing())
			progressDialog.show();
	}

	public void hideProgressDialog() {
		// Does nothing when no dialog was ever made or it is already hidden, so onDestroy can call
		// it unconditionally.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void showToastMessage(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/**
	 * Callable from worker threads: the toast goes through myHandler.
	 */
	public void showUpdateSuccessToast() {
		// myHandler treats code 102 as a short toast carrying this text.
		myHandler.obtainMessage(102, getString(R.string.toast_parse_update_success)).sendToTarget();
	}

	public boolean hasInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, and that case counts
		// as offline.
		return info != null && info.isConnected();
	}

	public void keyboardHide(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view attached to the window supplies the token.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Removes the schedule reminder that NotificationUtil posted.
	 */
	public void cleanNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotificationUtil.NOTIFICATION_ID);
	}

	/**
	 * {width, height} in pixels.
	 */
	public int[] getDisplaySize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public float convertPixelToDp(float px) {
		// Density is pixels per dp, so at a density of 2.0, 100 px gives 50 dp.
		return px / getResources().getDisplayMetrics().density;
	}

	/**
	 * month is Calendar's, 0 for January.
	 */
	public String getMonthString(int month) {
		// A negative month throws ArrayIndexOutOfBoundsException; 0 gives January's short name in
		// the default locale.
		return new DateFormatSymbols().getShortMonths()[month];
	}

	/**
	 * day is 0 for Sunday to 6 for Saturday.
	 */
	public String getWeekString(int day) {
		// getShortWeekdays is indexed by Calendar's day constants, which start at SUNDAY = 1 with
		// slot 0 unused, so day 0 reads index 1 (Sunday) and day 6 reads index 7 (Saturday).
		return new DateFormatSymbols().getShortWeekdays()[Calendar.SUNDAY + day];
	}

	/**
	 * The year and month as DateConvertUtil.showDate writes them, e.g. "2015-3".
	 */
	public String generatorTitleString(Calendar calendar) {
		// MONTH counts from 0, hence the + 1; the month is not padded, so October gives "2015-10".
		return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
	}

	/**
	 * Puts the ad banner into activity_main's ad area.
	 */
	public void setAd() {
		ViewGroup adArea = findViewById(R.id.ad_area);
		// Layouts without ad_area return null and get no banner.
		if (adArea != null)
			adArea.addView(new AdBannerView(this));
	}
}
