/*
 * One schedule row inside the PopupSchedule dialog, showing time and title with play and share
 * buttons. setModel must follow construction: it stores the model and parent dialog. It wires play
 * only when the voice file exists on disk. Share closes the day dialog and opens PopupShareToWhich
 * for this schedule's id.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;

import java.io.File;

public class ScheduleItemView extends LinearLayout implements
		android.view.View.OnClickListener,MediaPlayer.OnCompletionListener {
	private Button play;
	private Button share;
	private ScheduleModel model;
	private PopupSchedule parent;
	PlayVoiceUtil playVoiceUtil;
	BaseActivity baseActivity;

	public ScheduleItemView(Context context) {
		super(context);
		// The context must be a BaseActivity, since it is cast and used for strings and dialogs.
		baseActivity=(BaseActivity)context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.schedule_item, this);
		play = findViewById(R.id.play);
		share=findViewById(R.id.share);
		// Share is wired here, but play only in setModel, after the voice file has been checked.
		share.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == play) {
			// The label acts as state: play starts the voice, any other label stops it.
			if(baseActivity.getString(R.string.play).equals(play.getText())){
				if(play.getTag()!=null){
				// The tag holds the path string set in setModel; the file is checked again at
				// click time.
				File file=new File(play.getTag().toString());
				if(file.exists()){
				playVoiceUtil=new PlayVoiceUtil(baseActivity,this);
				playVoiceUtil.startPlaying(file.getAbsolutePath());
				play.setText(R.string.stop);
				}
				}
			}else{
				playVoiceUtil.onCompletion(null);
			}
		}else if(v==share){
			// The day dialog is closed first; setContentView comes before show because the share
			// dialog wires its buttons there.
			this.parent.dismiss();
			PopupShareToWhich pstw=new PopupShareToWhich(baseActivity, R.style.CustomDialogTheme,model.getId());
			pstw.setContentView(R.layout.popup_share_to_which);
			pstw.show();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		play.setText(R.string.play);
	}
	
	public void setModel(ScheduleModel model,PopupSchedule parent) {
		this.parent=parent;
		this.model = model;
		// A missing path or a missing file disables play, and its listener is never set.
		if (model.getVoicePath() != null) {
			File file=new File(model.getVoicePath());
			if(file.exists()){
			play.setTag(model.getVoicePath());
			play.setOnClickListener(this);
			}else{
				play.setEnabled(false);
			}
		}else{
			play.setEnabled(false);
		}
		TextView time = findViewById(R.id.time);
		time.setText(DateConvertUtil.showCalendarTime(model.getDate()));
		time.setTextColor(Color.WHITE);
		if(model.getTitle()!=null){
		TextView title = findViewById(R.id.title);
		title.setText(model.getTitle());
		}
		// A schedule already uploaded cannot be shared again: the button is disabled and
		// relabelled.
		if(model.isUploadToParse()){
			this.share.setEnabled(false);
			this.share.setText(R.string.button_shared);
		}
	}
}
