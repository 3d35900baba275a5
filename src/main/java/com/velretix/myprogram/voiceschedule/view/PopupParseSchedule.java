/*
 * Shows one shared schedule held as a ParseObject in a dialog and acts on it. setpObject runs
 * init, which looks up views, so the content view has to be set first. isMySchedule picks the
 * mode. Your own schedule shows who it is shared with, its download count, and buttons to update
 * sharing or delete it. Someone else's schedule shows buttons to insert it locally or never show
 * it again. Play fetches the voice file on a worker thread and then plays it from this dialog's
 * handler. Delete, never show and insert each drop the object from the caller's list before
 * dismissing.
 */
package com.velretix.myprogram.voiceschedule.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.AlertClockUnit;
import com.velretix.myprogram.voiceschedule.util.DateConvertUtil;
import com.velretix.myprogram.voiceschedule.util.ParseFileUnit;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class PopupParseSchedule extends Dialog implements
		android.view.View.OnClickListener,MediaPlayer.OnCompletionListener {
	private static final String LOG_TAG="VoiceSchedule-PopupParseSchedule";
	Button play;
	Button delete;
	Button updateFriend;
	Button insert;
	Button neverShow;
	ParseObject pObject;
	ParseFile voiceParseFile;
	File voiceFile;
	PlayVoiceUtil playVoiceUtil;
	DbUnit dbUnit;
	/**
	 * Chooses which button area init hides and which buttons get listeners, so only one mode's
	 * buttons are live.
	 */
	boolean isMySchedule=false;
	/**
	 * List shared with the caller, set only by the three-argument constructor; entries are removed
	 * from it in place.
	 */
	List<ParseObject> parentList;
	private BaseActivity baseActivity;
	/**
	 * Message code used by this dialog's own myHandler, not by the activity's handler.
	 */
	private final static int HANDLE_WHAT_PLAY_VOICE_FILE=70001;
    
    /**
     * Runs only on the positive button. It deletes the server object in the background and then
     * updates the local list without waiting for the deletion to finish.
     */
    private DialogInterface.OnClickListener sureDelete=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE==which){
				PopupParseSchedule.this.pObject.deleteInBackground();
				removeScheduleFromParentList();
		        dismiss();
			}
		}
	};
	/**
	 * On the positive button, marks the object as never downloaded and removes it from the list,
	 * so it leaves the caller's view at once.
	 */
	private DialogInterface.OnClickListener sureNeverShow=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE==which){
				ParseUnit.setNeverDownload(baseActivity, pObject);
				removeScheduleFromParentList();
				dismiss();
			}
		}
	};

	public PopupParseSchedule(BaseActivity context, int theme) {
		super(context, theme);
		this.baseActivity=context;
        this.dbUnit=DbUnit.getInstance(baseActivity);
	}
	
	/**
	 * Both values must be set before init runs, because init reads them to fill the views and
	 * choose the mode.
	 */
	public void setpObject(ParseObject pObject,boolean isMySchedule) {
		this.pObject = pObject;
		this.isMySchedule=isMySchedule;
		init();
	}

	public PopupParseSchedule(BaseActivity context, int theme,List<ParseObject> list) {
		this(context, theme);
		this.parentList=list;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	/**
	 * Reads the keys creatorName, title, scheduleTime and voiceFile; the title is only set when
	 * present, otherwise the layout's text stays.
	 */
	private void init() {
		TextView creator=findViewById(R.id.creator);
		creator.setText(pObject.getString("creatorName"));
		TextView title=findViewById(R.id.title);
		if(pObject.getString("title")!=null){
		title.setText(pObject.getString("title"));
		}
		TextView date=findViewById(R.id.date);
		date.setText(DateConvertUtil.convertCalendarToString(pObject.getDate("scheduleTime")));
		voiceParseFile=pObject.getParseFile("voiceFile");
		play=findViewById(R.id.play);
		play.setOnClickListener(this);
		
		// The new label no longer matches the play string, so onClick never takes the download
		// branch for this dialog.
		if(voiceParseFile==null){
			play.setEnabled(false);
			play.setText(R.string.button_no_voice_file);
		}
		
		if(!isMySchedule){
			//other people's schedule format,so hide unused item
			View myShareArea=findViewById(R.id.my_share_area);
			myShareArea.setVisibility(View.GONE);
			
			View myScheduleButtonArea=findViewById(R.id.my_schedule_button_area);
			myScheduleButtonArea.setVisibility(View.GONE);
			
			insert=findViewById(R.id.insert);
			insert.setOnClickListener(this);
			
			neverShow=findViewById(R.id.never_show);
			neverShow.setOnClickListener(this);
		}else{
			TextView shareToName=findViewById(R.id.share_to_names);
			// Each name list is shown one entry per line through convertListToString.
			List<String> list=pObject.getList("shareToNames");
			shareToName.setText(convertListToString(list));
			
			TextView downloadCount=findViewById(R.id.download_count);
			downloadCount.setText(String.valueOf(pObject.getInt("downloadCount")));
			
			TextView downloadNames=findViewById(R.id.download_names);
			list=pObject.getList("downloadUserNames");
			downloadNames.setText(convertListToString(list));
			
			View friendScheduleButtonArea=findViewById(R.id.friend_schedule_button_area);
			friendScheduleButtonArea.setVisibility(View.GONE);
			
			updateFriend=findViewById(R.id.update_share_list);
			updateFriend.setOnClickListener(this);
			
			delete=findViewById(R.id.delete);
			delete.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == play) {
			// The button label doubles as play/stop state. A label of "play" starts a download,
			// and any other label stops the voice through the player's onCompletion.
			if(baseActivity.getString(R.string.play).equals(play.getText())){
			// Message 1 to the activity is paired with message 2, which myHandler sends once the
			// download thread reports back.
			baseActivity.myHandler.sendEmptyMessage(1);
			// download the voice file off the UI thread, then play it via myHandler
			new Thread(){
				public void run(){
					// voiceFile is written on this worker thread and read only after the message
					// reaches myHandler, so the read follows the write.
					voiceFile=ParseFileUnit.getParseFile(baseActivity,pObject.getObjectId(), voiceParseFile);
					myHandler.sendEmptyMessage(HANDLE_WHAT_PLAY_VOICE_FILE);
				}
			}.start();
			}else{
				// Stopping goes through onCompletion, so the label returns to play by the same
				// path as a natural end.
				playVoiceUtil.onCompletion(null);
			}
	    }else if(v==delete){
	    	baseActivity.showAlertWithTwoButton(
	    			baseActivity.getString(R.string.alert_delete_share_object_title),
	    			baseActivity.getString(R.string.alert_delete_share_object_content),
	    			sureDelete);
	    }else if(v==updateFriend){
	    	// The object is handed to the next screen through a static field rather than the
	    	// intent; the activity is finished after dismiss.
	    	BaseActivity.TEMP_PARSE_OBJECT=pObject;
			Intent intent = new Intent(baseActivity, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("view_name","FriendsMyView");
			Bundle bundle=new Bundle();
            bundle.putBoolean("friendsInstallApp", true);
            bundle.putBoolean("haveOldData", true);
            intent .putExtras(bundle);
			baseActivity.startActivity(intent);
			this.dismiss();
	        baseActivity.finish();
	    }else if(v==insert){
	    	//insert new schedule and set alarm clock
	    	ScheduleModel model=new ParseUnit(baseActivity).convertParseObjectToScheduleModel(pObject);
	    	ParseUnit.downloadSchedule(baseActivity, pObject);
	    	model=dbUnit.saveOrUpdateScheduleModel(model);
	    	
	    	AlertClockUnit alertClockUnit=new AlertClockUnit(baseActivity);
	    	Log.d(LOG_TAG, "regiest today schedules not occur.");
	    	// Registers alarms for today's schedules still to come, so an inserted schedule due
	    	// later today gets its clock.
	    	alertClockUnit.registTodayAfterNow();
	    	Message msg=new Message();
			msg.what=104;
			msg.obj = String.format(baseActivity.getString(R.string.alert_insert_schedule_success),
					                DateConvertUtil.convertCalendarToString(model.getDate()));
	    	baseActivity.myHandler.sendMessage(msg);
	    	
	    	this.removeScheduleFromParentList();
	    	this.dismiss();
	    }else if(v==neverShow){
	    	//ask before setting the never show flag
	    	baseActivity.showAlertWithTwoButton(
	    			baseActivity.getString(R.string.alert_never_show_title),
	    			baseActivity.getString(R.string.alert_never_show_content), 
	    			sureNeverShow);
	    }
	}
	
	/**
	 * Matches by identity (==), not equals, and stops at the first hit, so at most one entry is
	 * removed.
	 */
	private void removeScheduleFromParentList(){
		for(Iterator<ParseObject> it=parentList.iterator();it.hasNext();){
			ParseObject po=it.next();
    		if(po==pObject){
    			it.remove();
    			break;
    		}
    	}
	}
	
	/**
	 * Built on the constructing thread, so handleMessage runs there; the worker thread only posts
	 * to it.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_WHAT_PLAY_VOICE_FILE:
				// The activity gets message 2 whether or not the download worked; playback starts
				// only if the file exists.
				baseActivity.myHandler.sendEmptyMessage(2);
				if(voiceFile!=null&&voiceFile.exists()){
				playVoiceUtil=new PlayVoiceUtil(baseActivity,PopupParseSchedule.this);
				playVoiceUtil.startPlaying(voiceFile.getAbsolutePath());
				play.setText(R.string.stop);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Stops any playback before closing, then signals the activity with 60001 before the dialog
	 * goes away.
	 */
	@Override
	public void dismiss() {
		if(playVoiceUtil!=null){
		playVoiceUtil.stopPlaying();
		}
		baseActivity.myHandler.sendEmptyMessage(60001);
		super.dismiss();
	}
	
	/**
	 * Joins entries with CRLF and no trailing separator: ["a","b"] gives "a\r\nb", and an empty
	 * list gives "".
	 */
	private String convertListToString(List<String> list){
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<list.size();i++){
			sb.append(list.get(i));
			if(i!=list.size()-1){
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Restoring the play label re-arms the download branch in onClick.
		play.setText(R.string.play);
	}
}
