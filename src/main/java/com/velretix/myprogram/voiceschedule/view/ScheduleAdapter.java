/*
 * Builds the rows for one day's schedules up front and gives the list those prebuilt views,
 * ignoring convertView. refresh(Calendar) rebuilds the rows from the database. All play buttons
 * share one PlayVoiceUtil, so starting one row stops the row before it. playingButton records
 * which label onCompletion has to reset.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleAdapter extends BaseAdapter implements View.OnClickListener,MediaPlayer.OnCompletionListener{
	private static final String LOG_TAG="VoiceSchedule-ScheduleAdapter";
	/**
	 * Holds the built row views in display order; scheduleMap maps each of them to its model and
	 * is refilled with it.
	 */
	List<View> listView=new ArrayList<View>();
    Map<View,ScheduleModel>  scheduleMap=new HashMap<View,ScheduleModel>();
	LayoutInflater layoutInflater;
	PlayVoiceUtil playVoiceUtil;
	Button playingButton;
	DbUnit dbUnit;
	BaseActivity baseActivity;
	Calendar currentSelectDay;
	
	public ScheduleAdapter(BaseActivity activity){
		this.baseActivity=activity;
		this.dbUnit=DbUnit.getInstance(baseActivity);
		this.layoutInflater=LayoutInflater.from(baseActivity);
		refresh();
	}
	@Override
	public int getCount() {
		return listView.size();
	}
	@Override
	public Object getItem(int position) {
		return listView.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each position returns the same view object on every call, so rows are never recycled.
		return listView.get(position);
	}
	public void refresh(Calendar c){
		// Both collections are cleared before the query, so old rows never mix with the new day's
		// rows.
		listView.clear();
		scheduleMap.clear();
		currentSelectDay=c;
		List<ScheduleModel> listModel=dbUnit.getOneDayScheduleByDate(c.getTime());
		for(ScheduleModel model:listModel){
			 View view=generatorListItemView(model);
			 scheduleMap.put(view, model);
			 listView.add(view);
		}
	}
	private void refresh(){
		// The constructor starts on the current day.
		currentSelectDay=Calendar.getInstance();
		refresh(currentSelectDay);
	}
	private View generatorListItemView(ScheduleModel model){
		// Inflated with no parent, since the row is only attached when the list adds it.
		View view=layoutInflater.inflate(R.layout.schedule_item, null);
		TextView timeText=view.findViewById(R.id.time);
		timeText.setText(DateConvertUtil.showCalendarTime(model.getDate()));
		
		TextView titleText=view.findViewById(R.id.title);
		titleText.setText(model.getTitle());
		
		Button play=view.findViewById(R.id.play);
		// The model rides on the button's tag so onClick can find it without a lookup.
		play.setTag(model);
		play.setOnClickListener(this);
		
		return view;
	}
	@Override
	public void onClick(View v) {
		// The cast holds because only play buttons are given this listener.
		Button button=(Button)v;
		ScheduleModel model=(ScheduleModel)v.getTag();
		// The label serves as state: "play" starts the voice, "stop" stops it. A null tag is
		// ignored.
		if(model!=null&&baseActivity.getString(R.string.play).equals(button.getText().toString())){
			if(model.getVoicePath()!=null){
				// The row that played before is stopped first, and its label goes back to play.
				if(playVoiceUtil!=null)
					playVoiceUtil.onCompletion(null);
				playingButton=button;
				playVoiceUtil=new PlayVoiceUtil(baseActivity, this);
				playVoiceUtil.startPlaying(model.getVoicePath());
				button.setText(baseActivity.getString(R.string.stop));
			}else{
				//tip-not find voice file
				Message msg = new Message();
				msg.what = 102;
				msg.obj = baseActivity.getString(R.string.toost_not_find_voice_path);
				baseActivity.myHandler.sendMessage(msg);
				Log.d(LOG_TAG, "voice file path="+model.getVoicePath());
			}
		}else if(model!=null){
			// A labelled stop button means this row is playing, so the shared player is stopped
			// and onCompletion restores its label.
			playVoiceUtil.onCompletion(null);
		}
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resets only the button that started the latest playback.
		playingButton.setText(baseActivity.getString(R.string.play));
	}
}
