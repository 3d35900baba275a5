/*
 * Deletes every schedule returned by the database history, removing each one's voice file and then
 * its row, while a horizontal progress dialog counts the deletions. The list is read once in the
 * constructor, and the dialog's maximum is its size. When the task finishes, it sends message 105
 * to the activity's handler and dismisses the dialog.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import java.io.File;
import java.util.List;

public class ShowProgressDialogUtil extends
		AsyncTask<Integer, Integer, Integer> {
	ProgressDialog progressDialog;
	private BaseActivity baseActivity;
	DbUnit dbUnit;
	List<ScheduleModel> list;
	String progressDialogMessage;

	/**
	 * Lets other code publish a progress value through the same onProgressUpdate path.
	 */
	public void setProgress(int i) {
		this.publishProgress(i);
	}

	public ShowProgressDialogUtil(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
		dbUnit = DbUnit.getInstance(baseActivity);
		// Read once, on the constructing thread; rows added later are not part of this run.
		list = dbUnit.getHistory();
		progressDialogMessage = baseActivity
				.getString(R.string.data_deleting);
	}

	@Override
	protected Integer doInBackground(Integer... arg) {
		// The message text is set only in onProgressUpdate, so publishing 0 first shows it before
		// the first delete.
		publishProgress(0);
		for (int i = 0; i < list.size(); i++) {
			ScheduleModel model = list.get(i);
			if (model.getVoicePath() != null) {
				// delete voice file
				File file = new File(model.getVoicePath());
				if (file.exists()) {
					// The result of delete is ignored, and the row is removed either way.
					file.delete();
				}
			}
			// delete db data
			dbUnit.deleteScheduleModel(model.getId());

			// Progress counts finished items, so after 3 of 5 deletions the dialog shows 3/5.
			publishProgress(i + 1);
		}
		// Returns the first execute argument unchanged, so execute needs at least one argument;
		// onPostExecute does not use it.
		return arg[0];
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(baseActivity);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(list.size());
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		progressDialog.setProgress(values[0]);
		progressDialog.setMessage(progressDialogMessage);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// The handler is told before the dialog is dismissed.
		baseActivity.myHandler
				.sendEmptyMessage(105);
		progressDialog.dismiss();
	}
}
