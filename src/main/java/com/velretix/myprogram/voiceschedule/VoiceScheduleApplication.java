package com.velretix.myprogram.voiceschedule;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse before any screen or receiver uses it.
 */
public class VoiceScheduleApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.enableLocalDatastore(this);
		Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
	}
}
