/*
 * Lists the groups held in the local store, in the chosen sort order. They pass through
 * ParseUnit.fillCanShareGroup when the intent sets GROUP_CAN_SHARE, and through fillWaitingGroup
 * otherwise. The user can open, delete or leave a group, or pick one for a schedule when a
 * schedule id was passed. fillData builds rows on a background thread and posts each one as
 * message 11003, tagged with a fill counter. Message 105 re-runs fillData, and 11004 starts
 * refreshDataFromWeb, which replaces the local groups with the server's before refilling.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.ParseObjectLocalDbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.ParseUnit;
import com.velretix.myprogram.voiceschedule.view.PopupDeleteGroup;

import java.util.List;

public class GroupListMyView extends MyView implements View.OnLongClickListener,View.OnClickListener{
	
	/**
	 * The groups behind the rows of the latest fill; each row's tag is an index into this list.
	 */
	List<ParseObject> myGroup;
	private ParseObject selectGroup;
	private TextView explain;
	
	private TableRow titleRow;
	ParseObjectLocalDbUnit parseDbUnit;
	private ScheduleModel model;
	private final String SORT_KEY_CREATEAT = "createdAt";
	/**
	 * Set from the GROUP_CAN_SHARE intent flag; chooses which ParseUnit filter fillData applies.
	 */
	private boolean showCanUseGroup = false;
	/**
	 * Incremented by each fillData; rows posted with an older count are dropped by
	 * doHandleMessage.
	 */
	private int fillCount = 0;
	
	public GroupListMyView(BaseActivity baseActivity) {
		super(baseActivity);
			
		
		parseDbUnit = ParseObjectLocalDbUnit.getInstance();
		currentUser = ParseUser.getCurrentUser();
	}
	TableLayout content;
	@Override
	public void doOnDestroy() {
	}

	@Override
	public void doOnCreate(Bundle savedInstanceState) {
		setViewByLayoutId(R.layout.group_list);
		content = view.findViewById(R.id.content);
		
		Intent intent = baseActivity.getIntent();
		Bundle bundle = intent.getExtras();
		// A schedule_id of 0 leaves model null, which is browse mode: long-press deletes or leaves
		// a group, and a tap opens its details. A non-null model is pick mode: a tap forwards the
		// group to friends for that schedule.
		if(bundle.getInt("schedule_id") !=  0){
			model = dbUnit.getScheduleById(bundle.getInt("schedule_id"));
		}
		
		if(bundle.getBoolean("com.velretix.myprogram.voiceschedule.GROUP_CAN_SHARE")){
			showCanUseGroup = true;
		}
		
		titleRow = view.findViewById(R.id.list_title);
		explain = view.findViewById(R.id.explain);
		
		//重新填充提示字符
		if(model == null){
			explain.setText(R.string.group_list_explain);
		}else{
			explain.setText(R.string.pick_group);
		}
		
	
	}

	@Override
	public void doOnStart() {
	}

	@Override
	public void doOnResume() {
		fillData();
	}

	@Override
	public void doOnPause() {
	}
	@Override
	public void doHandleMessage(Message msg) {
		switch(msg.what){
		
		case 105:
			fillData();
			break;
		case 11004:
			refreshDataFromWeb();
			break;
		case 11003:
			View view = (View)msg.obj;
			// For example, fill 3 is still posting when a sort change starts fill 4. Fill 3's rows
			// carry arg1 3, fail the check against 4 and are dropped.
			if(msg.arg1 == fillCount){
				content.addView(view);
			}
			break;
		}
	}
	@Override
	public int getActiveTabInt(){
		return R.id.tab_group;
	}
	
	private void fillData() {
		baseActivity.myHandler.sendEmptyMessage(1);
		content.removeAllViews();
		// The title row is added back first after clearing, so data rows posted later appear below
		// it.
		content.addView(titleRow);
		final int fill = ++fillCount;
		new Thread() {
			@Override
			public void run() {
				List<ParseObject> list = parseDbUnit.getAllParseObject(
						"group", sortKey);
				if(showCanUseGroup){
					myGroup = ParseUnit.fillCanShareGroup(list);
				}else{
					myGroup = ParseUnit.fillWaitingGroup(list);
				}
				
				for (int i = 0; i < myGroup.size(); i++) {
					ParseObject parseGroup = myGroup.get(i);
					View item = layoutInflater.inflate(R.layout.group_list_item, null);
					// Long-press delete or leave is offered only in browse mode.
					if(model == null){
						item.setOnLongClickListener(GroupListMyView.this);
					}
					item.setOnClickListener(GroupListMyView.this);
					// The row's index into this fill's myGroup, read back by onClick and
					// onLongClick.
					item.setTag(i);
					TextView title = item
							.findViewById(R.id.group_title);
					title.setText(parseGroup.getString("title"));
	
					TextView owner = item.findViewById(R.id.owner);
					owner.setText(parseGroup.getString("ownerName"));
					
					// Rows go to the handler as 11003, and doHandleMessage adds them to the table
					// unless a later fill has cleared it since.
					Message msg = new Message();
					msg.what = 11003;
					msg.obj = item;
					msg.arg1 = fill;
					baseActivity.myHandler.sendMessage(msg);
				}
				// Queued after every row message, so the handler receives it after the rows.
				baseActivity.myHandler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	@Override
	public boolean onLongClick(View v) {
		int selectIndex = (Integer)v.getTag();
		selectGroup = myGroup.get(selectIndex);
		
		boolean meIsOwner = false;
		if(currentUser.getString("facebookId").equals(selectGroup.getString("ownerId"))){
			meIsOwner = true;
		}
		
		// The owner gets the delete dialog and any other member gets the leave dialog.
		if(meIsOwner){
			baseActivity.showAlertWithTwoButton(getString(R.string.alert_sure_delete_group_title), getString(R.string.alert_sure_delete_group_content),
					sureDeleteGroup);
		}else{
			baseActivity.showAlertWithTwoButton(getString(R.string.alert_sure_quit_group_title), getString(R.string.alert_sure_quit_group_content),
					sureQuitGroup);
		}
		
		return true;
	}
	
	private DialogInterface.OnClickListener sureQuitGroup = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE == which){
				
				baseActivity.myHandler.sendEmptyMessage(1);
				new Thread(){
					public void run(){
						// Removes the current user through ParseUnit, then deletes the local copy
						// so the group is missing from the refill that 105 triggers.
						selectGroup = new ParseUnit(baseActivity).removeUserFromParseGroup(selectGroup,
								currentUser.getString("facebookId"));
						parseDbUnit.deleteParseObjectFromLocal(selectGroup);
						baseActivity.myHandler.sendEmptyMessage(2);
						baseActivity.myHandler.sendEmptyMessage(105);
						
					}
				}.start();
				
			}
		}
	};
	
	//删除掉组
	private DialogInterface.OnClickListener sureDeleteGroup = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
				if(DialogInterface.BUTTON_POSITIVE == which){
					// The delete itself is left to PopupDeleteGroup, opened with the group chosen
					// by the last long-press.
					PopupDeleteGroup pdg = new PopupDeleteGroup(baseActivity, R.style.CustomDialogTheme,selectGroup);
					pdg.setContentView(R.layout.popup_delete_group);
					pdg.show();
					
						
				}
		}
	};
	@Override
	public void onClick(View v) {
		int selectIndex = (Integer)v.getTag();
		ParseObject groupObject = myGroup.get(selectIndex);
		Intent intent = new Intent(baseActivity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		boolean finishActivity = false;
		bundle.putString("com.velretix.myprogram.voiceschedule.parseobject.group.id", groupObject.getObjectId());
		// Browse mode opens GroupDetailMyView with the group id. Pick mode opens FriendsMyView
		// with the group id, the schedule id and friendsInstallApp set, then finishes this
		// activity.
		if(model == null){
			
			intent.putExtra("view_name", "GroupDetailMyView");	
		}else{
			finishActivity = true;
			intent.putExtra("view_name", "FriendsMyView");
			bundle.putBoolean("friendsInstallApp", true);
			bundle.putInt("schedule_id", model.getId());
		}
		
		
		intent.putExtras(bundle);
		baseActivity.startActivity(intent);
		if(finishActivity){
			baseActivity.finish();
		}
	}
	/**
	 * The sort key that fillData passes to getAllParseObject; the menu switches it between
	 * createdAt and ownerId.
	 */
	String sortKey = SORT_KEY_CREATEAT;
	@Override
	public int getMenuId() {
		return R.menu.group_list_sort_key_menu;
	}
	@Override
	public boolean doOnOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_order_by_create:
			sortKey = SORT_KEY_CREATEAT;
			fillData();
			break;
		case R.id.menu_order_by_owner:
			sortKey = "ownerId";
			fillData();
			break;
		case R.id.update_data_from_web:	
			refreshDataFromWeb();
			
			break;

		}
		return false;
	}
	
	private void refreshDataFromWeb(){
		baseActivity.myHandler.sendEmptyMessage(1);
		new Thread(){

			public void run() {
				List<ParseObject> list = new ParseUnit(baseActivity).syncParseGroup();
				// A null result from syncParseGroup leaves the local groups untouched and reports
				// failure. Otherwise every local group is deleted and each fetched one saved, so
				// groups that no longer come from the server also leave the local store.
				if (list != null) {
					List<ParseObject> localList = parseDbUnit
							.getAllParseObject("group",
									null);
					for (ParseObject object : localList) {
						parseDbUnit.deleteParseObjectFromLocal(object);
					}
					for (ParseObject object : list) {
						parseDbUnit.saveParseObjectToLocal(object);
					}
					
				} 
				baseActivity.myHandler.sendEmptyMessage(2);
				Message msg = new Message();
				msg.what = 102;
				// Message 102 carries the success or failure text; 105 then refills the list from
				// the local store either way.
				msg.obj =  baseActivity.getString(list != null ? R.string.toast_parse_update_success : R.string.toast_message_operate_fail);
				baseActivity.myHandler.sendMessage(msg);
				baseActivity.myHandler.sendEmptyMessage(105);
				
			
			}
		}.start();
	}
}
