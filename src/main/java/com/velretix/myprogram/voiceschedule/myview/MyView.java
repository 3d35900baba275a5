/*
 * Base for screens hosted by a BaseActivity. The constructor caches the activity, the DbUnit and
 * FBUnit singletons and a LayoutInflater. Subclasses build their layout in doOnCreate through
 * setViewByLayoutId, which is what makes getView non-null. Hooks that aren't abstract default to
 * doing nothing, to false for the back key, true for menu items and -1 for the menu id.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.util.FBUnit;

public abstract class MyView {

	public static String TAG;

	protected View view;
	protected boolean showAD = true;
	protected BaseActivity baseActivity;
	protected DbUnit dbUnit;
	LayoutInflater layoutInflater;
	FBUnit fbUnit;
	
	protected ParseUser currentUser;
	
	public MyView(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
		// TAG is static, so each construction overwrites it with the newest subclass name, such as
		// VoiceSchedule--com.velretix.myprogram.voiceschedule.myview.MainMyView, for every
		// instance.
		MyView.TAG = "VoiceSchedule--" + this.getClass().getName();
		this.dbUnit = DbUnit.getInstance(baseActivity);
		layoutInflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fbUnit = FBUnit.getInstance(baseActivity);
	}

	public boolean isShowAD() {
		return showAD;
	}

	public View getView() {
		return view;
	}

	public boolean doOnOptionsItemSelected(MenuItem item) {
		return true;
	}

	public abstract void doOnCreate(Bundle savedInstanceState);

	public abstract void doOnDestroy();

	public abstract void doOnStart();

	public abstract void doOnResume();

	public abstract void doOnPause();

	/**
	 * Inflated with no parent; subclasses then call findViewById on the stored view.
	 */
	protected void setViewByLayoutId(int layoutId) {
		view = layoutInflater.inflate(layoutId, null);
	}

	public void doOnConfigurationChanged(Configuration newConfig) {
		
	}

	public boolean doOnBackKeyPress() {
		return false;
	}

	public void doHandleMessage(Message msg) {
		
	}

	public void doSetRequestedOrientation(int requestedOrientation) {
		
	}
	
	public int getMenuId() {
		return -1;
	}
	
	public void doOnActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	public String getString(int id) {
		return this.baseActivity.getString(id);
	}
	
	/**
	 * Schedule tab unless a subclass overrides this to mark its own tab.
	 */
	public int getActiveTabInt() {
		return R.id.tab_schedule;
	}
}
